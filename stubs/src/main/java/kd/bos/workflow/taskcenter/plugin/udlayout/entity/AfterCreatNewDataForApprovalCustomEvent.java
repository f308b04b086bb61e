// Stand-in for the host framework (kd.bos): the approval page's "data created" event.
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * Raised when the approval page has created its data; carries the node being approved.
 */
public class AfterCreatNewDataForApprovalCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private final FlowElement flowElement;

    /**
     * Host side: creates the event for the node.
     */
    public AfterCreatNewDataForApprovalCustomEvent(Object source, FlowElement flowElement) {
        super(source, null, "afterCreatNewDataForApproval", null);
        this.flowElement = flowElement;
    }

    public FlowElement getFlowElement() {
        return flowElement;
    }
}
