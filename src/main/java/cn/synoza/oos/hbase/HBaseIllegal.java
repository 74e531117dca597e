/*
 * Keeps records of illegal objects in HBase in three tables. A current table and a history table
 * share one layout, with one serialized IllegalMeta per row, and a statistics table holds counters
 * for each owner. select, batchInsert and batchDelete work on whichever record table the caller
 * passes, keyed by IllegalMeta.getRow(). staticBatchUpdate works on the statistics table.
 * createTable makes all three with the same single family, so each of them needs to exist before
 * the data calls.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.IllegalMeta;
import cn.synoza.oos.metadata.IllegalStaticsMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The illegal objects (table oos-illegal), their history (oos-illegalHistory; both hold
 * IllegalMeta in fy:v) and the per-owner counts (oos-illegalStatistics: fy:ownerName and the
 * 8-byte counters fy:illCnt, fy:hisCnt).
 */
public class HBaseIllegal {
    /**
     * Column bytes shared across the tables: fy:v holds the records, and the other three are used
     * only in statistics rows.
     */
    private static byte[] familyId = Bytes.toBytes("fy");
    private static byte[] columnId = Bytes.toBytes("v");
    private static byte[] columnOwnerName = Bytes.toBytes("ownerName");
    private static byte[] columnIllCnt = Bytes.toBytes("illCnt");
    private static byte[] columnHisCnt = Bytes.toBytes("hisCnt");

    /** Reads the record into illegal; false when there is none. Works on either record table. */
    static boolean select(HTableInterface table, IllegalMeta illegal) throws IOException {
        Result result = HBaseUtil.get(table, illegal.getRow());
        // A missing row gives an empty Result, and illegal is then left exactly as the caller
        // built it.
        if (result.isEmpty()) {
            return false;
        }
        illegal.readFields(result.getValue(familyId, columnId));
        return true;
    }

    static void batchInsert(HTableInterface table, List<IllegalMeta> illegals) throws IOException {
        List<Put> puts = new ArrayList<>();
        for (IllegalMeta illegal : illegals) {
            puts.add(new Put(illegal.getRow()).add(familyId, columnId, illegal.write()));
        }
        HBaseUtil.put(table, puts);
    }

    static void batchDelete(HTableInterface table, List<IllegalMeta> illegals) throws IOException {
        List<Delete> deletes = new ArrayList<>();
        for (IllegalMeta illegal : illegals) {
            // A Delete carrying only the row key removes every cell of that row, not just fy:v.
            deletes.add(new Delete(illegal.getRow()));
        }
        HBaseUtil.delete(table, deletes);
    }

    /** Adds each change's counts to its owner's row, and sets the owner name when it is known. */
    static void staticBatchUpdate(HTableInterface table, List<IllegalStaticsMeta> statics) throws IOException {
        for (IllegalStaticsMeta s : statics) {
            // Both counters change in one Increment on one row, so HBase applies them together. An
            // absent counter starts from zero, and a negative delta lowers it. Example: counts 3
            // and 1 with deltas 1 and -1 become 4 and 0.
            table.increment(new Increment(s.getRow()).addColumn(familyId, columnIllCnt, s.illCnt)
                    .addColumn(familyId, columnHisCnt, s.hisCnt));
            // The name is written separately and only when known, so a change without a name keeps
            // whatever name the row already holds.
            if (s.ownerName != null) {
                HBaseUtil.put(table, s.getRow(), familyId, columnOwnerName, Bytes.toBytes(s.ownerName), 0);
            }
        }
    }

    static String getTableName() {
        return "oos-illegal";
    }

    static String getHistoryTableName() {
        return "oos-illegalHistory";
    }

    static String getStatisticsTableName() {
        return "oos-illegalStatistics";
    }

    public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
        for (String table : new String[] { getTableName(), getHistoryTableName(), getStatisticsTableName() }) {
            HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(table));
            HColumnDescriptor fyDesc = new HColumnDescriptor(familyId);
            // Every table gets the same settings: only the newest version of a cell is kept, and
            // deleted cells are not retained for later reads.
            desc.setCompactionEnabled(true);
            fyDesc.setCompressionType(Compression.Algorithm.LZO);
            fyDesc.setKeepDeletedCells(false);
            fyDesc.setMaxVersions(1);
            desc.addFamily(fyDesc);
            // An existing table raises TableExistsException, which is swallowed so the loop still
            // goes on to create the remaining tables.
            try {
                globalHbaseAdmin.createTable(desc);
            } catch (TableExistsException e) {
            }
        }
    }
}
