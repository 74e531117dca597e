package cn.synoza.oos.ostor;

import cn.synoza.common.conf.OOSConfig;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.utils.IOUtils;

import common.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the storage-cluster client's routing. Page n of an object has the 24-byte key
 * ostorKey (16 bytes) + n (8 bytes, big-endian); its SHA-512 digest is the 64-byte key, whose
 * first four bytes (unsigned) modulo the cluster's vdisk count (ostor.vdiskNumber in
 * conf/oos.xml) give the page's vdisk. The route table puts each vdisk on a row of pdisks
 * (column i holds replica or shard i). A row entry is a pdisk id or, while a pdisk is replaced,
 * the old id plus the new id times 2^32. The PD table gives each pdisk the host:port of its disk
 * server.
 */
public class Route {

    public static int getTotalVDiskNumber() {
        return OOSConfig.getInt("ostor.vdiskNumber", 16);
    }

    public static byte[] getPageKey(String ostorKey, long pageNum) {
        return getPageKey(HexUtils.toByteArray(ostorKey), pageNum);
    }

    public static byte[] getPageKey(byte[] ostorKey, long pageNum) {
        return ByteBuffer.allocate(ostorKey.length + 8).put(ostorKey).putLong(pageNum).array();
    }

    public static byte[] shaDigest(byte[] bytes, int offset, int length) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(bytes, offset, length);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVDisk(byte[] pageKey) {
        return (int) ((ByteBuffer.wrap(pageKey).getInt() & 0xffffffffL) % getTotalVDiskNumber());
    }

    public static long getOldPDisk(long entry) {
        return entry & 0xffffffffL;
    }

    /** The pdisk that replaces the entry's, or 0 when none does. */
    public static long getNewPDisk(long entry) {
        return entry >>> 32;
    }

