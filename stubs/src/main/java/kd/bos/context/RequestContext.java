// Stand-in for the host framework (kd.bos): the current request's account, user and trace id.
package kd.bos.context;

import java.util.UUID;

/**
 * The one current request context: account "test", user id 1 named "test", and a trace id (the
 * host side sets a new one per operation).
 */
public class RequestContext {

    private static RequestContext current = new RequestContext();

    private String traceId = UUID.randomUUID().toString();
    private final String accountId = "test";
    private final long userId = 1L;
    private final String userName = "test";

    /**
     * Returns the current context.
     */
    public static RequestContext get() {
        return current;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return userId;
    }

    /**
     * The current user id as text.
     */
    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Host side: sets the trace id (a new one per operation).
     */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Host side: replaces the current context with a default one.
     */
    public static void reset() {
        current = new RequestContext();
    }
}
