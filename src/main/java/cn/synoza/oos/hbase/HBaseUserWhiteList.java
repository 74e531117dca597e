/*
 * Stores each whitelisted owner as one row keyed by list type, a slash and the owner name, holding
 * only the time the owner was added as an 8-byte long. insert, delete and select act on a single
 * row directly through the table. list pages through one type with a prefix scan and rebuilds each
 * entry's name from its row key. createTable sets up the table and tolerates it already existing.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.OwnerWhiteList;
import cn.synoza.oos.metadata.WhiteListMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The owner whitelists (MFA, public read-write) in "oos-userWhiteList": row "TYPE/ownerName",
 * fy:ct the time the owner was added.
 */
public class HBaseUserWhiteList {
    private static final String tableName = "oos-userWhiteList";
    private static final byte[] familyName = Bytes.toBytes("fy");
    private static final byte[] createTime = Bytes.toBytes("ct");

    public static String getTableName() {
        return tableName;
    }

    public static void insert(HTableInterface table, OwnerWhiteList entry) throws IOException {
        Put put = new Put(entry.getRowKey());
        put.add(familyName, createTime, Bytes.toBytes(entry.getCreateTime()));
        table.put(put);
    }

    public static void delete(HTableInterface table, OwnerWhiteList entry) throws IOException {
        table.delete(new Delete(entry.getRowKey()));
    }

    /** Fills the entry's create time; false when the owner is not on the list. */
    public static boolean select(HTableInterface table, OwnerWhiteList entry) throws IOException {
        Result result = table.get(new Get(entry.getRowKey()).addColumn(familyName, createTime));
        if (result.isEmpty()) {
            return false;
        }
        // The Get asked for this one column and the result is not empty, so the value is present
        // here.
        entry.setCreateTime(Bytes.toLong(result.getValue(familyName, createTime)));
        return true;
    }

    /**
     * Up to n owners of the list whose names start with namePrefix (null: all), in name order, from
     * the owner named marker on (null: the first).
     */
    public static List<OwnerWhiteList> list(HTableInterface table, WhiteListMeta.Type type, String namePrefix,
            String marker, int n) throws IOException {
        // The start row and the filter both carry the type, so the scan stays within one list. For
        // type T, prefix "ab" and marker "abc", it starts at "T/abc" and keeps only rows beginning
        // "T/ab". The start row is inclusive, so the marker owner itself is returned.
        String prefix = type + "/" + (namePrefix == null ? "" : namePrefix);
        Scan scan = new Scan(Bytes.toBytes(marker == null ? prefix : type + "/" + marker));
        scan.setFilter(new PrefixFilter(Bytes.toBytes(prefix)));
        scan.addColumn(familyName, createTime);
        List<OwnerWhiteList> entries = new ArrayList<>();
        try (ResultScanner scanner = table.getScanner(scan)) {
            // next(n) returns at most n rows in key order, and fewer when the scan runs out. The
            // try block closes the scanner either way.
            for (Result result : scanner.next(n)) {
                String row = Bytes.toString(result.getRow());
                // The name is everything after the first slash, so a name that itself contains
                // slashes comes back whole.
                OwnerWhiteList entry = OwnerWhiteList.of(type, row.substring(row.indexOf('/') + 1));
                entry.setCreateTime(Bytes.toLong(result.getValue(familyName, createTime)));
                entries.add(entry);
            }
        }
        return entries;
    }

    public static void createTable(HBaseAdmin admin) throws IOException {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(tableName));
        HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setMaxVersions(1);
        desc.addFamily(fyDesc);
        // An existing table is left as it is, so calling this again changes nothing.
        try {
            admin.createTable(desc);
        } catch (TableExistsException e) {
        }
    }
}
