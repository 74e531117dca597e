/*
 * Maps one usageHistory row, keyed by usrId and date, and runs its read, update and insert on a
 * Connection that the caller passes in and keeps open, so several calls can share one connection
 * or transaction. The caller chooses between updateRecord and insert, for example by whether
 * selectByDate found the row.
 */
package cn.synoza.oos.server.db.dbpay;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A row of the MySQL table usageHistory: a user's sizes on a day. */
public class DbUsageHistory {
    public long usrId;
    public String date;
    public long totalSize;
    public long peakSize;
    /** The range and result of DBPay.historySelectUsrIds. */
    public String dateBegin;
    public String dateEnd;
    public List<Long> ids = new ArrayList<Long>();

    public DbUsageHistory() {
    }

    public DbUsageHistory(long usrId) {
        this.usrId = usrId;
    }

    public static String getTableName() {
        return "usageHistory";
    }

    /** Reads the user's sizes on date; false when there is no row. */
    public boolean selectByDate(Connection conn) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(
                "SELECT totalSize, peakSize FROM `" + getTableName() + "` WHERE usrId=? AND date=?")) {
            st.setLong(1, usrId);
            st.setString(2, date);
            try (ResultSet rs = st.executeQuery()) {
                // On false, totalSize and peakSize keep the values they had before the call.
                if (!rs.next()) {
                    return false;
                }
                totalSize = rs.getLong(1);
                peakSize = rs.getLong(2);
                return true;
            }
        }
    }

    /**
     * Overwrites both sizes of the row with this usrId and date; when no such row exists, nothing
     * changes and no error is raised.
     */
    public void updateRecord(Connection conn) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(
                "UPDATE `" + getTableName() + "` SET totalSize=?, peakSize=? WHERE usrId=? AND date=?")) {
            st.setLong(1, totalSize);
            st.setLong(2, peakSize);
            st.setLong(3, usrId);
            st.setString(4, date);
            st.executeUpdate();
        }
    }

    /**
     * Adds a new row from all four fields; the connection is left open for the caller.
     */
    public void insert(Connection conn) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(
                "INSERT INTO `" + getTableName() + "` (usrId, date, totalSize, peakSize) VALUES (?, ?, ?, ?)")) {
            st.setLong(1, usrId);
            st.setString(2, date);
            st.setLong(3, totalSize);
            st.setLong(4, peakSize);
            st.executeUpdate();
        }
    }
}
