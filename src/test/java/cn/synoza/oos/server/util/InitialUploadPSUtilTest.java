/*
 * Exercises InitialUploadPSUtil against the initial-upload table of a local HBase, in the order a
 * multipart upload meets it. The first getPs writes a default into the ps column, checkAndPutPs
 * replaces that default with the part sizes, and the sizes are then summed, mapped to part ranges
 * and deleted. A second test covers getPs on an upload row that was never inserted. All uploads go
 * into one bucket named with a per-run suffix, and the shared BucketLog carries a request id built
 * from that name.
 */
package cn.synoza.oos.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.BaseException;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.hbase.HBaseInitialUpload;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.model.ObjectRangeInfo;
import cn.synoza.oos.server.log.BucketLog;

/** The ps column of multipart uploads in the local HBase (bin/local-services start). */
public class InitialUploadPSUtilTest {
    static final MetaClient client = MetaClient.getGlobalClient();
    /**
     * The base-36 nanosecond clock keeps the rows of each run apart.
     */
    static final String bucket = "ps-" + Long.toString(System.nanoTime(), 36);
    static final BucketLog log = new BucketLog();

    @BeforeClass
    public static void createTables() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            // The table is created once for the class, and try-with-resources closes the admin
            // right after.
            HBaseInitialUpload.createTable(admin);
        }
        // Every util call below gets this request id through the shared log.
        log.requestId = "req-" + bucket;
    }

    /**
     * Builds part metas numbered from 1 in argument order. For example, parts(id, 100, 200, 50)
     * gives parts 1, 2 and 3 of 100, 200 and 50 bytes.
     */
    static List<UploadMeta> parts(String uploadId, long... sizes) {
        UploadMeta[] parts = new UploadMeta[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            parts[i] = new UploadMeta("local", uploadId, i + 1);
            parts[i].size = sizes[i];
        }
        return Arrays.asList(parts);
    }

    /** The upload as a request reads it from its MD5 row. */
    static InitialUploadMeta read(InitialUploadMeta upload) throws Exception {
        // A fresh meta holding only the row keys, so every other field comes from the table and
        // none from the object passed in. The select must find the row.
        InitialUploadMeta read = new InitialUploadMeta(upload.metaRegion, upload.bucketName, upload.objectName, upload.uploadId);
        assertTrue(client.initialUploadSelect(read));
        return read;
    }

    @Test
    public void partSizesWrittenReadCheckedSummedRangedAndDeleted() throws Exception {
        InitialUploadMeta upload = new InitialUploadMeta("local", bucket, "big.bin", "1700000000000");
        client.initialUploadInsert(upload);
        ObjectMeta object = new ObjectMeta("big.bin", bucket, "local");

        // the first part's request writes the default: the parts stay in the upload tables
        assertFalse(InitialUploadPSUtil.getPs(read(upload), log, object));
        // Re-reading shows the default that the previous getPs wrote. A second getPs on that
        // default still returns false, so the default counts as no part list.
        InitialUploadMeta read = read(upload);
        assertTrue(read.isDefaultPageSize());
        assertFalse(InitialUploadPSUtil.getPs(read, log, object));

        // the part list replaces the default, and is then read from the ps column
        InitialUploadPSUtil.checkAndPutPs(parts(upload.uploadId, 100, 200, 50), read, log);
        // After the list is stored, getPs on the re-read row returns true.
        read = read(upload);
        assertTrue(InitialUploadPSUtil.getPs(read, log, object));
        // The sum is 100 + 200 + 50 = 350.
        assertEquals(350L, (long) InitialUploadPSUtil.sumPartSize(read.pageSize));
        // A second checkAndPutPs with a single 1-byte part leaves the sum at 350, so an existing
        // list is not overwritten.
        InitialUploadPSUtil.checkAndPutPs(parts(upload.uploadId, 1), read(upload), log);
        assertEquals(350L, (long) InitialUploadPSUtil.sumPartSize(read(upload).pageSize));

        // bytes 150-320 run from offset 50 of part 2 to byte 21 of part 3
        ObjectRangeInfo range = new ObjectRangeInfo("bytes=150-320");
        range.setBeginAndEndRange(150, 320);
        // Part ends fall at bytes 99, 299 and 349. Byte 150 is offset 150 - 100 = 50 of part 2,
        // and byte 320 is offset 20 of part 3, so end is 21, the number of part-3 bytes covered.
        range.rangeResult = InitialUploadPSUtil.getRange(range.beginRange, range.endRange, read.pageSize);
        assertEquals("[startPart=2,start=50,partNum=3,end=21]", range.rangeResult.toString());
        // The length is 320 - 150 + 1 = 171: bytes 50 to 199 of part 2 (150 bytes) plus 21 bytes
        // of part 3.
        assertEquals(171, range.getContentLength());
        // Computing the range from the list itself gives the same answer as computing it from the
        // stored column.
        assertEquals(range.rangeResult.toString(),
                InitialUploadPSUtil.getRange(150, 320, parts(upload.uploadId, 100, 200, 50)).toString());

        InitialUploadPSUtil.deletePs(read, log);
        // After deletePs, a fresh read finds no page sizes at all.
        assertNull(read(upload).pageSize);
    }

    @Test
    public void theDefaultOfAMissingUploadIsRefusedAndRemoved() throws Exception {
        // This upload is never inserted into the table.
        InitialUploadMeta upload = new InitialUploadMeta("local", bucket, "missing.bin", "1700000000001");
        try {
            // getPs on the missing row must throw 404 NoSuchUpload instead of returning.
            InitialUploadPSUtil.getPs(upload, log, new ObjectMeta("missing.bin", bucket, "local"));
            fail();
        } catch (BaseException e) {
            assertEquals(404, e.status);
            assertEquals("NoSuchUpload", e.code);
        }
        // the default it wrote is gone: the column is absent again
        upload.setDefaultPageSize();
        // The check-and-put expects no current value (null), and true shows that it found none.
        // The delete then clears the default this put wrote.
        assertTrue(client.initialUploadPsCheckAndPut(upload, null));
        client.initialUploadDeletePs(upload);
    }
}
