// Stand-in for the host framework (kd.bos): the participants of a node.
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * The participants of a node and whether it may have none.
 */
public class ParticipatantModel {

    private boolean allowNoneParticipant;
    private List<?> participant;

    public boolean isAllowNoneParticipant() {
        return allowNoneParticipant;
    }

    /**
     * Host side: allows or forbids a node without participants.
     */
    public void setAllowNoneParticipant(boolean allowNoneParticipant) {
        this.allowNoneParticipant = allowNoneParticipant;
    }

    public List<?> getParticipant() {
        return participant;
    }

    /**
     * Host side: sets the participants.
     */
    public void setParticipant(List<?> participant) {
        this.participant = participant;
    }
}
