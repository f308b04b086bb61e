// Stand-in for the host framework (kd.bos): one insight scheme named on a node.
package kd.bos.workflow.bpmn.model;

/**
 * An insight scheme named on a node by its number.
 */
public class AdvAppScheme {

    private String schemeNumber;

    public String getSchemeNumber() {
        return schemeNumber;
    }

    /**
     * Host side: sets the scheme number.
     */
    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }
}
