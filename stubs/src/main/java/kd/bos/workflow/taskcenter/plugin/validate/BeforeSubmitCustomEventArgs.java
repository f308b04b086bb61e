// Stand-in for the host framework (kd.bos): the approval page's "before submit" event.
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * Raised before an approver submits; plug-ins may cancel, ask for a confirmation and add
 * submit parameters.
 */
public class BeforeSubmitCustomEventArgs extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private boolean showConfirmTips;
    private Map<String, Object> submitParams;

    /**
     * Host side: creates the event with its key.
     */
    public BeforeSubmitCustomEventArgs(Object source, String key) {
        super(source, key, "beforeSubmit", null);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setShowConfirmTips(boolean showConfirmTips) {
        this.showConfirmTips = showConfirmTips;
    }

    public Map<String, Object> getSubmitParams() {
        return submitParams;
    }

    public void setSubmitParams(Map<String, Object> submitParams) {
        this.submitParams = submitParams;
    }

    /**
     * Host side: whether a plug-in cancelled the submit.
     */
    public boolean isCancel() {
        return cancel;
    }

    /**
     * Host side: whether a plug-in asked to show confirm tips.
     */
    public boolean isShowConfirmTips() {
        return showConfirmTips;
    }
}
