package cn.synoza.oos.server.conf;

import cn.synoza.common.conf.DataRegion;

/** The billing adapter's view of this machine. */
public class BssAdapterConfig {
    /** The resource pool this machine serves, named after its data region. */
    public static final Pool localPool = new Pool(DataRegion.getRegion().getName());

    public static class Pool {
        public final String name;

        Pool(String name) {
            this.name = name;
        }
    }
}
