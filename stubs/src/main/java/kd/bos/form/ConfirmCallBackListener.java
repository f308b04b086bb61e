// Stand-in for the host framework (kd.bos): whom to tell the answer to a confirm box.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plug-in whose confirmCallBack hears, under the callback id, the answer to a confirm.
 */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /**
     * Host side: the callback id.
     */
    public String getCallBackId() {
        return callBackId;
    }

    /**
     * Host side: the plug-in to call back.
     */
    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
