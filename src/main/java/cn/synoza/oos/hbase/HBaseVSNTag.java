/*
 * Persists tag metadata rows in one column family. Each row holds a serialized data column plus
 * one column per region, whose qualifier and value are both the region name. insert writes that
 * layout, and get rebuilds a VSNTagMeta from it by reading the data column and collecting every
 * other cell's value as a region. scanByRegion, selectAll and select find rows before handing them
 * to get, with the scans assuming row keys begin with the tag type followed by "|". createTable
 * and dropTable manage the table itself.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.VSNTagMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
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
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseVSNTag {
    
    private static byte[] familyName = Bytes.toBytes("sk");
    private static byte[] columnName = Bytes.toBytes("v");
    
    public static void insert(HTableInterface table, VSNTagMeta tagMeta) throws IOException {
        Put put = new Put(tagMeta.getRow());
        put.add(familyName, columnName, tagMeta.write());
        for (String r : tagMeta.getRegionName()) {
            // 每个region单独存一列，列名与值都是region名
            put.add(familyName, Bytes.toBytes(r), Bytes.toBytes(r));
        }
        // Buffered write that is flushed right away; the handle keeps autoflush off afterwards.
        table.setAutoFlush(false, true);
        HBaseUtil.put(table, put);
        table.flushCommits();
    }
    
    public static List<VSNTagMeta> scanByRegion(HTableInterface table, VSNTagMeta.VSNTagType type, String region) throws IOException {
        Scan scan = new Scan();
        List<VSNTagMeta> tags = new ArrayList<VSNTagMeta>();
        // Keeps only rows whose column named after the region holds exactly the region name,
        // meaning rows inserted with that region in their list.
        SingleColumnValueFilter filter = new SingleColumnValueFilter(familyName, Bytes.toBytes(region), CompareFilter.CompareOp.EQUAL, Bytes.toBytes(region));
        // Without this, rows that lack the region column would pass the value filter and be
        // returned as well.
        filter.setFilterIfMissing(true);
        scan.setStartRow(Bytes.toBytes(type + "|"));
        // Start and stop rows bound the scan to keys beginning with the type and "|". Appending
        // Character.MAX_VALUE to the stop row makes keys with ordinary characters after the
        // separator sort below it.
        scan.setStopRow(Bytes.toBytes(type + "|" + Character.MAX_VALUE));
        scan.setFilter(filter);
        scan.setMaxVersions(1);
        ResultScanner rscanner = table.getScanner(scan);
        try {
            Iterator<Result> rs = rscanner.iterator();
            while (rs.hasNext()) {
                Result r = rs.next();
                VSNTagMeta tagMeta = new VSNTagMeta(type);
                tags.add(get(tagMeta, r));
            }
        } finally {
            rscanner.close();
        }
        // Callers get a read-only view, whereas selectAll returns a plain mutable list.
        return Collections.unmodifiableList(tags);
    }
    
    private static VSNTagMeta get(VSNTagMeta tagMeta, Result result) throws IOException {
        tagMeta.readFields(result.getValue(familyName, columnName));
        CellScanner scanner = result.cellScanner();
        while (scanner.advance()) {
            Cell cell = scanner.current();
            // cloneQualifier copies the bytes, so Arrays.equals compares content rather than
            // identity.
            if (!Arrays.equals(CellUtil.cloneQualifier(cell), columnName)) {
                // 除数据列外，其余列的值都是region名
                tagMeta.getRegionName().add(Bytes.toString(CellUtil.cloneValue(cell)));
            }
        }
        return tagMeta;
    }
    
    public static List<VSNTagMeta> selectAll(HTableInterface table, VSNTagMeta.VSNTagType type) throws IOException {
        List<VSNTagMeta> tags = new ArrayList<VSNTagMeta>();
        // Reads a single page of rows with the type prefix, using caching and page size 1000 and
        // one version, so at most 1000 tags come back.
        Result[] results = HBaseUtil.scan(table, Bytes.toBytes(type + "|"), null, null, familyName, 1000, 1000, 1);
        for (Result result : results) {
            VSNTagMeta tagMeta =new VSNTagMeta(type);
            tags.add(get(tagMeta, result));
        }
        return tags;
    }
    
    public static boolean select(HTableInterface table, VSNTagMeta tagMeta) throws IOException {
        // Reads the whole row with default versioning; a missing row returns false and leaves
        // tagMeta unchanged.
        Result result = HBaseUtil.get(table, tagMeta.getRow());
        if (result.isEmpty()) {
            return false;
        }
        get(tagMeta, result);
        return true;
    }    
    
    /**
     * 数据删除
     * 
     * @param table table句柄
     * @param tagMeta 正删除的数据
     * @throws IOException
     */
    public static void delete(HTableInterface table, VSNTagMeta tagMeta) throws IOException {
        byte[] row = tagMeta.getRow();
        // A Delete with no columns removes the row entirely, including the data column and all
        // region columns.
        Delete delete = new Delete(row);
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
            // An existing table is not treated as an error, so repeated calls do no harm.
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {
        }
    }
    
    static String getTableName() {
        return "oos-VSNTag";
    }

    /**
     * Opens its own admin connection from conf and closes it in the finally block, which also runs
     * on the early return when the table does not exist.
     */
    public static void dropTable(Configuration conf) throws IOException { 
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            if (!hbaseAdmin.tableExists(getTableName())) {
                return;
            }
            // HBase requires a table to be disabled before it can be deleted.
            hbaseAdmin.disableTable(getTableName()); 
            hbaseAdmin.deleteTable(getTableName());    
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }
}
