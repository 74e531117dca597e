package cn.synoza.oos.common;

import cn.synoza.common.BaseException;
import cn.synoza.common.region.DataRegions;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/** Helpers of the service's request handling. */
public class Utils {
    // the region, source and client of a request, as a management event records them
    /**
     * The data region whose endpoint host (dataRegions in conf/oos.xml) the request's Host names;
     * 400 InvalidRegion when none does.
     */
    public static String getRegionNameFromReq(HttpServletRequest req, String serviceName) throws BaseException {
        String host = StringUtils.substringBefore(StringUtils.defaultString(req.getHeader("Host"), req.getServerName()), ":");
        String region = regionOfHost(host);
        if (region == null) {
            throw new BaseException(400, "InvalidRegion", "No region of service '" + serviceName + "' at " + host);
        }
        return region;
    }

    /** The endpoint host of the region, which an event names as its source; "" for an unknown region. */
    public static String getAPIEventSource(String region) {
        DataRegions.DataRegionInfo info = DataRegions.getRegionDataInfo(region);
        return info == null ? "" : info.getHost();
    }

    /** The client's address: the first of X-Forwarded-For, else the peer's. */
    public static String getIpAddr(HttpServletRequest req) {
        String forwarded = req.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return req.getRemoteAddr();
    }

    /** The URL the client called, with its query. */
    public static String getEventRequestURL(HttpServletRequest req) {
        String query = req.getQueryString();
        return req.getRequestURL() + (query == null ? "" : "?" + query);
    }

    /** A request the OOS proxy passed on carries the URL its client called as OOS-PROXY-URL. */
    public static boolean isOOSProxyRequest(HttpServletRequest req) {
        return req.getHeader("OOS-PROXY-URL") != null;
    }

    /** The proxy's host, from OOS-PROXY-URL. */
    public static String getProxyEventSource(HttpServletRequest req) {
        return URI.create(req.getHeader("OOS-PROXY-URL")).getHost();
    }

    /** The user agent of the proxy's client, which the proxy passes as OOS-PROXY-USER-AGENT. */
    public static String getProxyUserAgent(HttpServletRequest req) {
        return req.getHeader("OOS-PROXY-USER-AGENT");
    }

    /** The data region whose endpoint host is the proxy's; "" when none is. */
    public static String getProxyRequestRegion(String proxyHost) {
        return StringUtils.defaultString(regionOfHost(proxyHost));
    }

    private static String regionOfHost(String host) {
        for (String region : DataRegions.getAllRegions()) {
            DataRegions.DataRegionInfo info = DataRegions.getRegionDataInfo(region);
            if (info != null && info.getHost().equalsIgnoreCase(host)) {
                return region;
            }
        }
        return null;
    }
}
