package cn.synoza.common.conf;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

import cn.synoza.common.Consts;

/**
 * Settings of the service, read once from $OOS_HOME/conf/oos.xml. A key that is absent takes the
 * default given here, which points at this machine.
 */
public class OOSConfig {
    static final XMLConfiguration conf = new XMLConfiguration();
    static {
        File file = new File(Consts.SYSTEM_ENV_OOS_HOME, "conf" + File.separator + "oos.xml");
        if (file.exists()) {
            try {
                conf.load(file);
            } catch (ConfigurationException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    /** Refresh period of the in-process metadata caches, in ms. */
    public static long getCacheTimeout() {
        return conf.getLong("cacheTimeout", 60000);
    }

    public static int getMaxConcurrencyPerRegionServer() {
        return conf.getInt("maxConcurrencyPerRegionServer", 100);
    }

    /** A metadata operation slower than this (ms) is counted as a timeout. */
    public static long getMetaOptTimeout() {
        return conf.getLong("metaOptTimeout", 3000);
    }

    public static String getGangliaHost() {
        return conf.getString("ganglia.host", "127.0.0.1");
    }

    public static int getGangliaPort() {
        return conf.getInt("ganglia.port", 8649);
    }

    public static String getGangliaFakeIp() {
        return conf.getString("ganglia.fakeIp", "127.0.0.1");
    }

    static String getQuorumServers(String cluster) {
        return conf.getString(cluster + ".quorum", "127.0.0.1:2181");
    }

    static int getSessionTimeout(String cluster) {
        return conf.getInt(cluster + ".sessionTimeout", 30000);
    }

    static Configuration getConfig(String cluster) {
        Configuration c = HBaseConfiguration.create();
        c.set("hbase.zookeeper.quorum", getQuorumServers(cluster));
        return c;
    }

    /** A setting of conf/oos.xml by its key (dotted for nested elements), or the default. */
    public static String getString(String key, String defaultValue) {
        return conf.getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return conf.getInt(key, defaultValue);
    }
}
