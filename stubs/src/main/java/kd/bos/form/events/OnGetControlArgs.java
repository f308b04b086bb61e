// Stand-in for the host framework (kd.bos): a page asks its plug-ins for a control it lacks.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/**
 * The key asked for; a plug-in answers with setControl.
 */
public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private transient Control control;

    /**
     * Host side: creates the request for the key.
     */
    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setControl(Control control) {
        this.control = control;
    }

    /**
     * Host side: the control a plug-in gave, or null.
     */
    public Control getControl() {
        return control;
    }
}
