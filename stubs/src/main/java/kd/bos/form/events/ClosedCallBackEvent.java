// Stand-in for the host framework (kd.bos): a page shown with a close callback has closed.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * The callback's action id and the data the closed page returned.
 */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final transient Object returnData;

    /**
     * Host side: creates the event.
     */
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
