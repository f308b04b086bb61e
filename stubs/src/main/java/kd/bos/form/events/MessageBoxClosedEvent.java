// Stand-in for the host framework (kd.bos): the user answered a confirm box.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * The answer to a confirm: its callback id, the button pressed and the confirm's custom value.
 */
public class MessageBoxClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final MessageBoxResult result;
    private final String customValue;

    /**
     * Host side: creates the event.
     */
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customValue) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customValue = customValue;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    /**
     * The custom value the confirm was shown with (the name's spelling is the host's).
     */
    public String getCustomVaule() {
        return customValue;
    }
}
