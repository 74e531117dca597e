/*
 * Holds the bucket inventory settings as static fields: defaults are set first, then overwritten
 * from a JSON document kept at a region-specific node of a DSyncService. The static initializer
 * registers a change listener on that node and also reads it once when the class loads. Each read
 * parses the bytes under the class lock and copies only the keys present, so a missing key keeps
 * its previous or default value. Callers read the values through static getters, some of which
 * turn minute settings into milliseconds.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.common.Consts;
import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.conf.RegionHHZConfig;
import cn.synoza.common.dsync.DListener;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.OosZKNode;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryConfig {
    private final static Log log = LogFactory.getLog(InventoryConfig.class);

    public static final int DEFAULT_BUCKET_INVENTORY_RULE_LIMIT = 10;

    private static final int DEFAULT_SCAN_MAX_RETRY_TIMES = 30;
    private static final int DEFAULT_BATCH_READ_KEYS = 1000;
    private static final int DEFAULT_SLOW_SCAN_THRESHOLD_MS = 5000;
    private static final int DEFAULT_START_EXPORT_OCLOCK = 0;

    /**
     * Created once in the static initializer and used only to listen on the config node.
     */
    private static final DSyncService dsync;

    private static int exportThreadCount;
    private static String exportFilePath;
    private static int checkPeriod;
    private static int taskExpireTime;
    private static int scanMaxRetryTimes;
    private static int batchReadKeys;
    private static int slowScanThresholdMs;
    private static int updateStatusPeriod;
    private static int uploadMaxRetryTimes;
    private static int uploadThreadCount;
    private static long exportFileMaxLines;
    private static int inventoryRuleLimit;
    private static int exportStartOClock;  //  0 - 23

    /**
     * Stays null until a document containing a metaRegions key has been applied.
     */
    private static String[] metaRegions;

    /**
     * Handle on the watched node; both the change listener and the initial load call get() on it
     * to fetch the current bytes.
     */
    private static DValue value;

    static {
        try {
            // A connection failure is rethrown unchecked, so the class fails to initialize rather
            // than running without a config source.
            dsync = new DSyncService(RegionHHZConfig.getQuorumServers(), RegionHHZConfig.getSessionTimeout());
        } catch (IOException e) {
            throw new RuntimeException("Create DSyncService failed.", e);
        }

        /**
         * The default params.
         */
        exportThreadCount = 10;
        exportFilePath = "inventoryFiles";
        checkPeriod = 30;
        taskExpireTime = 30;
        scanMaxRetryTimes = DEFAULT_SCAN_MAX_RETRY_TIMES;
        batchReadKeys = DEFAULT_BATCH_READ_KEYS;
        slowScanThresholdMs = DEFAULT_SLOW_SCAN_THRESHOLD_MS;
        updateStatusPeriod = 10;
        uploadMaxRetryTimes = 5;
        uploadThreadCount = 20;
        exportFileMaxLines = 1_000_000;
        inventoryRuleLimit = DEFAULT_BUCKET_INVENTORY_RULE_LIMIT;
        exportStartOClock = DEFAULT_START_EXPORT_OCLOCK;

        // The path is built from the current data region's name, so each region watches its own
        // document; every change notification re-applies the whole document.
        value = dsync.listen(OosZKNode.getInventoryConfigPath(DataRegion.getRegion().getName()), new DListener() {
            @Override
            public void onChanged() {
                try {
                    // Locks the class object, which the initial load below also locks, so the two
                    // never interleave their field writes.
                    synchronized (InventoryConfig.class) {
                        byte[] data = value.get();
                        deserialize(InventoryConfig.class, data);
                    }
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
        });

        // Loads once at startup, after the listener is registered; if this fails, the defaults set
        // above stay in effect.
        try {
            synchronized (InventoryConfig.class) {
                byte[] data = value.get();
                deserialize(InventoryConfig.class, data);
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Null data, such as an empty node, changes nothing. Keys are applied one at a time, so if a
     * later key has the wrong type, earlier keys stay updated and a RuntimeException is thrown.
     */
    private static void deserialize(Class<?> clazz, byte[] data) {
        if (data == null) {
            return;
        }
        try {
            // Decodes the bytes as UTF-8; if the text is not a JSON object, parsing throws and the
            // error is wrapped below.
            String v = new String(data, 0, data.length, Consts.CS_UTF8);
            JSONObject jo = new JSONObject(v);
            if (jo.has("exportThreadCount")) {
                exportThreadCount = jo.getInt("exportThreadCount");
            }
            if (jo.has("exportFileMaxLines")) {
                exportFileMaxLines = jo.getLong("exportFileMaxLines");
            }
            if(jo.has("checkPeriod")) {
                checkPeriod = jo.getInt("checkPeriod");
            }
            if(jo.has("taskExpireTime")) {
                taskExpireTime = jo.getInt("taskExpireTime");
            }
            if (jo.has("scanMaxRetryTimes")) {
                scanMaxRetryTimes = jo.getInt("scanMaxRetryTimes");
            }
            if (jo.has("batchReadKeys")) {
                batchReadKeys = jo.getInt("batchReadKeys");
            }
            if (jo.has("slowScanThresholdMs")) {
                slowScanThresholdMs = jo.getInt("slowScanThresholdMs");
            }
            if (jo.has("uploadMaxRetryTimes")) {
                uploadMaxRetryTimes = jo.getInt("uploadMaxRetryTimes");
            }
            if (jo.has("uploadThreadCount")) {
                uploadThreadCount = jo.getInt("uploadThreadCount");
            }
            if (jo.has("updateStatusPeriod")) {
                updateStatusPeriod = jo.getInt("updateStatusPeriod");
            }
            if (jo.has("inventoryRuleLimit")) {
                inventoryRuleLimit = jo.getInt("inventoryRuleLimit");
            }
            if (jo.has("exportStartOClock")) {
                exportStartOClock = jo.getInt("exportStartOClock");
            }
            // The whole array is replaced with a fresh copy of the strings; an empty JSON array
            // yields an empty array, not null.
            if (jo.has("metaRegions")) {
                JSONArray array = jo.getJSONArray("metaRegions");
                String[] regions = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    regions[i] = array.getString(i);
                }
                metaRegions = regions;
            }
            // Logs the raw document that was received, then the full merged state through print().
            log.info("Now the data of bucket inventory config is:" + System.getProperty("line.separator") + jo);
            log.info("The data of bucket inventory config has changed. ");
            print();
        } catch (Exception e) {
            throw new RuntimeException("Deserialize Error", e);
        }
    }

    public static int getExportThreadCount() {
        return exportThreadCount;
    }

    public static String getExportFilePath() {
        return exportFilePath;
    }

    /**
     * Stored in minutes; the default 30 gives 30 * 60 * 1000 = 1,800,000 ms, computed in int and
     * then widened to long.
     */
    public static long getCheckPeriodMs() {
        return checkPeriod * 60 * 1000;
    }

    public static long getTaskExpireTimeMs() {
        return taskExpireTime * 60 * 1000;
    }

    public static long getExportFileMaxLines() {
        return exportFileMaxLines;
    }

    public static int getInventoryRuleLimit() {
        return inventoryRuleLimit;
    }

    public static int getUploadMaxRetryTimes() {
        return uploadMaxRetryTimes;
    }

    /**
     * The default 10 minutes gives 600,000 ms.
     */
    public static int getUpdateStatusPeriodMs() {
        return updateStatusPeriod * 60 * 1000;
    }

    public static int getUploadThreadCount() {
        return uploadThreadCount;
    }

    public static int getExportStartOClock() {
        return exportStartOClock;
    }

    public static int getBatchReadKeys() {
        return batchReadKeys;
    }

    public static int getScanMaxRetryTimes() {
        return scanMaxRetryTimes;
    }

    public static int getSlowScanThresholdMs() {
        return slowScanThresholdMs;
    }

    /**
     * Returns the stored array itself, not a copy; it is null if no document has set it.
     */
    public static String[] getMetaRegions() {
        return metaRegions;
    }

    /**
     * Logs every current value on one line; metaRegions goes through Arrays.toString, which prints
     * "null" while unset.
     */
    static void print() {
        String msg = "InventoryConfig{" +
                "exportThreadCount=" + exportThreadCount +
                ", exportFilePath='" + exportFilePath + '\'' +
                ", checkPeriod=" + checkPeriod +
                ", taskExpireTime=" + taskExpireTime +
                ", updateStatusPeriod=" + updateStatusPeriod +
                ", scanMaxRetryTimes=" + scanMaxRetryTimes +
                ", batchReadKeys=" + batchReadKeys +
                ", slowScanThresholdMs=" + slowScanThresholdMs +
                ", uploadMaxRetryTimes=" + uploadMaxRetryTimes +
                ", uploadThreadCount=" + uploadThreadCount +
                ", exportFileMaxLines=" + exportFileMaxLines +
                ", inventoryRuleLimit=" + inventoryRuleLimit +
                ", exportStartOClock=" + exportStartOClock +
                ", metaRegions=" + Arrays.toString(metaRegions) +
                '}';
        log.info(msg);
    }
}
