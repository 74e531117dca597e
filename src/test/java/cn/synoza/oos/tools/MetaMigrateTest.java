/*
 * Writes version-5 metadata rows straight into HBase with explicit timestamps: a normal object, a
 * completed two-part upload, its MD5 index rows, and ostor rows in clusters 0141 and 0145. It then
 * drives the objectMetaMigrate tool through bin/oos, using JSON configuration files under the test
 * folder. The main test runs four steps in order, each relying on the one before: META_MIGRATE
 * writes v6 rows into this class's meta region, a second run resumes after the state file's
 * marker, META_CHECK_OBJECT restores a damaged objects row, and META_CHECK_MD5 inserts a version
 * that reached the MD5 table later. The second test checks the error logged when the configuration
 * lacks metaRegion.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MD5Hash;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.hbase.HBaseMinutesUsage;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseClient;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

/**
 * objectMetaMigrate over version-5 rows (no meta region, written here as the v5 cluster held
 * them) of a normal object, whose data was in the v5 cluster 0145, and of a completed multipart
 * object: META_MIGRATE writes them in a meta region of this class's own, a second run resumes
 * after its marker, META_CHECK_OBJECT repairs a lost objects row, META_CHECK_MD5 a lost MD5 row.
 */
public class MetaMigrateTest extends StorageTestSupport {
    /**
     * Storage class of the v5 objects. The migrated row must print it back as 3_0_3.
     */
    static final ReplicaMode RM = new ReplicaMode(3, 0, 3);
    /**
     * The run suffix gives each run its own meta region, so v6 rows from earlier runs can't
     * satisfy the selects.
     */
    static final String REGION = "v6mm" + run;
    static OwnerMeta owner;
    static BucketMeta bucket;
    static String key1;
    /**
     * The v5 version timestamps. t2 is t1 + 1, so the two rows never share a timestamp, and t2
     * also serves as the multipart upload id.
     */
    static long t1;
    static long t2;

    /**
     * Writes one cell at the given timestamp, so the stored version carries the object's own time
     * as the v5 rows did.
     */
    static void put(String table, String row, String family, String column, long ts, byte[] value) throws Exception {
        try (HTableInterface t = conn.getTable(table)) {
            t.put(new Put(Bytes.toBytes(row)).add(Bytes.toBytes(family), Bytes.toBytes(column), ts, value));
        }
    }

    /**
     * Writes an ostor row for the key in the named cluster, giving its bucket, object name, length
     * and a fixed page size of 1000. The migration reads names and sizes from such rows.
     */
    static void ostorRow(String ostorId, String key, String name, long size) throws Exception {
        OstorProxy.OstorObjectMeta meta = new OstorProxy.OstorObjectMeta(key);
        meta.bucketName = bucket.name;
        meta.objectName = name;
        meta.length = size;
        meta.pageSize = 1000;
        new HBaseClient(ostorId, OstorHHZConfig.getConfig()).objectMetaPut(meta);
    }

