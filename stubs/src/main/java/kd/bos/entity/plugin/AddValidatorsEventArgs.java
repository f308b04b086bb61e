// Stand-in for the host framework (kd.bos): collects the validators an operation rule adds.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * The validators added, in order.
 */
public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /**
     * Host side: the validators added.
     */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
