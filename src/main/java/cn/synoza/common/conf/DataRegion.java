package cn.synoza.common.conf;

/**
 * The data region this machine serves, named by dataRegion in conf/oos.xml.
 */
public class DataRegion {
    private static final DataRegion region = new DataRegion(OOSConfig.conf.getString("dataRegion", "local"));
    private final String name;

    private DataRegion(String name) {
        this.name = name;
    }

    public static DataRegion getRegion() {
        return region;
    }

    public String getName() {
        return name;
    }
}
