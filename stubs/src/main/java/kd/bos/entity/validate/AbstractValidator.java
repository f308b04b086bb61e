// Stand-in for the host framework (kd.bos): a validator run by an operation before it acts.
package kd.bos.entity.validate;

import java.util.Arrays;

import kd.bos.entity.ExtendedDataEntity;
import standin.OperationRunner;

/**
 * A validator: the operation sets it up ({@link #initialize}) and calls {@link #validate()};
 * messages it adds go to its own {@link ValidateResult}.
 */
public abstract class AbstractValidator {

    private final ValidateResult validateResult = new ValidateResult();
    private String operateType;
    private String operationName;
    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private ValidateContext validateContext;

    /**
     * Checks the data entities and reports through {@link #addMessage}.
     */
    public abstract void validate();

    /**
     * Host side: what the operation hands the validator before {@link #validate()}.
     */
    public void initialize(String operateType, String operationName, ExtendedDataEntity[] dataEntities,
            OperateOption option, ValidateContext validateContext) {
        this.operateType = operateType;
        this.operationName = operationName;
        this.dataEntities = dataEntities;
        this.option = option;
        this.validateContext = validateContext;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getOperationName() {
        return operationName;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /**
     * Adds a message for the bill {@code entity} (one of {@link #getDataEntities()}).
     */
    public void addMessage(ExtendedDataEntity entity, String title, String message, ErrorLevel level) {
        int billIndex = Arrays.asList(dataEntities).indexOf(entity);
        validateResult.getMessages().add(new OperationRunner.Message(billIndex, title, message, level));
    }
}
