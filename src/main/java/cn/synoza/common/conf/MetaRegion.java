package cn.synoza.common.conf;

/**
 * The meta region this machine serves, named by metaRegion in conf/oos.xml.
 */
public class MetaRegion {
    private static final MetaRegion region = new MetaRegion(OOSConfig.conf.getString("metaRegion", "local"));
    private final String name;

    private MetaRegion(String name) {
        this.name = name;
    }

    public static MetaRegion getRegion() {
        return region;
    }

    public String getName() {
        return name;
    }
}
