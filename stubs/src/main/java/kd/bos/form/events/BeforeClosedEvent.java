// Stand-in for the host framework (kd.bos): a page is about to close.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A page about to close; a plug-in may cancel the close.
 */
public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    /**
     * Host side: creates the event.
     */
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Host side: whether a plug-in cancelled the close.
     */
    public boolean isCancel() {
        return cancel;
    }
}
