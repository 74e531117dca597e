/*
 * Runs the command-line tools through the oos helper and checks their printed text and side
 * effects. The commands cover HBase tables created, read and split by hbaseTool, values written to
 * ZooKeeper by ZKTool, ids, keys, page locations and page downloads from ProxyTool, the views
 * printed by RouteTableTool, and the column that AddCols adds to the route table. Each test first
 * builds its own state, either with rows and routeTable from OstorTestSupport or with direct HBase
 * and disk writes, then runs a command and matches its output. Scratch names carry RUN so tables
 * and nodes from separate runs do not collide.
 */
package cn.synoza.oos.ostor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.node.ZKNode;
import cn.synoza.ec.ErasureCode;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.disk.PDiskIO;
import common.util.HexUtils;

/** The commands over the cluster's tables, ZooKeeper nodes, route table and disk servers. */
public class ClusterCommandsTest extends OstorTestSupport {
    /**
     * System.nanoTime written in base 36 gives a short suffix that is unlikely to repeat between
     * runs; it names the scratch table and the ZooKeeper node.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    /** the host name that ProxyTool shows for 127.0.0.1 */
    static String local;

    @BeforeClass
    public static void localName() throws Exception {
        // Resolving the loopback address once gives the name that reverse lookup returns on this
        // machine, which the ProxyTool output lines are matched against.
        local = InetAddress.getByName("127.0.0.1").getHostName();
    }

    @Test
    public void hbaseToolCreatesReadsListsAndSplitsTables() throws Exception {
        // The output must list the OSTOR-specific queue and object tables and report success.
        String out = oos("hbaseTool", "createOstorTables");
        assertTrue(out, out.contains("mq_redundancy_" + OSTOR + System.lineSeparator())
                && out.contains("ostor_object_" + OSTOR) && out.contains(" success"));
        String table = "hbt_" + RUN;
        oos("hbaseTool", "createTable", table, "fy");
        try {
            try (HTableInterface t = conn.getTable(table)) {
                Put put = new Put(Bytes.toBytes("r1"));
                // Two versions of one cell at timestamps 5 and 6 let getvalue with timestamp 5
                // prove that it reads the older value, while list shows only the newest one.
                put.add(Bytes.toBytes("fy"), Bytes.toBytes("v"), 5, Bytes.toBytes("old"));
                put.add(Bytes.toBytes("fy"), Bytes.toBytes("v"), 6, Bytes.toBytes("new"));
                t.put(put);
                t.put(new Put(Bytes.toBytes("r2")).add(Bytes.toBytes("fy"), Bytes.toBytes("v"), Bytes.toBytes("two")));
            }
            assertTrue(oos("hbaseTool", "getvalue", table, "r1", "fy", "v", "5").endsWith("old\n"));
            // The output ends with r1's newest value followed by r2's value, giving "newtwo".
            assertTrue(oos("hbaseTool", "list", table, "r1", "2").endsWith("newtwo\n"));
            String range = oos("hbaseTool", "getRange", table, "1");
            // A freshly created table has a single region whose start and end keys are both empty.
            assertTrue(range, range.contains("Table " + table + " split ranges(1 regions):\nrange1 [, ]"));
            // Without family, qualifier and timestamp, getvalue prints its usage instead of a
            // value.
            assertTrue(oos("hbaseTool", "getvalue", table, "r1").contains("Usage: bin/oos 200m hbaseTool"));
        } finally {
            // The table is dropped in finally so a failing assertion does not leave it behind;
            // HBase requires a table to be disabled before it can be deleted.
            try (HBaseAdmin admin = new HBaseAdmin(OstorHHZConfig.getConfig())) {
                admin.disableTable(table);
                admin.deleteTable(table);
            }
        }
    }

