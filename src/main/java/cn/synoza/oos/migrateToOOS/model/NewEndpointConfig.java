/*
 * Loads a list of target data regions from a JSON array in the endpoints config file and returns
 * them in file order. A missing file or one over 1048576 bytes yields an empty list rather than an
 * error. Each entry is validated in turn and its endpoint is probed over HTTP before an
 * OOSDataRegion is built. The first invalid or unreachable entry aborts the whole load with
 * IllegalArgumentException, so callers never get a partial list.
 */
package cn.synoza.oos.migrateToOOS.model;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.common.OOSEndpoints;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewEndpointConfig {
    private static final Log log;
    
    static {
        // The log4j.log.app property is set before the logger is obtained, so it is already
        // present when logging is set up for this class.
        System.setProperty("log4j.log.app", "migrate");
        log = LogFactory.getLog(NewEndpointConfig.class);
    }

    private static final String DATA_REGION_NAME = "dataRegion";  // 数据池所属的资源池名称。
    /*
     * 配置文件里，数据池类型。取值示例：
     * <li> <code>V6</code>: V6数据池 </li>
     */
    private static final String OOS_POOL_TYPE = "type";
    private static final String ENDPOINT = "endpoint";
    
    /**
     * Returns a new list on every call; nothing is cached, so each call rereads the file and
     * probes every endpoint again.
     */
    public static List<OOSEndpoints.OOSDataRegion> loadFromConfig() throws IOException {
        List<OOSEndpoints.OOSDataRegion> dataRegions = new LinkedList<>();

        File file = new File(Consts.ENDPOINTS_CONFIG_PATH);
        if (!file.exists()) {
            log.info("Endpoint config file not exist.");
            return dataRegions;
        }

        // 配置文件大于1MB时忽略
        if (file.length() > 1048576L) {
            log.error("Config file too big, ignore. size: " + file.length());
            return dataRegions;
        }

        try {
            byte[] data = Files.readAllBytes(file.toPath());
            // The bytes are decoded as UTF-8 and the top level must be a JSON array; any other
            // shape raises JSONException, which becomes IllegalArgumentException below.
            JSONArray array = new JSONArray(new String(data, Consts.CS_UTF8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                // Both type and endpoint are required; the check runs before any value is read, so
                // a missing key is reported by name instead of as a JSON error.
                if (!object.has(OOS_POOL_TYPE)) {
                    throw new IllegalArgumentException(String.format("The argument of %s is not found in %s.", OOS_POOL_TYPE, "newEndpoint.conf"));
                } else if (!object.has(ENDPOINT)) {
                    throw new IllegalArgumentException(String.format("The argument of %s is not found in %s.", ENDPOINT, "newEndpoint.conf"));
                }

                String poolType = object.getString(OOS_POOL_TYPE);
                OOSEndpoints.OOSPoolType oosPoolType = null;
                // Any failure of parse is logged with the offending JSON and rethrown as
                // IllegalArgumentException without the original cause.
                try {
                    oosPoolType = OOSEndpoints.OOSPoolType.parse(poolType);
                } catch (Exception e) {
                    log.error("Invalid pool type: " + poolType + ". JSON: " + object);
                    throw new IllegalArgumentException(String.format("The %s is invalid.", OOS_POOL_TYPE));
                }

                String regionName = null;
                // Only V6 entries need a non-blank dataRegion; for other types regionName stays
                // null, and a dataRegion present there is only logged and then ignored.
                if (oosPoolType == OOSEndpoints.OOSPoolType.POOL_V6) {
                    if (!object.has(DATA_REGION_NAME)) {
                        log.error("Missing data region. JSON: " + object);
                        throw new IllegalArgumentException("When the value of type is V6, the dataRegion must exist.");
                    }

                    regionName = object.getString(DATA_REGION_NAME);
                    if (StringUtils.isBlank(regionName)) {
                        throw new IllegalArgumentException(String.format("The %s is invalid.", DATA_REGION_NAME));
                    }
                } else {
                    if (object.has(DATA_REGION_NAME)) {
                        log.error("When the value of type is not V6, the dataRegion cannot exist.");
                    }
                }

                String endpoint = object.getString(ENDPOINT);
                if (StringUtils.isBlank(endpoint)) {
                    throw new IllegalArgumentException(String.format("The %s is invalid.", ENDPOINT));
                }
                // Probing happens during loading, so a single unreachable endpoint fails the
                // entire load.
                checkEndPointReachable(endpoint);

                OOSEndpoints.OOSDataRegion oosDataRegion = new OOSEndpoints.OOSDataRegion(regionName, oosPoolType, endpoint);
                log.info("Load from config. " + oosDataRegion);
                dataRegions.add(oosDataRegion);
            }
        } catch (IOException e) {
            throw new IOException(String.format("Load %s fail.", "newEndpoint.conf"), e);
        } catch (JSONException e) {
            throw new IllegalArgumentException(String.format("The %s is not a valid JSON.", "newEndpoint.conf"), e);
        }

        return dataRegions;
    }

    /**
     * Treats the endpoint as reachable if connect() finishes within the 3000 ms timeouts; no
     * response is read. Any exception, including a malformed URL, becomes
     * IllegalArgumentException, and the connection is disconnected in every case.
     */
    private static void checkEndPointReachable(String endpoint) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();
        } catch (Exception e) {
            log.info("Failed to connect to " + endpoint, e);
            throw new IllegalArgumentException("Unable to execute HTTP request: " + endpoint, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
