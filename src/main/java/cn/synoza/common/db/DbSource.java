/*
 * Reads db.conf once, when the class is first used, into one shared BasicDataSource, then hands
 * out pooled connections from it.
 */
package cn.synoza.common.db;

import cn.synoza.common.Consts;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * The MySQL connection pool of the billing and account tables: $OOS_HOME/conf/db.conf, the same
 * settings and authenticate URL (urlAuthenticate) that DeleteAccountAndHistoryTable's own pool
 * reads.
 */
public class DbSource {
    private static final BasicDataSource dataSource = new BasicDataSource();

    static {
        Properties p = new Properties();
        try (InputStream is = new FileInputStream(Consts.SYSTEM_ENV_OOS_HOME + "/conf/db.conf")) {
            p.load(is);
        } catch (IOException e) {
            // A missing or unreadable file is rethrown unchecked, which fails class
            // initialization, so every later use of DbSource throws NoClassDefFoundError.
            throw new RuntimeException(e);
        }
        dataSource.setDriverClassName(p.getProperty("driverClassName"));
        dataSource.setUsername(p.getProperty("username"));
        dataSource.setPassword(p.getProperty("password"));
        // maxActive must be present and numeric, or parseInt throws here; an absent testOnBorrow
        // reads as false.
        dataSource.setMaxActive(Integer.parseInt(p.getProperty("maxActive")));
        dataSource.setValidationQuery(p.getProperty("validationQuery"));
        dataSource.setTestOnBorrow(Boolean.parseBoolean(p.getProperty("testOnBorrow")));
        dataSource.setUrl(p.getProperty("urlAuthenticate"));
    }

    private DbSource() {
    }

    public static Connection getConnection() throws SQLException {
        // The caller owns the connection and closes it to return it to the pool.
        return dataSource.getConnection();
    }
}
