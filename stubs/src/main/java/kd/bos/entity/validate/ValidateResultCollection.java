// Stand-in for the host framework (kd.bos): the validate results an operation treats as errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The validate results registered as errors of the operation. A validator registers its own
 * result here when its warnings must stop the operation until the user confirms them.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> errors = new ArrayList<>();

    /**
     * The live, mutable list of registered results.
     */
    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    /**
     * Appends {@code result} to the registered results of the operation.
     */
    public void addValidateError(String operationName, ValidateResult result) {
        errors.add(result);
    }
}
