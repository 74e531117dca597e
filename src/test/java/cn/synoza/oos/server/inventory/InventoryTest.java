/*
 * Runs the inventory program as a child process against inventory configurations written straight
 * into the local HBase, then reads the CSV data files, manifests and checksums it leaves on the
 * local S3 server. The `inventory` helper records each row it writes in `stored`, so
 * `deleteInventories` can remove those rows after every test. The schedule test calls the run-time
 * calculation directly. The claim test drives the `MetaClient` calls directly to show that a claim
 * only succeeds against the row as it was last read.
 */
package cn.synoza.oos.server.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.node.OosZKNode;
import cn.synoza.oos.hbase.HBaseBucketInventory;
import cn.synoza.oos.metadata.BucketInventoryMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.s3model.InventoryConfiguration;

/** The inventory program through bin/oos, on configurations of a bucket in the local meta region. */
public class InventoryTest extends ScanTestSupport {
    /**
     * The placeholders are filled in this order: id, filter element, destination bucket name,
     * destination prefix element, frequency, optional fields element. An empty string leaves an
     * element out, as the tests do for the filter and prefix.
     */
    static final String XML = "<InventoryConfiguration><Id>%s</Id><IsEnabled>true</IsEnabled>%s"
            + "<Destination><OOSBucketDestination><Format>CSV</Format><Bucket>arn:synoza:oos:::%s</Bucket>%s"
            + "</OOSBucketDestination></Destination><Schedule><Frequency>%s</Frequency></Schedule>%s"
            + "</InventoryConfiguration>";
    /**
     * JUnit builds a new instance for each test, so this list only holds the rows written by the
     * current test.
     */
    final List<BucketInventoryMeta> stored = new ArrayList<>();

    /** Stores an inventory configuration of the bucket, as the service's PUT Bucket inventory would. */
    void inventory(BucketMeta bucket, String id, String filter, String dest, String destPrefix, String frequency,
            String fields) throws Exception {
        // The row key comes from the bucket's meta location, bucket id and configuration id, so a
        // second call with the same id overwrites the first row.
        BucketInventoryMeta inventory = new BucketInventoryMeta(bucket.metaLocation, bucket.getId(), id);
        try (HTable table = new HTable(GlobalHHZConfig.getConfig(), HBaseBucketInventory.getTableName())) {
            Put put = new Put(inventory.getRow());
            put.add(HBaseBucketInventory.family, HBaseBucketInventory.configColumn, String.format(XML, id, filter,
                    dest, destPrefix, frequency, fields).getBytes(StandardCharsets.UTF_8));
            // The owner id is stored as decimal text, not as a binary long.
            put.add(HBaseBucketInventory.family, HBaseBucketInventory.ownerColumn,
                    String.valueOf(bucket.ownerId).getBytes(StandardCharsets.UTF_8));
            table.put(put);
        }
        // The row is recorded only after the put returns, so a failed put leaves nothing for the
        // cleanup to delete.
        stored.add(inventory);
    }

    @After
    public void deleteInventories() throws Exception {
        // Deletes the rows even when the test failed, so a later run does not list inventories
        // left over from this one.
        try (HTable table = new HTable(GlobalHHZConfig.getConfig(), HBaseBucketInventory.getTableName())) {
            for (BucketInventoryMeta inventory : stored) {
                table.delete(new Delete(inventory.getRow()));
            }
        }
    }

    /** The objects under prefix in the bucket of the local S3 server (not its folders), by key. */
    static List<String> keys(String bucket, String prefix) {
        List<String> keys = new ArrayList<>();
        for (S3ObjectSummary summary : s3.listObjects(bucket, prefix).getObjectSummaries()) {
            // Keys ending in a slash are folder markers and do not count as exported files.
            if (!summary.getKey().endsWith("/")) {
                keys.add(summary.getKey());
            }
        }
        return keys;
    }

