// Stand-in for the host framework (kd.bos): a control on a page.
package kd.bos.form.control;

/**
 * A control, known by its key.
 */
public class Control {

    /** Host side: the control's key; {@code Container.setKey} sets it. */
    protected String key;

    /**
     * Host side: creates the control with its key.
     */
    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
