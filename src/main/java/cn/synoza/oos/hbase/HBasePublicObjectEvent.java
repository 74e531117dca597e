/*
 * Keeps public object events as HBase rows whose key encodes the whole event, so the row's
 * presence is the data and its only cell is empty. insert and delete use the event's own row key.
 * list rebuilds events from keys alone through PublicObjectEvent.fromRowKey. list expects keys to
 * begin with a status followed by a slash, and scans one status at a time.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.PublicObjectEvent;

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
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

/** Public object events: the row key is the whole event, the value is empty. */
public class HBasePublicObjectEvent {
    private static final byte[] family = Bytes.toBytes("e");
    private static final byte[] column = Bytes.toBytes("c");

    public static void insert(HTableInterface table, PublicObjectEvent event) throws IOException {
        Put put = new Put(event.getRowKey());
        // The value is empty, but it still creates a cell, and HBase needs at least one cell for
        // the row to exist.
        put.add(family, column, Bytes.toBytes(""));
        table.put(put);
    }

    public static void delete(HTableInterface table, PublicObjectEvent event) throws IOException {
        // Deleting by row key removes the event outright, since the key is all there is to it.
        table.delete(new Delete(event.getRowKey()));
    }

    public static List<PublicObjectEvent> list(HTableInterface table, String status) throws IOException {
        // The start row is inclusive and the stop row exclusive. The stop is the status, a slash
        // and char 65535, which Bytes.toBytes encodes in UTF-8, so it sorts after most key text
        // that follows the slash. Example: status "done" covers "done/..." but not "doneX/...",
        // because the slash must come right after the status.
        Scan scan = new Scan(Bytes.toBytes(status + "/"), Bytes.toBytes(status + "/" + (char) 65535));
        scan.addFamily(family);
        List<PublicObjectEvent> events = new ArrayList<>();
        try (ResultScanner scanner = table.getScanner(scan)) {
            for (Result result : scanner) {
                // Only the row key is used. The empty cell is fetched through addFamily so that
                // each row shows up in the scan.
                events.add(PublicObjectEvent.fromRowKey(result.getRow()));
            }
        }
        return events;
    }

    public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
        HColumnDescriptor fyDesc = new HColumnDescriptor(family);
        // Family "e" keeps one version per cell, and a table that already exists is ignored
        // through the catch below.
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setMaxVersions(1);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {
        }
    }

    public static String getTableName() {
        return "oos-publicObjectEvent";
    }
}
