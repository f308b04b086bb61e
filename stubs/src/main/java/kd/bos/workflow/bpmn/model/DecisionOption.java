// Stand-in for the host framework (kd.bos): a decision option of an approval node.
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * A decision option: number, name, scene and the nodes a rejection may go back to.
 */
public class DecisionOption {

    private String number;
    private String name;
    private String decisionScene;
    private List<SelectNodesModel> rejectOptions;

    public String getNumber() {
        return number;
    }

    /**
     * Host side: sets the number.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    /**
     * Host side: sets the name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDecisionScene() {
        return decisionScene;
    }

    /**
     * Host side: sets the scene, e.g. rejectToSubmitNode.
     */
    public void setDecisionScene(String decisionScene) {
        this.decisionScene = decisionScene;
    }

    public List<SelectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    /**
     * Host side: sets the nodes a rejection may go back to.
     */
    public void setRejectOptions(List<SelectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }
}
