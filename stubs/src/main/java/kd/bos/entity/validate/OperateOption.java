// Stand-in for the host framework (kd.bos): the variables an operation is run with.
package kd.bos.entity.validate;

import java.util.HashMap;
import java.util.Map;

/**
 * Named option variables, e.g. "interactionconfirmresult" (the user's interaction answers).
 */
public class OperateOption {

    private final Map<String, String> variables;

    /**
     * Host side: an option with these variables (null for none).
     */
    public OperateOption(Map<String, String> variables) {
        this.variables = variables == null ? new HashMap<String, String>() : variables;
    }

    /**
     * The variable's value, or {@code defaultValue} when it is not set.
     */
    public String getVariableValue(String name, String defaultValue) {
        String value = variables.get(name);
        return value == null ? defaultValue : value;
    }
}
