// Stand-in for the host framework (kd.bos): a node's insight scheme settings.
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * The insight schemes of a node and whether they apply when matched.
 */
public class AdvAppSchemeModel {

    private List<AdvAppScheme> advAppSchemes;
    private boolean advAppSchemeWhenMatch;

    public List<AdvAppScheme> getAdvAppSchemes() {
        return advAppSchemes;
    }

    /**
     * Host side: sets the schemes.
     */
    public void setAdvAppSchemes(List<AdvAppScheme> advAppSchemes) {
        this.advAppSchemes = advAppSchemes;
    }

    public boolean isAdvAppSchemeWhenMatch() {
        return advAppSchemeWhenMatch;
    }

    /**
     * Host side: switches the insight approval on or off.
     */
    public void setAdvAppSchemeWhenMatch(boolean advAppSchemeWhenMatch) {
        this.advAppSchemeWhenMatch = advAppSchemeWhenMatch;
    }
}
