/*
 * Each test writes object data into the clusters set up in clusters() through the inherited put,
 * records its metadata with stored or upload, and runs one command. It then checks the metadata
 * through client, the data through read, and the source rows through ostorRow.
 * moveObjectToOtherOstor and deleteOwnerInfoAndObject also cover multipart objects, whose data is
 * found through the part rows made by upload. Command logs and reports land under the test folder,
 * where the tests read them back.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.services.s3.model.BucketVersioningConfiguration;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.HBaseBucketOwnerConsistency;
import cn.synoza.oos.hbase.HBaseUserToRole;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseClient;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.server.storage.Storage;

/**
 * The commands that move object data between storage clusters and read or delete it, over
 * clusters of this class's own: 0141 (the version-6 cluster of the migrated data), 0142 and the
 * version-5 cluster 0145.
 */
public class StorageCommandsTest extends StorageTestSupport {
    /**
     * Replica mode used for every write and read in these tests.
     */
    static final ReplicaMode RM = new ReplicaMode(3, 0, 3);

    /**
     * Runs once: the three clusters, the usage table with family fy, the bucket-owner consistency
     * table and the user-to-role table, whose HBaseAdmin is closed right after.
     */
    @BeforeClass
    public static void clusters() throws Exception {
        cluster("0141");
        cluster("0142");
        cluster("0145");
        createTable("oos-usageCurrent", "fy");
        HBaseBucketOwnerConsistency.createTable(OosHHZConfig.getConfig());
        try (HBaseAdmin admin = new HBaseAdmin(OosHHZConfig.getConfig())) {
            HBaseUserToRole.createTable(admin);
        }
    }

