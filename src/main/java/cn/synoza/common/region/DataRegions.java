package cn.synoza.common.region;

import cn.synoza.common.conf.OOSConfig;
import java.util.ArrayList;
import java.util.List;

/** The data regions of the service and the host and port of each one's S3 API. */
public class DataRegions {
    /** The region's S3 API, or null when the region is unknown. */
    public static DataRegionInfo getRegionDataInfo(String region) {
        String host = OOSConfig.getDataRegionHost(region);
        return host == null ? null : new DataRegionInfo(host, OOSConfig.getDataRegionPort(region));
    }

    public static class DataRegionInfo {
        private final String host;
        private final int port;

        DataRegionInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    /** Every data region named in conf/oos.xml. */
    public static List<String> getAllRegions() {
        return new ArrayList<>(OOSConfig.getDataRegionNames());
    }
}