    @BeforeClass
    public static void v5Rows() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            // The table is created only when absent. The migration adds the migrated sizes to the
            // owner's minute usage, which the test reads later.
            if (!admin.tableExists("oos-minutesUsage")) {
                HBaseMinutesUsage.createTable(admin);
            }
        }
        cluster("0141");
        owner = owner("mm");
        bucket = bucket("mm", owner);
        t1 = System.currentTimeMillis();
        t2 = t1 + 1;
        // a normal object, its data in v5 cluster 0145 under key1 (the data migration has put it in 0141)
        key1 = common.util.HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
        ObjectMeta a = new ObjectMeta();
        a.size = 1500;
        a.etag = "0123456789abcdef0123456789abcdef";
        // The storage id is the key with a ::1 suffix. The migrated row is expected to end in ::2
        // and to name cluster 0141.
        a.storageId = key1 + "::1";
        a.ostorId = "0145";
        a.storageClass = RM;
        a.ostorPageSize = 1000;
        a.lastModified = t1;
        a.timestamp = t1;
        // The MD5 table is keyed by the MD5 of bucket/object, in family fy, column v.
        put("oos-objectsMD5", MD5Hash.digest(bucket.name + "/dir/a.txt").toString(), "fy", "v", t1, a.getValue());
        // The objects table is keyed by the plain bucket/object string and stores the same value.
        put("oos-objects", bucket.name + "/dir/a.txt", "attributes", "values", t1, a.getValue());
        ostorRow("0141", key1, "dir/a.txt", 1500);
        // a completed multipart object of two parts; its upload id is the version's timestamp
        ObjectMeta m = new ObjectMeta();
        // No size is set here: the migrated size must come from the parts, 2000 + 500 = 2500.
        m.etag = "-";
        m.storageId = "";
        m.ostorId = "";
        m.lastModified = t2;
        m.timestamp = t2;
        put("oos-objectsMD5", MD5Hash.digest(bucket.name + "/m.bin").toString(), "fy", "v", t2, m.getValue());
        put("oos-objects", bucket.name + "/m.bin", "attributes", "values", t2, m.getValue());
        InitialUploadMeta initial = new InitialUploadMeta();
        initial.initiator = owner.getId();
        initial.initiated = t2;
        // The initial-upload row key is bucket/object, a NUL character, then the upload id. Its
        // MD5 twin is keyed by the MD5 of bucket/object/uploadId.
        put("oos-initialUpload", bucket.name + "/m.bin" + (char) 0 + t2, "fy", "v", t2, initial.write());
        put("oos-initialUploadMD5", MD5Hash.digest(bucket.name + "/m.bin/" + t2).toString(), "fy", "v", t2,
                initial.write());
        UploadMeta part = new UploadMeta();
        part.partNum = 1;
        part.size = 2000;
        part.etag = "fedcba9876543210fedcba9876543210";
        part.storageId = common.util.HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey()) + "::1";
        part.ostorId = "0145";
        part.pageSize = 1000;
        part.timestamp = t2;
        // Part rows are keyed by the MD5 of the upload id, then a slash and the part number in
        // five digits, so part 1 gives .../00001.
        put("oos-upload", MD5Hash.digest(String.valueOf(t2)).toString() + "/00001", "fy", "v", t2, part.write());
        // a second part without ostorId: its cluster is found by its row in the v5 cluster 0145
        String key2 = common.util.HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
        part.partNum = 2;
        part.size = 500;
        part.storageId = key2 + "::1";
        // The same UploadMeta is reused, so every field not reset here (etag, pageSize, timestamp)
        // keeps the part-1 value.
        part.ostorId = "";
        put("oos-upload", MD5Hash.digest(String.valueOf(t2)).toString() + "/00002", "fy", "v", t2, part.write());
        // The 0145 ostor table must exist before the row for key2 is written into it.
        createTable(cn.synoza.oos.ostor.hbase.HBaseOstorObject.getTableName("0145"), "fy");
        ostorRow("0145", key2, "m.bin", 500);
    }

    File conf(String name, String more) throws Exception {
        // Builds a JSON config with two threads, this class's region and the mm log folder. The
        // more argument is spliced in before the closing brace, so it must start with a comma.
        return file("conf/" + name, "{\"threadNum\": 2, \"metaRegion\": \"" + REGION + "\", \"logDir\": \"mm\"" + more
                + "}");
    }

    String range() {
        // Covers exactly this bucket's rows: keys from "bucket/" up to "bucket0". In ASCII, '0' is
        // the character right after '/'.
        return ", \"startKey\": \"" + bucket.name + "/\", \"endKey\": \"" + bucket.name + "0\"";
    }

    static ObjectMeta v6(String name) throws Exception {
        // Selects the migrated row from this class's region and fails the test if it is absent.
        ObjectMeta o = new ObjectMeta(name, bucket.name, REGION);
        assertTrue(name, MetaClient.getGlobalClient().objectSelect(o));
        return o;
    }

    @Test
    public void migrateResumeAndCheck() throws Exception {
        conf("metaMigrate.conf", range());
        String out = oos("objectMetaMigrate", "-type", "META_MIGRATE");
        ObjectMeta a = v6("dir/a.txt");
        // The storage id's suffix changes from ::1 to ::2, and the cluster becomes 0141, where the
        // ostor row was put.
        assertEquals(key1 + "::2", a.storageId);
        assertEquals("0141", a.ostorId);
        assertEquals("3_0_3", a.storageClass.toString());
        assertEquals(1500, a.size);
        assertEquals("local", a.dataRegion);
        ObjectMeta m = v6("m.bin");
        assertEquals("-", m.etag);
        // 2500 = 2000 + 500, the sizes of the two parts.
        assertEquals(2500, m.size);
        assertEquals(Arrays.asList(1, 2), m.partNum);
        assertEquals(String.valueOf(t2), m.initialUploadId);
        List<UploadMeta> parts = MetaClient.getGlobalClient().uploadSelectByUploadId(new UploadMeta(REGION,
                String.valueOf(t2), 0));
        assertEquals(out, 2, parts.size());
        // Part 2 had an empty ostorId, yet after migration it names 0141 like part 1.
        assertEquals("0141", parts.get(1).ostorId);
        assertTrue(parts.get(1).storageId.endsWith("::2"));
        assertTrue(MetaClient.getGlobalClient().initialUploadSelect(new InitialUploadMeta(REGION, bucket.name, "m.bin",
                String.valueOf(t2), true)));
        // the state: the marker (the last row), then the statistics; no FAILED records
        File state = new File(dir.getRoot(), "mm/metaMigrate/.state");
        List<String> lines = FileUtils.readLines(state, StandardCharsets.UTF_8);
        assertEquals(bucket.name + "/m.bin", lines.get(0));
        assertTrue(lines.toString(), String.join("\n", lines).contains("SUCCESS"));
        assertFalse(new File(dir.getRoot(), "mm/metaMigrate/FAILED").exists());
        // the sizes migrated, counted in the owner's usage (the owner id of v6 is from its name)
        try (HTableInterface t = conn.getTable("oos-minutesUsage")) {
            // The usage row key is CURRENT_OWNER|local|, then the half digest of the owner's name,
            // then today's date as yyyy-MM-dd.
            byte[] v = t.get(new Get(Bytes.toBytes("CURRENT_OWNER|local|" + MD5Hash.digest(owner.name).halfDigest() + "|"
                    + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())))).getValue(
                            Bytes.toBytes("common_stats_fy"), Bytes.toBytes("size_stats_cl"));
            // 4000 = 1500 (dir/a.txt) + 2500 (m.bin).
            assertEquals(4000, new JSONObject(Bytes.toString(v)).getLong("ts"));
        }

        // a second run resumes after the marker
        out = oos("objectMetaMigrate", "-type", "META_MIGRATE");
        // The second run starts at the marker followed by a zero byte, the smallest key after it.
        // The output prints that byte as \x00.
        assertTrue(out, out.contains("startKey=" + bucket.name + "/m.bin\\x00"));

        // the check repairs the objects row of a.txt that went wrong
        put("oos-objects", Bytes.toString(a.buildRow()), "attributes", "values", t1, Bytes.toBytes("{}"));
        conf("metaCheckObject.conf", range());
        out = oos("objectMetaMigrate", "-type", "META_CHECK_OBJECT");
        File[] fixed = new File(dir.getRoot(), "mm/metaCheckObject/FIXED").listFiles();
        // Exactly one repair record is expected, for dir/a.txt.
        assertEquals(out, 1, fixed.length);
        String record = FileUtils.readFileToString(fixed[0], StandardCharsets.UTF_8);
        assertTrue(record, record.contains("Update 6.0 objectTable") && record.contains("dir/a.txt"));
        assertFalse(new File(dir.getRoot(), "mm/metaCheckObject/ERROR").exists());
        assertFalse(new File(dir.getRoot(), "mm/metaCheckObject/MISS").exists());
        assertFalse(out, new File(dir.getRoot(), "mm/metaCheckObject/RETRY").exists());
        try (HTableInterface t = conn.getTable("oos-objects")) {
            // The repaired cell must equal the value that META_MIGRATE wrote.
            assertEquals(Bytes.toString(a.getValue()), Bytes.toString(t.get(new Get(a.buildRow())).value()));
        }

        // the MD5 check adds a version that v5 got after the migration, its names from the ostor
        // row of its key in 0141
        long t3 = System.currentTimeMillis();
        String key3 = common.util.HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
        ObjectMeta a3 = new ObjectMeta();
        a3.size = 10;
        a3.etag = "00112233445566778899aabbccddeeff";
        a3.storageId = key3 + "::1";
        a3.ostorId = "0145";
        a3.storageClass = RM;
        a3.lastModified = t3;
        a3.timestamp = t3;
        String md5Row = MD5Hash.digest(bucket.name + "/dir/a.txt").toString();
        // The new version is written only to the MD5 table, and the objects table never gets it.
        put("oos-objectsMD5", md5Row, "fy", "v", t3, a3.getValue());
        // The migrated row takes its names from this ostor row in 0141.
        ostorRow("0141", key3, "dir/a.txt", 10);
        // The range starts at the single MD5 row of dir/a.txt.
        conf("metaCheckMD5.conf", ", \"startKey\": \"" + md5Row + "\", \"endKey\": \"" + md5Row + "0\"");
        out = oos("objectMetaMigrate", "-type", "META_CHECK_MD5");
        // The newer version, key3::2 at t3, now replaces the one from the first migration.
        assertEquals(key3 + "::2", v6("dir/a.txt").storageId);
        assertEquals(t3, v6("dir/a.txt").timestamp);
        fixed = new File(dir.getRoot(), "mm/metaCheckMD5/FIXED").listFiles();
        assertEquals(out, 1, fixed.length);
        assertTrue(FileUtils.readFileToString(fixed[0], StandardCharsets.UTF_8).contains("Insert object"));
    }

    @Test
    public void configWithoutMetaRegion() throws Exception {
        // The config holds only logDir, so reading metaRegion fails.
        file("conf/metaMigrate.conf", new JSONObject().put("logDir", "mm").toString());
        oos("objectMetaMigrate", "-type", "META_MIGRATE");
        // The error goes to the first file of the log folder, not to the tool's output.
        File[] logs = new File(dir.getRoot(), "log").listFiles();
        String log = FileUtils.readFileToString(logs[0], StandardCharsets.UTF_8);
        assertTrue(log, log.contains("JSONObject[\"metaRegion\"] not found"));
    }
}
