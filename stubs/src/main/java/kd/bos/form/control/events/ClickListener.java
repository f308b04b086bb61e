// Stand-in for the host framework (kd.bos): hears clicks on controls.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Hears a click; the event's source is the control clicked.
 */
public interface ClickListener {

    void click(EventObject evt);
}
