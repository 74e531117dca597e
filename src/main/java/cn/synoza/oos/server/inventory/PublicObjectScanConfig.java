/*
 * Holds the scan settings as static fields and keeps them in step with a JSON document stored in a
 * distributed sync node for the current data region. The static block connects, registers a
 * listener that reloads on every change, then loads once, so first use of any getter waits for
 * that load. loadConfig copies each JSON key onto the static field of the same name by reflection,
 * then resizes the scan pool in PublicObjectScan. The getters just return the current values.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.common.conf.RegionHHZConfig;
import cn.synoza.common.dsync.DListener;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.OosZKNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫描配置
 */
public class PublicObjectScanConfig {

    private static final Log log = LogFactory.getLog(OOSConfig.class);

    private static DSyncService dsync;
    
    /**
     * Handle to the listened node; loadConfig reads its current bytes.
     */
    private static DValue value;
    
    /**
     * Empty until configured, in which case PublicObjectScan selects no events.
     */
    private static List<String> metaRegions = new ArrayList<String>();

    /**
     * Milliseconds between event passes.
     */
    private static long eventScanInterval = 60000;

    private static int objectScanMaxThread = 1;

    /**
     * Objects per second that one scan task may list; see PublicObjectScanTask.speedLimit.
     */
    private static int objectScanSpeedLimit = 1000;

    private static String uploadProtocol = "https";

    private static String uploadHost;

    private static int uploadPort = 443;

    private static String uploadBucket;

    private static String uploadFolder;
    
    private static String uploadAk;
    
    private static String uploadSk;
    
    private static int historyObjectUrlUploadInterval = 5;
    
    private static int newObjectUrlUploadInterval = 60;
    
    private static int uploadFileSizeLimit = 10;
    
    private static boolean enableNewObjectScan = true; 

    static {
        try {
            dsync = new DSyncService(RegionHHZConfig.getQuorumServers(), RegionHHZConfig.getSessionTimeout());
        } catch (IOException e) {
            // Rethrown as unchecked so that class initialization fails instead of running with no
            // config source.
            throw new RuntimeException("Create DSyncService failed.", e);
        }
        value = dsync.listen(OosZKNode.getPublicObjectScanConfigPath(DataRegion.getRegion().getName()), new DListener(){
            @Override
            public void onChanged() {
                loadConfig();
            }
        });
        loadConfig();
    }

    private PublicObjectScanConfig() {
    }

    /**
     * Synchronized so a change notification and the initial load never write fields at the same
     * time. Keys absent from the JSON leave fields at their defaults or earlier values, and null
     * node data keeps everything as it was.
     */
    private static synchronized void loadConfig() {
        try {
            byte[] data = value.get();
            if (data == null) {
                log.error("PublicObjectScanConfig zk data is null, use default config.");
                return;
            }
            Class<?> clazz = PublicObjectScanConfig.class;
            Field[] fields = clazz.getDeclaredFields();
            String config = new String(data);
            JSONObject json = new JSONObject(config);
            // A second copy is parsed only for logging, with uploadSk removed so it is not written
            // to the log.
            JSONObject logged = new JSONObject(config);
            logged.remove("uploadSk");
            log.info("PublicObjectScanConfig loadConfig : " + logged);
            for (Field field : fields) {
                field.setAccessible(true);
                // Matching is by field name only. An exception while setting one field ends the
                // loop with earlier fields already updated, and is logged below.
                if (json.has(field.getName())) {
                    String fieldName = field.getName();
                    Object fieldValue = json.get(fieldName);
                    // JSON arrays are copied element by element into a new ArrayList; for example,
                    // ["r1","r2"] becomes a two-element list for metaRegions.
                    if (List.class.isAssignableFrom(field.getType())) {
                        JSONArray jsonArray = (JSONArray) fieldValue;
                        List<Object> list = new ArrayList<Object>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            list.add(jsonArray.get(i));
                        }
                        field.set(clazz, list);
                    } else {
                        // Other values are set as parsed, so their JSON type must be assignable to
                        // the field type or field.set throws.
                        field.set(clazz, fieldValue);
                    }
                }
            }
            // Applies a changed objectScanMaxThread to the running pool.
            PublicObjectScan.setBucketScanThreadPool();
        } catch (Throwable e) {
            log.error("PublicObjectScanConfig loadConfig failed.", e);
        }
    }

    public static List<String> getMetaRegions() {
        return metaRegions;
    }

    public static long getEventScanInterval() {
        return eventScanInterval;
    }

    public static int getObjectScanMaxThread() {
        return objectScanMaxThread;
    }

    public static int getObjectScanSpeedLimit() {
        return objectScanSpeedLimit;
    }

    public static String getUploadProtocol() {
        return uploadProtocol;
    }

    public static String getUploadHost() {
        return uploadHost;
    }

    public static int getUploadPort() {
        return uploadPort;
    }

    public static String getUploadBucket() {
        return uploadBucket;
    }

    public static String getUploadFolder() {
        return uploadFolder;
    }
    
    public static String getUploadAk() {
        return uploadAk;
    }
    
    public static String getUploadSk() {
        return uploadSk;
    }
    
    public static int getHistoryObjectUrlUploadInterval() {
        return historyObjectUrlUploadInterval;
    }
    
    public static int getNewObjectUrlUploadInterval() {
        return newObjectUrlUploadInterval;
    }
    
    public static int getUploadFileSizeLimit() {
        return uploadFileSizeLimit;
    }

    public static boolean isEnableNewObjectScan() {
        return enableNewObjectScan;
    }
    
}
