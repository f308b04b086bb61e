// Stand-in for the host framework (kd.bos): design-time padding of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Padding; describes what was set.
 */
public class Padding {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setTop(String top) {
        values.put("top", top);
    }

    Map<String, Object> describe() {
        return new LinkedHashMap<>(values);
    }
}
