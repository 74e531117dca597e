package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.mq.MQDispatcher;
import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseClient;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.hbase.OstorMq;

import common.util.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Time;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessgMigrate implements Program {

    static {// 定义日志
        // Static initialisers run in textual order, so this property is already set when the log
        // field below is created.
        System.setProperty("log4j.log.app", "tools");
    }

    private static Log log = LogFactory.getLog(MessgMigrate.class);

    @Override
    public String usage() {
        // No usage text is given; the accepted arguments are defined only by exec.
        return "";
    }

    @Override
    public void exec(String[] args) throws Exception {
        // Matched with endsWith, so any argument ending in either word selects that migration; an
        // argument matching neither does nothing, and an empty args array throws
        // ArrayIndexOutOfBoundsException.
        if (args[0].endsWith("incurableToTodo")) {
            migrateFromIncurableToTodo();
        } else if (args[0].endsWith("oldToNew")) {
            migrateFromOldToNew(args);
        }
    }

    /**
     * 把旧格式的消息按类型转换为新格式后写入todo表
     * 
     * @param args
     * @throws Exception
     */
    void migrateFromOldToNew(String[] args) throws Exception {
        // args[1] is a comma-separated list of table names, and the ostor id is the part after the
        // last underscore, e.g. "mq_todo_42" gives "42".
        String[] tableNames = args[1].split(",");
        // Tables that share an ostor id reuse one OstorMq.
        HashMap<String, OstorMq> mqCache = new HashMap<String, OstorMq>();
        for (String tableName : tableNames) {
            String[] nameParts = tableName.split("_");
            String ostorId = nameParts[nameParts.length - 1];
            OstorMq mq = mqCache.get(ostorId);
            if (mq == null) {
                mq = new OstorMq(ostorId, OstorHHZConfig.getConfig());
                mqCache.put(ostorId, mq);
            }
            // A null start key makes the first getKeys call begin at the start of the table; the
            // loop ends when a batch comes back empty.
            byte[] startKey = null;
            while (true) {
                List<byte[]> keys = MQDispatcher.getKeys(MQDispatcher.ServiceName.TOOL, tableName, null, startKey, null, 1000, false);
                if (keys.isEmpty()) {
                    break;
                }
                for (byte[] k : keys) {
                    String ks = Bytes.toString(k);
                    // Limit -1 keeps trailing empty fields, so "A|b|c|d|" still gives 5 parts;
                    // keys with any other field count are skipped and stay in the table.
                    String[] ss = ks.split("\\|", -1);
                    if (ss.length != 5) {
                        continue;
                    }
                    // Type prefixes matching none of the branches below are left untouched.
                    if (ss[0].equals("PAGE_RESCUE")) {
                        OstorMq.KeyType ktype = OstorMq.KeyType.PAGE_RESCUE;
                        // Field 1 is parsed as an int, so a non-numeric value throws
                        // NumberFormatException and stops the whole migration.
                        String newKey = ktype.buildRescuePageKey(Integer.valueOf(ss[1]), ss[2], ss[3]);
                        mq.putWithRetries(mq.mq_todo, Bytes.toBytes(newKey), MessageQueue.Status.UNHANDLED.bytesValue(), null, 10);
                        mq.delete(mq.mq_todo, k);
                    } else if (ss[0].equals("PAGE_DELETE")) {
                        continue;// 不需要这些数据
                    } else if (ss[0].equals("OBJ_DELETE")) {
                        OstorMq.KeyType ktype = OstorMq.KeyType.OBJ_DELETE;
                        String replica = ss[1];
                        String ostorKey = ss[2];
                        // Old layout here is type|replica|ostorKey|totalPage|extra; the fifth
                        // field is not used.
                        int totalPage = Integer.valueOf(ss[3]);
                        String newKey = ktype.buildDeleteObjKey(ostorKey, replica, true, totalPage);
                        mq.putWithRetries(mq.mq_todo, Bytes.toBytes(newKey), MessageQueue.Status.UNHANDLED.bytesValue(), null, 10);
                        mq.delete(mq.mq_todo, k);
                    } else if (ss[0].equals("OBJ_PAGES_RESCUE")) {
                        OstorMq.KeyType ktype = OstorMq.KeyType.OBJ_PAGES_RESCUE;
                        String replica = ss[1];
                        String ostorKey = ss[2];
                        String pageNums = ss[3];
                        // Field 3 holds a JSON array of page numbers, e.g. "[0,1,5]" becomes [0,
                        // 1, 5]; the builder may turn one old key into several new ones, all
                        // written before the single old key is deleted.
                        JSONArray ja = new JSONArray(pageNums);
                        List<Long> ps = new ArrayList<Long>();
                        for (int i = 0; i < ja.length(); i++) {
                            ps.add(ja.getLong(i));
                        }
                        String[] newKeys = ktype.buildRescueObjKey(ostorKey, replica, true, ps);
                        for (String newKey : newKeys) {
                            mq.putWithRetries(mq.mq_todo, Bytes.toBytes(newKey), MessageQueue.Status.UNHANDLED.bytesValue(), null, 10);
                        }
                        mq.delete(mq.mq_todo, k);
                    } else if (ss[0].equals("OBJ_PAGES_DELETE")) {
                        // Uses the same field layout and page-list parsing as the OBJ_PAGES_RESCUE
                        // branch.
                        OstorMq.KeyType ktype = OstorMq.KeyType.OBJ_PAGES_DELETE;
                        String replica = ss[1];
                        String ostorKey = ss[2];
                        String pageNums = ss[3];
                        JSONArray ja = new JSONArray(pageNums);
                        List<Long> ps = new ArrayList<Long>();
                        for (int i = 0; i < ja.length(); i++) {
                            ps.add(ja.getLong(i));
                        }
                        String[] newKeys = ktype.buildRescueObjKey(ostorKey, replica, true, ps);
                        for (String newKey : newKeys) {
                            mq.putWithRetries(mq.mq_todo, Bytes.toBytes(newKey), MessageQueue.Status.UNHANDLED.bytesValue(), null, 10);
                        }
                        mq.delete(mq.mq_todo, k);
                    }
                }
                // 下一批从最后一个key之后开始
                startKey = Arrays.copyOf(keys.get(keys.size() - 1), keys.get(keys.size() - 1).length + 1);
                // The copy is one byte longer than the last key, and that extra byte is
                // zero, so the next scan starts past the key just handled. For example,
                // a 3-byte key becomes a 4-byte start key ending in 0.
                startKey[startKey.length - 1] = 0;
            }
        }
    }

    /**
     * 移动不可恢复表中的数据到todo表.通过ostorKey判断meta是否存在，不存在则不移动，直接删除不可恢复表数据，否则移动
     * @throws Exception
     */
    void migrateFromIncurableToTodo() throws Exception {
        // The id of the node running the tool picks which incurable table, mq_incurable_<id>, is
        // scanned, and both clients are bound to that id.
        String ostorId = OstorID.getOstorID();
        log.info(ostorId);
        String incurableTn = "mq_incurable" + "_" + ostorId;
        HBaseClient hclient = new HBaseClient(ostorId, OstorHHZConfig.getConfig());
        OstorMq mq = new OstorMq(ostorId, OstorHHZConfig.getConfig());
        byte[] startKey = null;
        List<byte[]> incurableKeys;
        while (true) {
            incurableKeys = MQDispatcher.getKeys(MQDispatcher.ServiceName.TOOL, incurableTn, null, startKey, null, 1000, false);
            // A null or empty batch ends the scan.
            if (incurableKeys == null || incurableKeys.isEmpty()) {
                break;
            }
            for (byte[] ostorKey : incurableKeys) {
                // Incurable keys are stored as hex text; they are decoded to raw bytes for the
                // meta lookup and re-encoded as hex when building the new queue keys.
                byte[] formatKey = HexUtils.toByteArray(Bytes.toString(ostorKey));
                OstorProxy.OstorObjectMeta meta = new OstorProxy.OstorObjectMeta(formatKey);
                // When objectMetaGet returns false the row is deleted and nothing is queued for
                // it.
                if (!hclient.objectMetaGet(meta)) {
                    log.info("Not exist ostorKey=" + HexUtils.toHexString(formatKey));
                    mq.delete(mq.mq_incurable, ostorKey);
                    continue;
                }
                List<Long> pages = new ArrayList<>();
                // Ceiling division with 524288 as the fallback page size; an erasure-coded page
                // holds ec_n x pageSize bytes. For example, a replica object of length 1200000 gives
                // 2 full pages plus 151424 bytes, so 3 pages. A zero length gives no pages.
                int pageSize = (meta.pageSize > 0 ? meta.pageSize : 524288);
                // An ec_m of 0 selects the replica case; the long cast is applied before
                // multiplying so a large pageSize times ec_n cannot overflow int.
                long groupSize = meta.replica.ec_m == 0 ? pageSize : (long) pageSize * meta.replica.ec_n;
                long totalPageNum = meta.length / groupSize;
                totalPageNum = meta.length % groupSize == 0 ? totalPageNum : totalPageNum + 1;
                for (long i = 0; i < totalPageNum; i++) {
                    pages.add(i);
                }
                // Pages 0 to totalPageNum-1 are all listed, so rescue is requested for the whole
                // object; the builder may split the list over several keys.
                String[] keys = OstorMq.KeyType.OBJ_PAGES_RESCUE.buildRescueObjKey(HexUtils.toHexString(formatKey), meta.replica.toString(), true, pages);
                for (String key : keys) {
                    // Each queued key gets its own HandleDetail, stamped with the current time and
                    // marked as coming from the incurable table, stored as the row value.
                    HandleDetail hd = HandleDetail.buildHandleDetail().setCreateTime(Time.now()).setDescription("FromIncurableTable");
                    mq.putWithRetries(mq.mq_todo, Bytes.toBytes(key), MessageQueue.Status.UNHANDLED.bytesValue(), hd.toBytes(), 10);
                }
                // The incurable row is removed only after every rescue key for it has been
                // written.
                mq.delete(mq.mq_incurable, ostorKey);
            }
            // Every key in this batch was deleted above, so the next scan may start at the last
            // key itself instead of just past it.
            startKey = incurableKeys.get(incurableKeys.size() - 1);
        }
    }

    /**
     * Bookkeeping record stored as the value of a queue row and serialised to JSON; each setter
     * returns this so calls can be chained, as in migrateFromIncurableToTodo.
     */
    static class HandleDetail {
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

        public HandleDetail setLastHandleTime(long lastHandleTime) {
            this.lastHandleTime = lastHandleTime;
            return this;
        }

        /**
         * Adds one to the count of handling attempts without any upper bound.
         */
        public HandleDetail increaseHandleNum() {
            this.handleNum++;
            return this;
        }

        public HandleDetail setHandleNum(int handleNum) {
            this.handleNum = handleNum;
            return this;
        }

        public HandleDetail setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * All five fields are written under their own names; a JSONException gives null instead of
         * an exception, and migrateFromIncurableToTodo passes that result on as the stored value.
         */
        public byte[] toBytes() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("createTime", createTime);
                jo.put("lastHandleTime", lastHandleTime);
                jo.put("handleNum", handleNum);
                jo.put("handler", handler);
                jo.put("description", description);
                return Bytes.toBytes(jo.toString());
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Reverse of toBytes: null or empty input, malformed JSON, or any missing field gives null
         * rather than an exception, so callers must check for null.
         */
        public static HandleDetail get(byte[] v) {
            if (v == null || v.length == 0) {
                return null;
            }
            try {
                JSONObject jo = new JSONObject(Bytes.toString(v));
                HandleDetail detail = new HandleDetail();
                detail.createTime = jo.getLong("createTime");
                detail.lastHandleTime = jo.getLong("lastHandleTime");
                detail.handleNum = jo.getInt("handleNum");
                detail.handler = jo.getString("handler");
                detail.description = jo.getString("description");
                return detail;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
