package cn.synoza.oos.server.storage;

import cn.synoza.common.BaseException;
import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.ostor.OstorClient;
import cn.synoza.oos.ostor.OstorException;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.server.log.BucketLog;

import common.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Object data in the storage cluster. A storage id is "ostorKey::version", the ostor key in hex.
 * A Storage reads, creates and deletes the data of storage ids in one cluster (its ostorId),
 * through that cluster's proxy; a failure of the cluster is a BaseException 500 with its message.
 */
public class Storage {
    /** The version of the storage ids given out now: pages by their 64-byte key. */
    private static final String VERSION = "2";
    private final BucketLog bucketLog;
    private final String ostorId;

    /** bucketLog, when given, gets the message of a failure. */
    public Storage(BucketLog bucketLog, String ostorId) {
        this.bucketLog = bucketLog;
        this.ostorId = ostorId;
    }

    /** The ostor key (hex) of a storage id; throws IllegalArgumentException on a malformed id. */
    public static String getStorageId(String storageId) {
        String[] parts = storageId.split("::", -1);
        if (parts.length != 2 || parts[0].isEmpty())
            throw new IllegalArgumentException("Malformed storage id: " + storageId);
        HexUtils.toByteArray(parts[0]);
        return parts[0];
    }

    /** The version part of a storage id "ostorKey::version"; it names the page-key scheme. */
    public static String getVersion(String storageId) {
        String[] parts = storageId.split("::", -1);
        if (parts.length != 2)
            throw new IllegalArgumentException("Malformed storage id: " + storageId);
        return parts[1];
    }

    /**
     * Whether the pages of a storage id of this version are stored under the 64-byte page key
     * (the SHA-512 digest of the 24-byte one): version 2 on; version 1 kept the 24-byte key.
     */
    public static boolean use64BKey(String version) {
        return Integer.parseInt(version) >= 2;
    }

    /** The storage id of an ostor key, in the version given out now. */
    public static String setStorageId(String ostorKey) {
        return ostorKey + "::" + VERSION;
    }

    /** A new ostor key (hex). */
    public static String generateOstorKey() {
        return HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
    }

    public String getOstorId() {
        return ostorId;
    }

    private OstorProxy.OstorObjectMeta meta(String ostorKey, String version, long length, String name, int pageSize,
            ReplicaMode replicaMode) {
        OstorProxy.OstorObjectMeta meta = new OstorProxy.OstorObjectMeta(ostorKey);
        meta.length = length;
        meta.objectName = name;
        meta.pageSize = pageSize;
        meta.replica = replicaMode;
        meta.use64BKey = use64BKey(version);
        return meta;
    }

    /**
     * The data of ostorKey from offset to its end, length bytes, stored in pages of pageSize in
     * replicaMode.
     */
    public InputStream read(String ostorKey, String version, long offset, long length, String name, int pageSize,
            ReplicaMode replicaMode) throws BaseException {
        try {
            return OstorClient.getProxy(ostorId).read(meta(ostorKey, version, offset + length, name, pageSize,
                    replicaMode), offset, length);
        } catch (IOException | OstorException e) {
            throw failure("read", ostorKey, e);
        }
    }

    /**
     * Stores size bytes of in as the data of ostorKey, in pages of pageSize in replicaMode, with
     * its object's name and bucket. userMeta, sync and the last argument are not used here: the
     * stand-in cluster keeps no user meta and writes each page before it returns.
     */
    public void create(InputStream in, long size, String userMeta, String name, String ostorKey, String version,
            int pageSize, ReplicaMode replicaMode, boolean sync, String bucket, int limit) throws BaseException {
        OstorProxy.OstorObjectMeta meta = meta(ostorKey, version, size, name, pageSize, replicaMode);
        meta.bucketName = bucket;
        meta.userMeta = userMeta;
        try {
            OstorClient.getProxy(ostorId).put(meta, in);
        } catch (IOException | OstorException e) {
            throw failure("create", ostorKey, e);
        }
    }

    /** create in the version given out now. */
    public void create(InputStream in, long size, String userMeta, String name, String ostorKey, int pageSize,
            ReplicaMode replicaMode, String bucket, int limit) throws BaseException {
        create(in, size, userMeta, name, ostorKey, VERSION, pageSize, replicaMode, false, bucket, limit);
    }

    /** Removes the data of ostorKey (an object of length bytes) and its record in the cluster. */
    public void delete(String ostorKey, String version, long length, String name, int pageSize,
            ReplicaMode replicaMode, boolean sync) throws BaseException {
        try {
            OstorClient.getProxy(ostorId).delete(meta(ostorKey, version, length, name, pageSize, replicaMode));
        } catch (IOException e) {
            throw failure("delete", ostorKey, e);
        }
    }

    private BaseException failure(String op, String ostorKey, Exception e) {
        String message = op + " " + ostorKey + " in ostor " + ostorId + " failed: " + e.getMessage();
        if (bucketLog != null) {
            bucketLog.message = message;
        }
        return new BaseException(500, "InternalError", message, e);
    }
}
