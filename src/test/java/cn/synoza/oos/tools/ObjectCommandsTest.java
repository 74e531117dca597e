/*
 * Runs the command-line tools that scan, repair and copy object metadata in HBase, and checks what
 * each one outputs, writes and leaves in the tables. Each test builds buckets and object rows, and
 * some tests then damage those rows directly through the shared connection. It then runs a tool
 * and checks the tool's printed text, the files it wrote under the test folder, and the cells left
 * in the tables. The static helpers read or change tables directly, so the checks do not go
 * through the tool under test. Most tests end by running the tool with bad input and checking its
 * error message or exit code 1.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.MetaRegion;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;

/** The commands that scan, repair and copy object metadata. */
public class ObjectCommandsTest extends ToolsTestSupport {
    /**
     * Prefix of every object row key; the scan and merge ranges below are built as REGION + "/" +
     * bucket + "/".
     */
    static final String REGION = MetaRegion.getRegion().getName();
    /**
     * Family and qualifier of the cell holding a row's serialized value; the folder's object count
     * lives in the same cell of its meta row.
     */
    static final byte[] ATTRIBUTES = Bytes.toBytes("attributes"), VALUES = Bytes.toBytes("values");

    /**
     * Lists the bucket's keys through the ordinary object listing, as a user would see them, with
     * 100 passed as the listing limit; tests compare the result against lists in key order.
     */
    static List<String> keys(BucketMeta bucket) throws Exception {
        List<String> keys = new ArrayList<>();
        HBaseClient.getInstance().objectList(bucket.name, "", "", "", 100).getObjectSummaries()
                .forEach(s -> keys.add(s.getKey()));
        return keys;
    }

    /**
     * Returns one cell's bytes, or null when the row or column is absent, which is how tests check
     * that a tool removed a row.
     */
    static byte[] cell(String table, byte[] row, byte[] family, byte[] column) throws Exception {
        try (HTableInterface t = conn.getTable(table)) {
            return t.get(new Get(row)).getValue(family, column);
        }
    }

    /**
     * Removes the whole row, every family, so a test can fake a row that one table lacks while the
     * others still hold it.
     */
    static void delete(String table, byte[] row) throws Exception {
        try (HTableInterface t = conn.getTable(table)) {
            t.delete(new Delete(row));
        }
    }

    @Test
    public void hbaseToolsWritesTheKeysOfABucketAndResumes() throws Exception {
        BucketMeta bucket = bucket("keys", owner("keys"));
        object(bucket, "a", 1, "o1");
        object(bucket, "b/c", 1, "o1");
        String path = dir.getRoot().getPath();
        // Writes one line per key into a file named after the bucket under -path.
        new HbaseTools().exec(new String[] { "-bucketname", bucket.name, "-path", path });
        File out = new File(path, bucket.name);
        assertEquals(Arrays.asList("a", "b/c"), FileUtils.readLines(out, StandardCharsets.UTF_8));
        object(bucket, "d", 1, "o1");
        // With -append the run resumes after the last key already in the file: only "d" is added,
        // and "a" and "b/c" are not repeated.
        new HbaseTools().exec(new String[] { "-bucketname", bucket.name, "-path", path, "-append", "true" });
        assertEquals(Arrays.asList("a", "b/c", "d"), FileUtils.readLines(out, StandardCharsets.UTF_8));
        // appending where there is no file yet starts at the first key
        String fresh = dir.newFolder().getPath();
        new HbaseTools().exec(new String[] { "-bucketname", bucket.name, "-path", fresh, "-append", "true" });
        assertEquals(Arrays.asList("a", "b/c", "d"), FileUtils.readLines(new File(fresh, bucket.name), StandardCharsets.UTF_8));
        // -path is required; its absence must raise IllegalArgumentException with this exact
        // message.
        try {
            new HbaseTools().exec(new String[] { "-bucketname", bucket.name });
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("path must not null!", e.getMessage());
        }
    }

