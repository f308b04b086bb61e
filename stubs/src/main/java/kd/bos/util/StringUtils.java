// Stand-in for the host framework (kd.bos): string checks.
package kd.bos.util;

/**
 * String checks.
 */
public class StringUtils {

    /**
     * Whether the text is null or has no characters.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Whether the text has at least one character.
     */
    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
