/*
 * Caps how many requests each owner may have in flight per API type, using caps loaded from a JSON
 * config array. update builds a new owner-to-limit map and swaps it in through the volatile field,
 * then trims the live counters to the owners and types that are still limited. allow counts a
 * request against its cap and rejects it with a 503 SlowDown error once the cap is passed. Callers
 * keep the UserApiLimit that allow returns and hand it to release when the request ends, so the
 * same counter is decremented. Owners and types missing from the config are never counted.
 */
package cn.synoza.oos.common;

import cn.synoza.common.BaseException;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserApiConnectionLimit {
    private static final Log log = LogFactory.getLog(UserApiConnectionLimit.class);

    /**
     * Never written into after it is assigned; update builds a complete map first and then
     * replaces the reference, so a reader sees either the old map or the new one whole.
     */
    private static volatile Map<String, UserApiLimit> USER_API_CONNECTION_LIMIT_MAP = new HashMap<>();
    /**
     * Outlives config swaps, so a request admitted under the old config still finds a counter to
     * decrement; entries are created lazily by computeIfAbsent.
     */
    private static final Map<String, UserApiCurrentConnections> USER_API_CURRENT_CONNECTIONS_MAP = new ConcurrentHashMap<>();

    /**
     * Returns null for an owner with no config, and returns that owner's limits without counting
     * when this type has no cap. Example: cap 2 with two requests in flight, so the third request
     * raises the count to 3; 3 > 2, so the count drops back to 2 and the request is rejected.
     */
    public static UserApiLimit allow(String ownerName, ApiLimitType type) throws BaseException {
        UserApiLimit userApiLimit = USER_API_CONNECTION_LIMIT_MAP.get(ownerName);
        boolean needLimit = Objects.nonNull(userApiLimit) && userApiLimit.getAllLimitType().contains(type);
        if (!needLimit) {
            return userApiLimit;
        }
        UserApiCurrentConnections currentConnections = USER_API_CURRENT_CONNECTIONS_MAP.computeIfAbsent(ownerName, key -> new UserApiCurrentConnections());
        int currentConnection = currentConnections.incrementAndGetCurrentConnection(type);
        if (currentConnection > userApiLimit.getLimitByType(type)) {
            // 被拒绝的请求不会再调用release, 这里要把计数还回去
            currentConnections.decrementCurrentConnection(type);
            throw new BaseException("user connection limit backoff " + ownerName + " - " + type, 503, "SlowDown", "Please reduce your request rate.");
        }
        return userApiLimit;
    }

    // release不考虑用户backoff更新, 更新时USER_API_CONNECTION_LIMIT_MAP会存储新对象, 防止泄漏的连接无法释放
    public static void release(String ownerName, ApiLimitType type, UserApiLimit userApiLimit) {
        boolean needLimit = Objects.nonNull(userApiLimit) && userApiLimit.getAllLimitType().contains(type);
        if (!needLimit) {
            return;
        }
        // If update has dropped this owner in the meantime, an empty holder is created here, and
        // the decrement finds no counter and does nothing.
        UserApiCurrentConnections currentConnections = USER_API_CURRENT_CONNECTIONS_MAP.computeIfAbsent(ownerName, key -> new UserApiCurrentConnections());
        currentConnections.decrementCurrentConnection(type);
    }

    /**
     * A null or empty array removes every limit and counter. Otherwise the map is assigned only
     * after the loop, so an element that is not an object, or a limit that is not an int, is
     * logged and leaves the old limits and counters as they were.
     */
    public static void update(JSONArray jsonArray) {
        if (Objects.isNull(jsonArray) || jsonArray.length() == 0) {
            USER_API_CONNECTION_LIMIT_MAP = new HashMap<>();
            USER_API_CURRENT_CONNECTIONS_MAP.clear();
            return;
        }
        try {
            Map<String, UserApiLimit> tempMap = Maps.newHashMapWithExpectedSize(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                String ownerName = json.optString("ownerName", "");
                if (StringUtils.isBlank(ownerName)) {
                    log.warn("please check BackoffConfig UserApiMaxConnection value! has empty ownerName!!!");
                    continue;
                }
                UserApiLimit limit = new UserApiLimit();
                // Only the keys present become caps. A later entry with the same ownerName
                // replaces the earlier one.
                for (ApiLimitType type : ApiLimitType.values()) {
                    if (json.has(type.getConfigJsonName())) {
                        limit.addLimit(type, json.getInt(type.getConfigJsonName()));
                    }
                }
                tempMap.put(ownerName, limit);
            }
            USER_API_CONNECTION_LIMIT_MAP = tempMap;
            USER_API_CURRENT_CONNECTIONS_MAP.keySet().retainAll(USER_API_CONNECTION_LIMIT_MAP.keySet());
            // 去掉已不再限制的类型的连接计数
            USER_API_CURRENT_CONNECTIONS_MAP.forEach((owner, currentLimit) -> currentLimit.removeUselessType(USER_API_CONNECTION_LIMIT_MAP.get(owner).getAllLimitType()));
            log.info("---update UserApiConnectionLimit---\n "
                    + "USER_API_CONNECTION_LIMIT_MAP : " + USER_API_CONNECTION_LIMIT_MAP + "\n"
                    + "USER_API_CURRENT_CONNECTIONS_MAP : " + USER_API_CURRENT_CONNECTIONS_MAP);
        } catch (Exception e) {
            log.error("UserApiConnectionLimit.update error!!! [jsonArray : " + jsonArray + "]", e);
        }
    }


    public enum ApiLimitType {
        LIST_MULTIPART_UPLOADS("maxListMultipartUploadsConnections"),
        LIST_OBJECTS("maxListObjectsConnections");
        private final String configJsonName; // backoffconfig中对应的json键名

        ApiLimitType(String configJsonName) {
            this.configJsonName = configJsonName;
        }

        public String getConfigJsonName() {
            return configJsonName;
        }
    }

    public static final class UserApiLimit {
        // 连接限制, 未配置的类型默认为Integer.MAX_VALUE
        private final Map<ApiLimitType, Integer> API_LIMIT_MAP = new HashMap<>();

        void addLimit(ApiLimitType type, int limit) {
            API_LIMIT_MAP.put(type, limit);
        }

        /**
         * Returns the map's live key-set view, not a copy; update passes it to retainAll on the
         * counters.
         */
        Collection<ApiLimitType> getAllLimitType() {
            return API_LIMIT_MAP.keySet();
        }

        int getLimitByType(ApiLimitType type) {
            return API_LIMIT_MAP.getOrDefault(type, Integer.MAX_VALUE);
        }


        @Override
        public String toString() {
            return "UserApiLimit{" +
                    "API_LIMIT_MAP=" + API_LIMIT_MAP +
                    '}';
        }
    }

    /**
     * Holds one AtomicInteger per limited type. Concurrent requests from one owner update the
     * counts without locking.
     */
    private static final class UserApiCurrentConnections {
        private final Map<ApiLimitType, AtomicInteger> USER_CURRENT_CONNECTIONS = new ConcurrentHashMap<>();

        void removeUselessType(Collection<ApiLimitType> usableTypes) {
            USER_CURRENT_CONNECTIONS.keySet().retainAll(usableTypes);
        }


        public int incrementAndGetCurrentConnection(ApiLimitType type) {
            return USER_CURRENT_CONNECTIONS.computeIfAbsent(type, key -> new AtomicInteger()).incrementAndGet();
        }

        /**
         * Does nothing when the type has no counter, as after removeUselessType dropped it.
         */
        public void decrementCurrentConnection(ApiLimitType type) {
            AtomicInteger currentConnections = USER_CURRENT_CONNECTIONS.get(type);
            if (Objects.nonNull(currentConnections)) {
                currentConnections.decrementAndGet();
            }
        }

        @Override
        public String toString() {
            return "UserApiCurrentConnections{" +
                    "USER_CURRENT_CONNECTIONS=" + USER_CURRENT_CONNECTIONS +
                    '}';
        }
    }
}
