package cn.synoza.oos.ostor.rescuer;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONObject;

/**
 * Stand-in for the storage-cluster rescuers' base: only the handling details that go with a
 * message into the MQ tables' details family, as JSON.
 */
public class BaseRescuer {

    public static class HandleDetail {
        public long createTime;
        public long lastHandleTime;
        public int handleNum;
        public String handler = "";
        public String description = "";

        public static HandleDetail buildHandleDetail() {
            return new HandleDetail();
        }

        public HandleDetail setCreateTime(long createTime) {
            this.createTime = createTime;
            return this;
        }

        public HandleDetail setDescription(String description) {
            this.description = description;
            return this;
        }

        public byte[] toBytes() {
            JSONObject jo = new JSONObject();
            jo.put("createTime", createTime);
            jo.put("lastHandleTime", lastHandleTime);
            jo.put("handleNum", handleNum);
            jo.put("handler", handler);
            jo.put("description", description);
            return Bytes.toBytes(jo.toString());
        }
    }
}
