// Stand-in for the host framework (kd.bos): user operations such as opening a chat.
package kd.bos.sec.user.utils;

import java.util.List;

import kd.bos.form.IFormView;
import standin.Chats;

/**
 * User operations.
 */
public class UserOperationUtils {

    /**
     * Opens a chat (YunZhiJia) with the users from the view; the stand-in records it in
     * {@link Chats}.
     */
    public static void chatYZJ(IFormView view, List<Long> userIds) {
        Chats.record(view, userIds);
    }
}
