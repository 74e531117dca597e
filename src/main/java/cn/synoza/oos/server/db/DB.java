/*
 * Reads the initialaccount table, taking one connection from DbSource per call and closing it
 * before returning. getInstance hands out a single shared instance.
 */
package cn.synoza.oos.server.db;

import cn.synoza.common.db.DbSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/** The account tables of the MySQL database (DbSource). */
public class DB {
    private static final DB instance = new DB();

    private DB() {
    }

    public static DB getInstance() {
        return instance;
    }

    /** Every billing-service account: accountId to ownerId. */
    public HashMap<String, Long> initialAccountSelectAll(DbInitialAccount account) throws SQLException {
        // If an accountId appears twice, the ownerId of the last row read wins.
        HashMap<String, Long> accounts = new HashMap<String, Long>();
        try (Connection conn = DbSource.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT accountId, ownerId FROM `initialaccount`");
                ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                accounts.put(rs.getString(1), rs.getLong(2));
            }
        }
        return accounts;
    }

    /**
     * Fills accountId and userId of account.ownerId's account; false when it has none. An owner with
     * several accounts is an error.
     */
    public boolean initialAccountSelectByOwnerId(DbInitialAccount account) throws SQLException {
        try (Connection conn = DbSource.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT accountId, userId FROM `initialaccount` WHERE ownerId=?")) {
            // ownerId is the input; accountId and userId are written back into the same object.
            st.setLong(1, account.ownerId);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                account.accountId = rs.getString(1);
                account.userId = rs.getString(2);
                // By the time this throws, accountId and userId of the first row have already been
                // written into account.
                if (rs.next()) {
                    throw new SQLException("owner " + account.ownerId + " has more than one account");
                }
                return true;
            }
        }
    }
}
