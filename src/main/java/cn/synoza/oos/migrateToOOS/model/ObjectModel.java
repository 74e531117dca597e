/*
 * Holds one listed source object: key, size, etag and last-modified time are fixed at
 * construction, while type and storage class can be set afterwards.
 */
package cn.synoza.oos.migrateToOOS.model;

import java.util.Date;

/**
 * One listed source object. Only the OSS scanner sets the type; the others leave it null.
 */
public class ObjectModel {
    private final String key;
    private final long size;
    private final String etag;
    private final Date lastModified;
    private ObjectTypeEnum type;
    /**
     * Stays null unless setStorageClass is called; the OSS scanner fills it from the listing
     * summary.
     */
    private String storageClass;

    public ObjectModel(String key, long size, String etag, Date lastModified) {
        this.key = key;
        this.size = size;
        this.etag = etag;
        this.lastModified = lastModified;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }

    public String getEtag() {
        return etag;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this model too.
     */
    public Date getLastModified() {
        return lastModified;
    }

    public ObjectTypeEnum getType() {
        return type;
    }

    public void setType(ObjectTypeEnum type) {
        this.type = type;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }
}
