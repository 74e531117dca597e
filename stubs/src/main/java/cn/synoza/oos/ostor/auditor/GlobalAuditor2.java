package cn.synoza.oos.ostor.auditor;

import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.ec.ErasureCode;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.hbase.OstorMq;

import common.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the storage cluster's auditor, the base of the audit commands: the route table,
 * queues, metadata clients and worker pool they share, and the checks of one page against the
 * disk servers. A replicated page passes when each of its ec_n replicas reads back whole and all
 * are equal; an erasure-coded page when its ec_n data and ec_m coding shards read back and the
 * coding shards are the code of the data. Each passing page's data is signed into the EtagMaker.
 */
public abstract class GlobalAuditor2 implements Program {
    private static final int TIMEOUT = 30000;

    protected Route.RouteTable routeTable = new Route.RouteTable();
    protected SlotLimiter auditSpeed = new SlotLimiter();
    protected OstorMq queue = new OstorMq();
    protected HBaseClient oosHbaseClient = HBaseClient.getInstance();
    protected MetaClient metaClient = MetaClient.getInstance();
    protected ThreadPoolExecutor executor = new ThreadPoolExecutor(8, 8, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    protected GlobalAuditor2() {
        routeTable.loadAndListen();
    }

    /** Pages per ostor object: of pageSize bytes each, or with erasure code of ec_n such pages. */
    protected long getPageNum(ReplicaMode rm, int pageSize, long objSize) {
        long groupSize = rm.ec_m == 0 ? pageSize : (long) pageSize * rm.ec_n;
        return (objSize + groupSize - 1) / groupSize;
    }

    protected boolean checkNReplicas(byte[] pageKey, int pageLen, ReplicaMode rm, EtagMaker etagMaker, int vdisk,
            List<Long> vRow) throws Exception {
        ByteBuffer first = null;
        for (int i = 0; i < rm.ec_n; i++) {
            ByteBuffer replica = readPage(pageKey, pageLen, rm, vdisk, vRow.get(i));
            if (replica == null || (first != null && !replica.equals(first))) {
                return false;
            }
            first = first == null ? replica : first;
        }
        etagMaker.sign(first);
        return true;
    }

    protected boolean checkEC(byte[] pageKey, int pageLen, ReplicaMode rm, EtagMaker etagMaker, int vdisk,
            List<Long> vRow) throws Exception {
        ByteBuffer[] data = new ByteBuffer[rm.ec_n];
        ByteBuffer[] coding = new ByteBuffer[rm.ec_m];
        ByteBuffer[] computed = new ByteBuffer[rm.ec_m];
        int[] erasures = new int[rm.ec_m + 1];
        for (int i = 0; i < rm.ec_n + rm.ec_m; i++) {
            ByteBuffer shard = readPage(pageKey, pageLen, rm, vdisk, vRow.get(i));
            if (shard == null) {
                return false;
            }
            if (i < rm.ec_n) {
                data[i] = shard;
            } else {
                coding[i - rm.ec_n] = shard;
                computed[i - rm.ec_n] = ByteBuffer.allocate(pageLen);
                erasures[i - rm.ec_n] = i;
            }
        }
        erasures[rm.ec_m] = -1;
        new ErasureCode(rm.ec_n, rm.ec_m).decode(data, computed, erasures);
        for (int i = 0; i < rm.ec_m; i++) {
            if (!computed[i].equals(coding[i])) {
                return false;
            }
        }
        for (ByteBuffer shard : data) {
            etagMaker.sign(shard);
        }
        return true;
    }

    /** The page as the disk server of the entry's pdisk holds it, or null when it is not pageLen bytes. */
    private ByteBuffer readPage(byte[] pageKey, int pageLen, ReplicaMode rm, int vdisk, long entry) throws IOException {
        long pdisk = Route.getOldPDisk(entry);
        String hostPort = routeTable.getPDTable().get(pdisk);
        String path = "/?" + HttpParams.PARAM_VDISK + "=" + vdisk + "&" + HttpParams.PARAM_PAGEKEY + "="
                + HexUtils.toHexString(pageKey) + "&" + HttpParams.PARAM_REPLICATE + "=" + rm + "&"
                + HttpParams.PARAM_PAGEOFFSET + "=0&" + HttpParams.PARAM_PAGELEN + "=" + pageLen + "&"
                + HttpParams.PARAM_PDISK + "=" + pdisk;
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + hostPort + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                byte[] bytes = IOUtils.toByteArray(in);
                return bytes.length == pageLen ? ByteBuffer.wrap(bytes) : null;
            }
        } finally {
            conn.disconnect();
        }
    }

    /** At most maxSlotNum holders at once; the number may change while slots are held. */
    public static class SlotLimiter {
        private int maxSlotNum = 1;
        private int used;

        public synchronized void setMaxSlotNum(int maxSlotNum) {
            this.maxSlotNum = maxSlotNum;
            notifyAll();
        }

        public synchronized void acquireSlot() throws IOException {
            try {
                while (used >= maxSlotNum) {
                    wait();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            used++;
        }

        public synchronized void releaseSlot() {
            used--;
            notifyAll();
        }
    }

    /** The MD5 (hex) of an object's first objSize bytes, signed page by page in order. */
    public static class EtagMaker {
        private final MessageDigest digester;
        private long bytesToSign;

        public EtagMaker(long objSize) {
            bytesToSign = objSize;
            try {
                digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        public void sign(ByteBuffer page) {
            ByteBuffer b = page.duplicate();
            b.position(0);
            if (b.remaining() > bytesToSign) {
                b.limit((int) bytesToSign);
            }
            bytesToSign -= b.remaining();
            digester.update(b);
        }

        public String digest() {
            return HexUtils.toHexString(digester.digest());
        }
    }
}
