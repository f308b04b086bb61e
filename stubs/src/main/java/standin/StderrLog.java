// Stand-in for the host's logging (kd.bos.logging): writes log lines to stderr.
package standin;

import kd.bos.logging.Log;

/**
 * A logger that writes "LEVEL name: message" to stderr, filling {@code {}} placeholders.
 */
public class StderrLog implements Log {

    private final String name;

    /**
     * Creates a logger with the given name.
     */
    public StderrLog(String name) {
        this.name = name;
    }

    @Override
    public void info(String msg) {
        write("INFO", msg, null);
    }

    @Override
    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    @Override
    public void warn(String msg) {
        write("WARN", msg, null);
    }

    @Override
    public void error(String msg) {
        write("ERROR", msg, null);
    }

    @Override
    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), new Object[] {t});
    }

    @Override
    public void error(String msg, Throwable t) {
        write("ERROR", msg, new Object[] {t});
    }

    @Override
    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    /**
     * Fills each {@code {}} with the next argument; a Throwable left after that is printed with its
     * stack trace.
     */
    private void write(String level, String format, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        int used = 0;
        String text = String.valueOf(format);
        int from = 0;
        int at;
        while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        System.err.println(sb);
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
