// Stand-in for the host framework (kd.bos): creates loggers.
package kd.bos.logging;

import standin.StderrLog;

/**
 * Creates loggers that write to stderr.
 */
public class LogFactory {

    /**
     * Returns a logger named after the class.
     */
    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getName());
    }
}
