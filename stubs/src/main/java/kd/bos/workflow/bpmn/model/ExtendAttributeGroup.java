// Stand-in for the host framework (kd.bos): a group of extension attributes of a node.
package kd.bos.workflow.bpmn.model;

import java.util.Map;

/**
 * A group of extension attributes: whether it is enabled and its values.
 */
public class ExtendAttributeGroup {

    private boolean groupEnable;
    private Map<String, Object> extAttrValue;

    public boolean isGroupEnable() {
        return groupEnable;
    }

    /**
     * Host side: enables or disables the group.
     */
    public void setGroupEnable(boolean groupEnable) {
        this.groupEnable = groupEnable;
    }

    public Map<String, Object> getExtAttrValue() {
        return extAttrValue;
    }

    /**
     * Host side: sets the values.
     */
    public void setExtAttrValue(Map<String, Object> extAttrValue) {
        this.extAttrValue = extAttrValue;
    }
}
