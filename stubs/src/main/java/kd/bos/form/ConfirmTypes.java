// Stand-in for the host framework (kd.bos): the kind of a confirm box.
package kd.bos.form;

/**
 * Kinds of confirm box.
 */
public enum ConfirmTypes {
    Default, Save
}
