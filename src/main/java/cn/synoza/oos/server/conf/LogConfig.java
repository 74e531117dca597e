package cn.synoza.oos.server.conf;

import cn.synoza.common.Consts;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Settings of the log processor, the log element of $OOS_HOME/conf/oos.xml, read once. A key that
 * is absent takes the default given here. Each log server is a host element:
 * {@code <host name="..." id="1"><adapter>...</adapter>...</host>}.
 */
public class LogConfig {
    static final XMLConfiguration conf;
    static {
        File file = new File(Consts.SYSTEM_ENV_OOS_HOME, "conf" + File.separator + "oos.xml");
        try {
            conf = file.exists() ? new XMLConfiguration(file) : new XMLConfiguration();
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public static class AdapterEntry {
        public final String address;

        AdapterEntry(String address) {
            this.address = address;
        }
    }

    private static HierarchicalConfiguration getHost(String host) {
        for (HierarchicalConfiguration c : conf.configurationsAt("log.host")) {
            if (host.equals(c.getString("[@name]"))) {
                return c;
            }
        }
        return null;
    }

    /** The host's id among the log servers; 0 when the host is not listed. */
    public static int getId(String host) {
        HierarchicalConfiguration c = getHost(host);
        return c == null ? 0 : c.getInt("[@id]", 0);
    }

    /** The adapter entries of the host, one a log server that shares its logs; empty when not listed. */
    public static AdapterEntry[] getAdapterEntries(String host) {
        HierarchicalConfiguration c = getHost(host);
        List<Object> adapters = c == null ? Collections.emptyList() : c.getList("adapter");
        AdapterEntry[] entries = new AdapterEntry[adapters.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new AdapterEntry(String.valueOf(adapters.get(i)));
        }
        return entries;
    }

    /** Threads that process log lines. */
    public static int getProcessCoreSize() {
        return conf.getInt("log.processCoreSize", 4);
    }

    public static boolean isAnalyseHotObject() {
        return conf.getBoolean("log.hotObject.analyse", true);
    }

    /** The statuses of the PUTs that count (comma separated). */
    public static int[] getHotObjectPutStatusCodes() {
        String[] codes = conf.getStringArray("log.hotObject.putStatusCodes");
        int[] ints = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            ints[i] = Integer.parseInt(codes[i].trim());
        }
        return ints;
    }

    /** Objects counted at a time. */
    public static int getHotObjectPutCacheSize() {
        return conf.getInt("log.hotObject.putCacheSize", 100000);
    }

    /** An object put more often than this (or than the average) stays counted when the cache is full. */
    public static int getHotObjectEvictMaxTimes() {
        return conf.getInt("log.hotObject.evictMaxTimes", 10);
    }

    /** PUTs of one object a minute, per log server, above which it is hot. */
    public static int getHotObjectPutThreshold() {
        return conf.getInt("log.hotObject.putThreshold", 10);
    }
}
