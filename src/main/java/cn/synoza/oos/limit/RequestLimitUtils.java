/*
 * Static helpers that put the server and per-user request limits, bucket owner lookup and
 * bandwidth throttling on top of RequestLimitManager. When the class is loaded, the default limits
 * from RequestLimitAction are installed first, and then the config is loaded and watched. Each
 * check builds a RequestLimit for one permit and asks the manager for it. If the manager refuses,
 * a 503 "SlowDown" BaseException is thrown. Bucket-based calls resolve the owner through the
 * global MetaClient; when that fails, the owner-specific keys are skipped or built with a null
 * instance.
 */
package cn.synoza.oos.limit;

import cn.synoza.common.BaseException;
import cn.synoza.common.limit.LimitType;
import cn.synoza.common.limit.RequestLimit;
import cn.synoza.common.limit.RequestLimitManager;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.RequestLimitConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 请求限制相关工具方法，封装RequestLimitManager.
 */
public class RequestLimitUtils {

    private final static Log log = LogFactory.getLog(RequestLimitUtils.class);
    private final static MetaClient client = MetaClient.getGlobalClient();

    // Scope
    public static final String SCOPE_SERVER = "SERVER";
    public static final String SCOPE_USER = "USER";
    public static final String SCOPE_REQUEST = "REQUEST";

    static {
        // 预置默认限制，默认限制以RequestLimitAction.getDefaultLimits()为准.
        RequestLimitManager.loadLimits(RequestLimitAction.getDefaultLimits());
        // 加载配置并监听其改变
        RequestLimitConfig.loadAndListen();
    }
    
    /**
     * 检查server的总线程限制.
     */
    public static void checkServerThreadLimit() throws BaseException {
        RequestLimit permit = new RequestLimit(LimitType.THREAD_COUNT, SCOPE_SERVER, 1L);
        acquireWithException(permit);
    }

    /**
     * 检查请求Action的限制，包括：Server的Action级的线程限制、用户的总线程限制、用户的Action级的线程限制、用户的Action级的速率限制.
     * 如果ownerId为null，则只检查Server的Action级的线程限制.
     */
    public static void checkLimit(Long ownerId, RequestLimitAction limitAction) throws BaseException {
        // The checks run in a fixed order and stop at the first refusal. A permit granted earlier
        // in this call is not given back here; only release(), which is passed on to
        // RequestLimitManager, does that.
        String action = limitAction.getAction();
        
        // Server的Action级的线程限制
        RequestLimit serverActionThreadPermit = new RequestLimit(LimitType.THREAD_COUNT, SCOPE_SERVER, limitAction.getAction(), null, 1L);
        acquireWithException(serverActionThreadPermit);
        
        // With no owner, only the server-level action thread limit has been checked.
        if (ownerId == null) {
            log.warn("checkLimit ownerId is null.");
            return;
        }
        String instanceId = String.valueOf(ownerId);
        // 用户的总线程限制
        RequestLimit userThreadPermit = new RequestLimit( LimitType.THREAD_COUNT, SCOPE_USER, instanceId, 1L);
        acquireWithException(userThreadPermit);
        // 用户的Action级的线程限制
        RequestLimit userActionThreadPermit = new RequestLimit(LimitType.THREAD_COUNT, SCOPE_USER, action, instanceId, 1L);
        acquireWithException(userActionThreadPermit);
        // 用户的Action级的速率限制
        RequestLimit userRpsPermit = new RequestLimit(LimitType.REQUEST_PER_SECOND, SCOPE_USER, action, instanceId, 1L);
        acquireWithException(userRpsPermit);
    }
    
    /**
     * 检查请求Action的限制，包括：Server的Action级的线程限制、用户的总线程限制、用户的Action级的线程限制、用户的Action级的速率限制.
     * 如果找不到bucket对应的ownerId，则只检查Server的Action级的线程限制.
     */
    public static void checkLimitByBucket(String bucketName, RequestLimitAction limitAction) throws BaseException {
        Long ownerId = getOwnerIdByBucket(bucketName);
        checkLimit(ownerId, limitAction);
    }

