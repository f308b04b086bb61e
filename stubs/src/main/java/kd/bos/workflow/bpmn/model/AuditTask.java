// Stand-in for the host framework (kd.bos): an approval node of a workflow model.
package kd.bos.workflow.bpmn.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An approval node: its name, bill, decision options, insight schemes, extension attributes and
 * participants.
 */
public class AuditTask extends FlowElement {

    private String name;
    private String entityNumber;
    private AdvAppSchemeModel advAppSchemeModel;
    private List<DecisionOption> decisionOptions;
    private Map<String, ExtendAttributeGroup> extAttrGroup = new HashMap<>();
    private ParticipatantModel participant;

    public String getName() {
        return name;
    }

    /**
     * Host side: sets the node name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Host side: sets the bill entity the node approves.
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public AdvAppSchemeModel getAdvAppSchemeModel() {
        return advAppSchemeModel;
    }

    /**
     * Host side: sets the insight scheme settings.
     */
    public void setAdvAppSchemeModel(AdvAppSchemeModel advAppSchemeModel) {
        this.advAppSchemeModel = advAppSchemeModel;
    }

    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    /**
     * Host side: sets the decision options.
     */
    public void setDecisionOptions(List<DecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }

    /**
     * The extension attribute groups by name; empty by default.
     */
    public Map<String, ExtendAttributeGroup> getExtAttrGroup() {
        return extAttrGroup;
    }

    /**
     * The participant settings; null here, as the module's participant check is never called.
     */
    public ParticipatantModel getParticipant() {
        return participant;
    }
}
