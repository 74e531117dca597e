/*
 * Checks how DeleteObjectMetaResult turns the versions a delete removed into a freed byte total
 * and into records on a PinData. Each case hands the result a map from multipart uploads to their
 * parts through setMultiUploadMap, then calls putDeletedObjMetas and reads the size and records
 * back. The boolean flag given with the deleted versions decides whether uploads that match no
 * deleted version still count.
 */
package cn.synoza.oos.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.count.PinData;

public class DeleteObjectMetaResultTest {

    /**
     * Builds one version of the same object, where only the timestamp, size and storage id vary;
     * the tests give the multipart version size 0 and an empty storage id.
     */
    static ObjectMeta version(long timestamp, long size, String storageId) {
        ObjectMeta o = new ObjectMeta("k", "b", "local");
        o.timestamp = timestamp;
        o.size = size;
        o.storageId = storageId;
        return o;
    }

    /**
     * Part numbers run from 1 in argument order, so parts(5, 7) gives part 1 of 5 bytes and part 2
     * of 7; Arrays.asList makes the list fixed-size.
     */
    static List<UploadMeta> parts(long... sizes) {
        UploadMeta[] parts = new UploadMeta[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            parts[i] = new UploadMeta("local", "u", i + 1);
            parts[i].size = sizes[i];
        }
        return Arrays.asList(parts);
    }

    /** Deleted versions: a normal one of 100 bytes, and a multipart one whose upload holds parts 5 + 7. */
    @Test
    public void deletedVersionsAndTheirPartsGiveTheFreedSize() {
        // The current object's timestamp 3000 matches no upload id in either map.
        ObjectMeta object = version(3000, 0, "");
        // The upload id 2000 equals the timestamp of the second deleted version, while the stale
        // upload's 2500 matches none of them.
        InitialUploadMeta upload = new InitialUploadMeta("local", "b", "k", "2000");
        upload.storageClass = "STANDARD_IA";
        InitialUploadMeta stale = new InitialUploadMeta("local", "b", "k", "2500");
        Map<InitialUploadMeta, List<UploadMeta>> uploads = new HashMap<>();
        uploads.put(upload, parts(5, 7));
        uploads.put(stale, parts(50));

        // some versions failed to delete: the upload of no deleted version is not counted
        PinData pin = new PinData();
        DeleteObjectMetaResult result = new DeleteObjectMetaResult(pin, object);
        result.setMultiUploadMap(uploads);
        result.putDeletedObjMetas(false, Arrays.asList(version(1000, 100, "ab::1"), version(2000, 0, "")));
        // 112 = 100 from the plain version + 5 + 7 from the upload whose id matches a deleted
        // version; the stale upload's 50 is left out because the flag is false.
        assertEquals(112, result.getDeleteSize());
        assertFalse(result.getMultiUploadMap().containsKey(stale));
        // One record per deleted version, in the order given; the multipart one carries the summed
        // part size 12 and the storage class set on its upload.
        assertEquals(2, pin.originalObjects.size());
        assertEquals(100, pin.originalObjects.get(0).size);
        assertEquals(12, pin.originalObjects.get(1).size);
        assertEquals("STANDARD_IA", pin.originalObjects.get(1).storageClass);

        // all deleted: every upload's parts count
        uploads.put(stale, parts(50));
        result = new DeleteObjectMetaResult(new PinData(), object);
        result.setMultiUploadMap(uploads);
        result.putDeletedObjMetas(true, Arrays.asList(version(1000, 100, "ab::1"), version(2000, 0, "")));
        // With the flag true, 162 = 100 + 12 + the stale upload's 50.
        assertEquals(162, result.getDeleteSize());
    }

    /** A delete that removed no version frees no part of the uploads either. */
    @Test
    public void noDeletedVersionFreesNothing() {
        // A null list and an empty list must behave the same: no bytes and no records.
        for (List<ObjectMeta> deleted : Arrays.asList(null, Collections.<ObjectMeta>emptyList())) {
            Map<InitialUploadMeta, List<UploadMeta>> uploads = new HashMap<>();
            uploads.put(new InitialUploadMeta("local", "b", "k", "2000"), parts(5, 7));
            PinData pin = new PinData();
            DeleteObjectMetaResult result = new DeleteObjectMetaResult(pin, version(3000, 0, ""));
            result.setMultiUploadMap(uploads);
            result.putDeletedObjMetas(false, deleted);
            assertEquals(0, result.getDeleteSize());
            assertEquals(0, pin.originalObjects.size());
        }
    }
}
