/*
 * Pages the globalOrderBill table in blocks of PAGE_SIZE rows. getGlobalTotalPageCount gives the
 * number of pages for a day range, and one instance per page number turns that page into bill
 * messages grouped by region. Both use the same WHERE clause, so pages 0 through count-1 cover the
 * range. The account map decides which rows become messages, and rows of other accounts are
 * dropped.
 */
package cn.synoza.oos.server.db;

import cn.synoza.oos.bssAdapter.orderbill.collector.GlobalOrderMessage;
import cn.synoza.oos.metadata.GlobalOrderBill;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** One page of the MySQL table globalOrderBill over a day range (both days included). */
public class DbGlobalOrderBill {
    static final int PAGE_SIZE = 1000;
    /**
     * Zero-based page number.
     */
    private final int page;
    private final String begin;
    private final String end;
    private final HashMap<String, Long> accountIdOwnerIdMap;

    public DbGlobalOrderBill(int page, String begin, String end, HashMap<String, Long> accountIdOwnerIdMap) {
        this.page = page;
        this.begin = begin;
        this.end = end;
        this.accountIdOwnerIdMap = accountIdOwnerIdMap;
    }

    public static int getGlobalTotalPageCount(Connection conn, String begin, String end) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(
                "SELECT COUNT(*) FROM `globalOrderBill` WHERE date>=? AND date<=?")) {
            st.setString(1, begin);
            st.setString(2, end);
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                // Rounds up: 2500 rows give (2500+999)/1000 = 3 pages, and 0 rows give 0. COUNT(*)
                // always returns one row, so the unchecked next is enough.
                return (int) ((rs.getLong(1) + PAGE_SIZE - 1) / PAGE_SIZE);
            }
        }
    }

    /**
     * The page's bills of the accounts in the map, as bill lines: under "HK" those of Hong Kong
     * pools, under "OTHER" the rest.
     */
    public HashMap<String, List<GlobalOrderMessage>> selectGlobalMsg(Connection conn) throws SQLException {
        HashMap<String, List<GlobalOrderMessage>> result = new HashMap<String, List<GlobalOrderMessage>>();
        try (PreparedStatement st = conn.prepareStatement("SELECT accountId, userId, poolName, date, userType, "
                + "peakSize, flow, flowcn2, ghRequest, otherRequest, restore FROM `globalOrderBill` "
                + "WHERE date>=? AND date<=? ORDER BY id LIMIT ?, ?")) {
            st.setString(1, begin);
            st.setString(2, end);
            // Offset of the page: page 2 skips 2000 rows and reads up to 1000. ORDER BY id keeps
            // pages from overlapping as long as the table does not change between calls.
            st.setInt(3, page * PAGE_SIZE);
            st.setInt(4, PAGE_SIZE);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Long ownerId = accountIdOwnerIdMap.get(rs.getString("accountId"));
                    // Rows whose account is not in the map are skipped, so a page can give fewer
                    // than PAGE_SIZE messages or an empty map.
                    if (ownerId == null) {
                        continue;
                    }
                    GlobalOrderBill bill = new GlobalOrderBill(rs.getString("accountId"), rs.getString("poolName"),
                            rs.getString("date"));
                    bill.userId = rs.getString("userId");
                    bill.userType = rs.getString("userType");
                    bill.peakSize = rs.getDouble("peakSize");
                    bill.flow = rs.getDouble("flow");
                    bill.flowcn2 = rs.getDouble("flowcn2");
                    bill.ghRequest = rs.getDouble("ghRequest");
                    bill.otherRequest = rs.getDouble("otherRequest");
                    bill.restore = rs.getDouble("restore");
                    GlobalOrderMessage msg = new GlobalOrderMessage(bill, ownerId);
                    String group = msg.isHongKong() ? "HK" : "OTHER";
                    // A group key appears only once it has at least one message, so a caller may
                    // find HK or OTHER missing.
                    if (!result.containsKey(group)) {
                        result.put(group, new ArrayList<GlobalOrderMessage>());
                    }
                    result.get(group).add(msg);
                }
            }
        }
        return result;
    }
}
