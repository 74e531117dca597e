package cn.synoza.common.limit;

import com.google.common.util.concurrent.RateLimiter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The request limits in force, and the permits taken against them. A permit is governed by the
 * limit of its own key, else by the limit of the same type, scope and action for every instance
 * (instanceId null), and counted per its own key: a thread-count permit is held until the thread
 * calls release(), a requests-per-second permit is spent. Refusals are logged once per log
 * interval (ms), at most log-size-limit keys at a time.
 */
public class RequestLimitManager {
    private static final Log log = LogFactory.getLog(RequestLimitManager.class);
    private static volatile Map<String, RequestLimit> limits = new HashMap<>();
    private static long logInterval;
    private static long logSizeLimit;

    private static final Map<String, AtomicLong> used = new ConcurrentHashMap<>();
    private static final Map<String, RateLimiter> rates = new ConcurrentHashMap<>();
    private static final ThreadLocal<List<RequestLimit>> held = ThreadLocal.withInitial(ArrayList::new);
    private static final Map<String, Long> refused = new HashMap<>();
    private static long lastLog = System.currentTimeMillis();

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

    /** True when the permit is within its limit (or has none); false, taking nothing, when not. */
    public static boolean acquire(RequestLimit permit) {
        String key = permit.getKey();
        RequestLimit limit = limits.get(key);
        if (limit == null && permit.getInstanceId() != null) {
            limit = limits.get(key.substring(0, key.length() - permit.getInstanceId().length()) + null);
        }
        if (limit == null || permit.getType() == LimitType.BANDWIDTH) {
            return true;
        }
        long max = limit.getCount();
        boolean acquired;
        if (permit.getType() == LimitType.REQUEST_PER_SECOND) {
            RateLimiter rate = rates.computeIfAbsent(key, k -> RateLimiter.create(Math.max(max, 1)));
            if (max > 0 && rate.getRate() != max) {
                rate.setRate(max);
            }
            acquired = max > 0 && rate.tryAcquire(permit.getCount().intValue());
        } else {
            AtomicLong count = used.computeIfAbsent(key, k -> new AtomicLong());
            acquired = count.addAndGet(permit.getCount()) <= max;
            if (acquired) {
                held.get().add(permit);
            } else {
                count.addAndGet(-permit.getCount());
            }
        }
        if (!acquired) {
            logRefused(key);
        }
        return acquired;
    }

    /** Gives back every thread-count permit the current thread holds. */
    public static void release() {
        List<RequestLimit> permits = held.get();
        for (RequestLimit permit : permits) {
            used.get(permit.getKey()).addAndGet(-permit.getCount());
        }
        permits.clear();
    }

    public static long getUsedThreadCount(String scope, String action) {
        AtomicLong count = used.get(RequestLimit.getKey(LimitType.THREAD_COUNT, scope, action, null));
        return count == null ? 0 : count.get();
    }

    private static synchronized void logRefused(String key) {
        refused.merge(key, 1L, Long::sum);
        long now = System.currentTimeMillis();
        if (now - lastLog >= logInterval) {
            StringBuilder sb = new StringBuilder("refused permits in the last " + (now - lastLog) + " ms:");
            Iterator<Map.Entry<String, Long>> it = refused.entrySet().iterator();
            for (int i = 0; i < logSizeLimit && it.hasNext(); i++) {
                Map.Entry<String, Long> e = it.next();
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
            log.warn(sb);
            refused.clear();
            lastLog = now;
        }
    }
}
