// Stand-in for the host framework (kd.bos): design-time metadata of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A control's design metadata; {@link #createControl()} describes what was set as a map
 * ("key", "style", "customStyles", "width", and the subclass's own keys).
 */
public abstract class ControlAp {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Host side: keeps a described value under its name (for the subclasses' setters).
     */
    protected void put(String name, Object value) {
        values.put(name, value);
    }

    public void setKey(String key) {
        put("key", key);
    }

    public void setStyle(Style style) {
        put("style", style);
    }

    public void setCustomeStyles(String customStyles) {
        put("customStyles", customStyles);
    }

    public void setWidth(LocaleString width) {
        put("width", String.valueOf(width));
    }

    /**
     * The control as the client draws it: a new map of the values set.
     */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            map.put(entry.getKey(), value instanceof Style ? ((Style) value).describe() : value);
        }
        return map;
    }
}
