package cn.synoza.oos.metadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object found illegal. The same record is kept in the illegal table while the object stands,
 * and in the illegal-history table once the customer deleted or replaced it, with the reason and
 * time of each such delete. The row key is "ownerId/bucketName/objectName".
 */
public class IllegalMeta {
    public enum DeleteReason {
        CUSTOMER_DEL("Customer_Del"), CUSTOMER_UPDATE("Customer_Update");

        private final String val;

        DeleteReason(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }
    }

    private long ownerId;
    private String ownerName;
    private String bucketName;
    private String objectName;
    /** The reasons and times (ms) of the customer's deletes, oldest first. */
    private List<String> delR = new ArrayList<>();
    private List<String> delT = new ArrayList<>();

    public IllegalMeta(BucketMeta bucket, ObjectMeta object) {
        this.ownerId = bucket.getOwnerId();
        this.bucketName = bucket.getName();
        this.objectName = object.name;
    }

    public byte[] getRow() {
        return Bytes.toBytes(ownerId + "/" + getFullObjAddress());
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /** bucketName/objectName. */
    public String getFullObjAddress() {
        return bucketName + "/" + objectName;
    }

    public List<String> getDelTime() {
        return delT;
    }

    public void incDelR(String reason) {
        delR.add(reason);
    }

    public void incDelT(String millis) {
        delT.add(millis);
    }

    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("ownerName", ownerName);
            jo.put("delR", delR);
            jo.put("delT", delT);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * A stored delete list is added after the one already held, so reading the history record and
     * then the current record keeps both.
     */
    public void readFields(byte[] data) throws IOException {
        if (data == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(Bytes.toString(data));
            if (jo.has("ownerName")) {
                ownerName = jo.getString("ownerName");
            }
            JSONArray r = jo.optJSONArray("delR"), t = jo.optJSONArray("delT");
            for (int i = 0; r != null && i < r.length(); i++) {
                delR.add(r.getString(i));
            }
            for (int i = 0; t != null && i < t.length(); i++) {
                delT.add(t.getString(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
