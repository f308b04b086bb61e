// Stand-in for the host framework (kd.bos): design-time metadata of a flex panel.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * A flex panel and its child controls; the back colour is described under "bc".
 */
public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setGrow(int grow) {
        put("grow", grow);
    }

    public void setBackColor(String backColor) {
        put("bc", backColor);
    }

    public void setAlignItems(String alignItems) {
        put("alignItems", alignItems);
    }

    public void setClickable(boolean clickable) {
        put("clickable", clickable);
    }

    public void setJustifyContent(String justifyContent) {
        put("justifyContent", justifyContent);
    }

    public List<ControlAp> getItems() {
        return items;
    }

    /**
     * The panel's values plus "items": the children's maps, in order.
     */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Object> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }
}
