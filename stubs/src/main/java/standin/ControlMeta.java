// Stand-in for the host framework (kd.bos): design metadata of one control of a form.
package standin;

import java.util.List;

/**
 * A control: its key, its type (container, tab, button, customcontrol, entrygrid or another
 * string) and the controls it holds.
 */
public class ControlMeta {

    private final String key;
    private final String type;
    private final List<ControlMeta> items;

    public ControlMeta(String key, String type, List<ControlMeta> items) {
        this.key = key;
        this.type = type;
        this.items = items;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public List<ControlMeta> getItems() {
        return items;
    }
}
