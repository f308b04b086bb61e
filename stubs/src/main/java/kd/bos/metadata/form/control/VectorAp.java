// Stand-in for the host framework (kd.bos): design-time metadata of a vector icon.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * A vector icon control.
 */
public class VectorAp extends ControlAp {

    /**
     * Sets the icon's font class (the name's spelling is the host's).
     */
    public void setfontClass(String fontClass) {
        put("fontClass", fontClass);
    }
}
