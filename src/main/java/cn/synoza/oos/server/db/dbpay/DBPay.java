/*
 * Runs the billing queries that open their own connection: each method takes one from DbSource,
 * and try-with-resources closes the result set, statement and connection even when a query throws.
 * A row object is both input and output. Its key and date-range fields fill the parameters, and
 * its list field receives the rows, which are appended and never cleared.
 */
package cn.synoza.oos.server.db.dbpay;

import cn.synoza.common.db.DbSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The payment tables (usageHistory, `order`) of the MySQL database (DbSource). */
public class DBPay {
    /**
     * Holds no state, so the one shared instance can serve any number of callers.
     */
    private static final DBPay instance = new DBPay();

    private DBPay() {
    }

    public static DBPay getInstance() {
        return instance;
    }

    /** Puts into history.ids every user with usage history from history.dateBegin to dateEnd. */
    public void historySelectUsrIds(DbUsageHistory history) throws SQLException {
        try (Connection conn = DbSource.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT DISTINCT usrId FROM `"
                        + DbUsageHistory.getTableName() + "` WHERE date>=? AND date<=?")) {
            // Both ends of the range are inclusive, compared as the date strings the table holds.
            st.setString(1, history.dateBegin);
            st.setString(2, history.dateEnd);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // DISTINCT removes duplicates within one call only; a second call on the same
                    // object appends its ids after those of the first.
                    history.ids.add(rs.getLong(1));
                }
            }
        }
    }

    public void orderInsert(DbOrder order) throws SQLException {
        // The table name is quoted with backticks because order is a reserved word in MySQL;
        // DbOrder.select later finds the row again by ownerId and date.
        try (Connection conn = DbSource.getConnection();
                PreparedStatement st = conn.prepareStatement("INSERT INTO `" + DbOrder.getTableName()
                        + "` (ownerId, date, dateBegin, dateEnd, totalSize, peakSize) VALUES (?, ?, ?, ?, ?, ?)")) {
            st.setLong(1, order.ownerId);
            st.setString(2, order.date);
            st.setString(3, order.dateBegin);
            st.setString(4, order.dateEnd);
            st.setLong(5, order.totalSize);
            st.setLong(6, order.peakSize);
            st.executeUpdate();
        }
    }

    /**
     * Puts into order.orders the owner's orders of the days order.dateBegin to dateEnd, by date
     * (the latest first when desc).
     */
    public void orderSelectRangeByOwnerId(DbOrder order, boolean desc) throws SQLException {
        // Only rows whose whole range lies inside [dateBegin, dateEnd] match, both ends inclusive;
        // desc can only add DESC or ASC to the SQL.
        try (Connection conn = DbSource.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT date, dateBegin, dateEnd, totalSize, peakSize FROM `"
                        + DbOrder.getTableName() + "` WHERE ownerId=? AND dateBegin>=? AND dateEnd<=? ORDER BY date "
                        + (desc ? "DESC" : "ASC"))) {
            st.setLong(1, order.ownerId);
            st.setString(2, order.dateBegin);
            st.setString(3, order.dateEnd);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    order.orders.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
                            + rs.getLong(4) + " " + rs.getLong(5));
                }
            }
        }
    }
}