    /**
     * Reads size bytes from offset 0 of key in the given cluster, with the page size and replica
     * mode it was written with, and closes the stream afterwards.
     */
    static byte[] read(String ostorId, String key, long size, int pageSize, ReplicaMode rm) throws Exception {
        try (InputStream in = new Storage(null, ostorId).read(key, "2", 0, size, "", pageSize, rm)) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * True while the cluster's ostor table still holds the meta row for key. The tests use it to
     * show data has left the source.
     */
    static boolean ostorRow(String ostorId, String key) throws Exception {
        return new HBaseClient(ostorId, OstorHHZConfig.getConfig()).objectMetaGet(new OstorProxy.OstorObjectMeta(key));
    }

    /** A multipart object's upload of one part, its data in 0141; the part's own ostorId when newVersion. */
    static UploadMeta upload(BucketMeta bucket, ObjectMeta object, byte[] data, boolean newVersion) throws Exception {
        // nanoTime keeps the upload id unique. The part is stored as part number 1 of it.
        String uploadId = Long.toString(System.nanoTime());
        InitialUploadMeta initial = new InitialUploadMeta(bucket.name, object.name, uploadId);
        initial.ostorIds.add("0141");
        initial.timestamp = System.currentTimeMillis();
        client.initialUploadInsert(initial);
        UploadMeta part = new UploadMeta(uploadId, 1);
        part.size = data.length;
        part.etag = md5(data);
        // storageId is the ostor key followed by "::2". Storage.getStorageId recovers the key from
        // it in the tests.
        part.storageId = put("0141", bucket.name, object.name, data, 1000, RM) + "::2";
        part.timestamp = System.currentTimeMillis();
        // Only the newer form of part names its own cluster and page size. The older form relies
        // on the object's ostorId and ostorPageSize.
        if (newVersion) {
            part.ostorId = "0141";
            part.pageSize = 1000;
        }
        client.uploadInsert(part);
        return part;
    }

    @Test
    public void moveObjectToOtherOstor() throws Exception {
        OwnerMeta owner = owner("mv");
        BucketMeta bucket = bucket("mv", owner);
        byte[] data = random(3000);
        // 3000 bytes with 1000-byte pages are stored as three pages in 0141.
        String key = put("0141", bucket.name, "n.txt", data, 1000, RM);
        stored(bucket, "n.txt", data, "0141", key, 1000, RM);
        // a multipart object whose part names its cluster, and an older one whose object does
        ObjectMeta mp = new ObjectMeta("mp.bin", bucket.name);
        // An empty ostorId means the object's cluster has to be taken from its part.
        mp.ostorId = "";
        mp.timestamp = System.currentTimeMillis();
        client.objectInsert(mp);
        byte[] partData = random(1500);
        UploadMeta part = upload(bucket, mp, partData, true);
        ObjectMeta old = new ObjectMeta("old.bin", bucket.name);
        old.ostorId = "0141";
        old.ostorPageSize = 1000;
        old.storageClass = RM;
        old.timestamp = System.currentTimeMillis();
        client.objectInsert(old);
        byte[] oldData = random(800);
        UploadMeta oldPart = upload(bucket, old, oldData, false);

        String out = oos("moveObjectToOtherOstorTool", "-bucket", bucket.name, "-fromOstorId", "0141", "-toOstorId",
                "0142", "-outFolder", "mv");
        // Three objects move: n.txt, mp.bin and old.bin.
        assertTrue(out, out.contains("3 object move success"));
        ObjectMeta n = new ObjectMeta("n.txt", bucket.name);
        assertTrue(client.objectSelect(n));
        assertEquals("0142", n.ostorId);
        // After the move the page size is 524288 instead of 1000, and the read below uses the new
        // value.
        assertEquals(524288, n.ostorPageSize);
        assertArrayEquals(data, read("0142", key, data.length, n.ostorPageSize, n.storageClass));
        assertFalse(ostorRow("0141", key));
        // the parts: repointed (the new one) and moved, and gone from the source
        String partKey = Storage.getStorageId(part.storageId);
        // Finds the part rows by the upload id. This upload has only part 1.
        UploadMeta moved = client.uploadSelectByUploadId(new UploadMeta(part.initialUploadId, false)).get(0);
        assertEquals("0142", moved.ostorId);
        assertArrayEquals(partData, read("0142", partKey, partData.length, moved.pageSize, moved.replicaMode));
        assertFalse(ostorRow("0141", partKey));
        ObjectMeta o = new ObjectMeta("old.bin", bucket.name);
        assertTrue(client.objectSelect(o));
        assertEquals("0142", o.ostorId);
        String oldKey = Storage.getStorageId(oldPart.storageId);
        // The moved object carries the storage class 2_1_3 rather than RM, and the read below uses
        // that value.
        assertEquals("2_1_3", o.storageClass.toString());
        assertArrayEquals(oldData, read("0142", oldKey, oldData.length, o.ostorPageSize, o.storageClass));
        assertFalse(ostorRow("0141", oldKey));
        // The success report in the mv folder names the multipart objects by bucket/key.
        String success = FileUtils.readFileToString(new File(dir.getRoot(), "mv").listFiles((d, f) -> f.startsWith(
                "success"))[0], StandardCharsets.UTF_8);
        assertTrue(success, success.contains(bucket.name + "/old.bin") && success.contains(bucket.name + "/mp.bin"));

        // Moving from a cluster to itself is rejected before any object is read.
        out = oos("moveObjectToOtherOstorTool", "-bucket", bucket.name, "-fromOstorId", "0142", "-toOstorId", "0142",
                "-outFolder", "mv");
        assertTrue(out, out.contains("param fromostorid and toostorid are same."));
    }

    @Test
    public void objectDataMigrate() throws Exception {
        OwnerMeta owner = owner("dm");
        BucketMeta bucket = bucket("dm", owner);
        // data of the v5 cluster, its pages by their 24-byte key
        byte[] data = random(2500);
        String key = Storage.generateOstorKey();
        // Writes 2500 bytes into 0145 with 1000-byte pages under a fresh key, which the migration
        // keeps for 0141.
        new Storage(null, "0145").create(new ByteArrayInputStream(data), data.length, "", "d.txt", key, "1", 1000, RM,
                false, bucket.name, -1);
        // The migration reads its settings from this file: 2 threads, source cluster 0145, and
        // logs under dm.
        file("conf/objectDataMigrate.conf", "{\"threadNum\": 2, \"ostorId\": \"0145\", \"logDir\": \"dm\"}");
        String out = oos("objectDataMigrate", "-type", "OBJECT_MIGRATE");
        // The same key read from 0141 must return the original bytes.
        assertArrayEquals(out, data, read("0141", key, data.length, 1000, RM));
        try (HTableInterface t = conn.getTable(HBaseOstorObject.getTableName("0145"))) {
            // The migration also writes the data's MD5 into column "e" of the source row.
            assertEquals(md5(data), Bytes.toString(t.get(new Get(Bytes.toBytes(key))).getValue(Bytes.toBytes("fy"),
                    Bytes.toBytes("e"))));
        }
        assertTrue(new File(dir.getRoot(), "dm/migrate/.state").isFile());

        // the check: the object's version with this etag is correct, one with another is not
        ObjectMeta object = stored(bucket, "d.txt", data, "0145", key, 1000, RM);
        object.timestamp++;
        object.etag = "00000000000000000000000000000000";
        client.objectInsert(object);
        String md5Row = Bytes.toString(object.buildMD5Row());
        // The range from md5Row to md5Row followed by "0" starts at this object's MD5 row, so the
        // check covers its versions.
        file("conf/objectDataCheck.conf", "{\"threadNum\": 2, \"ostorId\": \"0145\", \"logDir\": \"dm\", \"startKey\": \""
                + md5Row + "\", \"endKey\": \"" + md5Row + "0\"}");
        out = oos("objectDataMigrate", "-type", "OBJECT_CHECK");
        File[] errors = new File(dir.getRoot(), "dm/check/ERROR").listFiles();
        // Only the version with the wrong etag fails, giving one error file with one line.
        assertEquals(out, 1, errors.length);
        List<String> lines = FileUtils.readLines(errors[0], StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("OstorMeta.etag not equal to objectEtag"));
        String state = FileUtils.readFileToString(new File(dir.getRoot(), "dm/check/.state-object"),
                StandardCharsets.UTF_8);
        // The state file counts the version with the true etag as correct and the other as an
        // error.
        assertTrue(state, state.contains("CORRECT:1") && state.contains("ERROR:1"));

        // OBJECT_COPY is not an accepted type. Enum.valueOf throws with a "No enum constant"
        // message, which ends up in the log folder.
        out = oos("objectDataMigrate", "-type", "OBJECT_COPY");
        String log = "";
        for (File f : new File(dir.getRoot(), "log").listFiles()) {
            log += FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        }
        assertTrue(log, log.contains("No enum constant"));
    }

    @Test
    public void deleteOwnerInfoAndObject() throws Exception {
        OwnerMeta owner = owner("del");
        BucketMeta bucket = bucket("del", owner);
        byte[] data = random(1200);
        String key = put("0141", bucket.name, "x.txt", data, 1000, RM);
        stored(bucket, "x.txt", data, "0141", key, 1000, RM);
        ObjectMeta mp = new ObjectMeta("mp.bin", bucket.name);
        mp.ostorId = "";
        mp.timestamp = System.currentTimeMillis();
        client.objectInsert(mp);
        UploadMeta part = upload(bucket, mp, random(700), true);
        // An order row of size 42 for the owner, which the command must delete and back up.
        try (Connection c = DbSource.getConnection();
                PreparedStatement st = c.prepareStatement("INSERT INTO `order` (ownerId, totalSize) VALUES (?, 42)")) {
            st.setLong(1, owner.getId());
            st.executeUpdate();
        }
        // The command reads the owner names to delete from this file, one per line.
        file("owners", owner.name + "\n");

        String out = oos("deleteOwnerInfoAndObject", "-filePath", "owners", "-outFold", "out", "-op", "all");
        // Every deletion succeeds, so the summary reports 0 failed.
        assertTrue(out, out.contains("0 failed"));
        assertFalse(client.ownerSelect(new OwnerMeta(owner.name)));
        assertFalse(out, client.bucketSelectByIdNoCaching(new BucketMeta(bucket.name)));
        assertFalse(client.objectSelect(new ObjectMeta("x.txt", bucket.name)));
        assertFalse(ostorRow("0141", key));
        // The part's data is deleted along with the object data.
        assertFalse(ostorRow("0141", Storage.getStorageId(part.storageId)));
        try (Connection c = DbSource.getConnection();
                PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM `order` WHERE ownerId = ?")) {
            st.setLong(1, owner.getId());
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
        // the backup files of what was deleted
        assertTrue(FileUtils.readFileToString(new File(dir.getRoot(), "out/owner"), StandardCharsets.UTF_8)
                .contains(owner.name));
        assertTrue(FileUtils.readFileToString(new File(dir.getRoot(), "out/objects"), StandardCharsets.UTF_8)
                .contains(bucket.name + "/x.txt"));
        assertTrue(FileUtils.readFileToString(new File(dir.getRoot(), "out/order"), StandardCharsets.UTF_8)
                .contains("\"totalSize\":42"));

        // Without -filePath the command stops with an error message.
        out = oos("deleteOwnerInfoAndObject", "-outFold", "out", "-op", "all");
        assertTrue(out, out.contains("error arguments"));
    }

    /**
     * A zip holding one entry with the given text. The zip is closed before toByteArray, so its
     * central directory is included.
     */
    static byte[] gwConfig(String entry, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void bucketGWVersioningFilter() throws Exception {
        OwnerMeta owner = owner("gw");
        BucketMeta bucket = new BucketMeta("gw-" + run, owner.getId());
        bucket.metaLocation = "local";
        // Versioning is turned on for this bucket.
        bucket.versioning = new BucketVersioningConfiguration(BucketVersioningConfiguration.ENABLED);
        client.bucketInsert(bucket);
        byte[] config = gwConfig("gw.conf", "{\"version\": \"6.2.1\"}");
        // A gateway config zip whose gw.conf holds version 6.2.1, stored under the name the CSV
        // row reports.
        stored(bucket, "gw-config/Config_6.2.1", config, "0141", put("0141", bucket.name, "c", config, 1000, RM), 1000, RM);
        // This zip has no gw.conf, so it is left out of the CSV and reported in the output.
        byte[] bad = gwConfig("other.conf", "{}");
        stored(bucket, "gw-config/Config_bad", bad, "0141", put("0141", bucket.name, "b", bad, 1000, RM), 1000, RM);

        String out = oos("bucketGWVersioningFilter");
        // The command writes exactly one .csv file into the test folder.
        File[] csv = dir.getRoot().listFiles((d, f) -> f.endsWith(".csv"));
        assertEquals(out, 1, csv.length);
        String text = FileUtils.readFileToString(csv[0], StandardCharsets.UTF_8);
        assertTrue(text, text.contains("gatewayVersion,objectName"));
        // The row holds the owner's email and the bucket name, and the bucket name is followed by
        // 0,0.
        assertTrue(text, text.contains(owner.email + ",") && text.contains("," + bucket.name + ",0,0,"));
        assertTrue(text, text.contains(",6.2.1,gw-config/Config_6.2.1"));
        assertFalse(text, text.contains("Config_bad"));
        assertTrue(out, out.contains("The gw.conf file was not found"));
    }
}
