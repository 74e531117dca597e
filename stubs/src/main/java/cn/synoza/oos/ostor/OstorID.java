package cn.synoza.oos.ostor;

import cn.synoza.common.conf.OOSConfig;

/**
 * Stand-in for the storage-cluster client's id of the cluster this machine belongs to: ostor.id
 * in conf/oos.xml. It suffixes the cluster's HBase tables and names its folder under /ostor.
 */
public class OstorID {
    public static String getOstorID() {
        return OOSConfig.getString("ostor.id", "0001");
    }
}
