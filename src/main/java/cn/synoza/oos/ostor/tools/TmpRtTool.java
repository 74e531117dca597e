/*
 * Finds the vdisks that hold a given pdisk and queues one redundancy message for each. main takes
 * an ostor id, a route table name or absolute path, and a pdisk number. It loads the table from
 * HDFS through getVpTable, records for each vdisk the first position whose entry Route.getOldPDisk
 * maps to that pdisk, and prints the matches. It then calls putMess for each match. The static
 * HDFS client is created when the class loads, but mq stays null until main assigns it, so putMess
 * works only after that point.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.hbase.OstorMq;
import cn.synoza.oos.ostor.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class TmpRtTool {
    private static FileSystem fs;
    /**
     * Null until main creates it, just before the putMess loop.
     */
    static OstorMq mq;
    static {
        try {
            fs = DistributedFileSystem.get(OstorHHZConfig.getConfig());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public static void main(String[] args) throws Exception {
        String ostorId = args[0];
        String routeTable = args[1];
        int pdisk = Integer.parseInt(args[2]);
        // Each vdisk id maps to a list of packed pdisk values, and a value's index in that list is
        // the position sent in the message.
        Map<Integer, List<Long>> vpMap = getVpTable(ostorId, routeTable);
        Map<Integer, Integer> rs = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, List<Long>> entry : vpMap.entrySet()) {
            List<Long> list = entry.getValue();
            for (int i = 0; i < list.size(); i++) {
                Long p = list.get(i);
                // Only the first match is kept because of the break. If entries 1 and 2 of a list
                // both match, pos is 1.
                if (Route.getOldPDisk(p) == pdisk) {
                    rs.put(entry.getKey(), i);
                    break;
                }
            }
        }
        System.out.println("vdisk num=" + rs.size());
        System.out.println(rs);
        mq = new OstorMq(ostorId, OstorHHZConfig.getConfig());
        for (Map.Entry<Integer, Integer> e : rs.entrySet()) {
            putMess(e.getKey(), e.getValue());
        }
    }
    
    static void putMess(int vdisk, int pos) throws IOException {
        // For vdisk 7 and pos 2 the key is "REDUNDANCY|7||2|", with empty replica mode and page
        // key fields.
        String key = buildRedundancyKey(vdisk, null, pos, null);
        // The message value is the UNHANDLED status bytes, written to the redundancy queue of this
        // ostor's OstorMq.
        mq.putWithRetries(mq.mq_redundancy, Bytes.toBytes(key), MessageQueue.Status.UNHANDLED.bytesValue(), 10);
    }
    
    public static Map<Integer, List<Long>> getVpTable(String id, String tablePath) throws Exception {
        // A relative name is resolved under the ostor's route folder. With id "o1" and name "rt",
        // the path is "/ostor/o1/route/rt".
        if (!tablePath.startsWith("/")) {
            tablePath = "/ostor/" + id + "/route/" + tablePath;
        }
        InputStream is = IOUtils.loadFromHdfs(fs, tablePath);
        try {
            Map<?, ?>[] maps = IOUtils.toMaps(is);
            @SuppressWarnings("unchecked")
            Map<Integer, List<Long>> vpMap = (Map<Integer, List<Long>>) maps[1];
            return vpMap;
        } finally {
            // Closed in finally, so the stream is released even when parsing throws.
            is.close();
        }
    }
    
    /**
     * A null replicaMode or pagekey becomes an empty field, so the key always has five
     * "|"-separated fields.
     */
    public static String buildRedundancyKey(int vdisk, String replicaMode, int pos, String pagekey) {
        StringBuilder sb = new StringBuilder();
        sb.append("REDUNDANCY").append("|").append(vdisk).append("|")
                .append(replicaMode == null ? "" : replicaMode).append("|")
                .append(pos).append("|").append(pagekey == null ? "" : pagekey);
        return sb.toString();
    }
}
