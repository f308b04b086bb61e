// Stand-in for the host framework (kd.bos): opens a connection to the tenant database.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.dc.api.model.Account;

/**
 * Opens JDBC connections to the tenant database.
 */
public class MCDBUtil {

    /**
     * Opens a connection with the url, user and password of the settings.
     */
    public static Connection getConnection(Account account, Properties properties) throws SQLException {
        return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
                properties.getProperty("password"));
    }
}
