/*
 * Maps UsageCurrentMeta to and from one HBase row per owner. select copies whichever columns exist
 * into the meta, including the eleven counters, which go into same-named fields by reflection. The
 * two peak columns are decoded by their length, so both the 9-byte ordered form and older 8-byte
 * longs read back. insert writes three size columns, and delete drops the row.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.UsageCurrentMeta;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Order;
import org.apache.hadoop.hbase.util.OrderedBytes;
import org.apache.hadoop.hbase.util.SimplePositionedByteRange;
import org.apache.hadoop.hbase.util.SimplePositionedMutableByteRange;

/**
 * The current usage of each owner: one row per owner id (decimal text), family fy. peakSize and
 * triggerPeakSize are OrderedBytes int64 (9 bytes; OrderedBytesTool rewrites older 8-byte longs),
 * totalSize and triggerTotalSize plain 8-byte longs.
 */
public class HBaseUsageCurrent {
    public static final byte[] FAMILY_NAME = Bytes.toBytes("fy");
    public static final byte[] COL_TOTAL_SIZE = Bytes.toBytes("totalSize");
    public static final byte[] COL_PEAK_SIZE = Bytes.toBytes("peakSize");
    public static final byte[] COL_TRIGGER_PEAK_SIZE = Bytes.toBytes("triggerPeakSize");
    /**
     * Length of an OrderedBytes int64 encoding, a header byte plus eight value bytes; readPeak
     * uses it to tell this form from a plain 8-byte long.
     */
    private static final int ORDERED_INT64_LEN = 9;

    public static String getTableName() {
        return "oos-usageCurrent";
    }

    static boolean select(HTableInterface table, UsageCurrentMeta usage) throws IOException {
        // The row key is the id in decimal text, so owner 42 reads row "42". An absent row returns
        // false and leaves usage untouched.
        Result result = HBaseUtil.get(table, Bytes.toBytes(String.valueOf(usage.ownerId)));
        if (result.isEmpty()) {
            return false;
        }
        // Each column is optional: a missing one keeps the field's current value in usage rather
        // than zeroing it.
        byte[] value = result.getValue(FAMILY_NAME, COL_TOTAL_SIZE);
        if (value != null) {
            usage.totalSize = Bytes.toLong(value);
        }
        value = result.getValue(FAMILY_NAME, COL_PEAK_SIZE);
        if (value != null) {
            usage.peakSize = readPeak(value);
        }
        value = result.getValue(FAMILY_NAME, COL_TRIGGER_PEAK_SIZE);
        if (value != null) {
            usage.triggerPeakSize = readPeak(value);
        }
        value = result.getValue(FAMILY_NAME, COL_TRIGGER_TOTAL_SIZE);
        if (value != null) {
            usage.triggerTotalSize = Bytes.toLong(value);
        }
        readCounters(result, usage);
        return true;
    }

    /**
     * A 9-byte value is decoded as an ordered int64. Any other length goes to Bytes.toLong, which
     * expects the older 8-byte form.
     */
    private static long readPeak(byte[] value) {
        return value.length == ORDERED_INT64_LEN
                ? OrderedBytes.decodeInt64(new SimplePositionedByteRange(value)) : Bytes.toLong(value);
    }

    private static byte[] writePeak(long value) {
        SimplePositionedMutableByteRange range = new SimplePositionedMutableByteRange(ORDERED_INT64_LEN);
        // Ascending order makes the stored bytes sort like the numbers. The range is sized to
        // exactly the encoded length, so getBytes returns the full value.
        OrderedBytes.encodeInt64(range, value, Order.ASCENDING);
        return range.getBytes();
    }

    /** Writes totalSize, peakSize and triggerPeakSize; the owner's other columns stay as they are. */
    static void insert(HTableInterface table, UsageCurrentMeta usage) throws IOException {
        Put put = new Put(Bytes.toBytes(String.valueOf(usage.ownerId)));
        put.add(FAMILY_NAME, COL_TOTAL_SIZE, Bytes.toBytes(usage.totalSize));
        // Peaks are always written in the ordered form, so a row still holding the 8-byte form is
        // converted the next time it is inserted.
        put.add(FAMILY_NAME, COL_PEAK_SIZE, writePeak(usage.peakSize));
        put.add(FAMILY_NAME, COL_TRIGGER_PEAK_SIZE, writePeak(usage.triggerPeakSize));
        HBaseUtil.put(table, put);
    }

    public static final byte[] COL_TRIGGER_TOTAL_SIZE = Bytes.toBytes("triggerTotalSize");

    /** The counters of UsageCurrentMeta, each a plain long in the column of its field's name. */
    private static final String[] COUNTERS = { "ghRequest", "otherRequest", "noNetGHReq", "noNetOtherReq",
            "transfer", "upload", "triggerUpload", "triggerOtherRequest", "spamRequest", "pornReviewFalse",
            "pornReviewTrue" };

    private static void readCounters(Result result, UsageCurrentMeta usage) throws IOException {
        for (String counter : COUNTERS) {
            byte[] value = result.getValue(FAMILY_NAME, Bytes.toBytes(counter));
            if (value != null) {
                try {
                    // getField finds only public fields, so each name in COUNTERS must be a public
                    // field of UsageCurrentMeta that setLong can assign. A failure is rethrown as
                    // IOException, and the counters after it are not read.
                    UsageCurrentMeta.class.getField(counter).setLong(usage, Bytes.toLong(value));
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Removes the entire row, including the counter and triggerTotalSize columns that insert never
     * writes.
     */
    static void delete(HTableInterface table, UsageCurrentMeta usage) throws IOException {
        HBaseUtil.delete(table, new Delete(Bytes.toBytes(String.valueOf(usage.ownerId))));
    }
}
