package cn.synoza.oos.ostor;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.ec.ErasureCode;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.hbase.HBaseClient;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.http.HttpGet;
import cn.synoza.oos.ostor.http.HttpPut;

import common.tuple.Pair;
import common.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Stand-in for the storage-cluster proxy of one cluster (OstorClient.getProxy): the parts of it
 * that the operations commands use. An object is put, read and deleted as its pages on the disk
 * servers that the cluster's route table names (page n: ostorKey + n, see Route), and as its row
 * of the cluster's object table. A replicated page (ec_m 0) is the object's pageSize bytes from
 * n x pageSize, put on columns 0..ec_n-1 of its vdisk's row; an erasure-coded page holds
 * ec_n x pageSize bytes of the object as ec_n data shards of pageSize bytes (the last zero-filled)
 * and ec_m coding shards (ErasureCode), on columns 0..ec_n+ec_m-1. A put fails when fewer than
 * minReplicaNum copies or shards of a page were written, a read when a page cannot be had.
 */
public class OstorProxy {
    private static final int TIMEOUT = 30000;
    private final String ostorId;
    private final OstorProxyConfig config = new OstorProxyConfig();
    private Route.RouteTable routeTable;
    private HBaseClient objectTable;

    OstorProxy(String ostorId) {
        this.ostorId = ostorId;
    }

    /** The proxy of this machine's cluster (OstorID). */
    public static OstorProxy getProxy() {
        return OstorClient.getProxy(OstorID.getOstorID());
    }

    public OstorProxyConfig getOstorProxyConfig() {
        return config;
    }

    private synchronized Route.RouteTable route() {
        if (routeTable == null) {
            Route.RouteTable table = new Route.RouteTable(ostorId, OstorHHZConfig.getConfig());
            table.loadAndListen();
            routeTable = table;
        }
        return routeTable;
    }

    private synchronized HBaseClient objects() {
        if (objectTable == null) {
            objectTable = new HBaseClient(ostorId, OstorHHZConfig.getConfig());
        }
        return objectTable;
    }

    private static int pageSize(OstorObjectMeta meta) {
        return meta.pageSize > 0 ? meta.pageSize : 524288;
    }

    /** Object bytes per page: pageSize, or ec_n x pageSize with erasure code. */
    private static long groupSize(OstorObjectMeta meta) {
        return meta.replica.ec_m == 0 ? pageSize(meta) : (long) pageSize(meta) * meta.replica.ec_n;
    }

    /** Stores meta.length bytes of in as the object's pages, then its row. */
    public void put(OstorObjectMeta meta, InputStream in) throws IOException, OstorException {
        ReplicaMode rm = meta.replica;
        long left = meta.length;
        for (long page = 0; left > 0; page++) {
            byte[] data = new byte[(int) Math.min(groupSize(meta), left)];
            org.apache.commons.io.IOUtils.readFully(in, data);
            left -= data.length;
            ByteBuffer[] shards = new ByteBuffer[rm.ec_n + rm.ec_m];
            if (rm.ec_m == 0) {
                Arrays.fill(shards, ByteBuffer.wrap(data));
            } else {
                int[] erasures = new int[rm.ec_m + 1];
                for (int i = 0; i < shards.length; i++) {
                    byte[] shard = new byte[pageSize(meta)];
                    int from = Math.min(i * pageSize(meta), data.length);
                    System.arraycopy(data, from, shard, 0, i < rm.ec_n ? Math.min(shard.length, data.length - from) : 0);
                    shards[i] = ByteBuffer.wrap(shard);
                    if (i >= rm.ec_n) {
                        erasures[i - rm.ec_n] = i;
                    }
                }
                erasures[rm.ec_m] = -1;
                new ErasureCode(rm.ec_n, rm.ec_m).decode(Arrays.copyOf(shards, rm.ec_n),
                        Arrays.copyOfRange(shards, rm.ec_n, shards.length), erasures);
            }
            int written = 0;
            for (int col = 0; col < shards.length; col++) {
                CRC32 crc = new CRC32();
                crc.update(shards[col].array());
                try {
                    new HttpPut(address(meta, page, col), path(meta, page, col) + "&" + HttpParams.PARAM_REALKEY + "="
                            + HexUtils.toHexString(meta.ostorKey) + "&" + HttpParams.PARAM_CURRPAGE + "=" + page,
                            shards[col].duplicate(), crc.getValue(), 3, TIMEOUT, TIMEOUT).call();
                    written++;
                } catch (IOException | OstorException e) {
                    // counted below
                }
            }
            if (written < rm.minReplicaNum) {
                throw new OstorException("Only " + written + " of " + shards.length + " copies of page " + page
                        + " of " + HexUtils.toHexString(meta.ostorKey) + " written", 500);
            }
        }
        objects().objectMetaPut(meta);
    }

