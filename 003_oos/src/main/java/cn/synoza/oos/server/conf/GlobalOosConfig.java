package cn.synoza.oos.server.conf;

import cn.synoza.common.Consts;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

/** Settings of the whole service, from $OOS_HOME/conf/oos.xml, read once. */
public class GlobalOosConfig {
    static final XMLConfiguration conf;
    static {
        File file = new File(Consts.SYSTEM_ENV_OOS_HOME, "conf" + File.separator + "oos.xml");
        try {
            conf = file.exists() ? new XMLConfiguration(file) : new XMLConfiguration();
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** The service's host (oosCnHost), for URLs of objects whose data region has no host of its own. */
    public static String getOosCnHost() {
        return conf.getString("oosCnHost", "127.0.0.1");
    }
}
