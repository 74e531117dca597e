/*
 * At class load, builds two lookup tables: endpoint host to pool generation, and V6 data region
 * name to region entry. Entries from the endpoint config file are added first, then a built-in
 * list, and the global endpoint last. Later map puts replace earlier ones, so a built-in entry
 * wins over a configured one with the same key. getPoolType reduces a full endpoint string to a
 * host before the lookup and falls back to POOL_UNKNOWN.
 */
package cn.synoza.oos.migrateToOOS.common;

import cn.synoza.oos.migrateToOOS.model.NewEndpointConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OOSEndpoints {

    private static final Log log = LogFactory.getLog(OOSEndpoints.class);

    public static final String GLOBAL_ENDPOINT = "oos-cn.ctyunapi.cn";
    /**
     * Filled by init and never cleared, so calling init again only adds or overwrites entries.
     */
    private static final HashMap<String, OOSPoolType> endpointToType = new HashMap<>();
    private static final HashMap<String, OOSDataRegion> v6RegionNameToRegion = new HashMap<>();

    static {
        try {
            init();
        } catch (Exception e) {
            String errorMessage = "Invalid config file: " + Consts.ENDPOINTS_CONFIG_FILE_NAME + ". " + e.getMessage();
            log.error(errorMessage, e);
            System.out.println(errorMessage);
            System.exit(-1);
        }
    }

    /**
     * One data region: a pool type, one or more endpoint hosts and an optional name. The endpoint
     * array is stored as passed, not copied, and getEndpoints returns that same array.
     */
    public static class OOSDataRegion {
        private final OOSPoolType poolType;
        private final String[] endpoints;
        private final String dataRegion;

        /**
         * Leaves the name null. A POOL_V6 region built this way would be registered by init under
         * a null HashMap key.
         */
        public OOSDataRegion(OOSPoolType poolType, String... endpoints) {
            this(null, poolType, endpoints);
        }

        public OOSDataRegion(String dataRegion, OOSPoolType poolType, String... endpoints) {
            this.dataRegion = dataRegion;
            this.poolType = poolType;
            this.endpoints = endpoints;
            // Checked after the fields are assigned; the throw still discards the object, so at
            // least one endpoint is required.
            if (endpoints == null || endpoints.length == 0) {
                throw new IllegalArgumentException("Missing endpoint.");
            }
        }

        public OOSPoolType getPoolType() {
            return poolType;
        }

        public String[] getEndpoints() {
            return endpoints;
        }

        public String getDataRegion() {
            return dataRegion;
        }

        @Override
        public String toString() {
            return "OOSDataRegion{" +
                    "poolType=" + poolType +
                    ", endpoints=" + Arrays.toString(endpoints) +
                    ", dataRegion='" + dataRegion + '\'' +
                    '}';
        }
    }

    /**
     * Every V6 entry carries a name, while the V5 and V6_ALONE entries do not. The last entry
     * lists two endpoints, both mapped to POOL_V6_ALONE.
     */
    private static List<OOSDataRegion> getBuildInDataRegions() {
        List<OOSDataRegion> dataRegions = new LinkedList<>();
        // V5
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-bj2.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-nm2.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-hncs.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-snxa.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-hz.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-js.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-gz.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-hq-sh.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V5, "oos-fj2.ctyunapi.cn"));
        // V6
        dataRegions.add(new OOSDataRegion("ZhengZhou", OOSPoolType.POOL_V6, "oos-hazz.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("ShenYang", OOSPoolType.POOL_V6, "oos-lnsy.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("ChengDu", OOSPoolType.POOL_V6, "oos-sccd.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("WuLuMuQi", OOSPoolType.POOL_V6, "oos-xjwlmq.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("LanZhou", OOSPoolType.POOL_V6, "oos-gslz.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("QingDao", OOSPoolType.POOL_V6, "oos-sdqd.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("GuiYang", OOSPoolType.POOL_V6, "oos-gzgy.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("WuHan", OOSPoolType.POOL_V6, "oos-hbwh.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("LaSa", OOSPoolType.POOL_V6, "oos-xzls.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("WuHu", OOSPoolType.POOL_V6, "oos-ahwh.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("ShenZhen", OOSPoolType.POOL_V6, "oos-gdsz.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("SuZhou", OOSPoolType.POOL_V6, "oos-jssz.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("SH2", OOSPoolType.POOL_V6, "oos-sh2.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("ShiJiaZhuang", OOSPoolType.POOL_V6, "oos-hesjz.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("JinHua", OOSPoolType.POOL_V6, "oos-zjjh.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("KunMing", OOSPoolType.POOL_V6, "oos-ynkm.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion("HaiKou", OOSPoolType.POOL_V6, "oos-hihk.ctyunapi.cn"));
        // V6_ALONE
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V6_ALONE, "oos-xiongan.ctyunapi.cn"));
        dataRegions.add(new OOSDataRegion(OOSPoolType.POOL_V6_ALONE, "oos-cnhk-hqnet.ctyunapi.cn", "oos-cnhk-nqnet.ctyunapi.cn"));
        return dataRegions;
    }

    public static void init() throws IOException {
        List<OOSDataRegion> dataRegions = new LinkedList<>();
        // Config
        List<OOSDataRegion> configRegions = NewEndpointConfig.loadFromConfig();
        // Added first so that the built-in regions added next overwrite any configured entry
        // sharing an endpoint or V6 name.
        dataRegions.addAll(configRegions);
        // BuildIn
        dataRegions.addAll(getBuildInDataRegions());

        for (OOSDataRegion dataRegion : dataRegions) {
            for (String endpoint : dataRegion.getEndpoints()) {
                endpointToType.put(endpoint, dataRegion.getPoolType());
            }
            if (dataRegion.getPoolType() == OOSPoolType.POOL_V6) {
                v6RegionNameToRegion.put(dataRegion.getDataRegion(), dataRegion);
            }
        }
        // GLOBAL_ENDPOINT
        endpointToType.put(GLOBAL_ENDPOINT, OOSPoolType.POOL_V6);
    }

    /**
     * Returns null for an unknown name and for any non-V6 region, since only V6 regions are
     * registered.
     */
    public static OOSDataRegion getV6Endpoint(String dataRegionName) {
        return v6RegionNameToRegion.get(dataRegionName);
    }

    public static OOSPoolType getPoolType(String endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Parameter endpoint cannot be null.");
        }

        String host = endpoint.toLowerCase();
        int pos = host.indexOf("://");
        if (pos >= 0) {
            host = host.substring(pos + "://".length());
        }
        int index = host.indexOf(':');
        if (index != -1) {
            host = host.substring(0, index);
        }
        OOSPoolType poolType = endpointToType.get(host);
        if (poolType == null) {
            poolType = OOSPoolType.POOL_UNKNOWN;
        }
        return poolType;
    }

    public enum OOSPoolType {
        POOL_V5("V5"),
        POOL_V6("V6"),
        POOL_V6_ALONE("V6_ALONE"),
        POOL_UNKNOWN("UNKNOWN");

        private final String value;

        OOSPoolType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Accepts only the exact, case-sensitive texts V5, V6 and V6_ALONE, so UNKNOWN cannot be
         * parsed. The explicit null check is needed because a switch on a null String throws
         * NullPointerException.
         */
        public static OOSPoolType parse(String value) {
            if (value == null) {
                log.error("The type is invalid. Value is null.");
                throw new IllegalArgumentException("The type is invalid.");
            }
            OOSPoolType type;
            switch (value) {
                case "V5":
                    type = POOL_V5;
                    break;
                case "V6":
                    type = POOL_V6;
                    break;
                case "V6_ALONE":
                    type = POOL_V6_ALONE;
                    break;
                default:
                    log.error("The type is invalid. Value: " + value);
                    throw new IllegalArgumentException("The type is invalid.");
            }
            return type;
        }
    }
}
