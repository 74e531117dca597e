/*
 * Holds temporary credentials under a token: an access key, a secret key, an expiration string and
 * the owning account's id. The secret is kept the same way as the owner password, as the hex of
 * its reversed UTF-8 bytes, and setSecretKey and getSecretKey convert it. write and readFields use
 * the short keys oId, stsAk, stsSk and expiration. The token itself is only the row key and is not
 * in the JSON.
 */
package cn.synoza.oos.metadata;

import cn.synoza.common.Consts;

import common.util.HexUtils;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenMeta {
    public String token;
    public String stsAccessKey;
    private String stsSecretKey;
    public String expiration;
    public long ownerId = 0;

    public TokenMeta(String token) {
        this.token = token;
    }
    /**
     * Returns null while no secret has been set or read; otherwise it converts hex to bytes,
     * reverses them and decodes them as UTF-8.
     */
    public String getSecretKey() {
        if (stsSecretKey == null) {
            return null;
        }
        byte[] buf = HexUtils.toByteArray(stsSecretKey);
        for (int i = 0; i < buf.length / 2; i++) {
            byte tmp = buf[i];
            buf[i] = buf[buf.length - 1 - i];
            buf[buf.length - 1 - i] = tmp;
        }
        return new String(buf, Consts.CS_UTF8);
    }

    /**
     * A null secret is stored as the encoding of "".
     */
    public void setSecretKey(String secretKey) {
        if (secretKey == null) {
            secretKey = "";
        }
        byte[] buf = secretKey.getBytes(Consts.CS_UTF8);
        for (int i = 0; i < buf.length / 2; i++) {
            byte tmp = buf[i];
            buf[i] = buf[buf.length - 1 - i];
            buf[buf.length - 1 - i] = tmp;
        }
        this.stsSecretKey = HexUtils.toHexString(buf);
    }


    public byte[] getRow() {
        return Bytes.toBytes(token);
    }

    /**
     * Writes the encoded secret; null fields drop out, because org.json's put removes null values.
     */
    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("oId", ownerId);
            jo.put("stsAk", stsAccessKey);
            jo.put("stsSk", stsSecretKey);
            jo.put("expiration", expiration);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Only keys that are present overwrite fields; the secret is read in its encoded form.
     */
    public void readFields(byte[] data) throws IOException {
        try {
            if (data == null) return;
            JSONObject jo = new JSONObject(Bytes.toString(data));
            if (jo.has("oId")) {
                ownerId = jo.getLong("oId");
            }
            if (jo.has("stsAk")) {
                stsAccessKey = jo.getString("stsAk");
            }
            if (jo.has("stsSk")) {
                stsSecretKey = jo.getString("stsSk");
            }
            if (jo.has("expiration")) {
                expiration = jo.getString("expiration");
            }

        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Copies every field, token included, and takes the encoded secret as it is, without decoding
     * it.
     */
    public void copy(TokenMeta token) {
        this.token = token.token;
        this.stsAccessKey = token.stsAccessKey;
        this.stsSecretKey = token.stsSecretKey;
        this.expiration = token.expiration;
        this.ownerId = token.ownerId;
    }
}