    @Test
    public void zkToolSetsAndGetsValuesAndPdiskValues() throws Exception {
        String zk = "cn.synoza.oos.ostor.tools.ZKTool";
        String path = ZKNode.OSTOR_ROOT + "/" + OSTOR + "/test-" + RUN + ".xml";
        oos(zk, "setvalue", path, "<v>1</v>");
        assertTrue(oos(zk, "getvalue", path).endsWith("<v>1</v>\n"));
        // Pdisk values are addressed by host:port and pdisk id; no value is set for base + 7, so
        // reading it reports a missing node.
        oos(zk, "setpdiskvalue", "127.0.0.1:9120", String.valueOf(base + 1), "online");
        assertTrue(oos(zk, "getpdiskvalue", "127.0.0.1:9120", String.valueOf(base + 1)).endsWith("online\n"));
        assertTrue(oos(zk, "getpdiskvalue", "127.0.0.1:9120", String.valueOf(base + 7)).contains("No node of pdisk"));
        // getvalue without a path is rejected with the tool's IllegalArgment message.
        assertTrue(oos(zk, "getvalue").endsWith("IllegalArgment\n"));
    }

    @Test
    public void proxyToolGivesIdsKeysLocationsAndDownloadsAPage() throws Exception {
        long[][] rows = rows(3);
        routeTable(1, rows, true);
        String proxy = "cn.synoza.oos.ostor.tools.ProxyTool";
        // The id line must be "0" followed by three digits and must be the last line of the
        // output.
        assertTrue(Pattern.compile("The OsotrKey in hexString: 0\\d\\d\\d\n$").matcher(oos(proxy, "genOstorID")).find());
        // genOstorKey prints a key of 32 hex digits, and the next assertion shows it also writes
        // that key's row in the ostor object table.
        Matcher key = Pattern.compile("The OsotrKey in hexString: ([0-9a-f]{32})\n$").matcher(oos(proxy, "genOstorKey"));
        assertTrue(key.find());
        assertNotNull(cell(HBaseOstorObject.getTableName(OSTOR), key.group(1), "fy"));
        // The key is kept in ostorRows, which OstorTestSupport shares with this test.
        ostorRows.add(key.group(1));

        String ostorKey = key.group(1);
        // two pages of 1000 bytes, each on the first two pdisks of its vdisk's row
        String objD = oos(proxy, "objD", ostorKey, "1500", "2_0_2", "1000");
        for (int page = 0; page < 2; page++) {
            long[] row = rows[vdisk(ostorKey, page)];
            // The first pdisk of a page is printed with host localhost and the second with the
            // resolved loopback name.
            assertTrue(objD, objD.contains("page_" + page + ": <localhost, " + row[0] + "> <" + local + ", " + row[1] + "> \n"));
        }
        assertFalse(objD, objD.contains("page_2"));
        byte[] pageKey = pageKey(ostorKey, 1);
        long[] row = rows[vdisk(ostorKey, 1)];
        // pageLoc shows all three pdisks of the page's vdisk row, not only the two that 2_0_2
        // lists.
        assertTrue(oos(proxy, "pageLoc", HexUtils.toHexString(pageKey)).contains(
                "<" + local + ", " + row[0] + "> <" + local + ", " + row[1] + "> <" + local + ", " + row[2] + "> "));
        // Given the ostor key in place of a page key, pageLoc prints its usage.
        assertTrue(oos(proxy, "pageLoc", ostorKey).contains("Usage: COMMAND args"));

        byte[] data = new byte[700];
        new Random().nextBytes(data);
        ReplicaMode rm = new ReplicaMode(2, 0, 2);
        // The 700 bytes go to the pdisks in columns 0 and 1 of page 1's row; downPage must return
        // exactly those bytes even though its page-size argument is 1000.
        putPage(ostorKey, 1, rm, data, rows, 0, 1);
        File down = new File(dir.getRoot(), "page1");
        oos(proxy, "downPage", HexUtils.toHexString(pageKey), rm.toString(), down.getPath(), "1000");
        assertArrayEquals(data, Files.readAllBytes(down.toPath()));
    }

