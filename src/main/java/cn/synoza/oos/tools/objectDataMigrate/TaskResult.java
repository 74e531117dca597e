/*
 * Carries one object's outcome and converts it to and from JSON. getDetails writes message,
 * status, metadata and keys as UTF-8 bytes. parseFromString restores only the keys, objectValue
 * and metadata.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import cn.synoza.oos.ostor.OstorProxy.OstorObjectMeta;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskResult {
    public boolean complete;
    public String objectRowKey;
    public String objectValue;
    public String ostorRowKey;
    public OstorObjectMeta ostorMeta;
    public String message;
    public String status;

    public void parseFromString(String jsonStr) throws JSONException {
        JSONObject object = new JSONObject(jsonStr);
        // optString returns nested objects as JSON text, so the objects written by getDetails come
        // back as strings.
        objectValue = object.optString("objectValue", null);
        objectRowKey = object.optString("objectRowKey", null);
        ostorRowKey = object.optString("ostorRowKey", null);

        String ostorMetaStr = object.optString("ostorMetaStr", null);
        if (ostorMetaStr != null) {
            ostorMeta = new OstorObjectMeta();
            ostorMeta.parseFromJSONString(ostorMetaStr);
        }
    }

    public byte[] getDetails() throws JSONException {
        JSONObject object = new JSONObject();
        if (message != null) {
            object.put("message", message);
        }
        // org.json removes a key put with null, so a null status is omitted.
        object.put("status", status);

        if (ostorMeta != null) {
            JSONObject meta = new JSONObject(ostorMeta.toJSONString());
            object.put("ostorMetaStr", meta);
        }

        if (objectValue != null) {
            // objectValue must hold JSON object text, otherwise this throws JSONException.
            JSONObject objMeta = new JSONObject(objectValue);
            object.put("objectValue", objMeta);
        }

        if (objectRowKey != null) {
            object.put("objectRowKey", objectRowKey);
        }

        if (ostorRowKey != null) {
            object.put("ostorRowKey", ostorRowKey);
        }

        return object.toString().getBytes(StandardCharsets.UTF_8);
    }
}
