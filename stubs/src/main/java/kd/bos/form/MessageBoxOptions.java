// Stand-in for the host framework (kd.bos): the buttons of a message box.
package kd.bos.form;

/**
 * Button sets of a message box.
 */
public enum MessageBoxOptions {
    YesNo
}
