/*
 * Exercises the global message queue end to end against HBase and ZooKeeper. It creates the table
 * for one queue type and empties it, then drives one key through put, read, a failing and a
 * succeeding compare-and-set, and delete. A second part checks that mutual taking returns the row
 * that matches a status value, and that the rows for two statuses are taken apart. The steps must
 * run in this order: clearing comes first so the size counts of 1 and 0 hold, and the closing
 * deletes leave the queue empty for the next run.
 */
package cn.synoza.oos.mq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.mq.MessageQueue.MessageType;
import cn.synoza.oos.mq.MessageQueue.Status;
import cn.synoza.oos.mq.OOSMq.OOSMqType;
import cn.synoza.oos.mq.OOSMq.OOSMqType.KeyType;

/** The global message queue against the local HBase and ZooKeeper. */
public class OOSMqTest {

    @Test
    public void putReadCheckAndPutDelete() throws Throwable {
        MessageType type = OOSMqType.mq_etag_unmatch;
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            type.createTable(admin);
        }
        OOSMq mq = (OOSMq) OOSMq.getGlobalMQ();
        // Clearing before the puts makes getQueueSize count only this test's rows, so the expected
        // sizes of 1 and then 0 hold even after an earlier run that stopped midway.
        mq.clear(type, null);

        byte[] key = Bytes.toBytes(KeyType.ETAGUNMATCH.buildEtagUnmatchKey("ab12", "ostor1", "local"));
        mq.putWithRetries(type, key, Status.UNHANDLED.bytesValue(), Bytes.toBytes("details"), 3);
        assertArrayEquals(Status.UNHANDLED.bytesValue(), mq.get(type, key, type.getFamilys()[0].first()).second());
        assertEquals("details", Bytes.toString(mq.getDetail(type, key, 3)));
        assertEquals(1, mq.getQueueSize(type));

        // The stored status is UNHANDLED, so comparing against HANDLED must fail and leave the
        // value as it is; the next call compares against the real value and swaps it to HANDLING.
        assertFalse(mq.checkAndPut(type, key, Status.HANDLED.bytesValue(), Status.INCURABLE.bytesValue()));
        assertTrue(mq.checkAndPut(type, key, Status.UNHANDLED.bytesValue(), Status.HANDLING.bytesValue()));
        assertArrayEquals(Status.HANDLING.bytesValue(), mq.get(type, key, type.getFamilys()[0].first()).second());

        // two takers share one resume point through the ZooKeeper lock and value
        // the resume point outlives a run, so each run takes a later row
        byte[] second = Bytes.toBytes("zz-" + System.currentTimeMillis());
        mq.put(type, second, Status.UNHANDLED.bytesValue());
        // The first key now holds HANDLING, so the only UNHANDLED row is the new one, and the call
        // must return exactly that row.
        List<byte[]> taken = mq.getMessagesMutual(type, null, type.getFamilys()[0].first(), Status.UNHANDLED.bytesValue(), 1, -1, -1, true);
        assertEquals(1, taken.size());
        assertArrayEquals(second, taken.get(0));

        mq.delete(type, key);
        assertNull(mq.get(type, key, type.getFamilys()[0].first()));
        // This succeeds only because the row still holds UNHANDLED, so taking it left its status
        // unchanged.
        assertTrue(mq.checkAndDelete(type, second, Status.UNHANDLED.bytesValue()));
        assertEquals(0, mq.getQueueSize(type));

        // each value filter resumes from its own point: taking a later unhandled row skips no handling row
        byte[] handling = Bytes.add(second, Bytes.toBytes("-a")), unhandled = Bytes.add(second, Bytes.toBytes("-b"));
        mq.put(type, handling, Status.HANDLING.bytesValue());
        mq.put(type, unhandled, Status.UNHANDLED.bytesValue());
        byte[] fy = type.getFamilys()[0].first();
        assertArrayEquals(unhandled, mq.getMessagesMutual(type, null, fy, Status.UNHANDLED.bytesValue(), 1, -1, -1, true).get(0));
        // Had both filters moved one shared point, the previous take would have passed the
        // handling row and this call would return nothing.
        assertArrayEquals(handling, mq.getMessagesMutual(type, null, fy, Status.HANDLING.bytesValue(), 1, -1, -1, true).get(0));
        mq.delete(type, handling);
        mq.delete(type, unhandled);
    }
}
