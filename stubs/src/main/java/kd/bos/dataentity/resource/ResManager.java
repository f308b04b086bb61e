// Stand-in for the host framework (kd.bos): localized texts; the stand-in has one language.
package kd.bos.dataentity.resource;

/**
 * Gives back the text written in the code.
 */
public class ResManager {

    /**
     * Returns {@code text}; the resource id and project only name it for translation.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
