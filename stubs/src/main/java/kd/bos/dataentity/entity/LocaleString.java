// Stand-in for the host framework (kd.bos): a text given for the current locale.
package kd.bos.dataentity.entity;

/**
 * A text in the current locale; {@link #toString()} gives it back.
 */
public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    /**
     * The text given.
     */
    @Override
    public String toString() {
        return text;
    }
}
