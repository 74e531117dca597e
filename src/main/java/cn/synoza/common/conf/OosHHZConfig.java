package cn.synoza.common.conf;

import org.apache.hadoop.conf.Configuration;

/**
 * The oos cluster's ZooKeeper and HBase, from the oosHHZ section of conf/oos.xml.
 */
public class OosHHZConfig {
    public static String getQuorumServers() {
        return OOSConfig.getQuorumServers("oosHHZ");
    }

    public static int getSessionTimeout() {
        return OOSConfig.getSessionTimeout("oosHHZ");
    }

    public static Configuration getConfig() {
        return OOSConfig.getConfig("oosHHZ");
    }
}
