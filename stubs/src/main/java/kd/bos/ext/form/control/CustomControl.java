// Stand-in for the host framework (kd.bos): a custom control fed with data by its plug-in.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * A custom (client-drawn) control; records each payload sent to it.
 */
public class CustomControl extends Control {

    private final List<Object> payloads = new ArrayList<>();

    /**
     * Host side: creates the control with its key.
     */
    public CustomControl(String key) {
        super(key);
    }

    /**
     * Sends the payload to the control.
     */
    public void setData(Object data) {
        payloads.add(data);
    }

    /**
     * Host side: every payload sent, in order.
     */
    public List<Object> getPayloads() {
        return payloads;
    }

    /**
     * Host side: the last payload sent, or null.
     */
    public Object getData() {
        return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
    }
}
