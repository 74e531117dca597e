/*
 * Carries one object's identity and the messages gathered for each status while it is processed,
 * and converts it to and from a JSON record. recordResult collects messages. getDetails serializes
 * the non-null fields together with the messages for one status. parseFromString restores only
 * bucketName, objectName and md5RowKey.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 该类用于记录每个对象处理的结果
 *
 */
public class TaskResult {

    public String bucketName;
    public String objectName;
    public String md5RowKey;
    public boolean complete;
    public String status;

    // taskInfos的key表示状态, value为该状态下记录的信息
    public Map<String, List<String>> taskInfos = new HashMap<>();

    public void parseFromString(String data) throws JSONException {
        JSONObject details = new JSONObject(data);

        // Absent keys leave these fields null, and getDetails then omits them.
        bucketName = details.optString("bucketName", null);
        objectName = details.optString("objectName", null);
        md5RowKey = details.optString("md5RowKey", null);
    }

    /**
     * Only messages recorded under the given status are included: after recordResult("MISS", "x"),
     * getDetails("MISS") adds "infos":["x"] but getDetails("ERROR") adds none. The result is UTF-8
     * bytes.
     */
    public byte[] getDetails(String status) throws JSONException {
        JSONObject details = new JSONObject();
        if (objectName != null) {
            details.put("objectName", objectName);
        }
        if (bucketName != null) {
            details.put("bucketName", bucketName);
        }
        if (md5RowKey != null) {
            details.put("md5RowKey", md5RowKey);
        }
        if (status != null) {
            details.put("status", status);
        }
        if (taskInfos.get(status) != null) {
            List<String> infos = taskInfos.get(status);
            details.put("infos", infos);
        }
        return details.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void recordResult(String status, String message) {
        // Messages keep their call order, and repeated messages are all kept.
        List<String> statusInfos = taskInfos.computeIfAbsent(status, k -> new ArrayList<>());
        statusInfos.add(message);
    }
}
