package cn.synoza.oos.server.conf;

import cn.synoza.common.limit.RequestLimit;

import java.util.List;

/**
 * The configured request limits. Their source is not written yet: nothing is loaded, so the
 * defaults of RequestLimitAction stay in force.
 */
public class RequestLimitConfig {
    private List<RequestLimit> requestLimits;
    private long logInterval;
    private long logSizeLimit;

    public static void loadAndListen() {
    }

    public List<RequestLimit> getRequestLimits() {
        return requestLimits;
    }

    public long getLogInterval() {
        return logInterval;
    }

    public long getLogSizeLimit() {
        return logSizeLimit;
    }
}
