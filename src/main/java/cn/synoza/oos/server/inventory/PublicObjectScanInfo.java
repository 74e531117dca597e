/*
 * Persists the set of buckets being scanned, with each one's resume marker, as a small JSON file
 * of the form {"scanningBuckets":[{"bucketId":..,"marker":..}]}. PublicObjectScanTask rebuilds and
 * saves the whole list after every change, and PublicObjectScan reads it once at startup to resume
 * scans. Reading and writing are static synchronized on this class, so within the process they
 * never interleave.
 */
package cn.synoza.oos.server.inventory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicObjectScanInfo {

    private static final Log log = LogFactory.getLog(PublicObjectScanInfo.class);

    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String INFO_FILE_PATH = "publicObjectScan/info";

    /**
     * 当前正在处理的bucketId列表，并且包含了当前扫描的位置marker
     */
    public List<BucketInfo> scanningBuckets = new ArrayList<BucketInfo>();

    public static class BucketInfo {

        public Long bucketId;

        public String marker;

        BucketInfo(Long bucketId, String marker) {
            this.bucketId = bucketId;
            // A null marker is stored as an empty string so that the marker key is still written
            // and getString finds it on read.
            this.marker = marker == null ? "" : marker;
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (BucketInfo bucketInfo : scanningBuckets) {
                JSONObject bucketObj = new JSONObject();
                bucketObj.put("bucketId", bucketInfo.bucketId);
                bucketObj.put("marker", bucketInfo.marker);
                jsonArray.put(bucketObj);
            }
            jsonObject.put("scanningBuckets", jsonArray);
        } catch (JSONException e) {
            log.error("Failed to convert PublicObjectScanInfo to json: " + this, e);
        }
        return jsonObject;
    }

    /**
     * On a parse error the returned object keeps an empty list, because the parsed entries are
     * assigned only after the whole array is read.
     */
    public static PublicObjectScanInfo fromJSONObject(String json) {
        PublicObjectScanInfo scanInfo = new PublicObjectScanInfo();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("scanningBuckets");
            List<BucketInfo> scanningBuckets = new ArrayList<PublicObjectScanInfo.BucketInfo>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject bucketObj = jsonArray.getJSONObject(i);
                long bucketId = bucketObj.getLong("bucketId");
                String marker = bucketObj.getString("marker");
                scanningBuckets.add(new BucketInfo(bucketId, marker));
            }
            scanInfo.scanningBuckets = scanningBuckets;
        } catch (JSONException e) {
            log.error("Failed to parse PublicObjectScanInfo from json: " + json, e);
        }
        return scanInfo;
    }

    public void saveToFile() throws IOException {
        String json = this.toJSONObject().toString();
        saveToFile(json);
    }

    /**
     * Replaces the whole file with the given JSON.
     */
    private static synchronized void saveToFile(String json) throws IOException {
        FileUtils.writeStringToFile(new File(INFO_FILE_PATH), json, StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the file is missing or empty, which PublicObjectScan treats as nothing to
     * recover from the file.
     */
    public static synchronized PublicObjectScanInfo readFromFile() throws IOException {
        File file = new File(INFO_FILE_PATH);
        if (!file.exists()) {
            return null;
        }
        String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return PublicObjectScanInfo.fromJSONObject(json);
    }

}
