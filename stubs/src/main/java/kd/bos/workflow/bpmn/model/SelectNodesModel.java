// Stand-in for the host framework (kd.bos): a node that a rejection may go back to.
package kd.bos.workflow.bpmn.model;

/**
 * A node that a rejection may go back to; the module only counts them.
 */
public class SelectNodesModel {
}
