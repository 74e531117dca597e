/*
 * Links an owner to tag names under a tag type, with type and owner id making up the row key. Only
 * ownerId goes into the JSON value. The tag name list stays in memory and is neither written nor
 * read here.
 */
package cn.synoza.oos.metadata;

import cn.synoza.oos.metadata.VSNTagMeta.VSNTagType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户桶标签表的provider记录信息
 */
public class UserToTagMeta {
    private long ownerId;

    /**
     * Holds only what the three-argument constructor passed in; neither write nor readFields
     * touches it.
     */
    private List<String> tagName = new ArrayList<String>();

    private VSNTagType type;

    public UserToTagMeta(long ownerId, List<String> tagName, VSNTagType type) {
        this.ownerId = ownerId;
        this.tagName = tagName;
        this.type = type;
    }

    public UserToTagMeta(VSNTagType type, long ownerId) {
        this.ownerId = ownerId;
        this.type = type;
    }

    public UserToTagMeta(VSNTagType type) {
        this.type = type;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public List<String> getTagName() {
        return tagName;
    }

    public VSNTagType getType() {
        return type;
    }

    /**
     * Row key is the enum name, a pipe, then the owner id, e.g. DATA and 42 give "DATA|42"; a null
     * type gives "null|42".
     */
    public byte[] getRow() {
        return Bytes.toBytes(type + "|" + ownerId);
    }

    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("ownerId", ownerId);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Null bytes, or JSON without ownerId, leave ownerId unchanged.
     */
    public void readFields(byte[] bytes) throws IOException {
        try {
            if (bytes == null)
                return;
            JSONObject jo = new JSONObject(Bytes.toString(bytes));
            if (jo.has("ownerId")) {
                ownerId = jo.getLong("ownerId");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
