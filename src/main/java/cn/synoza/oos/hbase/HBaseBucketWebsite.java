package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.BucketWebsiteMeta;

import common.tuple.Triple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bucket website table, family fy. A website row is keyed by its host and holds the JSON
 * {bucket, host, protocol, tag, createTime} in fy:v. The table also holds rows of other forms
 * (keyed by an 8-byte bucket id, or "BUCKET_REF|..."), which list skips.
 */
public class HBaseBucketWebsite {
    private static final byte[] FAMILY_NAME = Bytes.toBytes("fy");
    private static final byte[] COLUMN_NAME = Bytes.toBytes("v");

    public static String getTableName() {
        return "oos-bucketWebsite";
    }

    public static void insert(HTableInterface table, BucketWebsiteMeta website) throws IOException {
        JSONObject jo = new JSONObject();
        jo.put("bucket", website.bucket);
        jo.put("host", website.host);
        jo.put("protocol", website.protocol);
        jo.put("tag", website.tag);
        jo.put("createTime", website.createTime.getTime());
        HBaseUtil.put(table, Bytes.toBytes(website.host), FAMILY_NAME, COLUMN_NAME, Bytes.toBytes(jo.toString()), -1);
    }

    /**
     * Website rows whose host starts with prefix, from marker on, at most max of them. first is
     * the marker of the next page (its row key as Bytes.toStringBinary writes it, since the table
     * also holds binary bucket-id keys) and second whether there is one.
     */
    public static Triple<String, Boolean, List<BucketWebsiteMeta>> list(HTableInterface table, String prefix,
            String marker, int max) throws IOException {
        byte[] start = marker == null || marker.compareTo(prefix) < 0 ? Bytes.toBytes(prefix) : Bytes.toBytesBinary(marker);
        Result[] results = HBaseUtil.scan(table, Bytes.toBytes(prefix), start,
                Bytes.toBytes(prefix + '\uffff'), FAMILY_NAME, COLUMN_NAME, max + 1, max + 1, 1);
        List<BucketWebsiteMeta> websites = new ArrayList<BucketWebsiteMeta>();
        for (int i = 0; i < results.length && i < max; i++) {
            JSONObject jo;
            try {
                jo = new JSONObject(Bytes.toString(results[i].getValue(FAMILY_NAME, COLUMN_NAME)));
            } catch (JSONException e) {
                continue; // not a website row
            }
            if (!jo.has("host"))
                continue;
            BucketWebsiteMeta website = new BucketWebsiteMeta();
            website.bucket = jo.optString("bucket", null);
            website.host = jo.getString("host");
            website.protocol = jo.optString("protocol", null);
            website.tag = jo.optString("tag", null);
            website.createTime = new Date(jo.optLong("createTime"));
            websites.add(website);
        }
        boolean truncated = results.length > max;
        return new Triple<String, Boolean, List<BucketWebsiteMeta>>(
                truncated ? Bytes.toStringBinary(results[max].getRow()) : null, truncated, websites);
    }
}
