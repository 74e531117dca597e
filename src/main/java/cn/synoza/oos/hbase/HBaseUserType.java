/*
 * Stores and reads per-user-type metadata in an HBase table with one column family, holding a
 * single JSON-encoded bucket-number ceiling per row. createTable sets up the table and insert
 * writes one row. select and listAll read rows back, and both go through parseValue so the cell
 * decoding lives in one place.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.UserTypeMeta;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseUserType {
    
    private static byte[] familyName = Bytes.toBytes("fy");
    private static byte[] col_bucketNumCeiling = Bytes.toBytes("bucketNumCeilling");
    
    public static  void insert(HTableInterface table, UserTypeMeta meta) throws IOException {
        Put put = new Put(meta.getRow());
        put.add(familyName, col_bucketNumCeiling, meta.getBucketNumCeiling().writeJson());
        // Autoflush is turned off so the put is buffered, then flushCommits sends it at once. The
        // handle stays in buffered mode after this call, so later writes through it need their own
        // flush.
        table.setAutoFlush(false, true);
        table.put(put);
        table.flushCommits();
    }
    
    public static Map<String, UserTypeMeta> listAll(HTableInterface table) throws IOException {
        Map<String, UserTypeMeta> map = new HashMap<String, UserTypeMeta>();
        Scan scan = new Scan();
        scan.addFamily(familyName);
        ResultScanner scanner = table.getScanner(scan);
        try {
        Iterator<Result> results = scanner.iterator();
        while (results.hasNext()) {
            Result result = results.next();
            byte[] row = result.getRow();
            // Row keys must be decimal integer strings, or parseInt throws NumberFormatException
            // and the whole listing fails. Because the id is re-rendered, a row "007" is keyed as
            // "7", and a later row with the same number replaces it in the map.
            int id = Integer.parseInt(Bytes.toString(row));
            UserTypeMeta meta = new UserTypeMeta(id);
            parseValue(meta, result);
            map.put(String.valueOf(id), meta);
        }
        } finally {
            scanner.close();
        }
        return map;
    }
    
    public static boolean select(HTableInterface table, UserTypeMeta meta) throws IOException {
        Get get = new Get(meta.getRow());
        get.addFamily(familyName);
        Result result = table.get(get);
        // A missing row leaves meta untouched and reports false.
        if (result.isEmpty()) {
            return false;
        }
        parseValue(meta, result);
        return true;
    }
    
    private static void parseValue(UserTypeMeta meta, Result result) throws IOException {
        // getValue returns null when the row lacks the bucket column; what happens then is up to
        // readJson.
        meta.getBucketNumCeiling().readJson(result.getValue(familyName, col_bucketNumCeiling));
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
    
    static String getTableName() {
        return "oos-userType";
    }
}
