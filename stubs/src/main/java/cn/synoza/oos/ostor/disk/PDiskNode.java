package cn.synoza.oos.ostor.disk;

import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.ZKNode;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the storage cluster's ZooKeeper nodes of its pdisks, where the disk servers keep
 * each pdisk's data: /ostor/&lt;ostorId&gt;/pdisk/&lt;host&gt;/&lt;pdisk&gt;.
 */
public class PDiskNode {
    private static PDiskNode instance;
    private final DSyncService dsync;

    private PDiskNode() throws IOException {
        dsync = new DSyncService(OstorHHZConfig.getQuorumServers(), OstorHHZConfig.getSessionTimeout());
    }

    public static synchronized PDiskNode getInstance() throws IOException {
        if (instance == null) {
            instance = new PDiskNode();
        }
        return instance;
    }

    private DValue node(String host, String pdisk) {
        return dsync.getDValue(ZKNode.OSTOR_ROOT + "/" + OstorID.getOstorID() + "/pdisk/" + host + "/" + pdisk, false);
    }

    public DiskData getPDiskData(String host, String pdisk) throws IOException {
        byte[] data = node(host, pdisk).get();
        if (data == null) {
            throw new IOException("No node of pdisk " + pdisk + " on " + host);
        }
        return new DiskData(data);
    }

    /** Writes the pdisk's data; with onlyIfExists, fails when the pdisk has no node yet. */
    public void setPDiskValue(String host, String pdisk, byte[] data, boolean onlyIfExists) throws IOException {
        DValue node = node(host, pdisk);
        if (onlyIfExists && node.get() == null) {
            throw new IOException("No node of pdisk " + pdisk + " on " + host);
        }
        node.set(data);
    }

    /** The data of a pdisk's node, as text. */
    public static class DiskData {
        private final byte[] data;

        DiskData(byte[] data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
