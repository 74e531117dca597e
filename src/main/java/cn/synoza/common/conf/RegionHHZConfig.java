package cn.synoza.common.conf;

import org.apache.hadoop.conf.Configuration;

/**
 * The region cluster's ZooKeeper and HBase, from the regionHHZ section of conf/oos.xml.
 */
public class RegionHHZConfig {
    public static String getQuorumServers() {
        return OOSConfig.getQuorumServers("regionHHZ");
    }

    public static int getSessionTimeout() {
        return OOSConfig.getSessionTimeout("regionHHZ");
    }

    public static Configuration getConfig() {
        return OOSConfig.getConfig("regionHHZ");
    }
}
