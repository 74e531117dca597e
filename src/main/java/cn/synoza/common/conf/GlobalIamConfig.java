package cn.synoza.common.conf;

/**
 * IAM settings from the iam section of conf/oos.xml.
 */
public class GlobalIamConfig {
    /** How often (ms) the IAM change events are read. */
    public static long getCacheTimeout() {
        return OOSConfig.conf.getLong("iam.cacheTimeout", 60000);
    }

    public static int getAccessKeyCacheSize() {
        return OOSConfig.conf.getInt("iam.accessKeyCacheSize", 100000);
    }
}
