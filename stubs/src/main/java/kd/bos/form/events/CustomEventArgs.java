// Stand-in for the host framework (kd.bos): an event a control raises with a name and args.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A custom event: the key of the control that raised it, its name and its args (text).
 */
public class CustomEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String eventName;
    private final String eventArgs;

    /**
     * Host side: creates the event.
     */
    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