    static byte[] get(String bucket, String key) throws Exception {
        try (InputStream in = s3.getObject(bucket, key).getObjectContent()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The CSV lines of the manifest's data files, after checking each file's MD5 and size. */
    static String lines(String bucket, String manifestKey) throws Exception {
        // The checksum object sits beside the manifest under the same name, with "manifest.json"
        // replaced by "manifest.checksum". Its text must equal the manifest's MD5 as lowercase
        // hex.
        byte[] manifest = get(bucket, manifestKey);
        assertEquals(DigestUtils.md5Hex(manifest), new String(get(bucket,
                manifestKey.replace("manifest.json", "manifest.checksum")), StandardCharsets.UTF_8));
        JSONArray files = new JSONObject(new String(manifest, StandardCharsets.UTF_8)).getJSONArray("files");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            // Each data file is checked against the manifest's own MD5 and size before it is
            // gunzipped. The decoded lines are joined in manifest order, so the expected strings
            // also fix the order of the files.
            byte[] data = get(bucket, files.getJSONObject(i).getString("key"));
            assertEquals(files.getJSONObject(i).getString("MD5checksum"), DigestUtils.md5Hex(data));
            assertEquals(files.getJSONObject(i).getLong("size"), data.length);
            lines.append(IOUtils.toString(new GZIPInputStream(new java.io.ByteArrayInputStream(data)), StandardCharsets.UTF_8));
        }
        return lines.toString();
    }

    @Test
    public void exportsEachConfiguration() throws Exception {
        OwnerMeta owner = owner("inv-owner");
        BucketMeta src = bucket("inv-src", owner);
        object(src, "a.txt", 5, "sid-a");
        object(src, "logs/b.txt", 6, "sid-b");
        object(src, "logs/c d.txt", 7, "");
        BucketMeta dest = bucket("inv-dest", owner);
        s3.createBucket(dest.name);
        inventory(src, "all", "", dest.name, "<Prefix>inv</Prefix>", "Daily",
                "<OptionalFields><Field>Size</Field><Field>IsMultipartUploaded</Field></OptionalFields>");
        inventory(src, "logs", "<Filter><Prefix>logs/</Prefix></Filter>", dest.name, "", "Weekly", "");
        // The bucket "inv-lost-" plus the run suffix is never created on the S3 server, so this
        // configuration's export has nowhere to go.
        inventory(src, "lost", "", "inv-lost-" + run, "", "Daily", "");
        // With at most two lines per file, the three objects in "all" are split across two data
        // files. "metaRegions" limits the program to the local region.
        settings(OosZKNode.getInventoryConfigPath(DataRegion.getRegion().getName()),
                "{\"exportFileMaxLines\": 2, \"metaRegions\": [\"local\"]}");

        File out = new File(dir.getRoot(), "out.txt");
        Process inventory = start("inventory", out);
        List<BucketInventoryMeta> results;
        try {
            // Polls once a second for up to 60 s until every configuration has a run status. If
            // the deadline passes first, the assertions below fail, with the program's log as the
            // message.
            long end = System.currentTimeMillis() + 60_000;
            do {
                Thread.sleep(1000);
                results = client.listBucketInventory(src, null, -1);
            } while (results.stream().anyMatch(r -> r.lastRunStatus == null) && System.currentTimeMillis() < end);
        } finally {
            // Stopping the program in `finally` means a failed poll never leaves it running;
            // `waitFor` makes sure the log file is complete before it is read.
            inventory.destroy();
            inventory.waitFor();
        }
        String log = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        assertEquals(log, 3, results.size());
        // The assertions rely on the listing returning the configurations in the order all, logs,
        // lost.
        BucketInventoryMeta all = results.get(0), logs = results.get(1), lost = results.get(2);
        assertEquals(log, BucketInventoryMeta.RunStatus.SUCCESS, all.lastRunStatus);
        assertEquals(BucketInventoryMeta.RunStatus.SUCCESS, logs.lastRunStatus);
        // Once the run has finished, the claim on "all" has been released.
        assertNull(all.processingHostName);

        // two data files of at most two lines, the manifest and its checksum
        List<String> keys = keys(dest.name, "inv/" + src.name + "/all/");
        assertEquals(keys.toString(), 4, keys.size());
        String manifest = keys.stream().filter(k -> k.endsWith("/manifest.json")).findFirst().get();
        // Keys are form-encoded, so "/" becomes %2F and a space becomes "+". Only "c d.txt" was
        // stored with an empty storage id, which is why it alone is reported as multipart
        // ("TRUE").
        assertEquals("\"" + src.name + "\",\"a.txt\",\"5\",\"FALSE\"\n"
                + "\"" + src.name + "\",\"logs%2Fb.txt\",\"6\",\"FALSE\"\n"
                + "\"" + src.name + "\",\"logs%2Fc+d.txt\",\"7\",\"TRUE\"\n", lines(dest.name, manifest));
        // "logs" has no destination prefix, so its files start directly at the source bucket's
        // name. With no optional fields, each line holds only the bucket and the key, and a.txt is
        // left out by the prefix filter.
        manifest = keys(dest.name, src.name + "/logs/").stream().filter(k -> k.endsWith("/manifest.json")).findFirst().get();
        assertEquals("\"" + src.name + "\",\"logs%2Fb.txt\"\n\"" + src.name + "\",\"logs%2Fc+d.txt\"\n",
                lines(dest.name, manifest));

        // the configuration whose destination is missing fails alone, with the code's own error
        assertEquals(BucketInventoryMeta.RunStatus.FAIL, lost.lastRunStatus);
        assertEquals("TargetBucketNotExist", lost.errorCode);
        // The failing configuration is recorded with the same run time as the successful one, so
        // all three were handled in the same pass.
        assertEquals(all.lastRunTime, lost.lastRunTime);
        // The program runs in the test's temporary folder. The per-bucket local working folder
        // must exist and be empty afterwards, because `list()` on a missing folder gives null,
        // which would fail this assertion.
        assertArrayEquals(new String[0], new File(dir.getRoot(), "inventoryFiles/" + src.getId()).list());
    }

    @Test
    public void scheduleFollowsFrequencyAndStartHour() {
        // The start hour is passed as an offset in milliseconds from midnight: 2 × 3 600 000 = 7
        // 200 000.
        int twoOClock = 2 * 60 * 60 * 1000;
        Calendar time = Calendar.getInstance();
        // Clearing the calendar zeroes the seconds and milliseconds, so each `set` below gives an
        // exact minute in the default time zone.
        time.clear();
        time.set(2030, Calendar.JANUARY, 10, 1, 0);
        long thursdayOneOClock = time.getTimeInMillis();
        time.set(2030, Calendar.JANUARY, 10, 5, 0);
        long thursdayFiveOClock = time.getTimeInMillis();
        time.set(2030, Calendar.JANUARY, 7, 10, 0);
        long mondayChange = time.getTimeInMillis();
        time.set(2030, Calendar.JANUARY, 9, 2, 0);
        long wednesdayTwoOClock = time.getTimeInMillis();
        time.set(2030, Calendar.JANUARY, 8, 2, 0);
        long tuesdayTwoOClock = time.getTimeInMillis();
        // Thursday 10 January, 02:00, the value expected for the second daily case.
        time.set(2030, Calendar.JANUARY, 10, 2, 0);

        // daily: the start hour today once it has passed, else yesterday's
        assertEquals(wednesdayTwoOClock, Inventory.getNeedRunTime(InventoryConfiguration.InventoryFrequency.Daily,
                twoOClock, mondayChange, thursdayOneOClock));
        // At 05:00 the 02:00 slot of the same day has already passed, so today's slot is expected
        // rather than the 9 January one.
        assertEquals(time.getTimeInMillis(), Inventory.getNeedRunTime(InventoryConfiguration.InventoryFrequency.Daily,
                twoOClock, mondayChange, thursdayFiveOClock));
        // weekly: on the weekday after the last change
        assertEquals(tuesdayTwoOClock, Inventory.getNeedRunTime(InventoryConfiguration.InventoryFrequency.Weekly,
                twoOClock, mondayChange, thursdayFiveOClock));
    }

    /**
     * Both copies are read before any claim is made, so `second` holds the row as it was before
     * host-a's claim.
     */
    @Test
    public void claimsExcludeOtherHosts() throws Exception {
        OwnerMeta owner = owner("inv-claim");
        BucketMeta bucket = bucket("inv-claim", owner);
        inventory(bucket, "claimed", "", bucket.name, "", "Daily", "");
        BucketInventoryMeta first = client.listBucketInventory(bucket, null, -1).get(0);
        BucketInventoryMeta second = client.listBucketInventory(bucket, null, -1).get(0);
        assertEquals("claimed", first.configuration.getId());
        assertTrue(client.bucketInventoryUpdateStatus(first, "host-a", 1000));
        // host-b's claim is rejected because the row no longer matches the stale copy it was read
        // into.
        assertFalse(client.bucketInventoryUpdateStatus(second, "host-b", 2000));
        // The local copy is updated to match what the successful claim stored;
        // `bucketInventoryRefresh` is then accepted only against that state.
        first.processingHostName = "host-a";
        first.processingTime = 1000;
        assertTrue(client.bucketInventoryRefresh(first, 3000));

        // a claim read as it stands can be taken over (the program does so once it expired)
        BucketInventoryMeta third = client.listBucketInventory(bucket, null, -1).get(0);
        assertEquals("host-a", third.processingHostName);
        assertEquals(Long.valueOf(3000), third.refreshTime);
        assertTrue(client.bucketInventoryUpdateStatus(third, "host-c", 4000));
        // After host-c's takeover, host-a's stale copy can neither refresh the claim nor write a
        // run result. The final read shows the rejected result left no status behind.
        assertFalse(client.bucketInventoryRefresh(first, 5000));
        first.lastRunStatus = BucketInventoryMeta.RunStatus.SUCCESS;
        first.lastRunTime = 1000L;
        assertFalse(client.bucketInventoryUpdateRunResult(first));
        assertNull(client.listBucketInventory(bucket, null, -1).get(0).lastRunStatus);
    }
}
