package cn.synoza.common.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

    /** Worker threads that run the sub-tasks of gateway batch deletes (GWBatchDelObjTaskManager). */
    public static int getMultipleDeleteThreadCount() {
        return conf.getInt("multipleDeleteThreadCount", 16);
    }

    /** A setting of conf/oos.xml by its key (dotted for nested elements), or the default. */
    public static String getString(String key, String defaultValue) {
        return conf.getString(key, defaultValue);
    }

    /** Name parts that mark the Hong Kong regions (all, high-quality and normal network); empty: none. */
    public static String hkRegionPrefix = conf.getString("hkRegionPrefix", "");
    public static String hkRegionHighQualityPrefix = conf.getString("hkRegionHighQualityPrefix", "");
    public static String hkRegionNORMALQualityPrefix = conf.getString("hkRegionNormalQualityPrefix", "");

    /** The users' portal domain, written into the user-package export. */
    public static String getPortalDomain() {
        return conf.getString("portalDomain", "localhost");
    }

    public static int getInt(String key, int defaultValue) {
        return conf.getInt(key, defaultValue);
    }

    /** How often (ms) the counters of a service are sent to Ganglia. */
    public static long getGangliaInternalTime() {
        return conf.getLong("ganglia.internalTime", 60000);
    }

    /** Host of the S3 API of a data region (dataRegions.<region>.host), null when not set. */
    public static String getDataRegionHost(String region) {
        return conf.getString("dataRegions." + region + ".host");
    }

    public static int getDataRegionPort(String region) {
        return conf.getInt("dataRegions." + region + ".port", 80);
    }

    /** The names of the data regions under dataRegions, in the order they stand there. */
    public static Set<String> getDataRegionNames() {
        Set<String> names = new LinkedHashSet<>();
        conf.getKeys("dataRegions").forEachRemaining(key -> names.add(key.split("\\.")[1]));
        return names;
    }

    /** The most bytes of direct buffers a storage-cluster client keeps (bufferPoolMaxSize; 1 GiB). */
    public static long getBufferPoolMaxSize() {
        return conf.getLong("bufferPoolMaxSize", 1L << 30);
    }

    /** The ids of the version-5 storage clusters, whose data objectDataMigrate moves (ostor5.ids). */
    public static List<String> getOstorIds5() {
        List<String> ids = new ArrayList<>();
        for (Object id : conf.getList("ostor5.ids")) {
            ids.add(id.toString().trim());
        }
        return ids;
    }

    public static boolean isFromOstor5(String ostorId) {
        return ostorId != null && getOstorIds5().contains(ostorId);
    }
}
