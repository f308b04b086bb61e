// Stand-in for the host framework (kd.bos): account lookup and tenant database settings.
package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.dc.api.model.Account;

/**
 * Gives the account and its tenant database settings. The JDBC url, user and password come from
 * the system properties {@code tenant.db.url}, {@code tenant.db.user} and
 * {@code tenant.db.password}; by default an H2 in-memory database.
 */
public class AccountUtils {

    /**
     * Returns the account of the id; there is one tenant database for every account.
     */
    public static Account getAccountById(String accountId) {
        return new Account();
    }

    /**
     * Returns the tenant database settings under the keys url, user and password.
     */
    public static Properties getTenantDBInfo(Account account) {
        Properties properties = new Properties();
        properties.setProperty("url", System.getProperty("tenant.db.url", "jdbc:h2:mem:tenant;DB_CLOSE_DELAY=-1"));
        properties.setProperty("user", System.getProperty("tenant.db.user", "sa"));
        properties.setProperty("password", System.getProperty("tenant.db.password", ""));
        return properties;
    }
}
