/*
 * Holds the run configuration in static fields that the rest of the task reads directly. load
 * picks a JSON file under conf by task type, parses it and fills the fields through decode; until
 * then the fields keep their initial values. Omitted keys fall back to defaults, except
 * metaRegion, which must be present.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import common.tuple.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 该类用于定义任务配置
 *
 */

public class TaskConfig {

    private static final Log log = LogFactory.getLog(TaskConfig.class);

    // 执行的线程数
    public static int threadNum;

    // 起始rowKey
    public static String startKey;
    // 结束rowKey
    public static String endKey;

    // 执行日志的文件夹
    public static String logDir;

    // 排除的bucket以及对应的ts(timestamp)
    public static Map<String, Long> excludeBuckets = new HashMap<>();

    // meta表所在的region
    public static String metaRegion;

    // 特殊对象(ts与对象名)
    public static List<Pair<Long, String>> specialObjects;

    /**
     * The path is relative to the working directory: conf/metaMigrate.conf,
     * conf/metaCheckObject.conf or conf/metaCheckMD5.conf.
     */
    public static void load(TaskType mtype) throws IOException, JSONException {
        File configFile = null;
        if (mtype.equals(TaskType.META_MIGRATE)) {
            configFile = new File("conf" + File.separator + "metaMigrate.conf");
        } else if (mtype.equals(TaskType.META_CHECK_OBJECT)) {
            configFile = new File("conf" + File.separator + "metaCheckObject.conf");
        } else if (mtype.equals(TaskType.META_CHECK_MD5)) {
            configFile = new File("conf" + File.separator + "metaCheckMD5.conf");
        }
        try (
                FileInputStream in = new FileInputStream(configFile);
        ) {
            // The whole file is read and decoded as UTF-8 by Bytes.toString before parsing, and
            // the raw text is logged only after decoding succeeds.
            byte[] data = IOUtils.toByteArray(in);
            String configStr = Bytes.toString(data);
            JSONObject jsonObject = new JSONObject(configStr);
            decode(jsonObject);
            log.info("ObjectMetaMigrate config init success, content: \n" + configStr);
        }
    }

    private static void decode(JSONObject jsonObject) throws JSONException, IOException{
        // Defaults are 100 threads and the log directory metaMigrateLogDir; startKey and endKey
        // stay null when absent.
        threadNum = jsonObject.optInt("threadNum", 100);

        startKey = jsonObject.optString("startKey", null);
        endKey = jsonObject.optString("endKey", null);

        // getString throws JSONException when metaRegion is absent, which aborts load.
        metaRegion = jsonObject.getString("metaRegion");

        logDir = jsonObject.optString("logDir", "metaMigrateLogDir");

        // special objects
        JSONArray specialObjectsArray = jsonObject.optJSONArray("specialObjects");
        // Without a specialObjects array the two built-in entries are used, so the list is never
        // null after decode.
        if (specialObjectsArray == null) {
            specialObjects = getDefaultSpecialObjects();
        } else {
            specialObjects = parseSpecialObjects(specialObjectsArray);
        }

        // If no excludeBucketFile is given, excludeBuckets keeps its previous map, which is empty
        // unless an earlier load filled it.
        String excludeBucketFile = jsonObject.optString("excludeBucketFile", null);

        // exclude buckets
        if (excludeBucketFile != null) {
            excludeBuckets = Utils.getExcludeBuckets(excludeBucketFile);
        }
    }

    /**
     * Each element must itself be a two-item array, timestamp then name, e.g. [123, "foo"] becomes
     * Pair(123, "foo"); any other shape throws JSONException.
     */
    private static List<Pair<Long, String>> parseSpecialObjects(JSONArray specialObjectsArray) throws JSONException {
        List<Pair<Long, String>> result = new ArrayList<>();
        int len = specialObjectsArray.length();
        for (int i = 0; i < len; i++) {
            JSONArray object = specialObjectsArray.getJSONArray(i);
            result.add(new Pair<>(object.getLong(0), object.getString(1)));
        }
        return result;
    }

    private static List<Pair<Long, String>> getDefaultSpecialObjects() {
        List<Pair<Long, String>> defaultSpecialObjects = new ArrayList<>();
        defaultSpecialObjects.add(new Pair<>(20000000000000L, "blockBitSet"));
        defaultSpecialObjects.add(new Pair<>(Long.MAX_VALUE - 1, "gw-config"));
        return defaultSpecialObjects;
    }
}