    public static InetSocketAddress getPhysicalDisk(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)));
    }

    /**
     * A route table, kept as JSON in the cluster's file system: /ostor/&lt;ostorId&gt;/route/table
     * is the current one, table.&lt;version&gt; each version saved:
     * {"version": 2, "pdisks": {"&lt;pdisk&gt;": "&lt;host:port&gt;", ...},
     * "vdisks": [[&lt;entry&gt;, ...], ...]}, one row a vdisk, in vdisk order. A table is this
     * machine's cluster's (OstorID) unless another cluster and its settings are given.
     */
    public static class RouteTable {
        private final String ostorId;
        private final Configuration conf;
        private int version;
        private boolean loaded;
        private final Map<Long, String> pdTable = new TreeMap<>();
        private final Map<Integer, List<Long>> vpTable = new TreeMap<>();
        private final Map<String, List<Long>> hostToPDisk = new TreeMap<>();
        private final Map<Long, List<Integer>> pdiskToVDisk = new TreeMap<>();

        public RouteTable() {
            this(OstorID.getOstorID(), OstorHHZConfig.getConfig());
        }

        public RouteTable(String ostorId, Configuration conf) {
            this.ostorId = ostorId;
            this.conf = conf;
        }

        private String path(String name) {
            return "/ostor/" + ostorId + "/route/" + name;
        }

        /** Reads the current table; without force, only when none was read yet. */
        public void load(boolean force) throws InterruptedException, IOException {
            if (loaded && !force) {
                return;
            }
            FileSystem fs = FileSystem.get(conf);
            try (InputStream in = IOUtils.loadFromHdfs(fs, path("table"))) {
                read(in);
            }
        }

        /** Reads the current table. The stand-in's table changes only through set, so nothing listens. */
        public void loadAndListen() {
            try {
                load(true);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("Cannot load the route table " + path("table"), e);
            }
        }

        public Map<Integer, List<Long>> getVPTable() {
            return vpTable;
        }

        public Map<Long, String> getPDTable() {
            return pdTable;
        }

        public Map<Long, List<Integer>> getPDiskToVDisk() {
            return pdiskToVDisk;
        }

        public Map<String, List<Long>> getHostToPDisk() {
            return hostToPDisk;
        }

        /**
         * Adds the new pdisks (pdisk to host:port) to the PD table, then widens every row to cols
         * columns, each time with the pdisk not in the row that is best: on a host the row does not
         * use yet, then holding the fewest vdisks, then the lowest id. False, with the reason, when
         * a row is wider than cols or no pdisk is left for it.
         */
        public boolean addDiskInit(Map<?, ?> newDisks, int cols, StringBuilder errorReason) {
            for (Map.Entry<?, ?> disk : newDisks.entrySet()) {
                pdTable.put(Long.valueOf(disk.getKey().toString()), disk.getValue().toString());
            }
            derive();
            for (Map.Entry<Integer, List<Long>> row : vpTable.entrySet()) {
                List<Long> pdisks = row.getValue();
                if (pdisks.size() > cols) {
                    errorReason.append("vdisk ").append(row.getKey()).append(" has more than ").append(cols)
                            .append(" columns");
                    return false;
                }
                while (pdisks.size() < cols) {
                    Long best = null;
                    for (long pdisk : pdTable.keySet()) {
                        if (!holds(pdisks, pdisk) && (best == null || compare(pdisk, best, pdisks) < 0)) {
                            best = pdisk;
                        }
                    }
                    if (best == null) {
                        errorReason.append("no pdisk left for column ").append(pdisks.size()).append(" of vdisk ")
                                .append(row.getKey());
                        return false;
                    }
                    pdisks.add(best);
                    pdiskToVDisk.computeIfAbsent(best, k -> new ArrayList<>()).add(row.getKey());
                }
            }
            return true;
        }

        private boolean holds(List<Long> row, long pdisk) {
            for (long entry : row) {
                if (getOldPDisk(entry) == pdisk || getNewPDisk(entry) == pdisk) {
                    return true;
                }
            }
            return false;
        }

        private int compare(long a, long b, List<Long> row) {
            int c = Boolean.compare(onHostOf(row, a), onHostOf(row, b));
            if (c == 0) {
                c = Integer.compare(vdiskCount(a), vdiskCount(b));
            }
            return c != 0 ? c : Long.compare(a, b);
        }

        private boolean onHostOf(List<Long> row, long pdisk) {
            for (long entry : row) {
                if (pdTable.get(pdisk).equals(pdTable.get(getOldPDisk(entry)))) {
                    return true;
                }
            }
            return false;
        }

        private int vdiskCount(long pdisk) {
            List<Integer> vdisks = pdiskToVDisk.get(pdisk);
            return vdisks == null ? 0 : vdisks.size();
        }

        /** Saves the table as the next version: table.&lt;version&gt;, and as the current table. */
        public void set() throws IOException {
            JSONObject pdisks = new JSONObject();
            for (Map.Entry<Long, String> pd : pdTable.entrySet()) {
                pdisks.put(pd.getKey().toString(), pd.getValue());
            }
            JSONArray vdisks = new JSONArray();
            for (List<Long> row : vpTable.values()) {
                vdisks.put(new JSONArray(row));
            }
            version++;
            byte[] text = new JSONObject().put("version", version).put("pdisks", pdisks).put("vdisks", vdisks)
                    .toString().getBytes(StandardCharsets.UTF_8);
            FileSystem fs = FileSystem.get(conf);
            for (String name : new String[] { "table." + version, "table" }) {
                try (OutputStream out = fs.create(new Path(path(name)), true)) {
                    out.write(text);
                }
            }
        }

        /** Reads a table from its JSON text. */
        public void read(InputStream in) throws IOException {
            JSONObject table = new JSONObject(org.apache.commons.io.IOUtils.toString(in, StandardCharsets.UTF_8));
            version = table.optInt("version");
            pdTable.clear();
            JSONObject pdisks = table.getJSONObject("pdisks");
            for (String pdisk : pdisks.keySet()) {
                pdTable.put(Long.valueOf(pdisk), pdisks.getString(pdisk));
            }
            vpTable.clear();
            JSONArray vdisks = table.getJSONArray("vdisks");
            for (int vdisk = 0; vdisk < vdisks.length(); vdisk++) {
                List<Long> row = new ArrayList<>();
                for (Object entry : vdisks.getJSONArray(vdisk)) {
                    row.add(((Number) entry).longValue());
                }
                vpTable.put(vdisk, row);
            }
            derive();
            loaded = true;
        }

        private void derive() {
            hostToPDisk.clear();
            for (Map.Entry<Long, String> pd : pdTable.entrySet()) {
                hostToPDisk.computeIfAbsent(pd.getValue(), k -> new ArrayList<>()).add(pd.getKey());
            }
            pdiskToVDisk.clear();
            for (Map.Entry<Integer, List<Long>> row : vpTable.entrySet()) {
                for (long entry : row.getValue()) {
                    pdiskToVDisk.computeIfAbsent(getOldPDisk(entry), k -> new ArrayList<>()).add(row.getKey());
                    if (getNewPDisk(entry) != 0) {
                        pdiskToVDisk.computeIfAbsent(getNewPDisk(entry), k -> new ArrayList<>()).add(row.getKey());
                    }
                }
            }
        }

        /** The PD table, VP table, host to pdisks and pdisk to vdisks, in this order. */
        public Map<?, ?>[] toMaps() {
            return new Map<?, ?>[] { pdTable, vpTable, hostToPDisk, pdiskToVDisk };
        }
    }
}
