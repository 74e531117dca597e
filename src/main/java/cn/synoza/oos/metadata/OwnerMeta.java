/*
 * Holds one storage account's profile, limits, freeze dates and permissions, and converts it to
 * and from a JSON byte row. The id comes from the MD5 of the name. It is the only field that
 * equals and hashCode compare, and getRow and getAccountId render it as decimal and as 13-digit
 * base-36 text. The password is kept encoded as the hex of its reversed UTF-8 bytes: setPwd and
 * getPwd convert, while the native accessors and the JSON methods pass the encoded form through
 * unchanged. readFields overwrites only the keys it finds, and copy takes every field but id from
 * another owner.
 */
package cn.synoza.oos.metadata;

import cn.synoza.common.Consts;

import common.time.TimeUtils;
import common.util.HexUtils;
import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerMeta {
    /**
     * Derived from the name by getIdByName in the name constructor; the long constructor and setId
     * set it directly, and the no-argument constructor leaves it 0.
     */
    private long id = 0;
    public String name = "";
    /**
     * Holds the encoded form written by setPwd, not the plain password; getPwd decodes it.
     */
    private String pwd = "";
    public String email = "";
    public String newEmail = "";
    public String companyName = "";
    public String companyAddress = "";
    public String mobilePhone = "";
    public String phone = "";
    /**
     * Starts null, unlike the other strings. While it is null, getJsonRow leaves the key out,
     * because org.json's put removes a key given a null value, and readFields then keeps whatever
     * verify already holds.
     */
    public String verify = null;
    public String displayName = "";
    public long credit = 0;
    public String frozenDate = "";
    /**
     * Set to today's date via TimeUtils when the object is built; readFields and copy overwrite it
     * with the stored value.
     */
    public String createDate = TimeUtils.toYYYY_MM_dd(new Date());
    public int type = TYPE_OOS;

    /**
     * Values for type; TYPE_OOS is the default every new owner starts with.
     */
    public static final int TYPE_OOS = 0;
    public static final int TYPE_TY = 1;
    public static final int TYPE_UDB = 2;
    public static final int TYPE_CRM = 3;
    public static final int TYPE_ZHQ = 4;

    public long currentAKNum = 0;
    public long maxAKNum = 0;
    public String comment = "";
    public int userType = 3;
    public int userTypeExt = 0;

    /**
     * Not null after construction; readFields recreates it if it was set to null and then fills it
     * in place.
     */
    public BssPermission auth = new BssPermission();

    public int bucketCeilingNum = -1;//账户下bucket数量硬上限
    public long proxyLastLoginTime = -1; //最后登录时间
    public String proxyLastLoginIp = ""; //最后登录ip
    public String proxyBuiltInAccessKey = ""; //代理用户账户下自带的系统ak
    public int cloudTrailCeilingNum = 10; // 可以创建最大的trail个数
    public boolean ifRecordManageEvent = false;

    /**
     * The id depends only on the name, so two owners built from the same name are equal and share
     * a row key.
     */
    public OwnerMeta(String name) {
        this.name = name;
        this.id = getIdByName(name);
    }

    /**
     * Hadoop's MD5Hash.halfDigest folds the MD5 of the name into a long, which can be negative.
     */
    public long getIdByName(String name) {
        return MD5Hash.digest(name).halfDigest();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals an OwnerMeta,
        // even with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        OwnerMeta ownerMeta = (OwnerMeta) o;

        // Only the id counts; two objects with the same id but different profiles are equal.
        return id == ownerMeta.id;
    }

    public OwnerMeta() {
    }

    public OwnerMeta(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

   /**
    * Reads id as unsigned, writes it in base 36, then pads it on the left to 13 characters with
    * zeros. Any 64-bit value fits in 13 base-36 digits, so the width is fixed. Example: id 35
    * gives "z", padded to "000000000000z"; a negative id gives a long string with no minus sign.
    */
   public String getAccountId() {
       String accountId = Long.toUnsignedString(id,36);
       // %13s pads with spaces, and base-36 digits never contain a space, so replacing spaces with
       // zeros touches only the padding.
       accountId = String.format("%13s",accountId).replaceAll(" ","0");
       return accountId;
   }

    /**
     * Reverses setPwd: hex to bytes, byte order reversed, decoded as UTF-8. Returns null only when
     * the stored form is null, which setNativePwd can cause.
     */
    public String getPwd() {
        if (pwd == null) {
            return null;
        }
        byte[] buf = HexUtils.toByteArray(pwd);
        // Swaps bytes from both ends toward the middle; with an odd length the middle byte stays
        // in place.
        for (int i = 0; i< buf.length / 2; i++) {
            byte tmp = buf[i];
            buf[i] = buf[buf.length - 1 - i];
            buf[buf.length - 1 - i] = tmp;
        }
        return new String(buf,Consts.CS_UTF8);
    }
    
    /**
     * Stores the text as the encoded form without converting it; pair it with getNativePwd, not
     * getPwd, when moving encoded values around.
     */
    public void setNativePwd(String pwd) {
    	this.pwd=pwd;
    }
    
    public String getNativePwd() {
        return pwd;
    }

    /**
     * Encodes the password: UTF-8 bytes, reversed, written as hex; a null password is stored as
     * the encoding of "". Example: "ab" gives bytes 0x61 0x62, reversed to 0x62 0x61, and stored
     * as the hex of those two bytes.
     */
    public void setPwd(String pwd) {
        if (pwd == null) {
            pwd = "";
        }
        byte[] buf = pwd.getBytes(Consts.CS_UTF8);
        for (int i = 0; i< buf.length / 2; i++) {
            byte tmp = buf[i];
            buf[i] = buf[buf.length - 1 - i];
            buf[buf.length - 1 - i] = tmp;
        }
        this.pwd = HexUtils.toHexString(buf);
    }

    /**
     * The row key is the signed decimal text of id, so a negative id gives a key starting with
     * '-'.
     */
    public byte[] getRow() {
        return Bytes.toBytes(String.valueOf(id));
    }

    /**
     * Writes every field, the password in its encoded form, a nested oosAuth object and a nested
     * auth object whose permission flags appear as "Enabled" or "Disabled". The id is included
     * even though it is also the row key. A JSONException is rethrown as IOException, and the
     * result is UTF-8 JSON text.
     */
    public byte[] getJsonRow() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", id);
            jo.put("name", name);
            jo.put("pwd", pwd);
            jo.put("email", email);
            jo.put("newEmail", newEmail);
            jo.put("companyName", companyName);
            jo.put("companyAddress", companyAddress);
            jo.put("mobilePhone", mobilePhone);
            jo.put("phone", phone);
            jo.put("verify", verify);
            jo.put("displayName", displayName);
            jo.put("credit", credit);
            jo.put("frozenDate", frozenDate);
            jo.put("createDate", createDate);
            jo.put("type", type);
            jo.put("currentAKNum", currentAKNum);
            jo.put("maxAKNum", maxAKNum);
            jo.put("comment", comment);
            jo.put("userType", userType);
            jo.put("userTypeExt", userTypeExt);
            jo.put("bucketCeilingNum", bucketCeilingNum);
            jo.put("proxyLastLoginTime", proxyLastLoginTime);
            jo.put("proxyLastLoginIp", proxyLastLoginIp);
            jo.put("proxyBuiltInAccessKey", proxyBuiltInAccessKey);
            jo.put("cloudTrailCeilingNum", cloudTrailCeilingNum);
            jo.put("ifRecordManageEvent", ifRecordManageEvent);

            JSONObject objOosAuth = new JSONObject();
            objOosAuth.put("violationDate", oosAuth.violationDate);
            objOosAuth.put("arrearageDate", oosAuth.arrearageDate);
            jo.put("oosAuth", objOosAuth);

            JSONObject objAuth = new JSONObject();
            objAuth.put("userId", auth.getUserId());
            objAuth.put("accountId", auth.getAccountId());
            //servicePermission
            JSONObject service = new JSONObject();
            // The service level writes only GET; the bucket and object levels carry PUT, GET and
            // DELETE.
            service.put("GET",Permission.getPermission(auth.getServicePermission().get));
            objAuth.put("servicePermission",service);
            //bucketPermission
            JSONObject bucket = new JSONObject();
            bucket.put("PUT",Permission.getPermission(auth.getBucketPermission().put));
            bucket.put("GET",Permission.getPermission(auth.getBucketPermission().get));
            bucket.put("DELETE",Permission.getPermission(auth.getBucketPermission().delete));
            objAuth.put("bucketPermission",bucket);
            //objectPermission
            JSONObject objcet = new JSONObject();
            objcet.put("PUT",Permission.getPermission(auth.getObjectPermission().put));
            objcet.put("GET",Permission.getPermission(auth.getObjectPermission().get));
            objcet.put("DELETE",Permission.getPermission(auth.getObjectPermission().delete));
            objAuth.put("objectPermission",objcet);
            JSONObject reason = new JSONObject();
            reason.put("Chinese",auth.getReason_ch());
            reason.put("English",auth.getReason_en());
            objAuth.put("reason",reason);
            jo.put("auth", objAuth);

        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Fills this object from bytes made by getJsonRow; null data changes nothing. A field is
     * overwritten only when its key is present, so missing keys keep their current values, which
     * are the defaults on a fresh object. A key holding the wrong JSON type fails with
     * IOException, and the fields read before it stay changed. The password is taken in its
     * encoded form.
     */
    public void readFields(byte[] data) throws IOException {
        try {
            if (data == null) return;
            JSONObject jo = new JSONObject(Bytes.toString(data));
            if (jo.has("id")) {
                id = jo.getLong("id");
            }
            if (jo.has("name")) {
                name = jo.getString("name");
            }
            if (jo.has("pwd")) {
                pwd = jo.getString("pwd");
            }
            if (jo.has("email")) {
                email = jo.getString("email");
            }
            if (jo.has("newEmail")) {
                newEmail = jo.getString("newEmail");
            }
            if (jo.has("companyName")) {
                companyName = jo.getString("companyName");
            }
            if (jo.has("companyAddress")) {
                companyAddress = jo.getString("companyAddress");
            }
            if (jo.has("mobilePhone")) {
                mobilePhone = jo.getString("mobilePhone");
            }
            if (jo.has("phone")) {
                phone = jo.getString("phone");
            }
            if (jo.has("verify")) {
                verify = jo.getString("verify");
            }
            if (jo.has("displayName")) {
                displayName = jo.getString("displayName");
            }
            if (jo.has("credit")) {
                credit = jo.getLong("credit");
            }
            if (jo.has("frozenDate")) {
                frozenDate = jo.getString("frozenDate");
            }
            if (jo.has("createDate")) {
                createDate = jo.getString("createDate");
            }
            if (jo.has("type")) {
                type = jo.getInt("type");
            }
            if (jo.has("currentAKNum")) {
                currentAKNum = jo.getLong("currentAKNum");
            }
            if (jo.has("maxAKNum")) {
                maxAKNum = jo.getLong("maxAKNum");
            }
            if (jo.has("comment")) {
                comment = jo.getString("comment");
            }
            if (jo.has("userType")) {
                userType = jo.getInt("userType");
            }
            if (jo.has("userTypeExt")) {
                userTypeExt = jo.getInt("userTypeExt");
            }
            if(jo.has("bucketCeilingNum")){
                bucketCeilingNum = jo.getInt("bucketCeilingNum");
            }
            if(jo.has("proxyLastLoginTime")){
                proxyLastLoginTime = jo.getLong("proxyLastLoginTime");
            }
            if(jo.has("proxyLastLoginIp")){
                proxyLastLoginIp = jo.getString("proxyLastLoginIp");
            }
            if (jo.has("proxyBuiltInAccessKey")) {
                proxyBuiltInAccessKey = jo.getString("proxyBuiltInAccessKey");
            }
            if (jo.has("cloudTrailCeilingNum")) {
                cloudTrailCeilingNum = jo.getInt("cloudTrailCeilingNum");
            }
            if (jo.has("ifRecordManageEvent")) {
                ifRecordManageEvent = jo.getBoolean("ifRecordManageEvent");
            }
            if (jo.has("oosAuth")) {
                JSONObject objOosAuth = jo.getJSONObject("oosAuth");
                // optString yields "" for a missing date, which isFrozen treats as no freeze.
                oosAuth.violationDate = objOosAuth.optString("violationDate");
                oosAuth.arrearageDate = objOosAuth.optString("arrearageDate");
            }
            if(auth==null){
                auth = new BssPermission();
            }
            if(jo.has("auth")){
                JSONObject objAuth = jo.getJSONObject("auth");
                auth.setUserId(objAuth.optString("userId"));
                auth.setAccountId(objAuth.optString("accountId"));
                // Permission.setPermission clears a flag only for the text "disabled", in any
                // case. A missing key comes back from optString as "" and turns the flag on, while
                // permission groups absent from the JSON keep their current flags.
                if(objAuth.has("servicePermission")){
                    Permission.setPermission(auth.getServicePermission(), PermissionType.GET,objAuth.getJSONObject("servicePermission").optString("GET"));
                }
                if (objAuth.has("bucketPermission")) {
                    Permission.setPermission(auth.getBucketPermission(), PermissionType.PUT,objAuth.getJSONObject("bucketPermission").optString("PUT"));
                    Permission.setPermission(auth.getBucketPermission(), PermissionType.GET,objAuth.getJSONObject("bucketPermission").optString("GET"));
                    Permission.setPermission(auth.getBucketPermission(), PermissionType.DELETE,objAuth.getJSONObject("bucketPermission").optString("DELETE"));
                }
                if(objAuth.has("objectPermission")){
                    Permission.setPermission(auth.getObjectPermission(), PermissionType.PUT,objAuth.getJSONObject("objectPermission").optString("PUT"));
                    Permission.setPermission(auth.getObjectPermission(), PermissionType.GET,objAuth.getJSONObject("objectPermission").optString("GET"));
                    Permission.setPermission(auth.getObjectPermission(), PermissionType.DELETE,objAuth.getJSONObject("objectPermission").optString("DELETE"));
                }
                if(objAuth.has("reason")){
                    auth.setReason_ch(objAuth.getJSONObject("reason").optString("Chinese"));
                    auth.setReason_en(objAuth.getJSONObject("reason").optString("English"));
                }
            }

        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Takes every field except id from owner, so this object keeps its own key. The password
     * passes through getPwd and setPwd, which rebuilds the same encoded form; a null encoded form
     * on owner becomes the encoding of "". auth is updated through its copy method on the existing
     * object, and the oosAuth dates are copied into this object's own OosAuth.
     */
    public void copy(OwnerMeta owner) {
        comment = owner.comment;
        companyAddress = owner.companyAddress;
        companyName = owner.companyName;
        createDate = owner.createDate;
        credit = owner.credit;
        currentAKNum = owner.currentAKNum;
        displayName = owner.displayName;
        email = owner.email;
        newEmail = owner.newEmail;
        frozenDate = owner.frozenDate;
        maxAKNum = owner.maxAKNum;
        mobilePhone = owner.mobilePhone;
        phone = owner.phone;
        type = owner.type;
        verify = owner.verify;
        name = owner.name;
        setPwd(owner.getPwd());
        auth.copy(owner.auth);
        userType = owner.userType;
        userTypeExt = owner.userTypeExt;
        bucketCeilingNum = owner.bucketCeilingNum;
        proxyLastLoginTime = owner.proxyLastLoginTime;
        proxyLastLoginIp = owner.proxyLastLoginIp;
        proxyBuiltInAccessKey = owner.proxyBuiltInAccessKey;
        cloudTrailCeilingNum = owner.cloudTrailCeilingNum;
        ifRecordManageEvent = owner.ifRecordManageEvent;
        oosAuth.violationDate = owner.oosAuth.violationDate;
        oosAuth.arrearageDate = owner.oosAuth.arrearageDate;
    }

    /** The owner's freezes on the OOS side (violation, arrearage): the dates they began, "" when none. */
    public OosAuth oosAuth = new OosAuth();

    /**
     * Plain holder of the two dates; each owner has its own instance, which copy and readFields
     * fill field by field.
     */
    public static class OosAuth {
        public String violationDate = "";
        public String arrearageDate = "";
    }

    /** An owner with a frozen date, or with a violation or arrearage freeze on the OOS side, is frozen. */
    public boolean isFrozen() {
        // isNotBlank treats null, "" and whitespace as unset, so a frozenDate of " " does not
        // freeze the owner.
        return StringUtils.isNotBlank(frozenDate) || StringUtils.isNotBlank(oosAuth.violationDate)
                || StringUtils.isNotBlank(oosAuth.arrearageDate);
    }

    /** As equals: by id, so an owner named twice is one key of a hash map. */
    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
