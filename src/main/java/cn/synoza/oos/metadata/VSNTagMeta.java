/*
 * Describes a META or DATA tag by name, together with the region names attached to it; type and
 * tag name make up the row key. Only the tag name goes into the JSON value, and the region list
 * lives only in memory. getTagNames collects the names of several records into a read-only list.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签服务表的provider记录信息
 */
public class VSNTagMeta {
    /**
     * Neither write nor readFields touches this list; it holds only what the three-argument
     * constructor passed in.
     */
    private List<String> regionName = new ArrayList<String>(); //桶对应的region名

    private String tagName; //标签名

    private VSNTagType type;

    public enum VSNTagType {
        META, DATA
    }

    public VSNTagMeta(String tagName, List<String> regionName, VSNTagType type) {
        this.regionName = regionName;
        this.tagName = tagName;
        this.type = type;
    }

    public VSNTagMeta(VSNTagType type, String tagName) {
        this.tagName = tagName;
        this.type = type;
    }

    public VSNTagMeta(VSNTagType type) {
        this.type = type;
    }

    public List<String> getRegionName() {
        return regionName;
    }

    public String getTagName() {
        return tagName;
    }

    public VSNTagType getType() {
        return type;
    }

    /**
     * Row key example: META and "t1" give "META|t1".
     */
    public byte[] getRow() {
        return Bytes.toBytes(type + "|" + tagName);
    }

    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("tagName", tagName);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Null bytes, or JSON without tagName, leave tagName unchanged.
     */
    public void readFields(byte[] bytes) throws IOException {
        try {
            if (bytes == null)
                return;
            JSONObject jo = new JSONObject(Bytes.toString(bytes));
            if (jo.has("tagName")) {
                tagName = jo.getString("tagName");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Keeps input order, duplicates and null names. The result cannot be modified, and a null
     * input list throws NullPointerException.
     */
    public static List<String> getTagNames(final List<VSNTagMeta> metas) {
        List<String> res = new ArrayList<String>();
        for (VSNTagMeta m : metas) {
            res.add(m.getTagName());
        }
        return Collections.unmodifiableList(res);
    }
}
