/*
 * Each test here makes an owner with buckets and metadata, runs one command as a separate process
 * through oos or start, and then checks what it printed and what it left in HBase, ZooKeeper or
 * the test folder. oos returns the command's output as text. start returns the Process, whose
 * output is read with output before exitValue is checked. exitValue only answers once the process
 * has ended. The inherited client, conn, dir and run are shared by every test, and run keeps names
 * unique between runs.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.json.JSONObject;
import org.junit.Test;

import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.dsync.ZKClient;
import cn.synoza.common.node.Node;
import cn.synoza.oos.hbase.HBaseBucketWebsite;
import cn.synoza.oos.hbase.HBaseUsageCurrent;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.BucketWebsiteMeta;
import cn.synoza.oos.metadata.LifecycleProgress;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UsageCurrentMeta;

/** The commands about an owner: its buckets, usage, website hosts and urgent lifecycle tasks. */
public class OwnerCommandsTest extends ToolsTestSupport {
    /**
     * Column family of the HBase tables these tests create with createTable(..., "fy"), used for
     * both the puts and the gets.
     */
    static final byte[] FY = Bytes.toBytes("fy");

    /**
     * Looks the owner up by bucket and the buckets up by owner name, then asks for a bucket no
     * test has inserted.
     */
    @Test
    public void findBucketOwnerPrintsTheBucketItsOwnerAndTheOwnersBuckets() throws Exception {
        OwnerMeta owner = owner("find");
        BucketMeta b1 = bucket("find1", owner), b2 = bucket("find2", owner);
        String out = oos("findBucketOwnerTool", "-bucket", b1.name);
        // A bucket line has the form "bucket :<name>." and the owner is printed as JSON with a
        // name field.
        assertTrue(out, out.contains("bucket :" + b1.name + ".") && out.contains("\"name\":\"" + owner.name + "\""));
        out = oos("findBucketOwnerTool", "-ownerName", owner.name);
        assertTrue(out, out.contains("bucket :" + b1.name + ".") && out.contains("bucket :" + b2.name + "."));
        out = oos("findBucketOwnerTool", "-bucket", "none-" + run);
        assertTrue(out, out.contains("there is no bucket : none-" + run));
    }

    /**
     * The row is written with plain 8-byte longs, and the tool is expected to rewrite the peak as
     * a 9-byte value that the client still reads as the same numbers.
     */
    @Test
    public void orderedBytesRewritesLongPeaksOnce() throws Exception {
        createTable(HBaseUsageCurrent.getTableName(), "fy");
        // The row key is the owner id as decimal text, and nanoTime keeps it apart from rows of
        // earlier runs.
        long ownerId = System.nanoTime();
        byte[] row = Bytes.toBytes(String.valueOf(ownerId));
        try (HTableInterface t = conn.getTable(HBaseUsageCurrent.getTableName())) {
            t.put(new Put(row).add(FY, HBaseUsageCurrent.COL_PEAK_SIZE, Bytes.toBytes(123L))
                    .add(FY, HBaseUsageCurrent.COL_TRIGGER_PEAK_SIZE, Bytes.toBytes(45L)));
            new OrderedBytesTool().exec(new String[0]);
            byte[] peak = t.get(new Get(row)).getValue(FY, HBaseUsageCurrent.COL_PEAK_SIZE);
            // Bytes.toBytes(123L) wrote 8 bytes, so a length of 9 shows the value was rewritten.
            assertEquals(9, peak.length);
            UsageCurrentMeta usage = new UsageCurrentMeta(ownerId);
            assertTrue(client.usageCurrentSelect(usage));
            assertEquals(123, usage.peakSize);
            assertEquals(45, usage.triggerPeakSize);
            // encoded values are left as they are
            new OrderedBytesTool().exec(new String[0]);
            // The second run must leave the 9-byte value byte for byte as the first run made it.
            assertArrayEquals(peak, t.get(new Get(row)).getValue(FY, HBaseUsageCurrent.COL_PEAK_SIZE));
        }
    }

