/*
 * Holds a bucket's acceleration status and IP whitelist and turns it into, or back from, JSON
 * bytes stored under a row keyed by the MD5 of the bucket name. getRow builds that key and write
 * serializes the three fields. readFields overwrites only the fields present in the data. copy
 * duplicates another instance.
 */
package cn.synoza.oos.metadata;

import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存放桶和加速IP的关系，以bucket的md5为主键
 */
public class AccelerateMeta {
    public String bucketName; //桶名称
    public String status; //加速状态
    public List<String> ipWhiteList;  //ip白名单

    public AccelerateMeta(String bucketName, String status, List<String> ipWhiteList) {
        this.bucketName = bucketName;
        this.status = status;
        this.ipWhiteList = ipWhiteList;
    }

    /**
     * The row is the MD5 hex string of bucketName as bytes, so the same bucket name always maps to
     * the same row whatever its status or whitelist.
     */
    public byte[] getRow() {
        return Bytes.toBytes(MD5Hash.digest(this.bucketName).toString());
    }

    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("bucketName", bucketName);
            jo.put("status", status);
            jo.put("ipWhiteList", ipWhiteList);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Null data returns without touching any field, and keys missing from the JSON leave the
     * current values in place.
     */
    public void readFields(byte[] data) throws IOException {
        try {
            if (null == data) {
                return;
            }
            String str = Bytes.toString(data);
            JSONObject jo = new JSONObject(str);

            if (jo.has("bucketName")) {
                this.bucketName = jo.getString("bucketName");
            }

            if (jo.has("status")) {
                this.status = jo.getString("status");
            }

            if (jo.has("ipWhiteList")) {
                JSONArray ja = jo.getJSONArray("ipWhiteList");
                // an empty list is stored as null
                this.ipWhiteList = ja.length() > 0 ? new ArrayList<String>() : null;
                // With an empty array this loop runs zero times, so the null list set just above
                // is never dereferenced.
                for (int i = 0; i < ja.length(); i++) {
                    this.ipWhiteList.add(ja.getString(i));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void copy(AccelerateMeta value) {
        this.bucketName = value.bucketName;
        this.status = value.status;
        // The whitelist goes into a new list so that adding or removing entries on one instance
        // does not change the other; the strings themselves are shared.
        this.ipWhiteList = value.ipWhiteList == null ? null : new ArrayList<String>(value.ipWhiteList);
    }
}
