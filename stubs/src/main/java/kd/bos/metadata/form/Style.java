// Stand-in for the host framework (kd.bos): design-time style (padding, margin) of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Style; describes what was set.
 */
public class Style {

    private Padding padding;
    private Margin margin;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    /**
     * {@code {"padding": {..}, "margin": {..}}} with the parts set.
     */
    Map<String, Object> describe() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (padding != null) {
            map.put("padding", padding.describe());
        }
        if (margin != null) {
            map.put("margin", margin.describe());
        }
        return map;
    }
}
