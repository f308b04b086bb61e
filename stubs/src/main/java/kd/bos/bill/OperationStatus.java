// Stand-in for the host framework (kd.bos): the operation status a page opens in.
package kd.bos.bill;

/**
 * Operation status of a page.
 */
public enum OperationStatus {
    VIEW
}
