/*
 * Stores the metadata of one numbered upload part: its size, etag, MD5, storage ids, replica mode
 * and page size. The record is keyed by meta region, an MD5-hashed upload id and a zero-padded
 * part number. Constructors either hash the given id or keep it as given, and buildRow joins these
 * into the row key. write and readFields carry the other fields to and from a JSON value with
 * short keys. readFields overwrites only the fields whose keys are present.
 */
package cn.synoza.oos.metadata;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.MetaRegion;

import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadMeta {

    public String metaRegion;
    public String initialUploadId = "";
    public int partNum = 0;
    public long size = 0;
    public String etag = "";
    public long lastModified = System.currentTimeMillis();
    public String storageId = "";
    public String contentMD5 = "";
    public long timestamp = 0;
    public String ostorId = "";
    public ReplicaMode replicaMode = new ReplicaMode(3, 0, 3);
    public int pageSize = 524288;

    public UploadMeta(String mr, String initialUploadId, int pn) {
        metaRegion = mr;
        // The id is replaced by its MD5 hex digest, so every part of the same upload shares one
        // fixed-length row prefix.
        this.initialUploadId = MD5Hash.digest(initialUploadId).toString();
        partNum = pn;
    }

    /**
     * When isInitialUploadId is false, id is taken as already hashed and stored unchanged; partNum
     * is 0 in both branches.
     */
    public UploadMeta(String mr, String id, boolean isInitialUploadId) {
        metaRegion = mr;
        if (isInitialUploadId) {
            this.initialUploadId = MD5Hash.digest(id).toString();
            partNum = 0;
        }else{
            initialUploadId = id;
            partNum = 0;
        }

    }

    /** In the local meta region. */
    public UploadMeta(String initialUploadId, int pn) {
        this(MetaRegion.getRegion().getName(), initialUploadId, pn);
    }

    /** In the local meta region. */
    public UploadMeta(String id, boolean isInitialUploadId) {
        this(MetaRegion.getRegion().getName(), id, isInitialUploadId);
    }

    public UploadMeta() {

    }

    /**
     * Left-pads partNum with zeros to five digits so that keys sort by part number, e.g. partNum 7
     * gives "region/hash/00007". A part number with more than five digits makes the substring end
     * negative, which throws StringIndexOutOfBoundsException.
     */
    public byte[] buildRow() {
        String st = "00000";
        String pnum = String.valueOf(partNum);
        return Bytes
                .toBytes(metaRegion
                        + "/"
                        + initialUploadId
                        + "/"
                        + st.substring(0,
                        st.length() - pnum.length())
                        + partNum);
    }

    /**
     * metaRegion and initialUploadId are not written here; they appear only in the row key from
     * buildRow.
     */
    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("N", partNum);
            jo.put("S", size);
            jo.put("E", etag);
            jo.put("LM", lastModified);
            jo.put("SId", storageId);
            jo.put("MD5", contentMD5);
            jo.put("TS", timestamp);
            jo.put("OSTORID", ostorId);
            // readFields reads this value back as a string through ReplicaMode.parser.
            jo.put("SC", replicaMode);
            jo.put("PS", pageSize);
            return Bytes.toBytes(jo.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Parses len bytes starting at offset. Null bytes return with every field unchanged, and an
     * absent key keeps the current value. Malformed JSON or a value of the wrong type surfaces as
     * IOException.
     */
    public void readFields(byte[] bytes, int offset, int len) throws IOException {
        try {
            if (bytes == null)
                return;
            JSONObject jo = new JSONObject(Bytes.toString(bytes, offset, len));
            if (jo.has("N"))
                partNum = jo.getInt("N");
            if (jo.has("S"))
                size = jo.getLong("S");
            if (jo.has("E"))
                etag = jo.getString("E");
            if (jo.has("LM"))
                lastModified = jo.getLong("LM");
            if (jo.has("SId"))
                storageId = jo.getString("SId");
            if (jo.has("MD5"))
                contentMD5 = jo.getString("MD5");
            if (jo.has("TS"))
                timestamp = jo.getLong("TS");
            if (jo.has("SC"))
                replicaMode = ReplicaMode.parser(jo.getString("SC"));
            if (jo.has("OSTORID")) {
                ostorId = jo.getString("OSTORID");
            }
            if (jo.has("PS")) {
                pageSize = jo.getInt("PS");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

}
