// Stand-in for the chat service (YunZhiJia) behind UserOperationUtils.chatYZJ: records the last chat.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * Records the chat last opened: the view it was opened from and the users.
 */
public final class Chats {

    private static IFormView lastView;
    private static List<Long> lastUsers;

    private Chats() {
    }

    /**
     * Records a chat opened from the view with the users.
     */
    public static void record(IFormView view, List<Long> users) {
        lastView = view;
        lastUsers = new ArrayList<>(users);
    }

    /**
     * Host side: the view of the last chat, or null.
     */
    public static IFormView lastView() {
        return lastView;
    }

    /**
     * Host side: the users of the last chat, or null.
     */
    public static List<Long> lastUsers() {
        return lastUsers;
    }

    /**
     * Host side: forgets the chats.
     */
    public static void reset() {
        lastView = null;
        lastUsers = null;
    }
}
