/*
 * Records one manager operation as a JSON value: who did it, when, which Operation, plus IP,
 * privilege, event name and request text. It is stored under a row key of time and user name.
 * getValue and readFields use the same keys, so readFields accepts the bytes that getValue
 * produced.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**操作日志类
 *
 */
public class ManagerLogMeta {

    /**
     * These key names are shared by getValue and readFields; changing one stops stored entries
     * from being read back.
     */
    private static final String FLAG_USER_NAME = "userName";
    private static final String FLAG_TIMESTAMP = "timestamp";
    private static final String FLAG_OPERATION = "operation";
    
    /**
     * 操作类型
     *
     */
    public enum Operation {
        Login, Logout;
        /**
         * Matches by toString, which for these constants is the constant name; an unknown or null
         * value throws IllegalArgumentException.
         */
        public static Operation fromValue(String operation)
                throws IllegalArgumentException {
            for (Operation o : values()) {
                if (o.toString().equals(operation)) {
                    return o;
                }
            }
            throw new IllegalArgumentException("Cannot create enum from "
                    + operation + " value!");
        }
    }

    // 用户名
    public String userName;
    // 操作时间
    public long timestamp = System.currentTimeMillis();
    public Operation operation;

    public ManagerLogMeta(String userName, Operation operation) {
        super();
        this.userName = userName;
        this.operation = operation;
    }


    public byte[] getValue() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(FLAG_USER_NAME, userName);
            jo.put(FLAG_TIMESTAMP, timestamp);
            jo.put(FLAG_OPERATION, operation);
            jo.put("ip", ip);
            jo.put("privilegeId", privilegeId);
            jo.put("privilegeName", privilegeName);
            jo.put("eventName", eventName);
            jo.put("reqInfo", reqInfo);
        } catch (JSONException e) {
        }
        return Bytes.toBytes(jo.toString());

    }

    /**
     * Example: timestamp 1700000000000 and user admin give "1700000000000|admin". Because the time
     * comes first, keys whose timestamps have the same number of digits sort by time.
     */
    public byte[] getRowKey() {
        return Bytes.toBytes(buildMessageKey());
    }

    /**
     * 构造key：操作时间|用户名
     */
    private String buildMessageKey() {
        StringBuilder messageKey = new StringBuilder(100);
        messageKey.append(String.valueOf(timestamp));
        messageKey.append("|").append(userName);
        return messageKey.toString();
    }

    /**
     * A null array returns at once and leaves every field as it was.
     */
    public void readFields(byte[] data, int offset, int length)
            throws IOException {
        try {
            if (data == null) {
                return;
            }
            // Only a JSONException is turned into IOException; the IllegalArgumentException from
            // fromValue passes through unchecked.
            JSONObject jo = new JSONObject(Bytes.toString(data, offset, length));
            if (jo.has(FLAG_USER_NAME)) {
                userName = jo.getString(FLAG_USER_NAME);
            }
            if (jo.has(FLAG_OPERATION)) {
                this.operation = Operation
                        .fromValue(jo.getString(FLAG_OPERATION));
            }
            if (jo.has(FLAG_TIMESTAMP)) {
                this.timestamp = jo.getLong(FLAG_TIMESTAMP);
            }
            // Unlike the three fields above, these are always reset: an absent key sets the string
            // to null and privilegeId to 0.
            ip = jo.optString("ip", null);
            privilegeId = jo.optLong("privilegeId");
            privilegeName = jo.optString("privilegeName", null);
            eventName = jo.optString("eventName", null);
            reqInfo = jo.optString("reqInfo", null);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** An entry of an operation that is not a login or logout; the fields below tell what it was. */
    public ManagerLogMeta() {
    }

    // 操作者IP
    public String ip;
    // 权限
    public long privilegeId;
    public String privilegeName;
    // 操作名称
    public String eventName;
    // 请求内容
    public String reqInfo;
}
