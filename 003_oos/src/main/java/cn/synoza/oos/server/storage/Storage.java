package cn.synoza.oos.server.storage;

import common.util.HexUtils;

/**
 * Object data in the storage cluster. A storage id is "ostorKey::version", the ostor key in hex.
 */
public class Storage {
    /** The ostor key (hex) of a storage id; throws IllegalArgumentException on a malformed id. */
    public static String getStorageId(String storageId) {
        String[] parts = storageId.split("::", -1);
        if (parts.length != 2 || parts[0].isEmpty())
            throw new IllegalArgumentException("Malformed storage id: " + storageId);
        HexUtils.toByteArray(parts[0]);
        return parts[0];
    }
}
