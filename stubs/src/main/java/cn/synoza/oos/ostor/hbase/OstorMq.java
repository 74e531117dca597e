package cn.synoza.oos.ostor.hbase;

import cn.synoza.common.dsync.DSyncService;
import cn.synoza.oos.coprocessor.AggregationClient;
import cn.synoza.oos.hbase.HBaseConnectionManager;
import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.OstorID;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONObject;

/**
 * Stand-in for the storage cluster's message queues, over the project's MessageQueue the way
 * OOSMq is: one table a queue, mq_&lt;queue&gt;_&lt;ostorId&gt; (opt_log_&lt;ostorId&gt;), with the
 * families fy (the message's status) and details (what it is about). A message is its row key,
 * built by KeyType.
 */
public class OstorMq extends MessageQueue {
    public final MessageType mq_todo;
    public final MessageType mq_redundancy;
    public final MessageType mq_incurable;
    public final MessageType mq_audit_failed;
    public final MessageType mq_emergency;
    public final MessageType mq_directory;
    public final MessageType opt_log;

    public OstorMq() {
        this(OstorID.getOstorID(), OstorHHZConfig.getConfig());
    }

    public OstorMq(String ostorId, Configuration conf) {
        mq_todo = type("mq_todo_" + ostorId);
        mq_redundancy = type("mq_redundancy_" + ostorId);
        mq_incurable = type("mq_incurable_" + ostorId);
        mq_audit_failed = type("mq_audit_failed_" + ostorId);
        mq_emergency = type("mq_emergency_" + ostorId);
        mq_directory = type("mq_directory_" + ostorId);
        opt_log = type("opt_log_" + ostorId);
        try {
            dsync = new DSyncService(OstorHHZConfig.getQuorumServers(), OstorHHZConfig.getSessionTimeout());
            connection = HBaseConnectionManager.createConnection(conf);
            aggClient = new AggregationClient(connection);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot connect to the ostor HBase", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static MessageType type(String name) {
        return new MessageType(name, new Pair<byte[], Integer>(Bytes.toBytes("fy"), 1),
                new Pair<byte[], Integer>(Bytes.toBytes("details"), 1));
    }

    /** Status into fy and details into details, as OOSMq does. */
    public void putWithRetries(MessageType messageType, byte[] key, byte[] status, byte[] details, int retryNum)
            throws IOException {
        List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>();
        Pair<byte[], Integer>[] fys = messageType.getFamilys();
        kvs.add(new Pair<byte[], byte[]>(fys[0].first(), status));
        kvs.add(new Pair<byte[], byte[]>(fys[1].first(), details));
        super.putWithRetries(messageType, key, kvs, -1L, retryNum);
    }

    /**
     * The messages of the queues. A message key is JSON text, as OOSMq's are: T, the type's own
     * name, then the fields the builder names (OK ostor key, R replica mode, V vdisk, PK page key,
     * B64 whether pages go by the 64-byte key, TP total pages, P a page, E etag, S size, PS page
     * size). The keys of the older "TYPE|a|b|c|d" form are MessgMigrate's to convert.
     */
    public static enum KeyType {
        PAGE_RESCUE, OBJ_DELETE, OBJ_PAGES_RESCUE, OBJ_PAGES_DELETE, AUDIT_FAILED;

        private JSONObject key() {
            return new JSONObject().put("T", name());
        }

        /** One page to rescue. */
        public String buildRescuePageKey(int vdisk, String replica, String pageKey) {
            return key().put("V", vdisk).put("R", replica).put("PK", pageKey).toString();
        }

        /** A whole object. */
        public String buildDeleteObjKey(String ostorKey, String replica, boolean use64BKey, int totalPage) {
            return key().put("OK", ostorKey).put("R", replica).put("B64", use64BKey).put("TP", totalPage).toString();
        }

        /** One key for each page of an object. */
        public String[] buildRescueObjKey(String ostorKey, String replica, boolean use64BKey, List<Long> pages) {
            String[] keys = new String[pages.size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = key().put("OK", ostorKey).put("R", replica).put("B64", use64BKey).put("P", pages.get(i))
                        .toString();
            }
            return keys;
        }

        /** An object to audit again. */
        public String buildAuditFailed(String ostorKey, String rm, String etag, long objSize, int pageSize,
                boolean use64BKey) {
            return key().put("OK", ostorKey).put("R", rm).put("E", etag).put("S", objSize).put("PS", pageSize)
                    .put("B64", use64BKey).toString();
        }
    }
}
