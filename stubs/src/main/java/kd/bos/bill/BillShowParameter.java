// Stand-in for the host framework (kd.bos): what to show when a bill page opens.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Parameter of a bill page: the bill's pk and the status it opens in.
 */
public class BillShowParameter extends FormShowParameter {

    private BillOperationStatus billStatus;
    private OperationStatus status;
    private Object pkId;

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /**
     * Host side: the operation status set.
     */
    public OperationStatus getStatus() {
        return status;
    }

    /**
     * Host side: the pk of the bill to bind.
     */
    public Object getPkId() {
        return pkId;
    }
}
