package cn.synoza.oos.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.server.storage.Storage;
import common.util.HexUtils;

/**
 * Shared setup of the commands that move and check object data: storage clusters of this class's
 * own (an object table, four pdisk folders under ostor.pdiskRoot served by the stand-in disk
 * servers of ostor.diskServerPorts, a route table of three columns over them, a ZooKeeper node),
 * object data put through Storage, and its metadata rows.
 */
public abstract class StorageTestSupport extends ToolsTestSupport {
    static final int VDISKS = 16;
    static final int FIRST_PORT = Integer.parseInt(OOSConfig.getString("ostor.diskServerPorts", "9120-9123")
            .split("-")[0]);
    /** pdisk ids below 2^32, apart from those of the storage-cluster command tests (below 10^9) */
    static long nextPdisk = 2000000000L + System.currentTimeMillis() % 100000000L * 10;
    static final List<File> created = new ArrayList<>();
    static final List<String> nodes = new ArrayList<>();
    static CuratorFramework zk;

    /** A cluster of this class: its object table, pdisks, route table and ZooKeeper node. */
    static long[] cluster(String ostorId) throws Exception {
        createTable(HBaseOstorObject.getTableName(ostorId), "fy");
        long[] pdisks = new long[4];
        JSONObject pd = new JSONObject();
        for (int i = 0; i < 4; i++) {
            pdisks[i] = ++nextPdisk;
            File dir = new File(OstorHHZConfig.localFolder("ostor.pdiskRoot", "data/ostor/pdisks"), "st" + pdisks[i]);
            FileUtils.writeStringToFile(new File(dir, "meta/pdiskid"), String.valueOf(pdisks[i]), StandardCharsets.UTF_8);
            created.add(dir);
            pd.put(String.valueOf(pdisks[i]), "127.0.0.1:" + (FIRST_PORT + i));
        }
        JSONArray rows = new JSONArray();
        for (int v = 0; v < VDISKS; v++) {
            rows.put(new JSONArray().put(pdisks[v % 4]).put(pdisks[(v + 1) % 4]).put(pdisks[(v + 2) % 4]));
        }
        File route = new File(OstorHHZConfig.localFolder("ostor.fsRoot", "data/ostor/fs"), "ostor/" + ostorId + "/route");
        FileUtils.writeStringToFile(new File(route, "table"), new JSONObject().put("version", 1).put("pdisks", pd)
                .put("vdisks", rows).toString(), StandardCharsets.UTF_8);
        if (!ostorId.equals(OstorID.getOstorID())) {
            created.add(route.getParentFile());
        }
        if (zk == null) {
            zk = CuratorFrameworkFactory.newClient(OstorHHZConfig.getQuorumServers(), new RetryOneTime(1000));
            zk.start();
        }
        if (zk.checkExists().forPath("/ostor/" + ostorId) == null) {
            zk.create().creatingParentsIfNeeded().forPath("/ostor/" + ostorId);
            nodes.add("/ostor/" + ostorId);
        }
        return pdisks;
    }

    @AfterClass
    public static void dropClusters() throws Exception {
        for (File f : created) {
            FileUtils.deleteDirectory(f);
        }
        created.clear();
        for (String node : nodes) {
            zk.delete().forPath(node);
        }
        nodes.clear();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new Random().nextBytes(b);
        return b;
    }

    static String md5(byte[] data) throws Exception {
        return HexUtils.toHexString(MessageDigest.getInstance("MD5").digest(data));
    }

    /** data put into cluster ostorId as a new ostor key's, which it returns. */
    static String put(String ostorId, String bucket, String name, byte[] data, int pageSize, ReplicaMode rm)
            throws Exception {
        String key = Storage.generateOstorKey();
        new Storage(null, ostorId).create(new ByteArrayInputStream(data), data.length, "", name, key, "2", pageSize, rm,
                false, bucket, -1);
        return key;
    }

    /** An object of the local meta region whose data (stored under ostorKey in ostorId) is data. */
    static ObjectMeta stored(BucketMeta bucket, String name, byte[] data, String ostorId, String ostorKey, int pageSize,
            ReplicaMode rm) throws Exception {
        ObjectMeta object = new ObjectMeta(name, bucket.name);
        object.size = data.length;
        object.etag = md5(data);
        object.ostorId = ostorId;
        object.storageId = ostorKey + "::2";
        object.storageClass = rm;
        object.ostorPageSize = pageSize;
        object.timestamp = System.currentTimeMillis();
        client.objectInsert(object);
        return object;
    }
}
