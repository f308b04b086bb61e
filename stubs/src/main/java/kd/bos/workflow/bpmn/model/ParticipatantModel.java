// Stand-in for the host framework (kd.bos): the participants of a node.
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * The participants of a node and whether it may have none. The host side sets neither: the
 * module's participant check is never called.
 */
public class ParticipatantModel {

    private boolean allowNoneParticipant;
    private List<?> participant;

    public boolean isAllowNoneParticipant() {
        return allowNoneParticipant;
    }

    public List<?> getParticipant() {
        return participant;
    }
}
