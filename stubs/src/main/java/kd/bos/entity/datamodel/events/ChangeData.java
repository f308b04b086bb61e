// Stand-in for the host framework (kd.bos): one changed value of a field.
package kd.bos.entity.datamodel.events;

/**
 * The row that changed (0 for a header field) and its new value.
 */
public class ChangeData {

    private final int rowIndex;
    private final Object newValue;

    /**
     * Host side: creates the change.
     */
    public ChangeData(int rowIndex, Object newValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
