/*
 * Runs the tools that check or rebuild object data on a local storage cluster against pages stored
 * through the test helpers, and checks their output and the files they write. Before any test,
 * this machine's cluster and the two message-queue tables the tools use are created. The static
 * helpers pageKey, vdisk, pdisk and pageFile repeat Route's placement of a page, so a test can
 * find, delete or copy the one block file it means. putPage writes a page straight to one disk
 * server over HTTP, which lets a test put a page on some disks and not others. Each test ends with
 * one bad input and the message it must produce.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.disk.PDiskIO;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.hbase.OstorMq;
import cn.synoza.oos.ostor.http.HttpPut;
import cn.synoza.oos.server.storage.Storage;
import common.util.HexUtils;

/**
 * The commands that check object data where it lies, on this machine's storage cluster (OstorID,
 * its route table over pdisks of this class's own), and ReadAndPut2Bucket, which rebuilds an
 * object from its block files into the local S3 server.
 */
public class OstorDataToolsTest extends StorageTestSupport {
    /**
     * This machine's storage id; GetObjectInfo compares its input against it.
     */
    static final String OSTOR = OstorID.getOstorID();
    /**
     * Prints as 3_0_3; EC, below, prints as 2_1_3, the mode string the audit queue message uses.
     */
    static final ReplicaMode RM = new ReplicaMode(3, 0, 3);
    static final ReplicaMode EC = new ReplicaMode(2, 1, 3);
    /**
     * Ids of the cluster's pdisks; their order sets which pdisk each column of a vdisk row uses.
     */
    static long[] pdisks;
    static OwnerMeta owner;
    static BucketMeta bucket;

    @BeforeClass
    public static void machineCluster() throws Exception {
        // The audit tool queues damaged objects into the audit-failed table, so both queue tables
        // must exist before any test runs.
        pdisks = cluster(OSTOR);
        OstorMq mq = new OstorMq();
        mq.mq_audit_failed.createTable(OstorHHZConfig.getConfig());
        mq.mq_incurable.createTable(OstorHHZConfig.getConfig());
        owner = owner("od");
        bucket = bucket("od", owner);
    }

    /**
     * The page key is the SHA digest of Route's key for the page; its hex form names the page's
     * file and appears in tool output.
     */
    static byte[] pageKey(String ostorKey, long page) {
        byte[] k24 = Route.getPageKey(ostorKey, page);
        return Route.shaDigest(k24, 0, k24.length);
    }

    static int vdisk(String ostorKey, long page) {
        return Route.getVDisk(pageKey(ostorKey, page));
    }

    /** The pdisk of column col of the page's row (see StorageTestSupport.cluster). */
    static long pdisk(long[] cluster, String ostorKey, long page, int col) {
        // For example, vdisk 6 and column 2 give cluster[(6 + 2) % 4], that is cluster[0].
        return cluster[(vdisk(ostorKey, page) + col) % 4];
    }

    /** The file of the page (64-byte key) on the pdisk of column col. */
    static File pageFile(long[] cluster, String ostorKey, long page, int col, ReplicaMode rm) throws Exception {
        // Each pdisk's files sit under the pdisk root in a folder named "st" plus the pdisk id.
        File dir = new File(OstorHHZConfig.localFolder("ostor.pdiskRoot", "data/ostor/pdisks"), "st" + pdisk(cluster,
                ostorKey, page, col));
        // The file is found by vdisk, the mode string and the hex page key, so the same page has
        // different files under different modes.
        return PDiskIO.getKeyDataLocation(dir.getPath(), String.valueOf(vdisk(ostorKey, page)), rm.toString(), HexUtils
                .toHexString(pageKey(ostorKey, page)));
    }

    /**
     * Writes the data in pages of 1000 bytes to this machine's cluster and records matching object
     * metadata; returns the ostor key.
     */
    String stored(String name, byte[] data, ReplicaMode rm) throws Exception {
        String key = put(OSTOR, bucket.name, name, data, 1000, rm);
        stored(bucket, name, data, OSTOR, key, 1000, rm);
        return key;
    }

