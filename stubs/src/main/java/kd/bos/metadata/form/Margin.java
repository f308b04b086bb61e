// Stand-in for the host framework (kd.bos): design-time margin of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Margin; describes what was set.
 */
public class Margin {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setLeft(String left) {
        values.put("left", left);
    }

    public void setRight(String right) {
        values.put("right", right);
    }

    Map<String, Object> describe() {
        return new LinkedHashMap<>(values);
    }
}
