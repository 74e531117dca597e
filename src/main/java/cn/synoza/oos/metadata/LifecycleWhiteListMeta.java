/*
 * Holds a whitelisted bucket's lifecycle rules and the times they took effect and ended, stored as
 * one JSON value. getValue writes the owner, bucket, both times and each rule's prefix, status,
 * days and optional expiration date, and readFields reads back exactly those keys and marks the
 * entry as existing. The same value is stored under getRowKey for the current entry and under
 * getHistoryRowKey once an end time is set.
 */
package cn.synoza.oos.metadata;

import cn.synoza.oos.s3model.BucketLifecycleConfiguration.Rule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucket on the lifecycle whitelist with the rules imported for it. The current entry's row is
 * the bucket name; a replaced or removed entry goes to the history table under
 * "bucketName/startEffectiveTime" with its end time.
 */
public class LifecycleWhiteListMeta {
    private long ownerId;
    private String bucketName;
    private List<Rule> ruleList = new ArrayList<>();
    /**
     * This defaults to the moment of construction, so a new entry's history key uses its creation
     * time until readFields replaces it with the stored start.
     */
    private long startEffectiveTime = System.currentTimeMillis();
    private long endEffectiveTime;
    /** Set when the entry was read from the table. */
    private boolean exist;

    public LifecycleWhiteListMeta(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * The list is kept as the caller's own object, and getRuleList hands out that same list.
     */
    public LifecycleWhiteListMeta(long ownerId, String bucketName, List<Rule> ruleList) {
        this.ownerId = ownerId;
        this.bucketName = bucketName;
        this.ruleList = ruleList;
    }

    public byte[] getRowKey() {
        return Bytes.toBytes(bucketName);
    }

    public byte[] getHistoryRowKey() {
        // For example, bucket "logs" with start 5000 gives "logs/5000", so each replaced entry of
        // a bucket gets its own history row.
        return Bytes.toBytes(bucketName + "/" + startEffectiveTime);
    }

    /**
     * A JSON failure here surfaces as an unchecked IllegalStateException rather than an
     * IOException. endEffectiveTime is written as 0 until setEndEffectiveTime is called.
     */
    public byte[] getValue() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("ownerId", ownerId);
            jo.put("bucketName", bucketName);
            jo.put("startEffectiveTime", startEffectiveTime);
            jo.put("endEffectiveTime", endEffectiveTime);
            JSONArray rules = new JSONArray();
            for (Rule rule : ruleList) {
                JSONObject r = new JSONObject();
                // A null prefix is dropped by put, and readFields' optString with a null default
                // returns it as null.
                r.put("prefix", rule.getPrefix());
                r.put("status", rule.getStatus());
                r.put("days", rule.getExpirationInDays());
                // The date is stored as epoch milliseconds and only when present, matching the
                // has("date") check in readFields.
                if (rule.getExpirationDate() != null) {
                    r.put("date", rule.getExpirationDate().getTime());
                }
                rules.put(r);
            }
            jo.put("rules", rules);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Every key except prefix and date is required. A missing key raises an IOException before
     * exist is set, so exist is true only after a complete parse.
     */
    public void readFields(byte[] data) throws IOException {
        try {
            JSONObject jo = new JSONObject(Bytes.toString(data));
            ownerId = jo.getLong("ownerId");
            bucketName = jo.getString("bucketName");
            startEffectiveTime = jo.getLong("startEffectiveTime");
            endEffectiveTime = jo.getLong("endEffectiveTime");
            ruleList = new ArrayList<>();
            JSONArray rules = jo.getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.getJSONObject(i);
                Rule rule = new Rule();
                rule.setPrefix(r.optString("prefix", null));
                rule.setStatus(r.getString("status"));
                rule.setExpirationInDays(r.getInt("days"));
                if (r.has("date")) {
                    rule.setExpirationDate(new Date(r.getLong("date")));
                }
                ruleList.add(rule);
            }
            exist = true;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public boolean getExist() {
        return exist;
    }

    public String getBucketName() {
        return bucketName;
    }

    public long getStartEffectiveTime() {
        return startEffectiveTime;
    }

    public void setEndEffectiveTime(long endEffectiveTime) {
        this.endEffectiveTime = endEffectiveTime;
    }

    public List<Rule> getRuleList() {
        return ruleList;
    }
}
