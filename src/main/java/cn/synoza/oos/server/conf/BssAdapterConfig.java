package cn.synoza.oos.server.conf;

import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.conf.OOSConfig;

/** The billing adapter's view of this machine. */
public class BssAdapterConfig {
    /** The resource pool this machine serves, named after its data region. */
    public static final Pool localPool = new Pool(DataRegion.getRegion().getName());

    public static class Pool {
        public final String name;

        Pool(String name) {
            this.name = name;
        }

        /** The pool's billing adapter (element bssAdapter of oos.xml): host, trusted port, keys. */
        public final String url = OOSConfig.getString("bssAdapter.url", "127.0.0.1");
        public final int trustedPort = OOSConfig.getInt("bssAdapter.trustedPort", 9110);
        public final String ak = OOSConfig.getString("bssAdapter.ak", "");
        private final String sk = OOSConfig.getString("bssAdapter.sk", "");

        public String getSK() {
            return sk;
        }
    }

    /** The scheme of the billing adapter's URLs. */
    public static final String protocol = OOSConfig.getString("bssAdapter.protocol", "http");
}
