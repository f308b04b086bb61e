// Stand-in for the host framework (kd.bos): design-time metadata of a label.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/**
 * A label control.
 */
public class LabelAp extends ControlAp {

    public void setName(LocaleString name) {
        put("name", String.valueOf(name));
    }

    public void setFontSize(int fontSize) {
        put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }
}