    @Test
    public void proxyToolDownloadsTheDataShardsOfAnErasureCodedPageAndTellsAMissingOne() throws Exception {
        long[][] rows = rows(3);
        routeTable(1, rows, true);
        String proxy = "cn.synoza.oos.ostor.tools.ProxyTool";
        String ostorKey = HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
        ReplicaMode rm = new ReplicaMode(2, 1, 3);
        byte[] shard0 = new byte[512], shard1 = new byte[512];
        new Random().nextBytes(shard0);
        new Random().nextBytes(shard1);
        ByteBuffer parity = ByteBuffer.allocate(512);
        // decode is called with index 2, the parity slot, as the one to rebuild, so it computes
        // the parity from the two data shards.
        new ErasureCode(2, 1).decode(new ByteBuffer[] { ByteBuffer.wrap(shard0), ByteBuffer.wrap(shard1) },
                new ByteBuffer[] { parity }, new int[] { 2, -1 });
        // Shard i is written to the pdisk in column i of page 0's row.
        putPage(ostorKey, 0, rm, shard0, rows, 0);
        putPage(ostorKey, 0, rm, shard1, rows, 1);
        putPage(ostorKey, 0, rm, parity.array(), rows, 2);
        String pageKey = HexUtils.toHexString(pageKey(ostorKey, 0));
        for (int lost = 0; lost < 3; lost++) {
            // all shards, then shard 0 lost (rebuilt from parity), then parity lost as well
            if (lost > 0) {
                int vdisk = vdisk(ostorKey, 0);
                // Pass 1 deletes the file in column 0 (shard 0) and pass 2 the one in column 2
                // (parity); a pdisk id maps to the directory at index id - base - 1, so base + 3
                // maps to index 2.
                assertTrue(PDiskIO.getKeyDataLocation(pdiskDirs.get((int) (rows[vdisk][lost == 1 ? 0 : 2] - base - 1))
                        .getPath(), String.valueOf(vdisk), rm.toString(), pageKey).delete());
            }
            File down = new File(dir.getRoot(), "stripe" + lost);
            String out = oos(proxy, "downPage", pageKey, rm.toString(), down.getPath(), "512");
            if (lost == 2) {
                // With only shard 1 left, two of the three shards are gone and a 2+1 code cannot
                // rebuild the page, so the read fails.
                assertTrue(out, out.contains("read page failed"));
            } else {
                assertTrue(out, out.endsWith("\n\n"));
                // Each data shard is written to its own file, suffixed _0 and _1; after shard 0 is
                // deleted it must still match, rebuilt from shard 1 and the parity.
                assertArrayEquals(shard0, Files.readAllBytes(new File(down.getPath() + "_0").toPath()));
                assertArrayEquals(shard1, Files.readAllBytes(new File(down.getPath() + "_1").toPath()));
            }
        }
    }

