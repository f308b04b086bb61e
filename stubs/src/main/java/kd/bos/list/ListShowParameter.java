// Stand-in for the host framework (kd.bos): what to show when a list page opens.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Parameter of a list page: the bill form listed and the list's filters.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /**
     * Host side: the form whose bills are listed.
     */
    public String getBillFormId() {
        return billFormId;
    }
}