    @Test
    public void folderFixDropsRowsWithoutMd5AndResetsTheFolderCount() throws Exception {
        BucketMeta bucket = bucket("folder", owner("folder"));
        for (String name : new String[] { "d/", "d/x", "d/y" })
            object(bucket, name, 1, "o1");
        ObjectMeta lost = object(bucket, "d/z", 1, "o1");
        // d/z keeps its object row but loses its MD5 row, which is the state the fix tool drops.
        delete(HBaseObject.getObjectMD5TableName(), lost.buildMD5Row());
        // The folder's count sits in the first meta row of an ObjectMeta named after the folder.
        byte[] count = new ObjectMeta("d/", bucket.name).buildMetaRows().get(0);
        try (HTableInterface t = conn.getTable(HBaseObject.getMetaTableName())) {
            // The count starts at 4, for d/, d/x, d/y and d/z; adding 5 makes it 9, so a later
            // recount is visible.
            HBaseUtil.incrementColumnValue(t, count, ATTRIBUTES, VALUES, 5);
        }
        // a folder that holds objects is not deleted
        String out = oos("folderFixTool", "-bucket", bucket.name, "-folder", "/d/", "-delete", "1");
        assertTrue(out, out.contains("folder has one or more objects"));
        // The refused delete leaves the count at 9.
        assertEquals(9, Bytes.toLong(cell(HBaseObject.getMetaTableName(), count, ATTRIBUTES, VALUES)));

        // Without -delete the tool drops d/z, which has no MD5 row, and recounts the folder: 3,
        // for d/, d/x and d/y.
        out = oos("folderFixTool", "-bucket", bucket.name, "-folder", "/d/");
        assertTrue(out, out.contains("done"));
        assertNull(cell(HBaseObject.getObjectTableName(), lost.buildRow(), ATTRIBUTES, VALUES));
        assertEquals(Arrays.asList("d/", "d/x", "d/y"), keys(bucket));
        assertEquals(3, Bytes.toLong(cell(HBaseObject.getMetaTableName(), count, ATTRIBUTES, VALUES)));
    }

    @Test
    public void exceptionObjectScanReportsAnomaliesAndResumesAfterItsMarker() throws Exception {
        BucketMeta bucket = bucket("anomaly", owner("anomaly"));
        object(bucket, "good", 5, "o1");
        ObjectMeta bad = new ObjectMeta("bad", bucket.name);
        bad.storageId = "zz";
        bad.etag = "e";
        bad.timestamp = System.currentTimeMillis();
        // "bad" is inserted with no size and only the fields set above, so the scan reports
        // several anomalies for this one row.
        client.objectInsert(bad);
        // The end key swaps the trailing '/' for '0', the next character after it, so the range
        // covers every row under the bucket prefix and nothing beyond it.
        String[] args = { "cn.synoza.oos.tools.ExceptionObjectScanTool", "-startKey", REGION + "/" + bucket.name + "/",
                "-endKey", REGION + "/" + bucket.name + "0", "-logDir", "log", "-threadNum", "2" };
        String out = oos(args);
        File log = new File(dir.getRoot(), "log");
        // The marker holds the last row key scanned; "good" sorts after "bad", so the marker is
        // the good row.
        assertEquals(REGION + "/" + bucket.name + "/good", FileUtils.readFileToString(new File(log, "marker"), "UTF-8"));
        List<String> found = new ArrayList<>();
        // Each report line is an anomaly type and the row key followed by " {" and details; only
        // the part before the details is compared.
        for (File f : log.listFiles((d, n) -> !n.equals("marker")))
            for (String line : FileUtils.readLines(f, StandardCharsets.UTF_8))
                found.add(line.substring(0, line.indexOf(" {")));
        String row = " || ObjectRowKey=" + REGION + "/" + bucket.name + "/bad";
        assertEquals(out, Arrays.asList("Normal_StorageIdError" + row, "Normal_OstorIdError" + row, "Normal_SizeIs0" + row), found);
        // a second run resumes after the marker and finds nothing more
        oos(args);
        // The resumed run writes no new report file, so one file remains besides the marker.
        assertEquals(1, log.listFiles((d, n) -> !n.equals("marker")).length);

        // Replaces the thread count with "two"; the tool runs as a separate process so its exit
        // code can be read.
        args[args.length - 1] = "two";
        Process p = start(args);
        assertTrue(output(p).contains("NumberFormatException"));
        assertEquals(1, p.exitValue());
    }

