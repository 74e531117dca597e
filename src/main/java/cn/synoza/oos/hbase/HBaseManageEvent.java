/*
 * Maps ManageEventMeta records onto rows of the oos-manageEvent table: family f holds a JSON value
 * column plus separate columns for access key, user name, event name, event source, resources and
 * the read-only flag. insert writes a row only when its value column is absent; select and
 * selectByEventId fetch one row by key; the two list methods scan a key range built from an owner
 * id and a time window. Every read goes through buildResult, which takes owner and event ids from
 * the row key text split on '|', parses the JSON and overlays the separate columns.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.CloudTrailEvent;
import cn.synoza.oos.metadata.CloudTrailMeta;
import cn.synoza.oos.metadata.ManageEventMeta;

import common.tuple.Pair;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeepDeletedCells;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.SubstringComparator;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;

public class HBaseManageEvent {

    // family
    public static byte[] fy = Bytes.toBytes("f");

    /**
     * Column holding the JSON from toVJsonString; its absence is what insert checks for.
     */
    public static byte[] common_cl = Bytes.toBytes("v");

    /**
     * user
     */ 
    public static byte[] user_name_cl = Bytes.toBytes("un");

    public static byte[] accessKey_id_cl = Bytes.toBytes("ak");

    /**
     * event
     */
    public static byte[] event_name_cl = Bytes.toBytes("en");

    public static byte[] event_source_cl = Bytes.toBytes("es");

    public static byte[] resource_cl = Bytes.toBytes("res");

    /**
     * Holds the text "true" or "false", which the read/write filter in listByTimeRangeWithRWType
     * matches byte for byte.
     */
    public static byte[] readOnly_cl = Bytes.toBytes("ro");
    
    /**
     * Assigns the event id before reading getRowKey, since the key's second part is the event id
     * (buildResult reads it back). Null optional fields are skipped, while eventName, eventSource
     * and readOnly are always written.
     */
    public static boolean insert(HTableInterface table, ManageEventMeta manageEventMeta) throws IOException, JSONException {
        manageEventMeta.getEvent().buildEventId();
        
        Put put = new Put(Bytes.toBytes(manageEventMeta.getRowKey()));
        put.add(fy, common_cl, Bytes.toBytes(manageEventMeta.toVJsonString()));
        
        if (manageEventMeta.getEvent().accessKeyId != null) {
            put.add(fy, accessKey_id_cl, Bytes.toBytes(manageEventMeta.getEvent().accessKeyId));
        }

        if (manageEventMeta.getEvent().userName != null) {
            put.add(fy, user_name_cl, Bytes.toBytes(manageEventMeta.getEvent().userName));
        }

        put.add(fy, event_name_cl, Bytes.toBytes(manageEventMeta.getEvent().eventName));

        put.add(fy, event_source_cl, Bytes.toBytes(manageEventMeta.getEvent().eventSource));

        if (manageEventMeta.getEvent().resources != null) {
            put.add(fy, resource_cl, Bytes.toBytes(manageEventMeta.getEvent().getResourceJsonString()));
        }

        put.add(fy, readOnly_cl, Bytes.toBytes(String.valueOf(manageEventMeta.getEvent().readOnly)));
        
        // A null expected value makes checkAndPut apply the Put only when the row has no f:v cell,
        // so an existing event is never overwritten and false is returned instead.
        return table.checkAndPut(Bytes.toBytes(manageEventMeta.getRowKey()), fy, common_cl, null, put);
    }
    
    /**
     * Fills the given meta from its row key; false when the row does not exist.
     */
    public static boolean select(HTableInterface table, ManageEventMeta manageEventMeta) throws IOException, JSONException {
        Get get = new Get(Bytes.toBytes(manageEventMeta.getRowKey()));

        Result result = table.get(get);

        if (result.isEmpty()) {
            return false;
        }

        buildResult(manageEventMeta, result);
        return true;
    }

    /**
     * The key needs only owner and event ids, so a bare meta with those two set is enough; null
     * when the row is missing.
     */
    public static ManageEventMeta selectByEventId(HTableInterface table, long ownerId, long eventId) throws IOException, JSONException {
        ManageEventMeta meta = new ManageEventMeta();
        meta.getEvent().eventOwnerId = ownerId;
        meta.getEvent().eventId = eventId;
        Get get = new Get(Bytes.toBytes(meta.getRowKey()));

        Result result = table.get(get);

        if (result.isEmpty()) {
            return null;
        }
        
        buildResult(meta, result);
        return meta;
    }
    
    /**
     * list by time range, filtered by read/write type
     * @param table
     * @param ownerId
     * @param startTime in second
     * @param stopTime in second
     * @param readWriteType
     * @param nextToken
     * @param maxReturnNum
     * @return
     * @throws IOException
     * @throws JSONException
     */
    public static LinkedList<ManageEventMeta> listByTimeRangeWithRWType(HTableInterface table, long ownerId, long startTime,
            long stopTime, CloudTrailMeta.CloudTrailReadWriteType readWriteType, String nextToken, int maxReturnNum) throws IOException, JSONException {
        LinkedList<ManageEventMeta> metas = new LinkedList<ManageEventMeta>();
 
        // Seconds become microseconds, and the start bound moves one second later. Example:
        // startTime 10 and stopTime 20 give 11,000,000 and 20,000,000.
        if (startTime < 0) {
            startTime = 0;
        } else {
            startTime = startTime * 1000000L;
            startTime += 1000000L;
        }
        // A negative stop means no upper limit; Long.MAX_VALUE then yields the key ownerId|0
        // below.
        if (stopTime < 0) {
            stopTime = Long.MAX_VALUE;
        } else {
            stopTime = stopTime * 1000000L;
        }

        // Keys hold Long.MAX_VALUE minus the time, so later times give smaller keys: stopTime
        // yields the lower key and startTime the higher one.
        String startKey = ownerId + "|" + (Long.MAX_VALUE - stopTime);
        String stopKey = ownerId + "|" + (Long.MAX_VALUE - startTime);

        // A non-empty nextToken replaces the higher key, so the descending walk resumes at that
        // row.
        if (nextToken != null && nextToken.length() > 0) {
            stopKey = nextToken;
        }
        
        SingleColumnValueFilter filter = null;
        // READ_ONLY keeps rows whose ro column is "true", WRITE_ONLY keeps "false", and any other
        // type adds no filter. With filterIfMissing, rows lacking ro are dropped.
        if (readWriteType.equals(CloudTrailMeta.CloudTrailReadWriteType.READ_ONLY)) {
            filter = new SingleColumnValueFilter(fy, readOnly_cl, CompareFilter.CompareOp.EQUAL,
                Bytes.toBytes("true"));
            filter.setFilterIfMissing(true);
        } else if(readWriteType.equals(CloudTrailMeta.CloudTrailReadWriteType.WRITE_ONLY)){
            filter = new SingleColumnValueFilter(fy, readOnly_cl, CompareFilter.CompareOp.EQUAL,
                Bytes.toBytes("false"));
            filter.setFilterIfMissing(true);
        }
        Scan scan = new Scan();
        // The reversed scan starts at the higher key and moves downward toward the lower one.
        scan.setReversed(true);
        scan.setStartRow(Bytes.toBytes(stopKey));
        scan.setStopRow(Bytes.toBytes(startKey));
        if (filter != null) {
            scan.setFilter(filter);
        }
        // Caps the count at 5000 and uses it as scanner caching; the loop stops after that many
        // rows, and with zero or less it adds nothing.
        maxReturnNum = Math.min(5000, maxReturnNum);
        scan.setCaching(maxReturnNum);
        ResultScanner scanner = table.getScanner(scan);
        try {
            Iterator<Result> results = scanner.iterator();
            Result result = null;
            while (results.hasNext() && maxReturnNum > 0) {
                maxReturnNum--;
                result = results.next();
                ManageEventMeta meta = new ManageEventMeta();
                buildResult(meta, result);
                metas.add(meta);
            }
        } finally {
            scanner.close();
        }
        return metas;
    }


    /**
     * Forward scan over the same owner and time key range, where nextToken replaces the lower key.
     * Each map value whose string is non-null adds a required column match, and all added filters
     * must pass. A count of zero or less means 5000.
     */
    public static List<ManageEventMeta> listByColumn(HTableInterface table, long ownerId, long startTime,
            long stopTime, Map<String, Pair<byte[], String>> attributesCol, String nextToken, int maxReturnNum)
                    throws IOException, JSONException {
        List<ManageEventMeta> metas = new LinkedList<ManageEventMeta>();

        if (startTime < 0) {
            startTime = 0;
        } else {
            startTime = startTime * 1000000L;
            startTime += 1000000L;
        }
        if (stopTime < 0) {
            stopTime = Long.MAX_VALUE;
        } else {
            stopTime = stopTime * 1000000L;
        }

        String startKey = ownerId + "|" + (Long.MAX_VALUE-stopTime);
        String stopKey = ownerId + "|" + (Long.MAX_VALUE-startTime);

        if (nextToken != null && nextToken.length() > 0) {
            startKey = nextToken;
        }
        
        FilterList fList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
        
        for (Map.Entry<String, Pair<byte[], String>> at : attributesCol.entrySet()) { 
            SingleColumnValueFilter filter = null;
            Pair<byte[], String> attributeColValue = at.getValue();
            String prefix = attributeColValue.second();
            byte[] columnName = attributeColValue.first();
            if (prefix != null) {
                // Identity comparison: only the resource_cl array itself selects substring
                // matching on the resource JSON; any other array, even with equal bytes, gets an
                // exact value match.
                if (columnName == resource_cl) {
                    SubstringComparator substringComparator = new SubstringComparator(prefix);
                    filter = new SingleColumnValueFilter(fy, columnName, CompareFilter.CompareOp.EQUAL,
                            substringComparator);
                    filter.setFilterIfMissing(true);
                    fList.addFilter(filter);
                } else {
                    filter = new SingleColumnValueFilter(fy, columnName, CompareFilter.CompareOp.EQUAL,
                            Bytes.toBytes(prefix));
                    filter.setFilterIfMissing(true);
                    fList.addFilter(filter);
                }
            }
        }
        Scan scan = new Scan();
        // With no filters added, no FilterList is attached and every row in the range is returned.
        if (fList.getFilters().size() > 0) {
            scan.setFilter(fList);
        }

        scan.setStartRow(Bytes.toBytes(startKey));
        scan.setStopRow(Bytes.toBytes(stopKey));
        if (maxReturnNum > 0) {
            maxReturnNum = Math.min(5000, maxReturnNum);
        } else {
            maxReturnNum = 5000;
        }
        scan.setCaching(maxReturnNum);
        ResultScanner scanner = table.getScanner(scan);
        try {
            Iterator<Result> results = scanner.iterator();
            Result result = null;
            while (results.hasNext() && maxReturnNum > 0) {
                maxReturnNum--;
                result = results.next();
                ManageEventMeta meta = new ManageEventMeta();
                buildResult(meta, result);
                metas.add(meta);
            }
        } finally {
            scanner.close();
        }
        return metas;
    }
    
    /**
     * Row "42|123" gives owner 42 and event 123. The JSON value is parsed first, then each
     * separate column that is present overrides the field it set.
     */
    private static void buildResult(ManageEventMeta meta, Result result) throws JSONException {
        String row = Bytes.toString(result.getRow(), 0, result.getRow().length);
        meta.getEvent().eventOwnerId = Long.valueOf(row.split("\\|")[0]);
        meta.getEvent().eventId = Long.valueOf(row.split("\\|")[1]);

        meta.parseFromVJson(Bytes.toString(result.getValue(fy, common_cl)));
        CloudTrailEvent event = meta.getEvent();
        if (result.getValue(fy, accessKey_id_cl) != null) {
            event.accessKeyId = Bytes.toString(result.getValue(fy, accessKey_id_cl));
        }

        if (result.getValue(fy, user_name_cl) != null) {
            event.userName = Bytes.toString(result.getValue(fy, user_name_cl));
        }

        if (result.getValue(fy, event_name_cl) != null) {
            event.eventName = Bytes.toString(result.getValue(fy, event_name_cl));
        }

        if (result.getValue(fy, event_source_cl) != null) {
            event.eventSource = Bytes.toString(result.getValue(fy, event_source_cl));
        }

        if (result.getValue(fy, resource_cl) != null) {
            String resourceJson = Bytes.toString(result.getValue(fy, resource_cl));
            event.parseResourceJsonString(resourceJson);
        }

        if (result.getValue(fy, readOnly_cl) != null) {
            event.readOnly = Boolean.valueOf(Bytes.toString(result.getValue(fy, readOnly_cl)));
        }
    }

    /**
     * LZO compression, one version per cell and a time-to-live of 365 days in seconds. A
     * TableExistsException is swallowed, so calling this on an existing table does nothing.
     */
    public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
        desc.setCompactionEnabled(true);

        // create column family
        HColumnDescriptor csfyDesc = new HColumnDescriptor(fy);
        csfyDesc.setCompressionType(Compression.Algorithm.LZO);
        csfyDesc.setKeepDeletedCells(KeepDeletedCells.FALSE);
        csfyDesc.setTimeToLive(365 * 24 * 60 * 60);
        csfyDesc.setMaxVersions(1);
        desc.addFamily(csfyDesc);

        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {
        }
    }
    
    public static String getTableName() {
        return "oos-manageEvent";
    }
}
