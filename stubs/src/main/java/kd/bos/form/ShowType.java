// Stand-in for the host framework (kd.bos): how a page is shown.
package kd.bos.form;

/**
 * Ways to show a page.
 */
public enum ShowType {
    InContainer, Floating, Modal, MainNewTabPage
}
