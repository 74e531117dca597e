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
}
