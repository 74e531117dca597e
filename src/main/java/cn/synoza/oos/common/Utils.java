package cn.synoza.oos.common;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.ReplicaMode;
import cn.synoza.common.region.DataRegions;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.count.Pin;
import cn.synoza.oos.server.count.PinData;
import cn.synoza.oos.server.usage.FiveMinuteUsage;

import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.SdkHttpUtils;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/** Helpers of the service's request handling. */
public class Utils {

    /**
     * The bytes that the parts of a deleted multipart object free: the sum of its upload's part
     * sizes. The object goes into pinData's original objects with that size and the upload's
     * storage class.
     */
    public static long setDeleteUploadPartSize(List<UploadMeta> uploads, PinData pinData, ObjectMeta object,
            InitialUploadMeta initialUpload) {
        long size = 0;
        for (UploadMeta upload : uploads) {
            size += upload.size;
        }
        PinData.OriginalObject original = new PinData.OriginalObject(object);
        original.size = size;
        original.storageClass = initialUpload.storageClass;
        pinData.originalObjects.add(original);
        return size;
    }

    /** The Base64 HMAC of data under key. */
    public static String sign(String data, String key, SigningAlgorithm algorithm) {
        return BinaryUtils.toBase64(cn.synoza.common.utils.BinaryUtils.sign(data.getBytes(Consts.CS_UTF8),
                key.getBytes(Consts.CS_UTF8), algorithm));
    }

    /**
     * The resource a request signs (AWS signature version 2): "/bucket/" and the key, URL-encoded
     * (keeping '/') when urlEncodeKey is set.
     */
    public static String toResourcePath(String bucket, String key, boolean urlEncodeKey) {
        String k = key == null ? "" : urlEncodeKey ? SdkHttpUtils.urlEncode(key, true) : key;
        return "/" + (bucket != null ? bucket + "/" : "") + k;
    }

    /** The first active access key of the owner's own keys; null when it has none. */
    public static AkSkMeta getAvailableAk(OwnerMeta owner) throws Exception {
        for (AkSkMeta ak : MetaClient.getGlobalClient().akskSelectAll(new AkSkMeta(owner.getId()), null, 100)) {
            if (ak.status == 1) {
                return ak;
            }
        }
        return null;
    }

    /** A frozen owner gets 403 AccessDenied; its frozen date, when set, must be a yyyy-MM-dd date. */
    public static void checkFrozenUser(OwnerMeta owner) throws BaseException, ParseException {
        if (owner.isFrozen()) {
            if (StringUtils.isNotBlank(owner.frozenDate))
                new SimpleDateFormat("yyyy-MM-dd").parse(owner.frozenDate);
            throw new BaseException("Owner " + owner.getName() + " frozen on " + owner.frozenDate, 403,
                    "AccessDenied", "Your account is frozen.");
        }
    }

    /** "arn:aws:s3:::bucket" or "arn:synoza:oos:::bucket" gives "bucket". */
    public static String getBucketNameFromARN(String arn) {
        return arn.substring(arn.lastIndexOf(":::") + 3);
    }

    public static byte[] calcMD5(byte[] data) {
        return DigestUtils.md5(data);
    }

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

    /**
     * The size in an Atmos x-emc-meta header ("atime=..., size=1234, ctime=..."); -1 when the header
     * has none.
     */
    public static long getObjectSizeFromMeta(String meta) {
        if (meta != null) {
            for (String field : meta.split(",")) {
                String[] nameValue = field.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("size")) {
                    return Long.parseLong(nameValue[1].trim());
                }
            }
        }
        return -1;
    }

    /** The storage classes whose usage is kept apart (daily owner rows, bills). */
    public static final List<String> STORAGE_TYPES = java.util.Arrays.asList("STANDARD", "STANDARD_IA");

    // the storage usage of object data: sizes and their counting
    /** The bytes that size bytes take in replicaMode: ec_n copies, or ec_n + ec_m shards of ec_n. */
    public static long getRedundantSize(long size, ReplicaMode replicaMode) {
        if (replicaMode.ec_m == 0) {
            return size * replicaMode.ec_n;
        }
        return (size * (replicaMode.ec_n + replicaMode.ec_m) + replicaMode.ec_n - 1) / replicaMode.ec_n;
    }

    /** size rounded up to whole pages: of pageSize bytes, or ec_n x pageSize with erasure code. */
    public static long getAlinSize(long size, int pageSize, ReplicaMode replicaMode) {
        long group = replicaMode.ec_m == 0 ? pageSize : (long) pageSize * replicaMode.ec_n;
        return (size + group - 1) / group * group;
    }

    /** Adds pinData's sizes to pin and to the five-minute usage of the owner and its bucket. */
    public static void pinStorage(long ownerId, Pin pin, PinData pinData, String bucketName) {
        pin.add(pinData);
        FiveMinuteUsage.add(ownerId, bucketName, pinData);
    }
}
