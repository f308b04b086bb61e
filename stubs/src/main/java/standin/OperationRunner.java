// Stand-in for the host framework (kd.bos): runs an operation's validators on bills.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.OperateOption;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;

/**
 * Runs the validation of an operation (save, submit) on bills through an op rule action.
 */
public final class OperationRunner {

    private OperationRunner() {
    }

    /**
     * Sets a new trace id, asks {@code action} for its validators ({@code onAddValidators}), then
     * runs each validator's {@code validate()} with the bills (one ExtendedDataEntity each, in
     * order), the operate key and name, an option with {@code optionVariables} (e.g. the user's
     * answers under "interactionconfirmresult") and one validate context shared by all.
     * <p>
     * A bill is stopped when it has an Error message, or a Warning message from a validator whose
     * validate result is among the context's validate errors
     * ({@code getValidateResults().getValidateErrors()}, after all validators ran): by registering
     * its result there the validator asks the user to confirm its warnings (the interaction case),
     * and the bills it warned about stop until the user's answer lets them pass. Other warnings
     * only inform. Exceptions of a validator propagate.
     */
    public static Result run(String operateKey, String operationName, AbstractOpBizRuleAction action,
            Map<String, String> optionVariables, DynamicObject... bills) {
        RequestContext.get().setTraceId(UUID.randomUUID().toString());
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        action.onAddValidators(args);
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        OperateOption option = new OperateOption(optionVariables);
        ValidateContext context = new ValidateContext();
        for (AbstractValidator validator : args.getValidators()) {
            validator.initialize(operateKey, operationName, entities, option, context);
            validator.validate();
        }
        List<ValidateResult> interaction = context.getValidateResults().getValidateErrors();
        Result result = new Result(bills.length);
        for (AbstractValidator validator : args.getValidators()) {
            boolean confirm = interaction.contains(validator.getValidateResult());
            for (Message m : validator.getValidateResult().getMessages()) {
                result.messages.get(m.getBillIndex()).add(m);
                if (m.getLevel() == ErrorLevel.Error || confirm && m.getLevel() == ErrorLevel.Warning) {
                    result.stopped[m.getBillIndex()] = true;
                }
            }
        }
        return result;
    }

    /**
     * Each bill's messages and whether the operation stops it.
     */
    public static final class Result {

        private final List<List<Message>> messages = new ArrayList<>();
        private final boolean[] stopped;

        private Result(int bills) {
            stopped = new boolean[bills];
            for (int i = 0; i < bills; i++) {
                messages.add(new ArrayList<Message>());
            }
        }

        /**
         * The messages for the bill at {@code billIndex}, in the order added.
         */
        public List<Message> getMessages(int billIndex) {
            return messages.get(billIndex);
        }

        public boolean isStopped(int billIndex) {
            return stopped[billIndex];
        }
    }

    /**
     * One validation message for a bill.
     */
    public static final class Message {

        private final int billIndex;
        private final String title;
        private final String message;
        private final ErrorLevel level;

        public Message(int billIndex, String title, String message, ErrorLevel level) {
            this.billIndex = billIndex;
            this.title = title;
            this.message = message;
            this.level = level;
        }

        public int getBillIndex() {
            return billIndex;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public ErrorLevel getLevel() {
            return level;
        }
    }
}
