/*
 * Sets triggerTotalSize and triggerPeakSize to one given value for one owner. It first updates the
 * SQL usage history and order rows over a range of days inside one transaction, then that owner's
 * HBase current-usage row. A failed SQL step rolls back and rethrows, so the HBase row changes
 * only after the SQL loop finishes. Each table is updated only where a matching row already
 * exists; missing rows are logged and skipped.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.HBaseUsageCurrent;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.UsageCurrentMeta;
import cn.synoza.oos.server.db.dbpay.DbOrder;
import cn.synoza.oos.server.db.dbpay.DbUsageHistory;

import common.util.GetOpt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Order;
import org.apache.hadoop.hbase.util.OrderedBytes;
import org.apache.hadoop.hbase.util.SimplePositionedMutableByteRange;

public class RepairTriggerSize implements Program {
    private static Log log;
    static {
        System.setProperty("log4j.log.app", "tools");
        log = LogFactory.getLog(RepairTriggerSize.class);
    }

    public static void main(String[] args) throws Exception {
        new RepairTriggerSize().exec(args);
    }

    @Override
    public String usage() {
        return "-ownerId xx -triggerSize xx -beginDate xx -endDate xx";
    }

    /**
     * Every option is required: a missing one throws IllegalArgumentException before any
     * connection is opened, and running with no arguments only prints the usage.
     */
    public void exec(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(usage());
            return;
        }

        GetOpt opt = new GetOpt("[ownerId]:[triggerSize]:[beginDate]:[endDate]:", args);
        String ownerStr = opt.getOpt("ownerId");
        if (ownerStr == null) {
            throw new IllegalArgumentException("ownerId is null.");
        }
        long ownerId = Long.parseLong(ownerStr);
        String triggerSizeString = opt.getOpt("triggerSize");
        if (triggerSizeString == null) {
            throw new IllegalArgumentException("triggerSize is null.");
        }
        long triggerSize = Long.parseLong(triggerSizeString);
        String beginDate = opt.getOpt("beginDate");
        if (beginDate == null) {
            throw new IllegalArgumentException("beginDate is null.");
        }
        String endDate = opt.getOpt("endDate");
        if (endDate == null) {
            throw new IllegalArgumentException("endDate is null.");
        }
        log.info("repair ownerid " + ownerId + " triggerSize " + triggerSize + " beginDate " + beginDate + " endDate "
                + endDate);

        Connection conn = null;
        try {
            conn = DbSource.getConnection();

            // repair dbHistory,dbOrder
            conn.setAutoCommit(false);
            // Auto-commit was just turned off, so every update in the loop joins one transaction.
            // It is never committed explicitly; per JDBC, it is committed when auto-commit is
            // switched back on in the outer finally.
            Savepoint point = conn.setSavepoint();
            try {
                LocalDate beginLdt = LocalDate.parse(beginDate);

                LocalDate endLdt = LocalDate.parse(endDate);

                // beginDate is included and endDate is excluded: with begin D and end D+2, history
                // rows for D and D+1 and order rows for D+1 and D+2 are updated. An end date not
                // after the begin date updates nothing.
                while (beginLdt.isBefore(endLdt)) {
                    String date = beginLdt.format(DateTimeFormatter.ISO_DATE);

                    DbUsageHistory dbHistory = new DbUsageHistory(ownerId);
                    dbHistory.date = date;
                    if (dbHistory.selectByDate(conn)) {
                        updateUsageHistoryRecord(conn, ownerId, date, triggerSize);
                    } else {
                        log.error("no usageHistory at " + date);
                    }

                    DbOrder dbOrder = new DbOrder(ownerId);
                    // Order rows are looked up under the day after this pass's history date.
                    String orderDate = beginLdt.plusDays(1).format(DateTimeFormatter.ISO_DATE);
                    dbOrder.date = orderDate;
                    if (dbOrder.select(conn)) {
                        updateOrderRecord(conn, ownerId, orderDate, triggerSize);
                    } else {
                        log.error("no order at " + date);
                    }
                    beginLdt = beginLdt.plusDays(1);
                }
            } catch (SQLException e) {
                // Rolls back to the savepoint taken before the loop, which undoes every update of
                // this run before the outer finally commits.
                conn.rollback(point);
                throw e;
            } finally {
                // Runs after a rollback as well, so the savepoint is released on both paths.
                conn.releaseSavepoint(point);
            }
        } finally {
            if (conn != null) {
                // Also runs after a failure; by then the savepoint rollback has already undone
                // this run's updates.
                conn.setAutoCommit(true);
                conn.close();
            }
        }
        // repair UsageCurrent
        updateUsageCurrent(ownerId, triggerSize);

        log.info("done.");
        // Ends the JVM once both stores are updated; an exception thrown earlier skips this exit.
        System.exit(0);
    }

    public void updateUsageHistoryRecord(Connection conn, long ownerId, String date, long triggerSize) throws SQLException {
        // The table name is joined into the text while the values are bound, and the same
        // triggerSize goes to both columns. The count of matched rows is not checked.
        PreparedStatement updateState = conn.prepareStatement(
                "UPDATE `" + DbUsageHistory.getTableName()
                        + "` SET triggerTotalSize =? , triggerPeakSize =? WHERE usrId=? AND date=?");
        try {
            updateState.setLong(1, triggerSize);
            updateState.setLong(2, triggerSize);
            updateState.setLong(3, ownerId);
            updateState.setString(4, date);
            updateState.executeUpdate();

        } finally {
            updateState.close();
        }
    }

    public void updateOrderRecord(Connection conn, long ownerId, String date, long triggerSize) throws SQLException {
        PreparedStatement updateState = conn.prepareStatement("UPDATE `" + DbOrder.getTableName()
                + "` SET triggerTotalSize =? , triggerPeakSize =? WHERE ownerId=? AND date=?");
        try {
            updateState.setLong(1, triggerSize);
            updateState.setLong(2, triggerSize);
            updateState.setLong(3, ownerId);
            updateState.setString(4, date);
            updateState.executeUpdate();

        } finally {
            updateState.close();
        }
    }

    /**
     * OrderedBytes writes a 64-bit integer as one header byte followed by eight value bytes, which
     * makes nine.
     */
    public static final int ORDERED_INT64_LEN = 9;

    public void updateUsageCurrent(long ownerId, long triggerSize) throws Exception {
        MetaClient metaClient = MetaClient.getInstance();
        HConnection connection = HConnectionManager.createConnection(OosHHZConfig.getConfig());
        HTableInterface htable = connection.getTable(HBaseUsageCurrent.getTableName());
        try {
            UsageCurrentMeta dbCurrent = new UsageCurrentMeta(ownerId);
            // The current values are logged before they are overwritten, and nothing is written
            // when the owner has no row.
            if (metaClient.usageCurrentSelect(dbCurrent)) {
                log.info("usageCurrent triggerTotalSize " + dbCurrent.triggerTotalSize + " triggerPeakSize "
                        + dbCurrent.triggerPeakSize);
                // The row key is the owner id as decimal text, so owner 42 gives the key "42".
                Put put = new Put(Bytes.toBytes(String.valueOf(ownerId)));
                // Total size is stored as a plain 8-byte big-endian long, unlike peak size below.
                put.add(HBaseUsageCurrent.FAMILY_NAME, HBaseUsageCurrent.COL_TRIGGER_TOTAL_SIZE,
                        Bytes.toBytes(triggerSize));
                SimplePositionedMutableByteRange byteRange = new SimplePositionedMutableByteRange(ORDERED_INT64_LEN);
                OrderedBytes.encodeInt64(byteRange, triggerSize, Order.ASCENDING);
                put.add(HBaseUsageCurrent.FAMILY_NAME, HBaseUsageCurrent.COL_TRIGGER_PEAK_SIZE, byteRange.getBytes());
                HBaseUtil.put(htable, put);
            } else {
                log.error("no such usageCurrent.");
            }
        } finally {
            // The connection is closed even when closing the table throws.
            try {
                htable.close();
            } finally {
                connection.close();
            }
        }

    }

}