    @Test
    public void mergeCopiesRowsThatTheMd5TableHoldsAtTheSameTime() throws Exception {
        // Source table for the merge; only the "attributes" family is created.
        createTable("oos-objects-lgl5", "attributes");
        String bucket = "merge-" + run;
        long t = System.currentTimeMillis();
        try (HTableInterface from = conn.getTable("oos-objects-lgl5");
                HTableInterface md5 = conn.getTable(HBaseObject.getObjectMD5TableName())) {
            // 3 named rows plus 1000 generated ones give the 1003 rows the tool counts; "a0",
            // added below, has no values column and is not counted.
            List<String> names = new ArrayList<>(Arrays.asList("a", "b", "c"));
            for (int i = 0; i < 1000; i++) // a page of 1000 rows ends inside the range
                names.add(String.format("f%04d", i));
            for (String name : names) {
                ObjectMeta o = new ObjectMeta(name, bucket);
                o.timestamp = t;
                from.put(new Put(o.buildRow()).add(ATTRIBUTES, VALUES, t, o.getValue()));
                // The MD5 copy uses timestamp t for "a" and every "f" row, t + 5 for "c", and no
                // row for "b".
                o.timestamp = name.equals("c") ? t + 5 : t; // b is gone, c changed since
                if (!name.equals("b"))
                    md5.put(new Put(o.buildMD5Row()).add(Bytes.toBytes("fy"), Bytes.toBytes("v"), o.timestamp, o.getValue()));
            }
            // a row with no values column in the first page is skipped, not the end of the range
            from.put(new Put(new ObjectMeta("a0", bucket).buildRow()).add(ATTRIBUTES, Bytes.toBytes("mv"), t, Bytes.toBytes("x")));
        }
        File ranges = file("ranges.json", "[{\"startKey\":\"" + REGION + "/" + bucket + "/\",\"endKey\":\""
                + REGION + "/" + bucket + "/\"}]");
        String out = oos("cn.synoza.oos.tools.MergeOosObjectsTableTool", "-filePath", ranges.getPath(),
                "-CoreThread", "2", "-MaxThread", "2");
        // Checks the totals the tool prints for this range: 1003 rows read, split as 1 repeated,
        // 1001 inserted and 1 updated.
        assertTrue(out, out.contains("totalNum:1003 repeatedNum:1 insertNum:1001 updateNum:1"));
        BucketMeta listed = new BucketMeta(bucket);
        // In key order the listing would run a, a0, b, c, f0000; it starts a, f0000, so a0, b and
        // c are not among the listed rows.
        assertEquals(Arrays.asList("a", "f0000"), keys(listed).subList(0, 2));

        // A file holding just "{" is not valid JSON, so reading the range config fails.
        out = oos("cn.synoza.oos.tools.MergeOosObjectsTableTool", "-filePath", file("bad.json", "{").getPath(),
                "-CoreThread", "2", "-MaxThread", "2");
        assertTrue(out, out.contains("read config error"));
    }

