package cn.synoza.common.limit;

/**
 * A limit of one type in a scope ("SERVER", "USER", "REQUEST"), for one action and one instance
 * (an owner id) or for all when null; also a permit of count to take against such a limit.
 */
public class RequestLimit {
    private final LimitType type;
    private final String scope;
    private final String action;
    private final String instanceId;
    private final Long count;

    public RequestLimit(LimitType type, String scope, String action, String instanceId, Long count) {
        this.type = type;
        this.scope = scope;
        this.action = action;
        this.instanceId = instanceId;
        this.count = count;
    }

    public RequestLimit(LimitType type, String scope, long count) {
        this(type, scope, null, null, count);
    }

    public RequestLimit(LimitType type, String scope, String instanceId, long count) {
        this(type, scope, null, instanceId, count);
    }

    public static String getKey(LimitType type, String scope, String action, String instanceId) {
        return type + "/" + scope + "/" + action + "/" + instanceId;
    }

    public String getKey() {
        return getKey(type, scope, action, instanceId);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return getKey() + "=" + count;
    }

    public LimitType getType() {
        return type;
    }
}
