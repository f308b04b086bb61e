// Stand-in for the host framework (kd.bos): workflow engine helpers.
package kd.bos.workflow.engine;

/**
 * Workflow engine helpers.
 */
public class WfUtils {

    /**
     * Whether the text has at least one character.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
