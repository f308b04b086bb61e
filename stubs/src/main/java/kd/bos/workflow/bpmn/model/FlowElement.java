// Stand-in for the host framework (kd.bos): an element (node) of a workflow model.
package kd.bos.workflow.bpmn.model;

/**
 * An element of a workflow model, such as a node; its type names the kind of node.
 */
public class FlowElement {

    private String type;

    public String getType() {
        return type;
    }

    /**
     * Host side: sets the element type, e.g. AuditTask or IDIAutoSmartApprove.
     */
    public void setType(String type) {
        this.type = type;
    }
}
