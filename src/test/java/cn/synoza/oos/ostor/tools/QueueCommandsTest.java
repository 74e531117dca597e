package cn.synoza.oos.ostor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONObject;
import org.junit.Test;

import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.mq.MQDispatcher;
import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.OstorMq;
import cn.synoza.oos.ostor.hbase.OstorMq.KeyType;
import common.util.HexUtils;

/** The commands that put messages into the cluster's queues. */
public class QueueCommandsTest extends OstorTestSupport {

    /**
     * The chars are repeated and cut to n, so key("ab", 5) is "ababa". This gives keys of an exact
     * length.
     */
    static String key(String hexChars, int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(hexChars);
        }
        return sb.substring(0, n);
    }

    static void put(OstorMq.MessageType type, String key) throws Exception {
        // The key is queued as UNHANDLED, with up to three tries.
        mq.putWithRetries(type, Bytes.toBytes(key), MessageQueue.Status.UNHANDLED.bytesValue(), 3);
    }

    @Test
    public void pageRescueToolQueuesEachValidLine() throws Exception {
        String pageKey = HexUtils.toHexString(pageKey(HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey()), 0));
        String out = oos("pageRescueTool", file("pages", pageKey + ",5,3_0_3\n" + key("ab", 40) + ",5,3_0_3\n"
                + pageKey + "," + VDISKS + ",3_0_3\n" + pageKey + ",5,3_0\n").getPath());
        assertTrue(out, out.contains("Wrong pageKey, lineNum=2") && out.contains("Wrong vdisk, lineNum=3")
                && out.contains("Wrong replicaMode, lineNum=4") && out.contains("All done"));
        // The queued row must hold UNHANDLED in fy and a details JSON naming the tool. The row is
        // then deleted.
        String key = KeyType.PAGE_RESCUE.buildRescuePageKey(5, "3_0_3", pageKey);
        assertArrayEquals(MessageQueue.Status.UNHANDLED.bytesValue(), cell(mq.mq_todo.getName(), key, "fy"));
        assertEquals("PageRescueTool", new JSONObject(Bytes.toString(cell(mq.mq_todo.getName(), key, "details")))
                .getString("description"));
        mq.delete(mq.mq_todo, Bytes.toBytes(key));
    }

    @Test
    public void tmpRtToolQueuesARedundancyMessagePerVdiskOfThePdisk() throws Exception {
        // In rows(3), row v lacks base + 4 exactly when v % 4 == 0. Row 0's change puts p4 only in
        // the high 32 bits. So the rows with p4 in the low bits number VDISKS - ceil(VDISKS / 4),
        // which equals the expected VDISKS * 3 / 4.
        long[][] rows = rows(3);
        long p4 = base + 4;
        // vdisk 0 gets pdisk 4 as the new disk of its second column
        rows[0][1] = (p4 << 32) | rows[0][1];
        // vdisk 1 holds pdisk 4 as the old disk of a column being replaced
        rows[1][2] = ((base + 1) << 32) | p4;
        // Table version 5 is written but not made current, so the tool is pointed at table.5 by
        // name.
        routeTable(5, rows, false);
        // Each expected message must have a timestamp at or after this moment, so rows left by
        // earlier runs do not pass.
        long start = System.currentTimeMillis();
        String out = oos("cn.synoza.oos.ostor.tools.TmpRtTool", OSTOR, "table.5", String.valueOf(p4));
        assertTrue(out, out.contains("vdisk num=" + VDISKS * 3 / 4));
        try (HTableInterface t = conn.getTable(mq.mq_redundancy.getName())) {
            for (int v = 0; v < VDISKS; v++) {
                int pos = -1;
                for (int c = 0; c < 3; c++) {
                    // pos is the first column whose low 32 bits equal p4. Row 1's replaced column
                    // still counts, while row 0 stays at -1 and is not checked.
                    if (pos < 0 && (rows[v][c] & 0xffffffffL) == p4) {
                        pos = c;
                    }
                }
                // The expected row key is REDUNDANCY|<vdisk>||<column>|.
                Cell cell = t.get(new Get(Bytes.toBytes("REDUNDANCY|" + v + "||" + pos + "|")))
                        .getColumnLatestCell(Bytes.toBytes("fy"), Bytes.toBytes("v"));
                if (pos >= 0) {
                    assertTrue("vdisk " + v, cell.getTimestamp() >= start);
                }
            }
        }
        // A missing table version makes the tool print FileNotFoundException.
        assertTrue(oos("cn.synoza.oos.ostor.tools.TmpRtTool", OSTOR, "table.404", "1").contains("FileNotFoundException"));
    }

    @Test
    public void messgMigrateMovesIncurableObjectsToTodoAndConvertsOldKeys() throws Exception {
        // 2500 bytes in 1000-byte pages with 3_0_3 are pages 0, 1 and 2.
        String known = ostorObject(null, "b", "o", 2500, new ReplicaMode(3, 0, 3), 1000);
        // This key has no object row. The tool reports it, and it must still leave the incurable
        // queue.
        String unknown = HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
        put(mq.mq_incurable, known);
        put(mq.mq_incurable, unknown);
        // an erasure-coded page holds ec_n x pageSize bytes: 4500 bytes of 2_1_2 in pages of 1000 are pages 0-2
        String ec = ostorObject(null, "b", "ec", 4500, new ReplicaMode(2, 1, 2), 1000);
        put(mq.mq_incurable, ec);
        String out = oos("cn.synoza.oos.ostor.tools.MessgMigrate", "incurableToTodo");
        assertTrue(out, out.contains("Not exist ostorKey=" + unknown));
        assertNull(cell(mq.mq_incurable.getName(), known, "fy"));
        assertNull(cell(mq.mq_incurable.getName(), unknown, "fy"));
        for (String key : KeyType.OBJ_PAGES_RESCUE.buildRescueObjKey(known, "3_0_3", true, Arrays.asList(0L, 1L, 2L))) {
            assertEquals("FromIncurableTable", new JSONObject(Bytes.toString(cell(mq.mq_todo.getName(), key,
                    "details"))).getString("description"));
            mq.delete(mq.mq_todo, Bytes.toBytes(key));
        }
        // Keys for pages 0 to 3 are built so that page 3 can be checked absent. All four are
        // deleted either way.
        String[] ecKeys = KeyType.OBJ_PAGES_RESCUE.buildRescueObjKey(ec, "2_1_2", true, Arrays.asList(0L, 1L, 2L, 3L));
        for (int page = 0; page < ecKeys.length; page++) {
            assertEquals(ecKeys[page], page < 3, cell(mq.mq_todo.getName(), ecKeys[page], "fy") != null);
            mq.delete(mq.mq_todo, Bytes.toBytes(ecKeys[page]));
        }

        // pk is 128 hex chars; ok is the known object's key.
        String pk = key("0f", 128), ok = known;
        // The first four old keys should be rewritten and removed. The PAGE_DELETE key should be
        // left as it is.
        String[] old = { "PAGE_RESCUE|5|3_0_3|" + pk + "|", "OBJ_DELETE|3_0_3|" + ok + "|4|",
                "OBJ_PAGES_RESCUE|3_0_3|" + ok + "|[0,2]|", "OBJ_PAGES_DELETE|3_0_3|" + ok + "|[1]|",
                "PAGE_DELETE|5|3_0_3|" + pk + "|" };
        for (String key : old) {
            put(mq.mq_todo, key);
        }
        oos("cn.synoza.oos.ostor.tools.MessgMigrate", "oldToNew", mq.mq_todo.getName());
        // The old OBJ_PAGES_RESCUE key listing [0,2] should become one new key per page.
        String[] converted = { KeyType.PAGE_RESCUE.buildRescuePageKey(5, "3_0_3", pk),
                KeyType.OBJ_DELETE.buildDeleteObjKey(ok, "3_0_3", true, 4),
                KeyType.OBJ_PAGES_RESCUE.buildRescueObjKey(ok, "3_0_3", true, Arrays.asList(0L))[0],
                KeyType.OBJ_PAGES_RESCUE.buildRescueObjKey(ok, "3_0_3", true, Arrays.asList(2L))[0],
                KeyType.OBJ_PAGES_DELETE.buildRescueObjKey(ok, "3_0_3", true, Arrays.asList(1L))[0] };
        for (String key : converted) {
            assertArrayEquals(key, MessageQueue.Status.UNHANDLED.bytesValue(), cell(mq.mq_todo.getName(), key, "fy"));
            mq.delete(mq.mq_todo, Bytes.toBytes(key));
        }
        for (int i = 0; i < 4; i++) {
            assertNull(old[i], cell(mq.mq_todo.getName(), old[i], "fy"));
        }
        assertNotNull(cell(mq.mq_todo.getName(), old[4], "fy"));
        mq.delete(mq.mq_todo, Bytes.toBytes(old[4]));

        // a key that ends a batch of 1000, and a longer key that extends it
        String shorter = "PAGE_RESCUE|6|3_0_3|" + pk + "|", longer = shorter + "7";
        int before = MQDispatcher.getKeys(MQDispatcher.ServiceName.TOOL, mq.mq_todo.getName(), null, null,
                Bytes.toBytes(shorter), 1000, false).size();
        for (int i = before; i < 999; i++) {
            put(mq.mq_todo, "PAGE_DELETE|" + i);
        }
        put(mq.mq_todo, shorter);
        put(mq.mq_todo, longer);
        oos("cn.synoza.oos.ostor.tools.MessgMigrate", "oldToNew", mq.mq_todo.getName());
        // Both keys must be rewritten even though they fall on either side of the batch edge.
        assertNull(cell(mq.mq_todo.getName(), shorter, "fy"));
        assertNull(cell(mq.mq_todo.getName(), longer, "fy"));
        mq.delete(mq.mq_todo, Bytes.toBytes(KeyType.PAGE_RESCUE.buildRescuePageKey(6, "3_0_3", pk)));
        // The fillers are removed so later runs start with the same count.
        for (int i = before; i < 999; i++) {
            mq.delete(mq.mq_todo, Bytes.toBytes("PAGE_DELETE|" + i));
        }
    }
}