    @Test
    public void lowRedundancyObjectsAndTheirOwnerAreWrittenOut() throws Exception {
        OwnerMeta owner = owner("low");
        BucketMeta bucket = bucket("low", owner);
        object(bucket, "ok", 5, "o1");
        ObjectMeta low = object(bucket, "low", 5, "o1");
        // Only "low" gets the 2_0_2 mode, so it is one of the two objects the scan reports.
        low.storageClass = new ReplicaMode(2, 0, 2);
        client.objectUpdate(low);
        object(bucket, "mp", 0, null); // a multipart object's size is its parts' sum
        upload(bucket, "mp", new ReplicaMode(4, 1, 5), 30, 40);
        // 998 objects before "low", so "mp" ends the first page of 1000
        try (HTableInterface objects = conn.getTable(HBaseObject.getObjectTableName())) {
            List<Put> puts = new ArrayList<>();
            // 998 keys "a0000" to "a0997" sort before "low", so a0000 to a0997 plus low and mp
            // fill the first page of 1000 and "ok" falls on the second page; the scan must cross
            // pages to count 1001 objects.
            for (int i = 0; i < 998; i++) {
                ObjectMeta o = new ObjectMeta(String.format("a%04d", i), bucket.name);
                o.storageId = "0a1b::1";
                o.storageClass = new ReplicaMode(3, 0, 3);
                puts.add(new Put(o.buildRow()).add(ATTRIBUTES, VALUES, o.getValue()));
            }
            objects.put(puts);
        }
        // The scan reads the bucket to check from config.txt in the working folder.
        file("config.txt", "bucket=" + bucket.name + "\n");
        String out = oos("scanLowRedundancyObjects");
        String pool = BssAdapterConfig.localPool.name + "-";
        List<String> found = new ArrayList<>();
        // Output files are named with the local pool's name and a hyphen as prefix.
        for (File f : dir.getRoot().listFiles((d, n) -> n.startsWith(pool + "LowRedundancyObjects-")))
            for (String line : FileUtils.readLines(f, StandardCharsets.UTF_8))
                found.add(new org.json.JSONObject(line).getString("objectName") + ":" + new org.json.JSONObject(line).getLong("size"));
        // Each JSON line gives a name and a size: "low" is 5 bytes, and "mp" is 30 + 40 = 70, the
        // sum of its two parts.
        assertEquals(out, Arrays.asList("low:5", "mp:70"), found);
        File users = dir.getRoot().listFiles((d, n) -> n.startsWith(pool + "LowRedundancyUsers-"))[0];
        String user = FileUtils.readFileToString(users, "UTF-8");
        // The user file carries the owner's email and the total scanned: 998 + ok + low + mp =
        // 1001.
        assertTrue(user, user.contains(owner.email) && user.contains("\"scanNum\":1001"));

        // A bucket that does not exist makes the scan print this message and exit with code 1.
        file("config.txt", "bucket=none-" + run + "\n");
        Process p = start("scanLowRedundancyObjects");
        assertTrue(output(p).contains("bucket 'none-" + run + "' not exist."));
        assertEquals(1, p.exitValue());
    }

    @Test
    public void clearObjectsMetaPutsDeletesAndRefreshesObjectRows() throws Exception {
        BucketMeta bucket = new BucketMeta("clear-" + run);
        String tool = "cn.synoza.oos.ostor.tools.ClearObjectsMetaTool";
        // "put" makes a row that both a direct lookup and the listing see; "delete" removes it
        // from both.
        oos(tool, "put", bucket.name, "dir/f.txt");
        assertTrue(client.objectSelect(new ObjectMeta("dir/f.txt", bucket.name)));
        assertEquals(Arrays.asList("dir/f.txt"), keys(bucket));
        oos(tool, "delete", bucket.name, "dir/f.txt");
        assertFalse(client.objectSelect(new ObjectMeta("dir/f.txt", bucket.name)));
        assertEquals(Arrays.asList(), keys(bucket));

        ObjectMeta stale = object(bucket, "stale.txt", 1, "o1");
        // Leaves only the meta row of stale.txt, which is the state "refresh" clears.
        delete(HBaseObject.getObjectMD5TableName(), stale.buildMD5Row());
        delete(HBaseObject.getObjectTableName(), stale.buildRow());
        byte[] metaRow = Bytes.toBytes(stale.buildMetaRow());
        assertTrue(cell(HBaseObject.getMetaTableName(), metaRow, ATTRIBUTES, VALUES) != null);
        oos(tool, "refresh", bucket.name);
        assertNull(cell(HBaseObject.getMetaTableName(), metaRow, ATTRIBUTES, VALUES));

        // An unknown type is reported in ObjectsMetaTest.txt, not in the printed output.
        oos(tool, "clear", bucket.name);
        String out = FileUtils.readFileToString(new File(dir.getRoot(), "ObjectsMetaTest.txt"), "UTF-8");
        assertTrue(out, out.contains("error input type: clear"));
    }
}
