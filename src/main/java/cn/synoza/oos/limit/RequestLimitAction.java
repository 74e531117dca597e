/*
 * Declares each limited request action with its built-in default limits and turns them into the
 * RequestLimit list that RequestLimitUtils loads at startup and again on every config reload. Each
 * constant gives the action string used in limit keys, a server-wide thread limit, a per-user
 * thread limit and an optional per-user requests-per-second limit; each non-null value becomes one
 * RequestLimit.
 */
package cn.synoza.oos.limit;

import cn.synoza.common.limit.LimitType;
import cn.synoza.common.limit.RequestLimit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum RequestLimitAction {

    // 所有请求总数
    TOTAL(null, 10000L, 1000L),

    PUT("PutObject", 5000L, 1000L),
    GET("GetObject", 5000L, 1000L),
    DELETE("DeleteObject", 5000L, 1000L),
    POST("PostObject", 5000L, 1000L),
    HEAD("HeadObject", 5000L, 1000L),
    OPTIONS("OptionsObject", 5000L, 1000L),
    /**
     * The fourth value adds a per-user limit of 10 requests per second. Constants built with three
     * values get a null rate and so no rate entry.
     */
    LIST_OBJECTS("ListObjects", 5000L, 1000L, 10L),
    LIST_MULTIPART_UPLOADS("ListMultipartUploads", 5000L, 1000L, 10L),
    DELETE_MULTIPLE_OBJECTS("DeleteMultipleObjects", 5000L, 1000L),
    GW_DELETE_MULTIPLE_OBJECTS("GWDeleteMultipleObjects", 5000L, 1000L),
    ;

    /**
     * Keyed by the constant name such as "GET", not by the action string: getByName("GetObject")
     * returns null.
     */
    private static final Map<String, RequestLimitAction> ENUM_MAP = new HashMap<>();

    private final String action;
    private final Long serverThreadLimit;
    private final Long userThreadLimit;
    private final Long userRpsLimit;

    static {
        for (RequestLimitAction limitAction : values()) {
            ENUM_MAP.put(limitAction.name(), limitAction);
        }
    }

    RequestLimitAction(String action, Long serverThreadLimit, Long userThreadLimit, Long userRpsLimit) {
        this.action = action;
        this.serverThreadLimit = serverThreadLimit;
        this.userThreadLimit = userThreadLimit;
        this.userRpsLimit = userRpsLimit;
    }
    
    RequestLimitAction(String action, Long serverThreadLimit, Long userThreadLimit) {
        this(action, serverThreadLimit, userThreadLimit, null);
    }

    public String getAction() {
        return action;
    }

    /**
     * For example, PUT yields a server THREAD_COUNT entry of 5000 and a user THREAD_COUNT entry of
     * 1000, while LIST_OBJECTS yields these two entries plus a user REQUEST_PER_SECOND entry of
     * 10.
     */
    public static List<RequestLimit> getDefaultLimits() {
        List<RequestLimit> limits = new ArrayList<>();
        for (RequestLimitAction limitAction : values()) {
            if (limitAction.serverThreadLimit != null) {
                limits.add(new RequestLimit(LimitType.THREAD_COUNT, RequestLimitUtils.SCOPE_SERVER, limitAction.getAction(), null, limitAction.serverThreadLimit));
            }
            if (limitAction.userThreadLimit != null) {
                limits.add(new RequestLimit(LimitType.THREAD_COUNT, RequestLimitUtils.SCOPE_USER, limitAction.getAction(), null, limitAction.userThreadLimit));
            }
            if (limitAction.userRpsLimit != null) {
                limits.add(new RequestLimit(LimitType.REQUEST_PER_SECOND, RequestLimitUtils.SCOPE_USER, limitAction.getAction(), null, limitAction.userRpsLimit));
            }
        }
        return limits;
    }

    public static RequestLimitAction getByName(String name) {
        return ENUM_MAP.get(name);
    }
}
