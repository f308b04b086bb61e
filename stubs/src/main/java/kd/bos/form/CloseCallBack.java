// Stand-in for the host framework (kd.bos): whom to tell when a shown page closes.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plug-in whose closedCallBack hears, under the action id, that a shown page closed.
 */
public class CloseCallBack {

    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /**
     * Host side: the plug-in to call back.
     */
    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    /**
     * Host side: the action id.
     */
    public String getActionId() {
        return actionId;
    }
}
