/*
 * Manages a bucket lifecycle whitelist as two HBase tables: current entries keyed by bucket name,
 * and past entries under a separate history key. Each entry is one serialized
 * LifecycleWhiteListMeta in fy:v. moveToHistory takes an entry out of the current table, and
 * update replaces one. Both stamp an end time on the old entry and copy it to history before they
 * touch the current table. list reads current entries in bucket-name order, filtered by prefix and
 * started at a marker.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.LifecycleWhiteListMeta;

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
 * The bucket lifecycle whitelist: current entries in "oos-lifecycleWhiteList" (row bucket name),
 * replaced and removed ones in "oos-lifecycleWhiteListHistory"; one JSON value in fy:v.
 */
public class HBaseLifecycleWhiteList {
    private static final String tableName = "oos-lifecycleWhiteList";
    private static final String historyTableName = "oos-lifecycleWhiteListHistory";
    private static final byte[] familyName = Bytes.toBytes("fy");
    private static final byte[] columnName = Bytes.toBytes("v");

    public static String getTableName() {
        return tableName;
    }

    public static String getHistoryTableName() {
        return historyTableName;
    }

    public static void insert(HTableInterface table, LifecycleWhiteListMeta meta) throws IOException {
        Put put = new Put(meta.getRowKey());
        put.add(familyName, columnName, meta.getValue());
        // A later write with the same row key replaces this entry, since the family keeps a single
        // version.
        table.put(put);
    }

    /** The bucket's entry; getExist() tells whether there is one. */
    public static LifecycleWhiteListMeta select(HTableInterface table, String bucketName) throws IOException {
        // The meta is built from the bucket name first, so a miss still returns an object, holding
        // only what the constructor sets.
        LifecycleWhiteListMeta meta = new LifecycleWhiteListMeta(bucketName);
        Result result = table.get(new Get(meta.getRowKey()).addColumn(familyName, columnName));
        if (!result.isEmpty()) {
            meta.readFields(result.getValue(familyName, columnName));
        }
        return meta;
    }

    /** Ends the entry now: it is written to the history table, then removed from the current one. */
    public static void moveToHistory(HTableInterface table, HTableInterface history, LifecycleWhiteListMeta meta)
            throws IOException {
        // The end time is set before the history key and value are built, so the stored copy
        // records when the entry stopped being in effect.
        meta.setEndEffectiveTime(System.currentTimeMillis());
        Put put = new Put(meta.getHistoryRowKey());
        put.add(familyName, columnName, meta.getValue());
        // History is written before the delete. If the delete then fails, the entry is still
        // current and a copy already exists in history.
        history.put(put);
        table.delete(new Delete(meta.getRowKey()));
    }

    /** The old entry goes to history and the new one takes its row. */
    public static void update(HTableInterface table, HTableInterface history, LifecycleWhiteListMeta newMeta,
            LifecycleWhiteListMeta oldMeta) throws IOException {
        oldMeta.setEndEffectiveTime(System.currentTimeMillis());
        Put put = new Put(oldMeta.getHistoryRowKey());
        put.add(familyName, columnName, oldMeta.getValue());
        history.put(put);
        // newMeta is written under its own row key. It overwrites oldMeta's current row only when
        // both keys name the same bucket.
        insert(table, newMeta);
    }

    /**
     * Up to n entries whose bucket names start with prefix (null: all), in name order, from the
     * bucket named marker on (null: the first).
     */
    public static List<LifecycleWhiteListMeta> list(HTableInterface table, String prefix, String marker, int n)
            throws IOException {
        // The start row is the marker when given, else the prefix, else empty, which scans from
        // the table's first row. The start row is inclusive, so a bucket named marker is itself
        // returned. Example: prefix "log" with marker "log-b" starts at "log-b", and prefix "log"
        // alone starts at "log".
        String start = marker != null ? marker : prefix != null ? prefix : "";
        Scan scan = new Scan(Bytes.toBytes(start));
        if (prefix != null) {
            // The filter drops rows whose names do not begin with prefix. It is needed because the
            // start row alone puts no end on the scan.
            scan.setFilter(new PrefixFilter(Bytes.toBytes(prefix)));
        }
        scan.addColumn(familyName, columnName);
        List<LifecycleWhiteListMeta> metas = new ArrayList<>();
        try (ResultScanner scanner = table.getScanner(scan)) {
            // next(n) returns at most n rows, fewer near the end of the table. The scanner is
            // closed by try-with-resources.
            for (Result result : scanner.next(n)) {
                // The bucket name comes from the row key, and the other fields come from the
                // stored value.
                LifecycleWhiteListMeta meta = new LifecycleWhiteListMeta(Bytes.toString(result.getRow()));
                meta.readFields(result.getValue(familyName, columnName));
                metas.add(meta);
            }
        }
        return metas;
    }

    /** Makes both tables. */
    public static void createTable(HBaseAdmin admin) throws IOException {
        // Both tables get the same single-family layout. If one already exists, the catch below
        // skips it and the other is still created.
        for (String name : new String[] {tableName, historyTableName}) {
            HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
            HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
            fyDesc.setCompressionType(Compression.Algorithm.LZO);
            fyDesc.setMaxVersions(1);
            desc.addFamily(fyDesc);
            try {
                admin.createTable(desc);
            } catch (TableExistsException e) {
            }
        }
    }
}
