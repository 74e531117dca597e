/*
 * Keeps IP segment strings in the oos-noninternetip table, one row per NoNetIPMeta keyed by its
 * getRow bytes, with the segment text in sk:v. insert writes only when select finds no row, and
 * select copies the stored segment back into the meta. update acts only when the old row exists:
 * it inserts the new meta, then deletes the old one. list and listIPSegment scan the whole table
 * into meta objects or bare strings. dropTable disables and deletes the table through an admin it
 * opens and closes itself.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.NoNetIPMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseNoninternetIP {

    private static byte[] familyName = Bytes.toBytes("sk");

    private static byte[] columnName = Bytes.toBytes("v");

    /**
     * An existing row is left as it is, so insert never replaces a stored segment.
     */
    public static void insert(HTableInterface table, NoNetIPMeta noNetIPMeta) throws IOException {
        if (!select(table, noNetIPMeta)) {
            Put put = new Put(noNetIPMeta.getRow());
            put.add(familyName, columnName, Bytes.toBytes(noNetIPMeta.noNetIPSegment));
            HBaseUtil.put(table, put);
        }
    }

    /**
     * True for any existing row, even one without sk:v, in which case the meta's segment stays
     * unchanged.
     */
    public static boolean select(HTableInterface table, NoNetIPMeta noninternetIPMeta)
            throws IOException {
        Result result = HBaseUtil.get(table, noninternetIPMeta.getRow());
        if (result.isEmpty()) {
            return false;
        }
        byte[] value = result.getValue(familyName, columnName);
        if (value != null) {
            noninternetIPMeta.noNetIPSegment = Bytes.toString(value);
        }
        return true;
    }

    public static List<NoNetIPMeta> list(HTableInterface table) throws IOException {
        Scan scan = new Scan();
        ResultScanner rscanner = table.getScanner(scan);
        List<NoNetIPMeta> result = new ArrayList<NoNetIPMeta>();
        Result rs;
        try {
            // Any exception while building a meta, such as the NoNetIPMeta constructor rejecting
            // the text, becomes an IOException naming the row and ends the listing; finally still
            // closes the scanner.
            while ((rs = rscanner.next()) != null) {
                try {
                    String ipSegment = Bytes.toString(rs.getValue(familyName, columnName));
                    NoNetIPMeta ipMeta = new NoNetIPMeta(ipSegment);
                    result.add(ipMeta);
                } catch (Exception e) {
                    throw new IOException("invalid noninternetIP row " + Bytes.toString(rs.getRow()));
                }
            }
        } finally {
            rscanner.close();
        }
        return result;
    }
    
    public static List<String> listIPSegment(HTableInterface table) throws IOException {
        Scan scan = new Scan();
        ResultScanner rscanner = table.getScanner(scan);
        List<String> result = new ArrayList<String>();
        Result rs;
        try {
            while ((rs = rscanner.next()) != null) {
                try {
                    // A row without sk:v adds a null entry.
                    String ipSegment = Bytes.toString(rs.getValue(familyName, columnName));
                    result.add(ipSegment);
                } catch (Exception e) {
                    throw new IOException("invalid noninternetIP row " + Bytes.toString(rs.getRow()));
                }
            }
        } finally {
            rscanner.close();
        }
        return result;
    }
    
    /**
     * Does nothing when oldMeta's row is missing; otherwise newMeta is written, unless its row
     * already exists, before the old row is removed.
     */
    public static void update(HTableInterface table, NoNetIPMeta oldMeta, NoNetIPMeta newMeta) throws IOException {
        if (select(table, oldMeta)) {
            insert(table, newMeta);
            delete(table, oldMeta);
        }
    }

    public static void delete(HTableInterface table, NoNetIPMeta noninternetIPMeta) throws IOException {
        byte[] row = noninternetIPMeta.getRow();
        Delete delete = new Delete(row);
        // Turns off auto-flush, clearing the buffer on failure, then flushCommits sends anything
        // buffered on this table.
        table.setAutoFlush(false, true);
        HBaseUtil.delete(table, delete);
        table.flushCommits();
    }

    public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
        HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setKeepDeletedCells(false);
        fyDesc.setMaxVersions(1);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {
        }
    }

    /**
     * Returns quietly when the table is absent; HBase requires a table to be disabled before
     * deleteTable.
     */
    public static void dropTable(Configuration conf) throws IOException {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            if (!hbaseAdmin.tableExists(getTableName())) {
                return;
            }
            hbaseAdmin.disableTable(getTableName());
            hbaseAdmin.deleteTable(getTableName());
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    static String getTableName() {
        return "oos-noninternetip";
    }
}
