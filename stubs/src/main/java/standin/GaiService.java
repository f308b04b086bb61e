// Stand-in for the AI assistant service (ai/gai GaiService): opens a process in the side bar.
package standin;

/**
 * The AI assistant; it records the last request to open a process in the side bar.
 */
public class GaiService {

    private static Object[] last;

    /**
     * Records the process, page id and input text.
     */
    public Object selectProcessInSideBar(Object process, String pageId, String text) {
        last = new Object[] {process, pageId, text};
        return null;
    }

    /**
     * Host side: the last (process, pageId, text), or null.
     */
    public static Object[] last() {
        return last;
    }

    /**
     * Host side: forgets the last request.
     */
    public static void reset() {
        last = null;
    }
}