    /** The whole object; its first page is read at once, so a missing object fails here. */
    public InputStream get(OstorObjectMeta meta) throws IOException, OstorException {
        return read(meta, 0, meta.length);
    }

    /** length bytes of the object from offset, page by page. */
    public InputStream read(OstorObjectMeta meta, long offset, long length) throws IOException, OstorException {
        return new PageStream(meta, offset, Math.min(length, meta.length - offset));
    }

    /** Removes the object's pages (those not there are passed over) and its row. */
    public void delete(OstorObjectMeta meta) throws IOException {
        long pages = (meta.length + groupSize(meta) - 1) / groupSize(meta);
        for (long page = 0; page < pages; page++) {
            for (int col = 0; col < meta.replica.ec_n + meta.replica.ec_m; col++) {
                InetSocketAddress server = address(meta, page, col);
                HttpURLConnection conn = (HttpURLConnection) new URL("http", server.getHostString(), server.getPort(),
                        path(meta, page, col)).openConnection();
                conn.setRequestMethod("DELETE");
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code != 200 && code != 404) {
                    throw new IOException("Delete refused (" + code + "): " + path(meta, page, col));
                }
            }
        }
        objects().objectMetaDelete(meta);
    }

    /** The object bytes of a page: one replica that reads back whole, or the data shards, decoded when some are lost. */
    private byte[] readPage(OstorObjectMeta meta, long page) throws IOException, OstorException {
        ReplicaMode rm = meta.replica;
        int len = (int) Math.min(groupSize(meta), meta.length - page * groupSize(meta));
        if (rm.ec_m == 0) {
            for (int col = 0; col < rm.ec_n; col++) {
                byte[] b = getShard(meta, page, col);
                if (b != null && b.length == len) {
                    return b;
                }
            }
            throw new OstorException("No replica of page " + page + " of " + HexUtils.toHexString(meta.ostorKey), 404);
        }
        ByteBuffer[] shards = new ByteBuffer[rm.ec_n + rm.ec_m];
        int[] erasures = new int[rm.ec_m + 1];
        int lost = 0;
        for (int col = 0; col < shards.length; col++) {
            byte[] b = col < rm.ec_n || lost > 0 ? getShard(meta, page, col) : null;
            shards[col] = b != null && b.length == pageSize(meta) ? ByteBuffer.wrap(b)
                    : ByteBuffer.allocate(pageSize(meta));
            if (b == null || b.length != pageSize(meta)) {
                if (col < rm.ec_n || lost > 0) {
                    if (lost == rm.ec_m) {
                        throw new OstorException("Too many shards lost of page " + page + " of "
                                + HexUtils.toHexString(meta.ostorKey), 404);
                    }
                    erasures[lost++] = col;
                }
            }
        }
        ByteBuffer[] data = Arrays.copyOf(shards, rm.ec_n);
        if (lost > 0) {
            erasures[lost] = -1;
            new ErasureCode(rm.ec_n, rm.ec_m).decode(data, Arrays.copyOfRange(shards, rm.ec_n, shards.length), erasures);
        }
        byte[] out = new byte[len];
        for (int i = 0; i < rm.ec_n && i * pageSize(meta) < len; i++) {
            data[i].position(0);
            data[i].get(out, i * pageSize(meta), Math.min(pageSize(meta), len - i * pageSize(meta)));
        }
        return out;
    }

    /** A copy or shard as its disk server holds it, or null when it cannot be had. */
    private byte[] getShard(OstorObjectMeta meta, long page, int col) {
        try {
            Pair<InputStream, Integer> got = new HttpGet(address(meta, page, col), path(meta, page, col), TIMEOUT, TIMEOUT)
                    .call();
            try (InputStream in = got.first()) {
                return org.apache.commons.io.IOUtils.toByteArray(in);
            }
        } catch (IOException | OstorException e) {
            return null;
        }
    }

    private InetSocketAddress address(OstorObjectMeta meta, long page, int col) {
        return Route.getPhysicalDisk(route().getPDTable().get(pdisk(meta, page, col)));
    }

    private long pdisk(OstorObjectMeta meta, long page, int col) {
        return Route.getOldPDisk(route().getVPTable().get(Route.getVDisk(pageKey64(meta, page))).get(col));
    }

    private static byte[] pageKey64(OstorObjectMeta meta, long page) {
        byte[] key24 = Route.getPageKey(meta.ostorKey, page);
        return Route.shaDigest(key24, 0, key24.length);
    }

    private String path(OstorObjectMeta meta, long page, int col) {
        byte[] key64 = pageKey64(meta, page);
        return "/?" + HttpParams.PARAM_VDISK + "=" + Route.getVDisk(key64) + "&" + HttpParams.PARAM_PAGEKEY + "="
                + HexUtils.toHexString(meta.use64BKey ? key64 : Route.getPageKey(meta.ostorKey, page)) + "&"
                + HttpParams.PARAM_REPLICATE + "=" + meta.replica + "&" + HttpParams.PARAM_PDISK + "="
                + pdisk(meta, page, col);
    }

    /** The bytes from offset on, a page read when the one before is used up. */
    private class PageStream extends InputStream {
        private final OstorObjectMeta meta;
        private long pos;
        private long left;
        private byte[] current;
        private int at;

        PageStream(OstorObjectMeta meta, long offset, long length) throws IOException, OstorException {
            this.meta = meta;
            pos = offset;
            left = length;
            if (left > 0) {
                next();
            }
        }

        private void next() throws IOException, OstorException {
            long page = pos / groupSize(meta);
            current = readPage(meta, page);
            at = (int) (pos - page * groupSize(meta));
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            if (at == current.length) {
                try {
                    next();
                } catch (OstorException e) {
                    throw new IOException(e);
                }
            }
            int n = (int) Math.min(Math.min(len, current.length - at), left);
            System.arraycopy(current, at, b, off, n);
            at += n;
            pos += n;
            left -= n;
            return n;
        }
    }

    /** A new ostor key: 16 random bytes. */
    public byte[] generateOstorKey() {
        UUID uuid = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /** The proxy's settings: ec_N, the columns of the route table (ostor.ecN in conf/oos.xml). */
    public static class OstorProxyConfig {
        public int ec_N = OOSConfig.getInt("ostor.ecN", 3);
    }

    /**
     * An object's row of the object table (HBaseOstorObject); page size 0 is the default 524288.
     * use64BKey: its pages go by the 64-byte page key (else the 24-byte one). userMeta is not
     * stored.
     */
    public static class OstorObjectMeta {
        public byte[] ostorKey;
        public String bucketName;
        public String objectName;
        public long length;
        public ReplicaMode replica = new ReplicaMode(3, 0, 3);
        public int pageSize;
        public boolean use64BKey = true;
        public String userMeta;

        public OstorObjectMeta() {
        }

        /** Fills the fields from toJSONString's text. */
        public void parseFromJSONString(String json) {
            JSONObject jo = new JSONObject(json);
            ostorKey = HexUtils.toByteArray(jo.getString("ostorKey"));
            bucketName = jo.optString("bucketName", null);
            objectName = jo.optString("objectName", null);
            length = jo.getLong("length");
            replica = ReplicaMode.parser(jo.getString("replica"));
            pageSize = jo.getInt("pageSize");
        }

        public String toJSONString() {
            return new JSONObject().put("ostorKey", HexUtils.toHexString(ostorKey)).put("bucketName", bucketName)
                    .put("objectName", objectName).put("length", length).put("replica", replica.toString())
                    .put("pageSize", pageSize).toString();
        }

        public OstorObjectMeta(byte[] ostorKey) {
            this.ostorKey = ostorKey;
        }

        public OstorObjectMeta(String ostorKey) {
            this(HexUtils.toByteArray(ostorKey));
        }
    }

    /** The streams appended, one after the other, up to totalBytes in all. */
    public static class OstorInputStream extends InputStream {
        private final List<InputStream> streams = new ArrayList<>();
        private int left;

        public OstorInputStream(int totalBytes) {
            left = totalBytes;
        }

        public void append(InputStream[] ins) {
            streams.addAll(Arrays.asList(ins));
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (left > 0 && !streams.isEmpty()) {
                int n = streams.get(0).read(b, off, Math.min(len, left));
                if (n > 0) {
                    left -= n;
                    return n;
                }
                streams.remove(0).close();
            }
            return -1;
        }
    }
}
