// Stand-in for the host framework (kd.bos): the code and message of a business error.
package kd.bos.exception;

/**
 * Code and message of a business error.
 */
public class ErrorCode {

    final String code;
    final String message;

    /**
     * Creates an error code with its message.
     */
    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
