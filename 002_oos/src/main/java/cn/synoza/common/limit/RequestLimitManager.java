package cn.synoza.common.limit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The request limits in force. Only what RequestLimitUtils' class loading and backoff() reach is
 * written yet: loading and looking up the limits. Taking and giving back permits is not.
 */
public class RequestLimitManager {
    private static volatile Map<String, RequestLimit> limits = new HashMap<>();
    private static long logInterval;
    private static long logSizeLimit;

    /** A later limit of the same key replaces an earlier one. */
    public static void loadLimits(List<RequestLimit> list) {
        Map<String, RequestLimit> m = new HashMap<>();
        for (RequestLimit limit : list) {
            m.put(limit.getKey(), limit);
        }
        limits = m;
    }

    public static RequestLimit getLimitConfig(String key) {
        return limits.get(key);
    }

    public static void setLogInterval(long interval) {
        logInterval = interval;
    }

    public static void setLogSizeLimit(long sizeLimit) {
        logSizeLimit = sizeLimit;
    }

    public static boolean acquire(RequestLimit permit) {
        throw new UnsupportedOperationException("request limits are not enforced yet");
    }

    public static void release() {
        throw new UnsupportedOperationException("request limits are not enforced yet");
    }

    public static long getUsedThreadCount(String scope, String action) {
        throw new UnsupportedOperationException("request limits are not enforced yet");
    }
}