    /**
     * An owner name is looked up only to make the error message clearer. A lookup failure,
     * including an instance id that is not a number, is logged and leaves the name empty, so the
     * SlowDown exception is still thrown.
     */
    private static void acquireWithException(RequestLimit permit) throws BaseException {
        boolean acquired = RequestLimitManager.acquire(permit);
        if (acquired) {
            return;
        }
        String ownerName = "";
        if (StringUtils.isNotEmpty(permit.getInstanceId())) {
            try {
                OwnerMeta ownerMeta = new OwnerMeta(Long.parseLong(permit.getInstanceId()));
                if (client.ownerSelectById(ownerMeta)) {
                	ownerName = ownerMeta.name;
                }
            } catch (Exception e) {
                // 输出日志，不影响主流程
                log.error("ownerSelectById failed, ownerId : " + permit.getInstanceId(), e);
            }
        }
        Long maxPermits = null;
        // The configured count for the permit's key goes into the message; it is null when no
        // limit is configured for that key.
        RequestLimit limitConfig = RequestLimitManager.getLimitConfig(permit.getKey());
        if (limitConfig != null) {
            maxPermits = limitConfig.getCount();
        }
        String message = "reached limit, permit: " + permit + ", ownerName : " + ownerName + ", limit count : " + maxPermits;
        throw new BaseException(message, 503, "SlowDown", "Please reduce your request rate.");
    }

    public static void release() {
        RequestLimitManager.release();
    }
    
    /**
     * 加载请求限制配置.
     */
    public static void loadConfig(RequestLimitConfig config) {
        // The defaults come first and the config entries are added after them, so one load always
        // carries both.
        List<RequestLimit> limits = new ArrayList<>(RequestLimitAction.getDefaultLimits());
        // RequestLimitConfig里定义的限制追加在默认限制之后
        if (config.getRequestLimits() != null) {
            limits.addAll(config.getRequestLimits());
        }        
        RequestLimitManager.loadLimits(limits);
        RequestLimitManager.setLogInterval(config.getLogInterval());
        RequestLimitManager.setLogSizeLimit(config.getLogSizeLimit());
    }
    
    /**
     * 获取正在使用的Action的线程数，server-scope.
     */
    public static long getUsedThreadCount(String action) {
        return RequestLimitManager.getUsedThreadCount(SCOPE_SERVER, action);
    }
    
    /**
     * Returns null for an empty name, for a bucket that does not exist, and for a metadata
     * IOException. Callers then fall back to the checks or keys that need no owner.
     */
    private static Long getOwnerIdByBucket(String bucketName) {
        if (StringUtils.isEmpty(bucketName)) {
            log.warn("getOwnerIdByBucket bucketName is empty : " + bucketName);
            return null;
        }
        BucketMeta bucketMeta = new BucketMeta(bucketName);
        try {
            if (client.bucketSelect(bucketMeta)) {
                return bucketMeta.getOwnerId();
            }
            else {
                log.warn("getOwnerIdByBucket bucketName is not exist.");
            }
        }
        catch (IOException e) {
            log.error("bucketSelect bucketName : " + bucketName + "failed.", e);
        }
        return null;
    }
    
    /**
     * headerLimitRate is in units of 1024 bytes, and -1 means none was given. With a configured
     * 2097152 and a header of 1000, the header gives 1024000, which is smaller and so is returned.
     * With neither, -1 is returned. Multiplying by 1024L keeps the product in long arithmetic.
     */
    public static long getBandwidthLimitCount(String bucketName, RequestLimitAction limitAction, int headerLimitRate) {
        RequestLimit limitConfig = getBandwidthLimit(bucketName, limitAction);
        if (limitConfig != null && headerLimitRate != -1) {
            return Math.min(limitConfig.getCount(), headerLimitRate * 1024L);
        }
        else if (limitConfig != null) {
            return limitConfig.getCount();
        }
        else if (headerLimitRate != -1) {
            return headerLimitRate * 1024L;
        }
        return -1L;
    }
    
    private static RequestLimit getBandwidthLimit(String bucketName, RequestLimitAction limitAction) {
        String instanceId = null;
        Long ownerId = getOwnerIdByBucket(bucketName);
        if (ownerId != null) {
            instanceId = String.valueOf(ownerId);
        }
        // A bucket with no resolvable owner still yields a key, built with a null instance id.
        String limitKey = RequestLimit.getKey(LimitType.BANDWIDTH, SCOPE_REQUEST, limitAction.getAction(), instanceId);
        return RequestLimitManager.getLimitConfig(limitKey);
    }

    /**
     * 将输入流限速，单位为：字节/秒.
     */
    public static InputStream bandwidthLimit(String bucketName, RequestLimitAction limitAction, InputStream in) {
        RequestLimit limitConfig = getBandwidthLimit(bucketName, limitAction);
        if (limitConfig == null) {
            return in;
        }
        // The configured count becomes the stream's permits per second, which is bytes per second
        // since one permit is charged per byte.
        return new RateLimitInputStream(in, limitConfig.getCount());
    }
    
    /**
     * 抛出SlowDown异常，让客户端降低请求速率.
     */
    public static void backoff() throws BaseException {
        throw new BaseException(503, "SlowDown", "Please reduce your request rate.");
    }
    
}
