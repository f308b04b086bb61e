// Stand-in for the host framework (kd.bos): the button a user pressed in a message box.
package kd.bos.form;

/**
 * Answers to a message box, each with its button value.
 */
public enum MessageBoxResult {
    Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