    /**
     * Joins every file with the prefix, so checks hold however many output files the tool splits
     * its results into.
     */
    static String read(File dir, String prefix) throws Exception {
        StringBuilder text = new StringBuilder();
        for (File f : dir.listFiles((d, n) -> n.startsWith(prefix) && new File(d, n).isFile())) {
            text.append(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @Test
    public void checkGarbageDataTool() throws Exception {
        // k1 has metadata, k2 has data under a bucket that does not exist, and k3 was never
        // written.
        String k1 = stored("g1", random(1500), RM);
        String k2 = put(OSTOR, "nobucket-" + run, "g2", random(1200), 1000, RM);
        String k3 = Storage.generateOstorKey();
        file("keys", k1 + "\n" + k2 + "\n" + k3 + "\n");
        String out = oos("checkGarbageDataTool", "-op", "check", "-ostorKeyFile", "keys", "-outFolder", "g", "-ostorId",
                OSTOR, "-threadNum", "2");
        // The totals cover k2 only: 1200 bytes of metadata size, and three copies of it on disk, 3
        // × 1200 = 3600.
        assertTrue(out, out.contains("object meta size total:1200") && out.contains("actual file size on disk:3600"));
        File g = new File(dir.getRoot(), "g");
        assertTrue(read(g, "ostorMetaNotFound").contains(k3));
        String garbage = read(g, "bucketObjectNotFound");
        assertTrue(garbage, garbage.contains(k2) && garbage.contains("\"bucketNotFound\":true"));
        String found = read(g, "objectFound");
        assertTrue(found, found.contains(k1) && found.contains("\"oldVersion\":true") && !found.contains("pageDataMiss"));

        // Only "check" is accepted as -op.
        out = oos("checkGarbageDataTool", "-op", "clean", "-ostorKeyFile", "keys", "-ostorId", OSTOR);
        assertTrue(out, out.contains("op is invalid."));
    }

    /** Puts a page (64-byte key) of the mode 3_0_3 on a pdisk through its disk server. */
    static void putPage(String ostorKey, long pdisk, byte[] data) throws Exception {
        // The checksum of the data is sent along with the request.
        CRC32 crc = new CRC32();
        crc.update(data);
        // Always addresses page 0, on that page's vdisk, in the 3_0_3 mode.
        String path = "/?" + HttpParams.PARAM_VDISK + "=" + vdisk(ostorKey, 0) + "&" + HttpParams.PARAM_REALKEY + "="
                + ostorKey + "&" + HttpParams.PARAM_PAGEKEY + "=" + HexUtils.toHexString(pageKey(ostorKey, 0)) + "&"
                + HttpParams.PARAM_REPLICATE + "=" + RM + "&" + HttpParams.PARAM_CURRPAGE + "=0&"
                + HttpParams.PARAM_PDISK + "=" + pdisk;
        // Disk server i listens on FIRST_PORT + i, so the pdisk's index in pdisks picks the port;
        // pdisk must be one of pdisks.
        int i = 0;
        while (pdisks[i] != pdisk) {
            i++;
        }
        new HttpPut(Route.getPhysicalDisk("127.0.0.1:" + (FIRST_PORT + i)), path, ByteBuffer.wrap(data), crc.getValue(),
                1, 5000, 5000).call();
    }

    /** An ostor key whose page 0 has a vdisk of the rows [p0, p1, p2] (v % 4 == 0). */
    static String keyOfFirstRows() {
        // Draws random keys until page 0 lands on a vdisk divisible by 4, about one draw in four.
        while (true) {
            String key = Storage.generateOstorKey();
            if (vdisk(key, 0) % 4 == 0) {
                return key;
            }
        }
    }

    @Test
    public void checkDelDisk() throws Exception {
        // pdisk p0 is replaced by p3 in the rows that hold it and not p3 (v % 4 == 0); one page
        // reached p3, one did not (but is on p1 and p2)
        String synced = keyOfFirstRows();
        String lost = keyOfFirstRows();
        // The synced page is on p0 and on p3, which takes p0's place.
        putPage(synced, pdisks[0], random(100));
        putPage(synced, pdisks[3], random(100));
        // The lost page is on p0, p1 and p2, but not on p3.
        for (int i = 0; i < 3; i++) {
            putPage(lost, pdisks[i], random(100));
        }
        JSONArray rows = new JSONArray();
        for (int v = 0; v < VDISKS; v++) {
            // Rows with v % 4 == 0 pack both pdisks into one long, the old p0 in the low 32 bits
            // and p3 above them; for example, v = 4 gives [p0 + (p3 << 32), p1, p2], and v = 5
            // gives [p1, p2, p3].
            long first = v % 4 == 0 ? pdisks[0] + (pdisks[3] << 32) : pdisks[v % 4];
            rows.put(new JSONArray().put(first).put(pdisks[(v + 1) % 4]).put(pdisks[(v + 2) % 4]));
        }
        File route = new File(OstorHHZConfig.localFolder("ostor.fsRoot", "data/ostor/fs"), "ostor/" + OSTOR + "/route");
        // Copies the current route table, swaps in the rows above, and saves the result as
        // table.wt14 beside it, which -criticalTablePath names.
        JSONObject table = new JSONObject(FileUtils.readFileToString(new File(route, "table"), StandardCharsets.UTF_8));
        FileUtils.writeStringToFile(new File(route, "table.wt14"), table.put("vdisks", rows).toString(),
                StandardCharsets.UTF_8);
        File mount = new File(OstorHHZConfig.localFolder("ostor.pdiskRoot", "data/ostor/pdisks"), "st" + pdisks[0]);
        String out = oos("cn.synoza.oos.tools.CheckDelDisk", "-mountpoint", mount.getPath(), "-oldPdiskId", String
                .valueOf(pdisks[0]), "-ostorId", OSTOR, "-criticalTablePath", "table.wt14");
        // Only the page that never reached p3 is reported; the synced page's key must not appear.
        assertTrue(out, out.contains("page not found on del disk") && out.contains(HexUtils.toHexString(pageKey(lost, 0)))
                && out.contains("TYPE2:"));
        assertFalse(out, out.contains(HexUtils.toHexString(pageKey(synced, 0))));

        // A mountpoint and pdisk id that match no pdisk end in an IllegalArgumentException, whose
        // stack trace the tool prints.
        out = oos("cn.synoza.oos.tools.CheckDelDisk", "-mountpoint", dir.getRoot().getPath(), "-oldPdiskId", "1",
                "-ostorId", OSTOR, "-criticalTablePath", "table.wt14");
        assertTrue(out, out.contains("java.lang.IllegalArgumentException\n\tat cn.synoza.oos.tools.CheckDelDisk.exec"));
    }

    @Test
    public void getObjectInfo() throws Exception {
        AkSkMeta aksk = new AkSkMeta(owner.getId());
        // Fills aksk with the owner's keys, which the expected output line ends with.
        assertTrue(cn.synoza.oos.hbase.HBaseClient.getInstance().akskSelectPrimaryKeyByOwnerId(aksk));
        byte[] data = random(2500);
        String key = put(OSTOR, bucket.name, "gi.txt", data, 1000, RM);
        ObjectMeta object = new ObjectMeta("gi.txt", bucket.name);
        object.size = data.length;
        object.etag = md5(data);
        object.ostorId = "id3";
        // The storage id is the ostor key followed by "::2".
        object.storageId = key + "::2";
        object.storageClass = RM;
        object.ostorPageSize = 1000;
        object.lastModified = 1600000000000L;
        object.timestamp = System.currentTimeMillis();
        client.objectInsert(object);
        // One line per object, as bucket and name separated by a comma; the second object does not
        // exist.
        file("objects", bucket.name + ",gi.txt\n" + bucket.name + ",missing.txt\n");

        String out = oos("cn.synoza.oos.tools.GetObjectInfo", "objects", OSTOR);
        assertTrue(out, out.contains("done"));
        File info = new File(dir.getRoot(), "GetObjectInfoDir");
        // 2500 bytes in pages of 1000 make the 3 pages behind the 9 disk lines below.
        assertEquals(key + "," + bucket.name + ",gi.txt,2500,3,1000,0,3," + object.etag + ",1600000000000,"
                + object.timestamp + "," + aksk.accessKey + "," + aksk.getSecretKey() + "\n", read(info, "objectInfo"));
        List<String> disks = FileUtils.readLines(info.listFiles((d, n) -> n.startsWith("diskInfo"))[0],
                StandardCharsets.UTF_8);
        // 3 pages × 3 columns, one line each.
        assertEquals(9, disks.size());
        // The last line is page 2, column 2: it holds the 2500 - 2000 = 500 remaining bytes, with
        // that page's vdisk and pdisk.
        assertTrue(disks.get(8), disks.get(8).startsWith(bucket.name + ",gi.txt,3_0_3,500," + vdisk(key, 2) + ","
                + key + "::2,2,2,") && disks.get(8).endsWith("," + pdisk(pdisks, key, 2, 2)));
        assertTrue(read(info, "needConfirm").contains("object not found:" + bucket.name + ",missing.txt"));

        // An ostor id that is not this machine's is reported alongside the real one.
        out = oos("cn.synoza.oos.tools.GetObjectInfo", "objects", "0009");
        assertTrue(out, out.contains("input ostorId:0009 machine ostorId is:" + OSTOR));
    }

    String audit(String... args) throws Exception {
        // Puts the tool name first and "-outPath audit" last, so every run writes into the same
        // audit folder.
        String[] all = new String[args.length + 3];
        all[0] = "objectAuditTool2";
        System.arraycopy(args, 0, all, 1, args.length);
        all[args.length + 1] = "-outPath";
        all[args.length + 2] = "audit";
        return oos(all);
    }

    @Test
    public void objectAuditTool2() throws Exception {
        String good = stored("good", random(2500), RM);
        byte[] badData = random(3500);
        String bad = stored("bad", badData, EC);
        // Deletes the column-1 block of page 0 of "bad", so the audit counts one page error for
        // that object.
        assertTrue(pageFile(pdisks, bad, 0, 1, EC).delete());
        String badPage = HexUtils.toHexString(pageKey(bad, 0));
        file("keys", good + "\n" + bad + "\n");
        file("objects", bucket.name + "\tgood\n" + bucket.name + "\tbad\n");
        file("access.log", new JSONObject().put("bucketName", bucket.name).put("objectName", "good") + "\n"
                + new JSONObject().put("bucketName", bucket.name).put("objectName", "bad") + "\n");

        String out = audit("-op", "checkObj", "-bucket", bucket.name, "-object", "good", "-checkOnly");
        assertTrue(out, out.contains("1 objects checked.") && out.contains("0 pages error."));
        out = audit("-op", "checkObj", "-bucket", bucket.name, "-object", "bad", "-checkOnly");
        assertTrue(out, out.contains("1 objects checked.") && out.contains("1 pages error."));
        String pageErr = read(new File(dir.getRoot(), "audit"), "pageErr");
        // The error line names the page key and the pdisk that lost the block.
        assertTrue(pageErr, pageErr.contains("pageKey=" + badPage + ", pdisks=" + pdisk(pdisks, bad, 0, 1)));
        // The second check passes the bare key of "bad", which no object record holds.
        for (String[] op : new String[][] { { "-op", "checkStorage", "-ostorId", OSTOR, "-storageId", good + "::2" },
                { "-op", "checkStorage", "-ostorId", OSTOR, "-storageId", bad } }) {
            out = audit(op[0], op[1], op[2], op[3], op[4], op[5], "-checkOnly");
            // op[5] == bad compares references, which holds because the array holds the same
            // String object as bad.
            assertTrue(out, out.contains("1 objects checked.") && out.contains((op[5] == bad ? 1 : 0) + " pages error."));
        }
        // Each of these inputs names both objects, so every run checks 2 objects and finds 1 page
        // error.
        for (String[] op : new String[][] { { "-op", "checkOstorKeyFile", "-ostorId", OSTOR, "-inFile", "keys" },
                { "-op", "checkFile", "-inFile", "objects" }, { "-op", "checkAccesslog", "-accesslog", "access.log" } }) {
            String[] args = java.util.Arrays.copyOf(op, op.length + 1);
            args[op.length] = "-checkOnly";
            out = audit(args);
            assertTrue(out, out.contains("2 objects checked.") && out.contains("1 pages error."));
        }
        out = audit("-op", "checkOstorTable", "-ostorId", OSTOR, "-checkOnly");
        // Only the phrase is checked, not a count.
        assertTrue(out, out.contains("objects checked."));
        // without -checkOnly the damaged object is queued for the auditor
        out = audit("-op", "checkBucket", "-bucket", bucket.name);
        assertTrue(out, out.contains("2 objects checked.") && out.contains("1 pages error."));
        // The queued row key is built from the key, mode, MD5, size and page size of "bad".
        String message = OstorMq.KeyType.AUDIT_FAILED.buildAuditFailed(bad, "2_1_3", md5(badData), 3500, 1000, true);
        try (HTableInterface t = conn.getTable("mq_audit_failed_" + OSTOR)) {
            assertFalse(t.get(new Get(Bytes.toBytes(message))).isEmpty());
        }

        // checkObj needs -bucket.
        out = audit("-op", "checkObj", "-object", "good");
        assertTrue(out, out.contains("bucket is invalid."));
    }

    @Test
    public void readAndPut2Bucket() throws Exception {
        // A second cluster, with its own id, holds the data the rebuild reads.
        long[] cluster = cluster("0143");
        AmazonS3 s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true).withCredentials(
                new AWSStaticCredentialsProvider(new BasicAWSCredentials("local-access-key", "local-secret-key")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:8089",
                        "us-east-1")).build();
        BucketMeta user = bucket("rp", owner);
        String target = "rpt-" + run;
        s3.createBucket(user.name);
        s3.createBucket(target);
        // an object of two stripes of 2_1_3 in pages of 1000 bytes, its blocks as the disks hold
        // them, but for the first data block of its second page
        byte[] data = random(3500);
        s3.putObject(user.name, "e.bin", new String(data, StandardCharsets.ISO_8859_1));
        String key = put("0143", user.name, "e.bin", data, 1000, EC);
        ObjectMeta object = stored(user, "e.bin", data, "0143", key, 1000, EC);
        File blocks = new File(dir.getRoot(), "blocks");
        for (int page = 0; page < 2; page++) {
            // Starting the block loop at the page number copies blocks 0, 1 and 2 of page 0 and
            // only blocks 1 and 2 of page 1; files are named key_page_block.
            for (int block = page; block < 3; block++) {
                FileUtils.copyFile(pageFile(cluster, key, page, block, EC), new File(blocks, key + "_" + page + "_"
                        + block));
            }
        }
        // A comma-separated conf that ends with a single space, so the last field is not empty.
        file("conf", "local-access-key,local-secret-key,http://127.0.0.1:8089," + target + ",,all,false, ");
        // The line uses GetObjectInfo's layout: 3500 bytes, 2 pages of 1000, then the mode figures
        // 1 and 2.
        file("objectInfo", key + "," + user.name + ",e.bin,3500,2,1000,1,2," + object.etag + "," + object.lastModified
                + "," + object.timestamp + ",local-access-key,local-secret-key\n");

        String out = oos("cn.synoza.oos.tools.ReadAndPut2Bucket", "-conf", "conf", "-objectFile", "objectInfo",
                "-dataPath", "blocks", "-savePath", "save");
        // The rebuilt object lands in the target bucket under "userBucket/e.bin" and matches the
        // original bytes, though one block was never copied.
        assertArrayEquals(out, data, IOUtils.toByteArray(s3.getObject(target, user.name + "/e.bin").getObjectContent()));
        String failed = read(new File(dir.getRoot(), "save"), "failed-");
        // The rebuild also reports that the object was not put back into the user bucket.
        assertTrue(failed, failed.contains(key + " : has not put to user bucket."));

        // A data path that does not exist is reported before any object is read.
        out = oos("cn.synoza.oos.tools.ReadAndPut2Bucket", "-conf", "conf", "-objectFile", "objectInfo", "-dataPath",
                "none", "-savePath", "save");
        assertTrue(out, out.contains("dataPath is not exists."));
        // a conf whose last field (repeatFailed) is left empty
        file("conf", "local-access-key,local-secret-key,http://127.0.0.1:8089," + target + ",,all,false,");
        // Reaching the data-path check shows that a conf with an empty last field is still read.
        out = oos("cn.synoza.oos.tools.ReadAndPut2Bucket", "-conf", "conf", "-objectFile", "objectInfo", "-dataPath",
                "none", "-savePath", "save");
        assertTrue(out, out.contains("dataPath is not exists."));
    }
}
