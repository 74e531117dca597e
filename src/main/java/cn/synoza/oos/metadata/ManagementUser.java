/*
 * Maps one console user to and from an HBase row. getRowKey gives the user name as bytes. getValue
 * writes every field as one JSON object, and readFields parses it back, filling absent fields with
 * defaults and marking the user as existing. Setters prepare a user before getValue; a newly
 * constructed user is enabled, has no roles and is not existing.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the management console: one JSON value in the oos-managementUser row named by the user
 * name, the row cn.synoza.oos.hbase.ManagementUser writes for the admin ({userName, pwd}). A stored
 * user without "enable" is enabled.
 */
public class ManagementUser {
    private String userName;
    private String pwd;
    private String realName;
    private long createTime;
    /**
     * Starts empty, so a new user with no roles set serializes an empty roleIdList array.
     */
    private List<Long> roleIdList = new ArrayList<>();
    private String openId;
    private String uiasUserName;
    private String mobilePhone;
    private String email;
    /**
     * The default matches readFields' default for a missing "enable", so a new user and a stored
     * one without the flag agree.
     */
    private boolean enable = true;
    /** Set when the user was read from the table. */
    private boolean exist;

    public ManagementUser(String userName) {
        this.userName = userName;
    }

    public byte[] getRowKey() {
        return Bytes.toBytes(userName);
    }

    /**
     * org.json drops a key whose value is null on put, so unset string fields are left out of the
     * JSON rather than written as null; readFields restores them as null.
     */
    public byte[] getValue() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("userName", userName);
            jo.put("pwd", pwd);
            jo.put("realName", realName);
            jo.put("createTime", createTime);
            jo.put("roleIdList", new JSONArray(roleIdList));
            jo.put("openId", openId);
            jo.put("uiasUserName", uiasUserName);
            jo.put("mobilePhone", mobilePhone);
            jo.put("email", email);
            jo.put("enable", enable);
        } catch (JSONException e) {
            // JSONException is wrapped in an unchecked exception, so callers of getValue need no
            // handler.
            throw new IllegalStateException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Parses only the bytes data[offset, offset + length), so the value can be read straight out
     * of a larger array.
     */
    public void readFields(byte[] data, int offset, int length) throws IOException {
        try {
            JSONObject jo = new JSONObject(Bytes.toString(data, offset, length));
            // A stored value without userName keeps the name given to the constructor, which is
            // also the row key.
            userName = jo.optString("userName", userName);
            pwd = jo.optString("pwd", null);
            realName = jo.optString("realName", null);
            // A missing createTime reads as 0.
            createTime = jo.optLong("createTime");
            // The list is replaced, not appended to, so reading the same user twice does not
            // duplicate roles.
            roleIdList = new ArrayList<>();
            JSONArray roles = jo.optJSONArray("roleIdList");
            // The null test in the loop condition handles a missing array; a non-numeric element
            // makes getLong throw, which becomes the IOException below.
            for (int i = 0; roles != null && i < roles.length(); i++) {
                roleIdList.add(roles.getLong(i));
            }
            openId = jo.optString("openId", null);
            uiasUserName = jo.optString("uiasUserName", null);
            mobilePhone = jo.optString("mobilePhone", null);
            email = jo.optString("email", null);
            enable = jo.optBoolean("enable", true);
            // Reached only after every field parsed; malformed JSON throws first and leaves exist
            // unchanged, though fields already read stay overwritten.
            exist = true;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isExist() {
        return exist;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setRoleIdList(List<Long> roleIdList) {
        // Stores the caller's list itself, so later changes to it by the caller show up in
        // getValue.
        this.roleIdList = roleIdList;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setUiasUserName(String uiasUserName) {
        this.uiasUserName = uiasUserName;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
