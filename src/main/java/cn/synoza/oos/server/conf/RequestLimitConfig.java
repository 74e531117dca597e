/*
 * Keeps RequestLimitUtils in step with a ZooKeeper node. loadAndListen connects once, registers
 * load as the change callback and then calls load itself for the node's current content. Each load
 * parses the node into a fresh instance and hands it over whole, so a node that fails to parse
 * leaves the previous limits in place.
 */
package cn.synoza.oos.server.conf;

import cn.synoza.common.Consts;
import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.conf.RegionHHZConfig;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.limit.LimitType;
import cn.synoza.common.limit.RequestLimit;
import cn.synoza.oos.limit.RequestLimitUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured request limits: a JSON object in the data region's ZooKeeper node
 * /oos/requestLimit/config/&lt;region&gt;, such as {"requestLimits": [{"type": "THREAD_COUNT",
 * "scope": "USER", "action": "ListObjects", "instanceId": "12", "count": 5}], "logInterval":
 * 60000, "logSizeLimit": 100}; an entry without instanceId holds for every instance. While the
 * node is absent only the defaults of RequestLimitAction are in force.
 */
public class RequestLimitConfig {
    private static final Log log = LogFactory.getLog(RequestLimitConfig.class);
    /**
     * Set once the listener exists; it is also the guard that makes loadAndListen act only once.
     */
    private static DValue value;

    private List<RequestLimit> requestLimits;
    /**
     * These defaults are kept when the node or these keys are absent.
     */
    private long logInterval = 60000;
    private long logSizeLimit = 100;

    /** Loads the node into RequestLimitUtils, and again each time it changes. */
    public static synchronized void loadAndListen() {
        // Once listening has succeeded, repeated calls do nothing; after an IOException value
        // stays null, so the next call tries again.
        if (value != null) {
            return;
        }
        try {
            DSyncService dsync = new DSyncService(RegionHHZConfig.getQuorumServers(), RegionHHZConfig.getSessionTimeout());
            value = dsync.listen(getPath(), RequestLimitConfig::load);
        } catch (IOException e) {
            throw new RuntimeException("Create DSyncService failed.", e);
        }
        // Applies the current node without waiting for a change. Because load and this method
        // share the class lock, a callback from another thread waits until value is set.
        load();
    }

    public static String getPath() {
        return "/oos/requestLimit/config/" + DataRegion.getRegion().getName();
    }

    private static synchronized void load() {
        try {
            byte[] data = value.get();
            RequestLimitConfig config = new RequestLimitConfig();
            // With no node, requestLimits stays null and the log settings keep their defaults, and
            // this config still replaces what RequestLimitUtils had.
            if (data != null) {
                JSONObject jo = new JSONObject(new String(data, Consts.CS_UTF8));
                config.logInterval = jo.optLong("logInterval", config.logInterval);
                config.logSizeLimit = jo.optLong("logSizeLimit", config.logSizeLimit);
                JSONArray ja = jo.optJSONArray("requestLimits");
                // A node without requestLimits gives an empty list, not null.
                config.requestLimits = new ArrayList<>();
                for (int i = 0; ja != null && i < ja.length(); i++) {
                    JSONObject limit = ja.getJSONObject(i);
                    // An unknown or missing type, or a missing scope or count, throws. The catch
                    // below logs it, and loadConfig is not reached for this change.
                    config.requestLimits.add(new RequestLimit(LimitType.valueOf(limit.getString("type")),
                            limit.getString("scope"), limit.optString("action", null),
                            limit.optString("instanceId", null), limit.getLong("count")));
                }
            }
            RequestLimitUtils.loadConfig(config);
            log.info("request limits loaded: " + config.requestLimits);
        } catch (Throwable e) {
            log.error("Cannot load the request limits of " + getPath(), e);
        }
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
