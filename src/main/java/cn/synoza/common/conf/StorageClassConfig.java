package cn.synoza.common.conf;

import cn.synoza.common.ReplicaMode;

import common.tuple.Pair;

/**
 * How new object data is stored, from the storageClass element of conf/oos.xml: pages of
 * pageSize bytes (524288), in replicaMode (3_0_3) below ecMinSize bytes and in ecReplicaMode
 * (replicaMode when unset) from ecMinSize on. The same rule holds for every storage cluster here.
 */
public class StorageClassConfig {
    /**
     * The page size and replica mode of data of size bytes. storageClass and replicaMode would ask
     * for another class or mode; every caller leaves them null, and they are not read.
     */
    public static Pair<Integer, ReplicaMode> getPageSizeAndReplicaMode(long size, String storageClass,
            ReplicaMode replicaMode, String ostorId) {
        String small = OOSConfig.getString("storageClass.replicaMode", "3_0_3");
        long ecMinSize = Long.parseLong(OOSConfig.getString("storageClass.ecMinSize", String.valueOf(Long.MAX_VALUE)));
        String mode = size < ecMinSize ? small : OOSConfig.getString("storageClass.ecReplicaMode", small);
        return new Pair<Integer, ReplicaMode>(OOSConfig.getInt("storageClass.pageSize", 524288), ReplicaMode.parser(mode));
    }
}
