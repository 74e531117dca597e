package cn.synoza.common.conf;

import org.apache.hadoop.conf.Configuration;

/**
 * The global cluster's ZooKeeper and HBase, from the globalHHZ section of conf/oos.xml.
 */
public class GlobalHHZConfig {
    public static String getQuorumServers() {
        return OOSConfig.getQuorumServers("globalHHZ");
    }

    public static int getSessionTimeout() {
        return OOSConfig.getSessionTimeout("globalHHZ");
    }

    public static Configuration getConfig() {
        return OOSConfig.getConfig("globalHHZ");
    }
}
