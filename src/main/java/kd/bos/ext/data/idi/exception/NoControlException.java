package kd.bos.ext.data.idi.exception;

import kd.bos.exception.KDBizException;

/**
 * Description: 无控制异常
 */
public class NoControlException extends KDBizException {

    /**
     * Constructor with Message Text.
     *
     * @param messageText the error Message Text.
     */
    public NoControlException(String messageText) {
        // Only the message text is passed on, with no error code or cause attached.
        super(messageText);
    }
}
