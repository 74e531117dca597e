package cn.synoza.oos.mq;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.conf.RegionHHZConfig;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.oos.coprocessor.AggregationClient;
import cn.synoza.oos.hbase.HBaseConnectionManager;

import org.json.JSONException;
import org.json.JSONObject;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;

/*
 * Lazily created message queues: one for the global cluster and one for the local region.
 */
public class OOSMq extends MessageQueue {

    private static OOSMq globalMq = null;
    private static OOSMq regionMq = null;
    
    /**
     * Private so that instances come only from getGlobalMQ and getRegionMQ.
     */
    private OOSMq() {
        
    }
    
    /**
     * Both getters lock the same class monitor, so their first-call setup never runs concurrently.
     * IOException from setup is rethrown unchecked, so callers need not declare it.
     */
    public synchronized static MessageQueue getGlobalMQ() {
        if (globalMq == null) {
            // Kept only once fully set up, so a failed setup is tried again on the next call.
            OOSMq mq = new OOSMq();
            try {
                mq.connection = HBaseConnectionManager.createConnection(GlobalHHZConfig.getConfig());
                mq.aggClient = new AggregationClient(mq.connection);
                // Opened last, so a failed setup leaves no ZooKeeper session behind (the HBase
                // connection is the shared one of HBaseConnectionManager and stays open).
                mq.dsync = new DSyncService(GlobalHHZConfig.getQuorumServers(), GlobalHHZConfig.getSessionTimeout());
            } catch (IOException e) {
                throw new RuntimeException("Init globalMq failed.",e);
            }
            globalMq = mq;
        }
        return globalMq;
    }
    
    /**
     * Same as getGlobalMQ, but the queue is built from the region configuration instead of the
     * global one.
     */
    public synchronized static MessageQueue getRegionMQ() {
        if (regionMq == null) {
            // Kept only once fully set up, so a failed setup is tried again on the next call.
            OOSMq mq = new OOSMq();
            try {
                mq.connection = HBaseConnectionManager.createConnection(RegionHHZConfig.getConfig());
                mq.aggClient = new AggregationClient(mq.connection);
                mq.dsync = new DSyncService(RegionHHZConfig.getQuorumServers(), RegionHHZConfig.getSessionTimeout());
            } catch (IOException e) {
                throw new RuntimeException("Init regionMq failed.",e);
            }
            regionMq = mq;
        }
        return regionMq;
    }
    
    public static class OOSMqType {
        /**
         * The family order matters: putWithRetries writes status to the first family ("fy") and
         * details to the second ("details").
         */
        public static MessageType mq_etag_unmatch = new MessageType("mq_etag_unmatch", new Pair<byte[],Integer>(Bytes.toBytes("fy"),1), new Pair<byte[],Integer>(Bytes.toBytes("details"),1));
        public enum KeyType {
            LIFECYCLE, ETAGUNMATCH;
            public static final String JSON_BN = "BN";
            public static final String JSON_ON = "ON";
            public static final String JSON_TY = "TY";
            public static final String JSON_RN = "RN";//regionName
            public static final String JSON_OK = "OK";//ostorKey
            public static final String JSON_OID = "OID";//ostorId
            /**
             * Returns the JSON text of the bucket, object and type under the short field names
             * above.
             */
            public String buildLifecycleKey(String bucketName, String objectName, String type) throws JSONException {
                JSONObject key = new JSONObject();
                key.put(JSON_BN, bucketName); // bucketName
                key.put(JSON_ON, objectName); // objectName
                key.put(JSON_TY, type); // type
                return key.toString();
            }
            public String buildEtagUnmatchKey(String ostorKey, String ostorId, String regionName) throws JSONException {
                JSONObject key = new JSONObject();
                key.put(JSON_RN, regionName); // regionName
                key.put(JSON_OK, ostorKey); //ostorKey
                key.put(JSON_OID, ostorId); // ostorId
                return key.toString();
            }
        }
    }
    
    public void putWithRetries(MessageType messageType, byte[] key, byte[] status, byte[] details,
            int retryNum) throws IOException {
        List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>();
        Pair<byte[], Integer>[] fys = messageType.getFamilys();
        // Status always goes to the first family and details to the second. A message type with
        // fewer than two families makes this throw ArrayIndexOutOfBoundsException.
        kvs.add(new Pair<byte[], byte[]>(fys[0].first(), status));
        kvs.add(new Pair<byte[], byte[]>(fys[1].first(), details));
        super.putWithRetries(messageType, key, kvs, -1L, retryNum);
    }
}
