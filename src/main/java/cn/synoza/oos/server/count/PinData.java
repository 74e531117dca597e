package cn.synoza.oos.server.count;

import cn.synoza.oos.metadata.ObjectMeta;

import java.util.ArrayList;
import java.util.List;

/** What an object operation changes in its owner's usage counts. */
public class PinData {
    /** The objects that the operation removes, each as it was counted. */
    public List<OriginalObject> originalObjects = new ArrayList<>();

    public static class OriginalObject {
        public long size;
        public String storageClass;
        public long lastModified;

        public OriginalObject(ObjectMeta object) {
            this.size = object.size;
            this.storageClass = object.storageClassString;
            this.lastModified = object.lastModified;
        }
    }

    /** The sizes of an object that the operation adds to the storage usage, and where it counts. */
    public long size;
    public long redundantSize;
    public long alinSize;
    public String dataRegion;
    public String originalDataRegion;
    public String storageClass;
    public long lastModified;
    /** Set for the parts of a multipart upload. */
    public boolean isMultipartUpload;

    public void setSize(long size, long redundantSize, long alinSize, String dataRegion, String originalDataRegion,
            String storageClass, long lastModified) {
        this.size = size;
        this.redundantSize = redundantSize;
        this.alinSize = alinSize;
        this.dataRegion = dataRegion;
        this.originalDataRegion = originalDataRegion;
        this.storageClass = storageClass;
        this.lastModified = lastModified;
    }

    public void setIsMultipartUploadTrue() {
        isMultipartUpload = true;
    }
}
