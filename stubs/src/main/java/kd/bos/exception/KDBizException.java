// Stand-in for the host framework (kd.bos): the business exception shown to users.
package kd.bos.exception;

/**
 * A business exception; its message is the text shown to the user.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with its message.
     */
    public KDBizException(String message) {
        super(message);
    }

    /**
     * Creates the exception from a cause; the message is the error code's message.
     */
    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.message, cause);
    }
}
