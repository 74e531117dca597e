package cn.synoza.oos.common;

import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.count.PinData;

import java.util.List;

/** Helpers of the service's request handling. */
public class Utils {

    /**
     * The bytes that the parts of a deleted multipart object free: the sum of its upload's part
     * sizes. The object goes into pinData's original objects with that size and the upload's
     * storage class.
     */
    public static long setDeleteUploadPartSize(List<UploadMeta> uploads, PinData pinData, ObjectMeta object,
            InitialUploadMeta initialUpload) {
        long size = 0;
        for (UploadMeta upload : uploads) {
            size += upload.size;
        }
        PinData.OriginalObject original = new PinData.OriginalObject(object);
        original.size = size;
        original.storageClass = initialUpload.storageClass;
        pinData.originalObjects.add(original);
        return size;
    }
}
