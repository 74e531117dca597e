package cn.synoza.common.node;

/** ZooKeeper paths of the oos service's settings. */
public class OosZKNode {
    /** The bucket inventory settings of a data region: a JSON object (read by InventoryConfig). */
    public static String getInventoryConfigPath(String region) {
        return "/oos/inventory/config/" + region;
    }

    /** The public object scan settings of a data region: a JSON object (read by PublicObjectScanConfig). */
    public static String getPublicObjectScanConfigPath(String region) {
        return "/oos/publicObjectScan/config/" + region;
    }

    /** The global configuration of the service, a JSON object (its locationOrder among others). */
    public static String globalOosConfigPath = "/oos/globalConfig";
}
