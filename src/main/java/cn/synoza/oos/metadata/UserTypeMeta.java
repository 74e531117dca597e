/*
 * Holds settings for one user type, keyed by the type's integer code; at present that is the cap
 * on how many buckets a tenant of the type may create. The outer object has no serializer of its
 * own. The inner BucketNumCeiling writes and reads its three fields as JSON.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTypeMeta {
    // 用户类型
    private UserType userType;
    
    // 该租户UID可创建的bucket的数量上限
    private BucketNumCeiling bucketNumCeiling;
    
    /**
     * An unknown code makes UserType.valueOf return null, and getRow then throws
     * NullPointerException.
     */
    public UserTypeMeta(int usertype) {
        this.userType = UserType.valueOf(usertype);
        this.bucketNumCeiling = new BucketNumCeiling();
    }
    
    /**
     * Row key is the numeric code as text, e.g. VIP_USER gives "6".
     */
    public byte[] getRow() {
        return Bytes.toBytes(String.valueOf(userType.getIntValue()));
    }

    public UserType getUserType() {
        return userType;
    }

    public BucketNumCeiling getBucketNumCeiling() {
        return bucketNumCeiling;
    }

    /**
     * A non-static inner class, so each instance is tied to its outer UserTypeMeta. Its
     * package-private constructor leaves outside code to reach it through getBucketNumCeiling.
     */
    public class BucketNumCeiling {
        // 默认是10， 即最多可创建10个bucket， 
        public int ceiling = 10; 
        
        // 上次修改的时间
        public String lastModifyTime = "--";
        
        // 最新修改人管理员ID
        public String modifier = "";
        
        BucketNumCeiling() {
        }
        
        /**
         * Replaces all three fields together and does no range or null checks.
         */
        public void set(int ceiling, String currentTime, String modifier) {
            this.ceiling = ceiling;
            this.lastModifyTime = currentTime;
            this.modifier = modifier;
        }
        
        public byte[] writeJson() throws IOException {
            JSONObject jo = new JSONObject();
            try {
                jo.put("ceiling", ceiling);
                jo.put("lastModifyTime", lastModifyTime);
                jo.put("modifier", modifier);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return Bytes.toBytes(jo.toString());
        }
        
        /**
         * Null input keeps the current values, and keys absent from the JSON keep theirs, so "{}"
         * leaves ceiling at 10.
         */
        public void readJson(byte[] encode) throws IOException {
            if (encode == null) {
                return;
            }
            try {
                JSONObject jo = new JSONObject(Bytes.toString(encode));
                if (jo.has("ceiling")) {
                    ceiling = jo.getInt("ceiling");
                }
                if (jo.has("lastModifyTime")) {
                    lastModifyTime = jo.getString("lastModifyTime");
                }
                if (jo.has("modifier")) {
                    modifier = jo.getString("modifier");
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    public static enum UserType {
        BUSINESS_USER(1, "商用客户"),
        TRIAL_USER(2, "试用用户"),
        COMMON_USER(3, "普通用户"),
        INNER_TEST_USER(4, "内部测试用户"),
        LOWFREQUENCY_USER(5, "普通用户-低频存储"),
        VIP_USER(6, "VIP用户");

        /**
         * v is the stored code used in row keys; desc is only a display label.
         */
        private int v;
        private String desc;

        UserType(int v, String desc) {
            this.v = v;
            this.desc = desc;
        }

        public int getIntValue() {
            return v;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Maps codes 1 to 6 to their constants. Any other code returns null rather than throwing,
         * unlike the built-in valueOf(String).
         */
        public static UserType valueOf(int v) {
            switch (v) {
            case 1:
                return BUSINESS_USER;
            case 2:
                return TRIAL_USER;
            case 3:
                return COMMON_USER;
            case 4:
                return INNER_TEST_USER;
            case 5:
                return LOWFREQUENCY_USER;
            case 6:
                return VIP_USER;
                default:
            }
            return null;
        }
    }
}
