// Stand-in for the host framework (kd.bos): state shared by the validators of one operation run.
package kd.bos.entity.validate;

/**
 * Holds the operation's validate results.
 */
public class ValidateContext {

    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
