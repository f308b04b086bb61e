// Stand-in for the host framework (kd.bos): the messages one validator reported.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import standin.OperationRunner;

/**
 * One validator's result: the messages it added, per bill.
 */
public class ValidateResult {

    private final List<OperationRunner.Message> messages = new ArrayList<>();

    /**
     * Host side: the live list of messages added by the validator.
     */
    public List<OperationRunner.Message> getMessages() {
        return messages;
    }
}
