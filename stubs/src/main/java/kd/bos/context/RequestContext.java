// Stand-in for the host framework (kd.bos): the current request's account, user and trace id.
package kd.bos.context;

import java.util.UUID;

/**
 * The one current request context. Defaults: account "test", user id 1, a random trace id.
 */
public class RequestContext {

    private static RequestContext current = new RequestContext();

    private String traceId = UUID.randomUUID().toString();
    private String accountId = "test";
    private long userId = 1L;
    private String userName = "test";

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
     * Host side: sets the account id.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Host side: sets the current user id.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Host side: sets the current user name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Host side: replaces the current context with a default one.
     */
    public static void reset() {
        current = new RequestContext();
    }
}