    @Test
    public void routeTableToolShowsEachViewAndPrintsTheTablesToFiles() throws Exception {
        long[][] rows = rows(3);
        // vdisk 1's second column: pdisk 3 being replaced by pdisk 1
        long p1 = base + 1, p3 = base + 3;
        assertEquals(p3, rows[1][1]);
        // A moving entry packs the incoming pdisk into the high 32 bits and the outgoing one into
        // the low 32 bits: here p1 shifted left by 32, OR p3.
        rows[1][1] = (p1 << 32) | p3;
        routeTable(7, rows, true);
        String tool = "cn.synoza.oos.ostor.tools.RouteTableTool";
        String moving = "Vdisk: 1, Pdisks: [" + rows[1][0] + ", " + rows[1][1] + ", " + rows[1][2] + "]\n";
        assertTrue(oos(tool, "checkOnOffStatus", "table.7").contains(moving));
        String status = oos(tool, "checkPdiskStatus", String.valueOf(p1));
        assertTrue(status, status.contains(moving));
        assertTrue(oos(tool, "checkPdiskStatus", "table.7", String.valueOf(p1)).contains(moving));
        String hp = oos(tool, "hpMap", "table.7");
        // Host port 9120 holds only pdisk base + 1 and port 9123 holds only base + 4, one pdisk
        // per host.
        assertTrue(hp, hp.contains("127.0.0.1:9120=[" + p1 + "]") && hp.contains("127.0.0.1:9123=[" + (base + 4) + "]"));
        assertTrue(oos(tool, "vpMap").contains("0=[" + p1 + ", " + (base + 2) + ", " + p3 + "]"));
        // pdisk 1 is in 12 rows, and coming into one more
        assertTrue(oos(tool, "vdiskD", "table.7").contains("Host: 127.0.0.1:9120, pdiskNum: 1, vdiskNum: 13."));
        // Four pdisks share column 0 evenly, so the expected average is VDISKS / 4.
        assertTrue(oos(tool, "vdiskDByCol").contains("columnNum=0  averageVdiskNumPerPdisk=" + VDISKS / 4));
        assertTrue(oos(tool, "psOfVdisk", "table.7", "1").contains(moving.substring(moving.indexOf('['))));
        assertTrue(oos(tool, "hostOfPdisk", String.valueOf(base + 2)).endsWith("127.0.0.1:9121\n"));
        File home = dir.newFolder("home");
        // user.home points at a temporary folder so printToFiles writes its tables there, where
        // they can be counted.
        String printed = oosWith("-Duser.home=" + home, tool, "printToFiles", "table.7");
        assertTrue(printed, printed.contains("phTable=4\nvpTable=" + VDISKS));
        String[] files = home.list();
        assertEquals(4, files.length);
        for (String f : files) {
            // Each file name is a number, an underscore and one of the four table names.
            assertTrue(f, f.matches("\\d+_(vpTable|pvMap|phTable|hpMap)\\.txt"));
        }
        assertTrue(oos(tool, "nosuch").contains("IllegalArgment: No such service"));
    }

    @Test
    public void addColsWidensTheRouteTableToEcNColumnsAndSavesIt() throws Exception {
        // The version 3 table is built from two-column rows; AddCols must save version 4 both as
        // table and as table.4, with the same content in each.
        routeTable(3, rows(2), true);
        String out = oos("cn.synoza.oos.ostor.tools.AddCols");
        assertTrue(out, out.contains("OK"));
        JSONObject table = new JSONObject(FileUtils.readFileToString(new File(ROUTE, "table"), StandardCharsets.UTF_8));
        assertEquals(4, table.getInt("version"));
        assertEquals(table.toString(), new JSONObject(FileUtils.readFileToString(new File(ROUTE, "table.4"),
                StandardCharsets.UTF_8)).toString());
        JSONArray vdisks = table.getJSONArray("vdisks");
        int[] count = new int[4];
        for (int v = 0; v < VDISKS; v++) {
            List<Object> row = vdisks.getJSONArray(v).toList();
            // After the new column is added, every row holds three distinct pdisks.
            assertEquals(3, new HashSet<>(row).size());
            // Column 2's pdisk is mapped to 0..3 by id - base - 1 and counted, to check how evenly
            // the new column was spread.
            count[(int) (((Number) row.get(2)).longValue() - base - 1)]++;
        }
        // the new column is spread over the four pdisks
        for (int c : count) {
            assertTrue(Math.abs(c - VDISKS / 4) <= 1);
        }

        // With rows that already have four columns, AddCols reports failure and the saved table
        // stays at version 3.
        routeTable(3, rows(4), true);
        assertTrue(oos("cn.synoza.oos.ostor.tools.AddCols").contains("addDiskInit failed."));
        table = new JSONObject(FileUtils.readFileToString(new File(ROUTE, "table"), StandardCharsets.UTF_8));
        assertEquals(3, table.getInt("version"));
    }
}
