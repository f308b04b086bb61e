// Stand-in for the host framework (kd.bos): one row a user picked in a list.
package kd.bos.entity.datamodel;

/**
 * A picked row: its pk, bill number and number.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String billNo;
    private final String number;

    /**
     * Host side: creates the row.
     */
    public ListSelectedRow(Object primaryKeyValue, String billNo, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getNumber() {
        return number;
    }
}
