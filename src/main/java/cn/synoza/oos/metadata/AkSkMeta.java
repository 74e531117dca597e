/*
 * Holds one access key / secret key record for an owner, with flags for primary, status, root and
 * built-in, and serializes it as compact JSON bytes. The secret key is kept internally as the hex
 * of its UTF-8 bytes in reverse order. setSecretKey encodes it and getSecretKey decodes it, while
 * write and readFields move the encoded form unchanged. getRow keys the record by owner and access
 * key, and getColumn by the primary and status flags.
 */
package cn.synoza.oos.metadata;

import cn.synoza.common.Consts;

import common.util.HexUtils;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class AkSkMeta {
    public long ownerId = 0L;
    public String accessKey = "";
    private String secretKey = ""; // secretKey bytes reversed, stored as hex

    public int isPrimary = 1;
    public int status = 1;
    public int isRoot = 1;
    public String userId;
    public String userName;
    public long createDate;
    public int builtIn=0;

    public AkSkMeta(String accessKey) {
        this(accessKey, 0L);
    }

    public AkSkMeta(long ownerId) {
        // The access key is null here, so getRow would render it as the text "null", for example
        // "5/null".
        this(null, ownerId);
    }

    public AkSkMeta(String accessKey, long ownerId) {
        super();
        this.accessKey = accessKey;
        this.ownerId = ownerId;
    }

    public AkSkMeta() {
        super();
    }

    /**
     * Reverses what setSecretKey did. For example, "ab" was stored as the hex of bytes 0x62,0x61;
     * decoding the hex and swapping both ends toward the middle gives 0x61,0x62, which is "ab".
     * With an odd length the middle byte stays put.
     */
    public String getSecretKey() {
        if (null == secretKey) {
            return null;
        }
        byte[] buf = HexUtils.toByteArray(secretKey);
        for (int i = 0; i < buf.length / 2; i++) {
            byte tmp = buf[i];
            buf[i] = buf[buf.length - 1 - i];
            buf[buf.length - 1 - i] = tmp;
        }
        return new String(buf, Consts.CS_UTF8);
    }

    public void setSecretKey(String secretKey) {
        // Null is treated as an empty key, which stores the hex of zero bytes rather than null.
        if (null == secretKey) {
            secretKey = "";
        }
        byte[] buf = secretKey.getBytes(Consts.CS_UTF8);
        for (int i = 0; i < buf.length / 2; i++) {
            byte tmp = buf[i];
            buf[i] = buf[buf.length - 1 - i];
            buf[buf.length - 1 - i] = tmp;
        }
        this.secretKey = HexUtils.toHexString(buf);
    }

    /**
     * The two flags are joined with no separator, so isPrimary 1 and status 1 give "pri=1st=1".
     */
    public byte[] getColumn() {
        return Bytes.toBytes("pri=" + isPrimary + "st=" + status);
    }

    /**
     * For example, ownerId 1 and access key "ostor-ak" give the row "1/ostor-ak".
     */
    public byte[] getRow() {
        return Bytes.toBytes(ownerId + "/" + accessKey);
    }

    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("oId", ownerId);
            jo.put("ak", accessKey);
            // The encoded hex is written, not the plain secret; readers must go through
            // getSecretKey.
            jo.put("sk", secretKey);
            jo.put("pri", isPrimary);
            jo.put("st", status);
            jo.put("root", isRoot);
            jo.put("uid", userId);
            jo.put("uname", userName);
            jo.put("cdate", createDate);
            jo.put("bIn", builtIn);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    public void readFields(byte[] data) throws IOException {
        try {
            if (null == data) {
                return;
            }

            JSONObject jo = new JSONObject(Bytes.toString(data));

            if (jo.has("oId")) {
                this.ownerId = jo.getLong("oId");
            }

            if (jo.has("ak")) {
                this.accessKey = jo.getString("ak");
            }

            if (jo.has("sk")) {
                // Assigned directly, not through setSecretKey, because the stored value is already
                // encoded; calling the setter would encode it twice.
                this.secretKey = jo.getString("sk");
            }

            if (jo.has("pri")) {
                this.isPrimary = jo.getInt("pri");
            }

            if (jo.has("st")) {
                this.status = jo.getInt("st");
            }
            
            if (jo.has("root")) {
            	this.isRoot = jo.getInt("root");
            }
            
            if (jo.has("uid")) {
            	this.userId = jo.getString("uid");
            }
            
            if (jo.has("uname")) {
            	this.userName = jo.getString("uname");
            }
            
            if (jo.has("cdate")) {
            	this.createDate = jo.getLong("cdate");
            }
            
            if (jo.has("bIn")) {
            	this.builtIn = jo.getInt("bIn");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds a sample record and prints its JSON, row and column, showing the encoded sk value and
     * the key formats.
     */
    public static void main(String[] args) throws Exception {
        AkSkMeta aksk = new AkSkMeta();
        aksk.ownerId = 1;
        aksk.accessKey = "ostor-ak";
        aksk.isPrimary = 1;
        aksk.setSecretKey("ostor-sk");

        System.out.println(Bytes.toString(aksk.write()));
        System.out.println(Bytes.toString(aksk.getRow()));
        System.out.println(Bytes.toString(aksk.getColumn()));
    }
}
