package cn.synoza.oos.server.conf;

import cn.synoza.common.conf.OOSConfig;

/** Settings of the whole service, from conf/oos.xml. */
public class GlobalOosConfig {
    /** The service's host (oosCnHost), for URLs of objects whose data region has no host of its own. */
    public static String getOosCnHost() {
        return OOSConfig.getString("oosCnHost", "127.0.0.1");
    }
}
