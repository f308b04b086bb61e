// Stand-in for the host framework (kd.bos): the status a bill page opens in.
package kd.bos.bill;

/**
 * Status of a bill page.
 */
public enum BillOperationStatus {
    VIEW
}
