/*
 * Classifies a region name, or the region resolved from a request, as Hong Kong, Hong Kong high
 * quality or Hong Kong normal quality by substring match against prefixes held in OOSConfig. It
 * also classifies a request's network by the exact value of its Network header. The request
 * overload resolves the name through Utils and then delegates to the string check.
 */
package cn.synoza.oos.server.util;

import cn.synoza.common.BaseException;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.oos.common.Utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class HKUtils {

    public static boolean isHongKongRegion(HttpServletRequest req, String serviceName) throws BaseException {
        String regionName = Utils.getRegionNameFromReq(req, serviceName);

        return isHongKongRegion(regionName);
    }

    public static boolean isHongKongRegion(String regionName) {
        // When no prefix is configured, every region is reported as non-Hong Kong; the same rule
        // applies to the two quality checks below.
        if (StringUtils.isEmpty(OOSConfig.hkRegionPrefix)){
            return false;
        }
        // The prefix may match anywhere in the name, not only at its start.
        return regionName.contains(OOSConfig.hkRegionPrefix);
    }

    public static boolean isHongKongHighQualityRegion(String regionName){
        if (StringUtils.isEmpty(OOSConfig.hkRegionHighQualityPrefix)){
            return false;
        }
        return regionName.contains(OOSConfig.hkRegionHighQualityPrefix);
    }

    public static boolean isHongKongNormalQualityRegion(String regionName){
        if (StringUtils.isEmpty(OOSConfig.hkRegionNORMALQualityPrefix)){
            return false;
        }
        return regionName.contains(OOSConfig.hkRegionNORMALQualityPrefix);
    }

    public static boolean isHongKongProxyHighQualityNetWork(HttpServletRequest request) {
        String Network = request.getHeader("Network");
        // Exact, case-sensitive comparison; a missing header gives false.
        return "cnhk-hqnet".equals(Network);
    }

    public static boolean isHongKongProxyNormalQualityNetWork(HttpServletRequest request) {
        String Network = request.getHeader("Network");
        return "cnhk-nqnet".equals(Network);
    }
}
