/*
 * Tests IllegalService against a running HBase. Class setup creates the bucket, object and illegal
 * tables and opens a connection. Helpers insert a bucket with a per-run name suffix and insert
 * objects with or without the illegal flag. They also write the audit's illegal record with its
 * statistics count, and poll with await() for history rows and statistics. The tests check that a
 * flagged object is refused with 403, that a delete and then an update each add a reason to the
 * history, and that a batch delete moves only flagged objects.
 */
package cn.synoza.oos.server.illegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.BaseException;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.hbase.HBaseBucket;
import cn.synoza.oos.hbase.HBaseIllegal;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.IllegalMeta;
import cn.synoza.oos.metadata.ObjectMeta;

/** IllegalService against the local HBase (bin/local-services start). */
public class IllegalServiceTest {
    static final MetaClient client = MetaClient.getGlobalClient();
    /**
     * The nano clock in base 36 is appended to bucket and owner names, so reruns against the same
     * tables do not meet old rows.
     */
    static final String run = Long.toString(System.nanoTime(), 36);
    static HConnection conn;

    @BeforeClass
    public static void createTables() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            HBaseBucket.createTable(admin);
            HBaseObject.createTable(admin);
            HBaseIllegal.createTable(admin);
        }
        conn = HConnectionManager.createConnection(GlobalHHZConfig.getConfig());
    }

    static BucketMeta bucket(String name) throws Exception {
        BucketMeta bucket = new BucketMeta(name + "-" + run, System.nanoTime());
        bucket.metaLocation = "local";
        client.bucketInsert(bucket);
        return bucket;
    }

    static ObjectMeta object(BucketMeta bucket, String name, boolean illegal) throws Exception {
        ObjectMeta object = new ObjectMeta(name, bucket.name, "local");
        object.timestamp = System.currentTimeMillis();
        // The object is read back after insert, so callers get the meta as stored.
        object.storageId = "ab::1";
        object.illegalFlag = illegal;
        client.objectInsert(object);
        ObjectMeta read = new ObjectMeta(name, bucket.name, "local");
        assertTrue(client.objectSelect(read));
        return read;
    }

    /** The record the content audit keeps of an illegal object, and its count in the statistics. */
    static void markIllegal(BucketMeta bucket, ObjectMeta object) throws Exception {
        IllegalMeta illegal = new IllegalMeta(bucket, object);
        try (HTableInterface t = conn.getTable("oos-illegal")) {
            // The record's ownerName, owner-<run>, is what the history record is later expected to
            // carry.
            t.put(new Put(illegal.getRow()).add(Bytes.toBytes("fy"), Bytes.toBytes("v"),
                    Bytes.toBytes("{\"ownerName\":\"owner-" + run + "\"}")));
        }
        client.illegalStaticInsert(illegal, true);
    }

    /** The history record, once it holds n deletes. */
    static IllegalMeta history(BucketMeta bucket, ObjectMeta object, int n) throws Exception {
        return await(() -> {
            IllegalMeta h = new IllegalMeta(bucket, object);
            // null is returned until the history row exists and holds exactly n delete times;
            // await() keeps retrying.
            return client.illegalHistorySelect(h) && h.getDelTime().size() == n ? h : null;
        });
    }

    /** Waits for the owner's statistics row to read counts: [illegal objects, objects in the history]. */
    static void awaitStatistics(long ownerId, String counts) throws Exception {
        // Counts are compared in Arrays.toString form, for example "[0, 1]".
        await(() -> Arrays.toString(statistics(ownerId)).equals(counts) ? counts : null);
    }

    static long[] statistics(long ownerId) throws Exception {
        try (HTableInterface t = conn.getTable("oos-illegalStatistics")) {
            Result r = t.get(new org.apache.hadoop.hbase.client.Get(Bytes.toBytes(String.valueOf(ownerId))));
            byte[] fy = Bytes.toBytes("fy");
            // Both cells are read as 8-byte longs: illCnt first, then hisCnt.
            return new long[] { Bytes.toLong(r.getValue(fy, Bytes.toBytes("illCnt"))),
                    Bytes.toLong(r.getValue(fy, Bytes.toBytes("hisCnt"))) };
        }
    }

    static <T> T await(Callable<T> c) throws Exception {
        // There are up to 100 tries 100 ms apart, about 10 s, and the first non-null result is
        // returned.
        for (int i = 0; i < 100; i++) {
            T t = c.call();
            if (t != null)
                return t;
            Thread.sleep(100);
        }
        throw new AssertionError("not done in 10 s");
    }

    @Test
    public void anIllegalObjectIsRefused() throws Exception {
        BucketMeta bucket = bucket("refused");
        ObjectMeta illegal = object(bucket, "bad.txt", true);
        assertTrue(illegal.illegalFlag);
        try {
            IllegalService.checkObjectValid(illegal);
            fail();
        } catch (BaseException e) {
            assertEquals(403, e.status);
            assertEquals("IllegalObject", e.code);
        }
        // An unflagged object passes without an exception.
        IllegalService.checkObjectValid(object(bucket, "good.txt", false));
    }

    @Test
    public void deleteThenUpdateMoveTheRecordToTheHistory() throws Exception {
        BucketMeta bucket = bucket("single");
        ObjectMeta object = object(bucket, "bad.txt", true);
        markIllegal(bucket, object);

        IllegalService.objectDelete(object);
        IllegalMeta h = history(bucket, object, 1);
        assertTrue(Bytes.toString(h.write()).contains("\"delR\":[\"Customer_Del\"]"));
        assertEquals("owner-" + run, h.getOwnerName());
        // markIllegal counted 1 and the delete took it to 0, and one history entry was added.
        awaitStatistics(bucket.ownerId, "[0, 1]");
        assertFalse(client.illegalSelect(new IllegalMeta(bucket, object)));
        // a delete leaves the object's flag; an update clears it
        ObjectMeta read = new ObjectMeta("bad.txt", bucket.name, "local");
        assertTrue(client.objectSelect(read));
        assertTrue(read.illegalFlag);

        IllegalService.objectUpdate(object);
        h = history(bucket, object, 2);
        assertTrue(Bytes.toString(h.write()).contains("\"delR\":[\"Customer_Del\",\"Customer_Update\"]"));
        read = new ObjectMeta("bad.txt", bucket.name, "local");
        assertTrue(client.objectSelect(read));
        assertFalse(read.illegalFlag);
        // The update lowers the illegal count again, from 0 to -1, while the history count stays 1
        // because it is the same object.
        awaitStatistics(bucket.ownerId, "[-1, 1]");
    }

    @Test
    public void aBatchDeleteMovesItsIllegalObjects() throws Exception {
        BucketMeta bucket = bucket("batch");
        ObjectMeta a = object(bucket, "a.txt", true), b = object(bucket, "b.txt", true), c = object(bucket, "c.txt", false);
        markIllegal(bucket, a);
        markIllegal(bucket, b);

        IllegalService.objectBatchDelete(Arrays.asList(a, b, c));
        // Both flagged objects move, giving [0, 2]. The unflagged c gets no history row.
        awaitStatistics(bucket.ownerId, "[0, 2]");
        assertTrue(Bytes.toString(history(bucket, b, 1).write()).contains("\"delR\":[\"Customer_Del\"]"));
        history(bucket, a, 1);
        assertFalse(client.illegalHistorySelect(new IllegalMeta(bucket, c)));
        assertFalse(client.illegalSelect(new IllegalMeta(bucket, a)));
    }
}
