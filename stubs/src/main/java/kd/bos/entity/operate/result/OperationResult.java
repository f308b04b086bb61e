// Stand-in for the host framework (kd.bos): the outcome of an operation on bills.
package kd.bos.entity.operate.result;

import java.util.List;

/**
 * Whether the operation succeeded and the pks of the bills it succeeded on.
 */
public class OperationResult {

    private final boolean success;
    private final List<Object> successPkIds;

    /**
     * Host side: an outcome.
     */
    public OperationResult(boolean success, List<Object> successPkIds) {
        this.success = success;
        this.successPkIds = successPkIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
