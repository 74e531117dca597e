package cn.synoza.oos.mq;

import cn.synoza.common.dsync.DLock;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.node.OstorZKNode;
import cn.synoza.oos.hbase.HBaseConnectionManager;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads the message tables of the storage cluster (mq_*_<ostorId>, in the ostor HBase) by table
 * name, for the services that work them. A mutual read holds the service's ZooKeeper lock
 * (OstorZKNode.getMQLockPath), so that processes of one service take turns.
 */
public class MQDispatcher {

    public static enum ServiceName {
        TOOL
    }

    private static HConnection connection;
    private static DSyncService dsync;

    private static synchronized HConnection connection() throws IOException {
        if (connection == null) {
            connection = HBaseConnectionManager.createConnection(OstorHHZConfig.getConfig());
        }
        return connection;
    }

    private static synchronized DSyncService dsync() throws IOException {
        if (dsync == null) {
            dsync = new DSyncService(OstorHHZConfig.getQuorumServers(), OstorHHZConfig.getSessionTimeout());
        }
        return dsync;
    }

    /**
     * Up to limit row keys of the table from startKey on (inclusive; null: the start), before
     * stopKey (null: the end), starting with prefix when one is given.
     */
    public static List<byte[]> getKeys(ServiceName service, String tableName, byte[] prefix, byte[] startKey,
            byte[] stopKey, int limit, boolean mutual) throws Exception {
        Scan scan = scan(prefix, startKey, stopKey, limit);
        FilterList filter = new FilterList(FilterList.Operator.MUST_PASS_ALL);
        filter.addFilter(new FirstKeyOnlyFilter());
        filter.addFilter(new KeyOnlyFilter());
        if (prefix != null) {
            filter.addFilter(new PrefixFilter(prefix));
        }
        scan.setFilter(filter);
        List<byte[]> keys = new ArrayList<>();
        for (Result rs : read(service, tableName, scan, limit, mutual)) {
            keys.add(rs.getRow());
        }
        return keys;
    }

    /**
     * Up to limit (row key, value of family:qualifier) pairs of the rows that have that cell, from
     * startKey on (inclusive) before stopKey, written in [startTime, endTime) when both are given.
     */
    public static List<Pair<byte[], byte[]>> getRecords(ServiceName service, String tableName, byte[] prefix,
            byte[] family, byte[] qualifier, String startKey, String stopKey, int limit, long startTime, long endTime,
            boolean mutual) throws Exception {
        Scan scan = scan(prefix, startKey == null ? null : Bytes.toBytes(startKey),
                stopKey == null ? null : Bytes.toBytes(stopKey), limit);
        scan.addColumn(family, qualifier);
        if (prefix != null) {
            scan.setFilter(new PrefixFilter(prefix));
        }
        if (startTime >= 0 && endTime > 0) {
            scan.setTimeRange(startTime, endTime);
        }
        List<Pair<byte[], byte[]>> records = new ArrayList<>();
        for (Result rs : read(service, tableName, scan, limit, mutual)) {
            records.add(new Pair<byte[], byte[]>(rs.getRow(), rs.getValue(family, qualifier)));
        }
        return records;
    }

    private static Scan scan(byte[] prefix, byte[] startKey, byte[] stopKey, int limit) {
        Scan scan = new Scan();
        scan.setCaching(Math.min(limit, 1000));
        if (startKey == null || (prefix != null && Bytes.compareTo(startKey, prefix) < 0)) {
            startKey = prefix;
        }
        if (startKey != null) {
            scan.setStartRow(startKey);
        }
        if (stopKey != null) {
            scan.setStopRow(stopKey);
        }
        return scan;
    }

    private static Result[] read(ServiceName service, String tableName, Scan scan, int limit, boolean mutual)
            throws IOException {
        DLock lock = null;
        if (mutual) {
            lock = dsync().createLock(OstorZKNode.getMQLockPath(service.name()) + "/" + tableName, "");
            lock.lock();
        }
        try (HTableInterface table = connection().getTable(tableName);
                ResultScanner scanner = table.getScanner(scan)) {
            return scanner.next(limit);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }
}
