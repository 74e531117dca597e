/*
 * Stores ManagerLogMeta records as one serialized value each in the oos-manageLog table, column
 * fy:v, keyed by the meta's own row key. put, get and delete act on a single row. list returns up
 * to limit raw values from a scan starting at the first row. createTable sets a 90-day
 * time-to-live so HBase expires old entries.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.ManagerLogMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseManagerLog {

    /**
     * Maximum rows list returns, also used as its scanner caching; public and mutable, so changes
     * affect later calls.
     */
    public static int limit = 1000;
    
    /**
     * In seconds, as HBase time-to-live expects; it takes effect only when createTable builds the
     * table.
     */
    public static int timeTolive = 90 * 24 * 60 * 60;//3个月

    private static String tableName = "oos-manageLog";

    private static byte[] familyName = Bytes.toBytes("fy");

    private static byte[] columnName = Bytes.toBytes("v");

    public static void put(HTableInterface table, ManagerLogMeta managerLog) throws IOException {
        Put put = new Put(managerLog.getRowKey());
        put.add(familyName, columnName, managerLog.getValue());
        table.put(put);
    }

    /**
     * get managerLog from hbase.
     * 
     * @param table
     * @param managerLog
     *            filled with the stored value if found
     * @return false if the row does not exist or has no value, true otherwise.
     * @throws IOException
     */
    public static boolean get(HTableInterface table, ManagerLogMeta managerLog) throws IOException {
            // Fetches only fy:v. readFields decodes straight from the cell's backing array at the
            // given offset and length. With one version kept the loop normally runs once, and the
            // assert is checked only when assertions are enabled.
            Get get = new Get(managerLog.getRowKey());
            get.addColumn(familyName, columnName);
            Result rs = table.get(get);
            List<Cell> cells = rs.listCells();
            if(cells == null || cells.isEmpty()){
                return false;
            }
            assert cells.size() == 1;
            for (Cell cell : cells) {
                managerLog.readFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
            }
            return true;
    }

    /**
     * List log values in hbase, at most limit entries
     * 
     * @param table
     * @return List<String> values
     * @throws IOException
     */
    public static List<String> list(HTableInterface table) throws IOException {
        // Takes at most limit rows in a single next call and closes the scanner before converting.
        // A row without the column gives a null entry.
        Scan scan = new Scan();
        scan.addColumn(familyName, columnName);
        scan.setCaching(limit);
        ResultScanner scanner = table.getScanner(scan);
        Result[] results;
        try {
            results = scanner.next(limit);
        } finally {
            scanner.close();
        }
        List<String> keys = new ArrayList<String>();
        for (Result rs : results) {
            String value = Bytes.toString(rs.getValue(familyName, columnName));
            keys.add(value);
        }

        return keys;
    }

    /**
     * Delete managerLog in hbase.
     * 
     * @param table
     * @param managerLog
     * @throws IOException
     */
    public static void delete(HTableInterface table, ManagerLogMeta managerLog) throws IOException {
        // Removes the whole row, all columns.
        Delete delete = new Delete(managerLog.getRowKey());
        table.delete(delete);
    }

    public static String getTableName() {
        return tableName;
    }

    public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(tableName));
        HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        // Uses the boolean overload; one version and compaction mirror the other tables in this
        // package.
        fyDesc.setKeepDeletedCells(false);
        fyDesc.setMaxVersions(1);
        fyDesc.setTimeToLive(timeTolive);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {
        }
    }
}
