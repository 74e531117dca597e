/*
 * Sends synthetic access-log lines through the `ObjectAtimeProcessor` singleton, flushes them with
 * `updateAtime(true)`, and reads the resulting access time from each object's MD5 row in the local
 * HBase. Objects are inserted first with their own timestamps. That timestamp is used both in the
 * log lines and to pick the matching row version when reading back. The lines cover counted and
 * skipped cases.
 */
package cn.synoza.oos.server.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.ObjectMeta;

/** ObjectAtimeProcessor against the local HBase (bin/local-services start). */
public class ObjectAtimeProcessorTest {
    static final String bucket = "atime-" + Long.toString(System.nanoTime(), 36);
    /**
     * A single HBase connection is opened once for the class and shared by every read of the MD5
     * table.
     */
    static HConnection conn;

    @BeforeClass
    public static void createTables() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            HBaseObject.createTable(admin);
        }
        conn = HConnectionManager.createConnection(GlobalHHZConfig.getConfig());
    }

    static ObjectMeta object(String name) throws Exception {
        // The timestamp set here identifies the object's version; the log lines and the reads
        // below must both use it.
        ObjectMeta object = new ObjectMeta(name, bucket, "local");
        object.timestamp = System.currentTimeMillis();
        MetaClient.getGlobalClient().objectInsert(object);
        return object;
    }

    static BucketLog line(ObjectMeta object, int status, String originRequestId, long lastAccess, long start) {
        BucketLog log = new BucketLog();
        log.metaRegion = object.metaRegionName;
        log.bucketName = object.bucketName;
        log.objectName = object.name;
        log.objectMetaTimestamp = object.timestamp;
        log.status = status;
        log.originRequestId = originRequestId;
        log.objectLastAccessTime = lastAccess;
        log.startTime = start;
        return log;
    }

    /** The access time of the object's version, from its MD5 row. */
    static Long atime(ObjectMeta object) throws Exception {
        try (HTableInterface t = conn.getTable(HBaseObject.getObjectMD5TableName())) {
            // Reads only the cell version whose timestamp equals the object's, so an atime stored
            // for another version is not seen. A missing cell gives null.
            byte[] v = t.get(new Get(object.buildMD5Row()).setTimeStamp(object.timestamp))
                    .getValue(Bytes.toBytes("fy"), Bytes.toBytes("atime"));
            return v == null ? null : Bytes.toLong(v);
        }
    }

    @Test
    public void accessTimesOfTheLogLinesLandOnTheObjectRows() throws Exception {
        ObjectMeta read = object("read.txt"), ranged = object("dir/ranged.txt"), missing = object("missing.txt"),
                copied = object("copied.txt"), today = object("today.txt");
        long now = System.currentTimeMillis();
        ObjectAtimeProcessor processor = ObjectAtimeProcessor.getInstance();
        // Two successful reads of the same object; the later start time is the one expected in the
        // row.
        processor.processLogLine(line(read, 200, "-", 0, now - 60000));
        processor.processLogLine(line(read, 200, "-", 0, now));
        // A 206 partial read also counts, and a null origin request id is treated like "-".
        processor.processLogLine(line(ranged, 206, null, 0, now));
        // not counted: a failed request, a request made for another one, a version read today already
        processor.processLogLine(line(missing, 404, "-", 0, now));
        processor.processLogLine(line(copied, 200, "req-1", 0, now));
        // The last access is noon UTC today, so this version is taken as already read today and
        // gets no new access time.
        processor.processLogLine(line(today, 200, "-",
                LocalDateTime.of(LocalDate.now(), LocalTime.NOON).toInstant(ZoneOffset.UTC).toEpochMilli(), now));
        processor.updateAtime(true);

        // Waits up to 50 × 100 ms = 5 s for the first counted object's value to appear before
        // checking all five.
        for (int i = 0; i < 50 && atime(ranged) == null; i++)
            Thread.sleep(100);
        assertEquals(now, (long) atime(read));
        assertEquals(now, (long) atime(ranged));
        assertNull(atime(missing));
        assertNull(atime(copied));
        assertNull(atime(today));
    }
}