    /**
     * Expected totals: b1 holds n (10) plus the parts 3 and 4 of m, so size 17 over 2 objects, and
     * b2 holds m with part 5. That makes 22 bytes over 3 objects for the owner.
     */
    @Test
    public void userObjectScanCountsAnOwnersObjectsAndRepairsItsUsage() throws Exception {
        createTable(HBaseUsageCurrent.getTableName(), "fy");
        OwnerMeta owner = owner("scan");
        BucketMeta b1 = bucket("scan1", owner), b2 = bucket("scan2", owner);
        object(b1, "n", 10, "o1");
        for (BucketMeta b : new BucketMeta[] { b1, b2 })
            object(b, "m", 0, null); // the same multipart name in two buckets counts twice
        upload(b1, "m", new ReplicaMode(3, 0, 3), 3, 4);
        upload(b2, "m", new ReplicaMode(3, 0, 3), 5);
        String tool = "cn.synoza.oos.tools.UserObjectScanTool", id = String.valueOf(owner.getId());
        oos(tool, "-ownerId", id, "-operate", "count");
        // The count step writes its report to countSizeInfo.txt in the test folder, which the
        // repair step reads back.
        List<String> lines = FileUtils.readLines(new File(dir.getRoot(), "countSizeInfo.txt"), StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("key " + b1.name + "/ALL size:17 objectCount:2",
                "key " + b2.name + "/ALL size:5 objectCount:1", "userTotalSize:22 totalObjectCount:3")));
        // repair takes the count of the same owner only
        Process p = start(tool, "-ownerId", String.valueOf(owner.getId() + 1), "-operate", "repair");
        assertTrue(output(p).contains("check your ownerId and date"));
        // A repair for another owner id is refused with exit code 1 and leaves that owner's usage
        // untouched.
        assertEquals(1, p.exitValue());
        oos(tool, "-ownerId", id, "-operate", "repair");
        UsageCurrentMeta usage = new UsageCurrentMeta(owner.getId());
        assertTrue(client.usageCurrentSelect(usage));
        // The repair sets both the total and the peak from the counted 22 bytes.
        assertEquals(22, usage.totalSize);
        assertEquals(22, usage.peakSize);
    }

    /**
     * Host rows are keyed by host name, and the bucket's website config row is keyed by the 8
     * bytes of its id.
     */
    @Test
    public void reloadBucketWebsiteAddsAHostPerBucketIdRowOnce() throws Exception {
        createTable(HBaseBucketWebsite.getTableName(), "fy");
        OwnerMeta owner = owner("site");
        BucketMeta bucket;
        int i = 0;
        // id >>> 56 is the unsigned top byte of the big-endian row key, so a negative id gives 128
        // or more and is retried. An id whose top byte is 0x3f (63) is kept because 63 < 'a' (97),
        // and its row sorts before every host row starting with "a".
        do // the command scans ids below "\uffff" (0xef) in its first 1000 rows: this one goes before the hosts below
            bucket = new BucketMeta("site" + i++ + "-" + run, owner.getId());
        while (bucket.getId() >>> 56 >= 'a');
        bucket.metaLocation = "local";
        client.bucketInsert(bucket);
        try (HTableInterface t = conn.getTable(HBaseBucketWebsite.getTableName())) {
            // The bucket's website config sits under qualifier "v" as JSON, as the host rows do.
            t.put(new Put(Bytes.toBytes(bucket.getId())).add(FY, Bytes.toBytes("v"), Bytes.toBytes("{\"indexDocument\":\"i.html\"}")));
            // more than a page of hosts before the bucket's own, and a host shorter than an id
            List<Put> hosts = new ArrayList<>();
            List<Delete> deletes = new ArrayList<>();
            // j = -1 adds the 2-byte host "a1", and j = 0..1000 adds 1001 "aa-..." hosts. The
            // deletes collect every one of them for the cleanup at the end.
            for (int j = -1; j < 1001; j++) {
                String host = j < 0 ? "a1" : "aa-" + run + "-" + j;
                hosts.add(new Put(Bytes.toBytes(host)).add(FY, Bytes.toBytes("v"), Bytes.toBytes("{\"host\":\"" + host + "\"}")));
                deletes.add(new Delete(Bytes.toBytes(host)));
            }
            t.put(hosts);
            Process p = start("reloadBucketWebsiteTool", "tag1");
            assertTrue(output(p).contains("insert success"));
            assertEquals(0, p.exitValue());
            // The second run, with another tag, must not replace the host row written by the
            // first, so the tag read below stays tag1.
            oos("reloadBucketWebsiteTool", "tag2");
            BucketWebsiteMeta site = null;
            // The loop keeps the last entry listed for the bucket name. If nothing is listed, site
            // stays null and the next line fails.
            for (BucketWebsiteMeta s : HBaseBucketWebsite.list(t, bucket.name, null, 10).third())
                site = s;
            assertEquals(bucket.name, site.bucket);
            assertEquals("tag1", site.tag);
            assertTrue(oos("reloadBucketWebsiteTool").contains("need set tag paramter"));
            // Removes the bucket's config row, the row keyed by the bucket name that the tool
            // added, and every host row.
            t.delete(new Delete(Bytes.toBytes(bucket.getId())));
            t.delete(new Delete(Bytes.toBytes(bucket.name)));
            t.delete(deletes);
        }
    }

    @Test
    public void lifecycleUrgentTasksAreSetChangedAndCleared() throws Exception {
        ZKClient zk = new ZKClient(OosHHZConfig.getQuorumServers(), OosHHZConfig.getSessionTimeout());
        try {
            // substring(1) drops the leading slash, so split yields no empty first part. Each node
            // is created parent first with "{}" data when checkExists returns a negative value for
            // it.
            String path = "";
            for (String part : Node.lifecycleConfigPath.substring(1).split("/"))
                if (zk.checkExists(path += "/" + part, false) < 0)
                    zk.create(path, "{}".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            OwnerMeta owner = owner("urgent");
            BucketMeta b1 = lifecycleBucket("urgent1", owner), b2 = lifecycleBucket("urgent2", owner);
            // The arguments are the first bucket's name, its priority, and either further JSON
            // entries or an empty string.
            String tasks = "{\"bucketLifecyclePriority\":[{\"bucketName\":\"%s\",\"priority\":%d}%s]}";
            // Taken before the first run, so the urgentTasksId written to ZooKeeper must be at
            // least this time.
            long before = System.currentTimeMillis();
            urgent(String.format(tasks, b1.name, 5, String.format(",{\"bucketName\":\"%s\",\"priority\":9}", b2.name)));
            LifecycleProgress p1 = progress(b1);
            assertEquals(5, p1.priority);
            // The rule digest is kept as a 32-character string, the length of an MD5 written in
            // hex.
            assertEquals(32, p1.ruleMd5.length());
            assertEquals(9, progress(b2).priority);
            assertTrue(new JSONObject(new String(zk.getData(Node.lifecycleConfigPath, false, null))).getLong("urgentTasksId") >= before);

            // A new task file replaces the earlier set: b1 is no longer listed and drops to
            // priority 0, while b2 gets 3.
            urgent(String.format(tasks, b2.name, 3, ""));
            assertEquals(0, progress(b1).priority);
            assertEquals(3, progress(b2).priority);
            // A file naming an unknown bucket is rejected as a whole, so b2 keeps its priority of
            // 3.
            String out = urgent(String.format(tasks, "none-" + run, 7, ""));
            assertTrue(out, out.contains("some bucket does not exist!"));
            assertEquals(3, progress(b2).priority);
        } finally {
            zk.close();
        }
    }

    /**
     * Inserts a bucket with one enabled rule that expires objects under logs/ after 30 days.
     */
    static BucketMeta lifecycleBucket(String name, OwnerMeta owner) throws Exception {
        BucketMeta bucket = new BucketMeta(name + "-" + run, owner.getId());
        bucket.metaLocation = "local";
        bucket.lifecycle = new BucketLifecycleConfiguration(Arrays.asList(new BucketLifecycleConfiguration.Rule()
                .withId("r1").withPrefix("logs/").withExpirationInDays(30).withStatus("Enabled")));
        client.bucketInsert(bucket);
        return bucket;
    }

    /**
     * Reads the bucket's lifecycle progress row, failing the test if none exists.
     */
    static LifecycleProgress progress(BucketMeta bucket) throws Exception {
        LifecycleProgress progress = new LifecycleProgress(bucket.name);
        assertTrue(client.progressSelect(progress));
        return progress;
    }

    /** Runs the command on the task file, answering y if it asks about earlier urgent tasks. */
    String urgent(String tasks) throws Exception {
        // The task JSON is written to tasks.json through file, and its path is passed as -file.
        Process p = start("cn.synoza.oos.tools.LifecycleUrgentTaskTool", "-file", file("tasks.json", tasks).getPath());
        p.getOutputStream().write("y\n".getBytes());
        // Closing stdin after the single "y" line gives the command end of input, so a further
        // read cannot wait forever.
        p.getOutputStream().close();
        return output(p);
    }
}
