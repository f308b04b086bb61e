// Stand-in for the host framework (kd.bos): marks a plug-in that listens to approval-page events.
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

/**
 * Marks a plug-in of the approval page that takes its events through customEvent.
 */
public interface IApproverPageEventListener {
}
