// Stand-in for the host framework (kd.bos): a logger.
package kd.bos.logging;

/**
 * A logger; {@code {}} placeholders are filled from the arguments in order.
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    /**
     * Logs an error; a Throwable after the arguments of the placeholders is printed with its trace.
     */
    void error(String format, Object... args);
}
