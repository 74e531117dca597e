package cn.synoza.oos.server.db.dbpay;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the MySQL table `order`: an owner's daily order, dated the day after the usage day it
 * bills (dateBegin = dateEnd = that day).
 */
public class DbOrder {
    public long ownerId;
    public String date;
    public String dateBegin;
    public String dateEnd;
    public long totalSize;
    public long peakSize;
    /** Filled by DBPay.orderSelectRangeByOwnerId: "date dateBegin dateEnd totalSize peakSize" lines. */
    public List<String> orders = new ArrayList<String>();

    public DbOrder() {
    }

    public DbOrder(long ownerId) {
        this.ownerId = ownerId;
    }

    public static String getTableName() {
        return "order";
    }

    /** Reads the owner's order dated date; false when there is none. */
    public boolean select(Connection conn) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement("SELECT dateBegin, dateEnd, totalSize, peakSize FROM `"
                + getTableName() + "` WHERE ownerId=? AND date=?")) {
            st.setLong(1, ownerId);
            st.setString(2, date);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                dateBegin = rs.getString(1);
                dateEnd = rs.getString(2);
                totalSize = rs.getLong(3);
                peakSize = rs.getLong(4);
                return true;
            }
        }
    }
}
