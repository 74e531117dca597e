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
}
