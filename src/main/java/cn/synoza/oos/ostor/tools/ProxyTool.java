/*
 * Command-line tool that dispatches on its first argument to allocate a numbered ID, create and
 * record an object key, print where an object's pages or a single page sit on physical disks, or
 * download one page to local files. Every locating method reloads the shared static route table
 * first. A page key is hashed to a vdisk, the vdisk maps to an ordered list of pdisk numbers, and
 * each pdisk maps to a host address. Replica downloads stop at the first pdisk that answers.
 * Erasure-code downloads gather ec_n shards, reading parity only when data shards are missing,
 * then decode and write each data shard.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.common.dsync.DLock;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.ZKNode;
import cn.synoza.ec.ErasureCode;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.hbase.HBaseClient;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

import common.threadlocal.ThreadLocalBytes;
import common.util.HexUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.hadoop.hbase.util.Bytes;

public class ProxyTool implements Program {

    /**
     * Shared by every static method; each locating method calls load(true) on it before reading
     * its VP table (vdisk to pdisk list) and PD table (pdisk to disk entry).
     */
    private static Route.RouteTable routeTable = new Route.RouteTable();

    /**
     * Standalone check that prints the hashed key of page 0 for a fixed object key, then that
     * hash's vdisk; it does not go through exec.
     */
    public static void main(String[] args) {
        byte[] ostorKey = HexUtils.toByteArray("4f302ae9bafea25a8f07e94a45fe7ec3");
        byte[] page = Route.getPageKey(ostorKey, 0);
        byte[] pageKey = Route.shaDigest(page, 0, page.length);
        System.out.println(HexUtils.toHexString(pageKey));
        String pk = "e3c09f2e9fc9072d042bd5477be818966aa3bb61";
        int vdisk = Route.getVDisk(pageKey);
        System.out.println(vdisk);
    }

    @Override
    public void exec(String[] args) throws Exception {
        // With no arguments, usage is printed and the process exits with -1.
        if (args.length == 0) {
            System.out.println(usage());
            System.exit(-1);
        }

        // Command names match case-insensitively, and each branch ends in System.exit, so at most
        // one runs; a name matching no branch falls through to the error at the end.
        if (args[0].equalsIgnoreCase("genOstorID")) {
            String oid = generateOstorIDAndRecord();
            System.out.println("The OsotrKey in hexString: " + oid);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("genOstorKey")) {
            byte[] oid = generateOstorKeyAndRecord();
            if (oid == null) {
                System.out.println("Failed to generate and record the OstorKey");
                System.exit(-1);
            }
            System.out.println("The OsotrKey in hexString: " + HexUtils.toHexString(oid));
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("objD")) {
            // objD expects exactly five arguments: the command, the hex object key, the object
            // length, the replica mode and the page size.
            if (args.length != 5) {
                System.out.println(usage());
                System.exit(-1);
            }
            byte[] ostorKey = HexUtils.toByteArray(args[1]);
            // The key must decode to 16 bytes, i.e. 32 hex characters.
            if (ostorKey.length != 16) {
                System.out.println(usage());
                System.exit(-1);
            }
            // A non-numeric length or page size makes the parse throw NumberFormatException, which
            // leaves exec uncaught.
            String rs = objectDistribute(ostorKey, Long.parseLong(args[2]), args[3], Integer.parseInt(args[4]));

            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("pageLoc")) {
            if (args.length != 2) {
                System.out.println(usage());
                System.exit(-1);
            }
            byte[] pageKey = HexUtils.toByteArray(args[1]);
            // A page key given here must be the 64-byte one, which the vdisk comes from.
            if (pageKey.length != 64) {
                System.out.println(usage());
                System.exit(-1);
            }
            String loc = getPageLocation(pageKey);
            System.out.println(loc);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("downPage")) {
            // downPage takes the hex page key, replica mode, destination path and page size; the
            // key length is not checked here. An empty line printed means success, otherwise the
            // failure's message.
            if (args.length != 5) {
                System.out.println(usage());
                System.exit(-1);
            }
            byte[] pageKey = HexUtils.toByteArray(args[1]);
            String rs = downloadPage(pageKey, args[2], args[3], Integer.parseInt(args[4]));
            System.out.println(rs);
            System.exit(0);
        }

        System.out.println("IllegalArgment: No such service");
        System.out.println(usage());
        System.exit(-1);
    }

    /*generate ostorID and return the new ostorID
     * */
    private String generateOstorIDAndRecord() throws IOException, InterruptedException {
        DSyncService dsync = new DSyncService(OstorHHZConfig.getQuorumServers(), OstorHHZConfig.getSessionTimeout());
        // The distributed lock on the root node serialises runs, so two callers cannot read the
        // same counter value and hand out the same ID.
        DLock dLock = dsync.createLock(ZKNode.OSTOR_ROOT, null);
        dLock.lock();

        try {
            DValue rootNode = dsync.getDValue(ZKNode.OSTOR_ROOT, true);
            String id = "0000";
            int v = 1;
            byte[] value = rootNode.get();
            if (null != value && value.length > 0) {
                // The counter is the root's int value plus one, wrapped at 1000; an empty or
                // missing value starts it at 1. Example: stored 41 gives 42, stored 999 gives 0.
                v = (Bytes.toInt(value) + 1) % 1000;
            }
            String num = String.valueOf(v);
            // Left-pads to four digits by replacing the tail of "0000" with the number: 42 becomes
            // "0042", 0 becomes "0000". v is below 1000, so at most three digits are replaced.
            id = id.substring(0, id.length() - num.length()) + num;
            // A child node named by the ID is created with an empty value before the counter is
            // written back.
            DValue dvalue = dsync.getDValue(ZKNode.OSTOR_ROOT + "/" + id.toString(), true);
            dvalue.set(Bytes.toBytes(""));
            rootNode.set(Bytes.toBytes(v));
            return id.toString();
        } finally {
            // Released in finally, so a failed read or write never leaves the lock held.
            dLock.unlock();
        }
    }

    /**
     * Asks the proxy for a new key and stores a metadata record for it through HBase. An
     * IOException from the put is printed and null is returned, which exec turns into exit code
     * -1.
     */
    public static byte[] generateOstorKeyAndRecord() {
        HBaseClient client = new HBaseClient();
        OstorProxy proxy = OstorProxy.getProxy();
        byte[] ostorKey = proxy.generateOstorKey();
        OstorProxy.OstorObjectMeta meta = new OstorProxy.OstorObjectMeta(ostorKey);
        try {
            client.objectMetaPut(meta);
            return ostorKey;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String objectDistribute(byte[] ostorKey, long length, String rmode, int pageSize) throws InterruptedException, IOException {
        routeTable.load(true);
        ReplicaMode rm = ReplicaMode.parser(rmode);
        // Page count is length divided by page size, rounded up: length 10 with page size 4 gives
        // 2 remainder 2, so 3 pages. Length 0 gives no pages and an empty result; page size 0
        // throws ArithmeticException.
        long totalPageNum = length / pageSize;
        totalPageNum = ((length % pageSize) == 0) ? totalPageNum : totalPageNum + 1;
        StringBuilder rs = new StringBuilder();
        // Replica mode: each page's vdisk lists its first ec_n pdisks with their host names, so
        // the vdisk's pdisk list must hold at least ec_n entries or get(j) throws.
        if (rm.ec_m == 0) {

            for (int i = 0; i < totalPageNum; i++) {
                byte[] page = Route.getPageKey(ostorKey, i);
                byte[] pageKey = Route.shaDigest(page, 0, page.length);
                int vdisk = Route.getVDisk(pageKey);
                List<Long> pdisks = routeTable.getVPTable().get(vdisk);
                rs.append("page_").append(i).append(": ");
                for (int j = 0; j < rm.ec_n; j++) {
                    rs.append("<").append(Route.getPhysicalDisk(routeTable.getPDTable().get(pdisks.get(j))).getHostName()).append(", ").append(pdisks.get(j)).append(">").append(" ");
                }
                rs.append(System.lineSeparator());

            }
        } else {
            // Erasure mode groups pages into stripes of ec_n, again rounded up: 10 pages with ec_n
            // 4 give 3 stripes. Stripe i is placed by the key of page index i, and all ec_n + ec_m
            // pdisks are listed.
            long ec_num = totalPageNum / rm.ec_n;
            ec_num = (totalPageNum % rm.ec_n == 0) ? ec_num : ec_num + 1;

            for (int i = 0; i < ec_num; i++) {
                byte[] page = Route.getPageKey(ostorKey, i);
                byte[] pageKey = Route.shaDigest(page, 0, page.length);
                int vdisk = Route.getVDisk(pageKey);
                List<Long> pdisks = routeTable.getVPTable().get(vdisk);
                rs.append("page_").append(i).append(": ");
                for (int j = 0; j < rm.ec_n + rm.ec_m; j++) {
                    rs.append("<").append(Route.getPhysicalDisk(routeTable.getPDTable().get(pdisks.get(j))).getHostName()).append(", ").append(pdisks.get(j)).append(">").append(" ");
                }
                rs.append(System.lineSeparator());
            }
        }

        return rs.toString();

    }

    /**
     * Prints every pdisk of the key's vdisk as <host, pdisk>, in the order the VP table holds
     * them.
     */
    public static String getPageLocation(byte[] pageKey) throws InterruptedException, IOException {
        routeTable.load(true);
        int vdisk = Route.getVDisk(pageKey);
        List<Long> pdisks = routeTable.getVPTable().get(vdisk);
        StringBuilder rs = new StringBuilder();
        for (Long pdisk : pdisks) {
            rs.append("<").append(Route.getPhysicalDisk(routeTable.getPDTable().get(pdisk)).getHostName()).append(", ").append(pdisk).append(">").append(" ");
        }
        return rs.toString();
    }

    /**
     * Counts pages and stripes as objectDistribute does. Replica mode prints only each hashed key;
     * erasure mode also appends the location, and since getPageLocation reloads the route table,
     * that reload happens once per stripe.
     */
    public static String getPageKeysInfo(byte[] ostorKey, long length, String rmode, int pageSize) throws InterruptedException, IOException {
        ReplicaMode rm = ReplicaMode.parser(rmode);
        long totalPageNum = length / pageSize;
        totalPageNum = ((length % pageSize) == 0) ? totalPageNum : totalPageNum + 1;
        StringBuilder rs = new StringBuilder();
        if (rm.ec_m == 0) {
            for (int i = 0; i < totalPageNum; i++) {
                byte[] page = Route.getPageKey(ostorKey, i);
                byte[] pageKey = Route.shaDigest(page, 0, page.length);
                rs.append(HexUtils.toHexString(pageKey)).append(System.lineSeparator());
            }
        } else {
            long ec_num = totalPageNum / rm.ec_n;
            ec_num = (totalPageNum % rm.ec_n == 0) ? ec_num : ec_num + 1;

            for (int i = 0; i < ec_num; i++) {
                byte[] page = Route.getPageKey(ostorKey, i);
                byte[] pageKey = Route.shaDigest(page, 0, page.length);
                rs.append("pageKey:").append(HexUtils.toHexString(pageKey)).append(" Location:").append(getPageLocation(pageKey)).append(System.lineSeparator());
            }
        }

        return rs.toString();
    }

    public static String downloadPage(byte[] pageKey, String rmode, String destPage, int pageSize) {
        // Replica mode writes the whole page to destPage; erasure mode writes one file per data
        // shard, destPage_0 to destPage_(ec_n-1). Any exception is turned into its message, which
        // may be null.
        ReplicaMode rm = ReplicaMode.parser(rmode);
        try {
            if (rm.ec_m == 0) {//replicate mode
                getPage_Replica_n(rm, pageKey, 0, pageSize, destPage);
            } else {
                getPage_Raid_n(rm, pageKey, destPage, pageSize);
            }
        } catch (Exception e) {
            return e.getMessage();
        }
        return "";
    }

    private static void getPage_Replica_n(ReplicaMode rm, byte[] pageKey, long offset, long size, String destPage) throws InterruptedException, IOException {
        routeTable.load(true);
        int vdisk = Route.getVDisk(pageKey);
        List<Long> pdisks = routeTable.getVPTable().get(vdisk);
        // Only the first ec_n pdisks hold replicas, capped at the list size in case the list is
        // shorter.
        int num = Math.min(rm.ec_n, pdisks.size());
        // The query is built once and ends with the pdisk parameter name, so each attempt only
        // appends the pdisk number it targets.
        StringBuilder params = new StringBuilder(110);
        params.append("/?").//
                append(HttpParams.PARAM_VDISK).append("=").append(vdisk).//
                append("&").append(HttpParams.PARAM_PAGEKEY).append("=").append(HexUtils.toHexString(pageKey)).//
                append("&").append(HttpParams.PARAM_REPLICATE).append("=").append(rm.toString()).append('&').//
                append(HttpParams.PARAM_PAGEOFFSET).append("=").append(offset).//
                append("&").append(HttpParams.PARAM_PAGELEN).append("=").append(size).//
                append("&").append(HttpParams.PARAM_PDISK).append("=");

        // A random start spreads reads over the replicas; (k + i) % num still visits each one
        // once. With num 3 and k 2 the order is 2, 0, 1.
        int k = ThreadLocalRandom.current().nextInt(num);
        Exception e0 = null;
        for (int i = 0; i < num; i++) {
            long pdisk = pdisks.get((k + i) % num);
            // Each replica is tried first at its old pdisk, then, if that gives null or throws, at
            // its new pdisk when that is non-zero.
            long pdisk2 = Route.getOldPDisk(pdisk);
            InetSocketAddress soaddr = Route.getPhysicalDisk(routeTable.getPDTable().get(pdisk2));
            String path = params.toString() + pdisk2;
            try {
                InputStream in = new HttpGet(soaddr, path).call();
                if (in != null) {
                    try {
                        readPageFromInputStream(in, destPage);
                    } finally {
                        closeQuietly(in);
                    }
                    return;
                }
            } catch (Exception e) {
                e0 = e;
            }
            pdisk2 = Route.getNewPDisk(pdisk);
            if (pdisk2 != 0) {
                soaddr = Route.getPhysicalDisk(routeTable.getPDTable().get(pdisk2));
                path = params.toString() + pdisk2;
                try {
                    InputStream in = new HttpGet(soaddr, path).call();
                    // A null stream from the new pdisk moves on to the next replica.
                    if (in == null) {
                        continue;
                    }
                    try {
                        readPageFromInputStream(in, destPage);
                    } finally {
                        closeQuietly(in);
                    }
                    return;
                } catch (Exception t) {
                    e0 = t;
                }
            }
        }
        // Only the last exception is wrapped and thrown. If every attempt returned null without
        // throwing, the method returns and no file is written.
        if (e0 != null) {
            throw new RuntimeException(e0);
        }
    }

    /**
     * Copies the stream in 1 KB chunks into destPage, replacing any existing file. The output is
     * closed in finally; closing the input is left to the caller.
     */
    private static void readPageFromInputStream(InputStream in, String destPage) throws IOException {
        byte[] bb = new byte[1024];
        int size = 0;
        OutputStream out = null;
        try {
            out = new FileOutputStream(destPage);
            while ((size = in.read(bb)) != -1) {
                out.write(bb, 0, size);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Same as above but writes a byte array already held in memory.
     */
    private static void readPageFromInputStream(byte[] data, String destPage) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(destPage);
            out.write(data, 0, data.length);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * A failure to close is ignored, so it cannot replace the outcome of the read that came before
     * it.
     */
    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    static OstorProxy.OstorProxyConfig config = new OstorProxy.OstorProxyConfig();

    private static void getPage_Raid_n(ReplicaMode rm, byte[] pageKey, String destPage, int pageSize) throws InterruptedException, IOException {
        routeTable.load(true);
        int vdisk = Route.getVDisk(pageKey);
        // The pdisk list is taken as ec_n data shards in order, followed by ec_m parity shards.
        List<Long> pdisks = routeTable.getVPTable().get(vdisk);
        StringBuilder params = new StringBuilder(110);
        params.append("/?").//
                append(HttpParams.PARAM_VDISK).append("=").append(vdisk).//
                append("&").append(HttpParams.PARAM_PAGEKEY).append("=").append(HexUtils.toHexString(pageKey)).//
                append("&").append(HttpParams.PARAM_REPLICATE).append("=").append(rm.toString()).append('&').//
                append(HttpParams.PARAM_PAGEOFFSET).append("=").append(0).//
                append("&").append(HttpParams.PARAM_PAGELEN).append("=").append(pageSize).//
                append("&").append(HttpParams.PARAM_PDISK).append("=");
        int pageNum = rm.ec_n;

        // Keyed by shard index so values() returns the streams in shard order whatever order they
        // were fetched in.
        TreeMap<Integer, InputStream> inputs = new TreeMap<Integer, InputStream>();

        // Holds the shard indexes that could not be read, in the order they failed, then -1, which
        // ends them for decode. It has room for at most ec_m entries and the -1.
        int[] failed = new int[rm.ec_m + 1];
        Arrays.fill(failed, -1);
        int k = 0;
        try {
            // Each data shard is fetched from its old pdisk, then its new one; a shard missing
            // from both is recorded in failed.
            for (int j = 0; j < pageNum; j++) {
                long pdisk = pdisks.get(j);
                InputStream in = getShard(params, Route.getOldPDisk(pdisk));
                if (in != null) {
                    inputs.put(j, in);
                    continue;
                }
                in = getShard(params, Route.getNewPDisk(pdisk));
                if (in != null) {
                    inputs.put(j, in);
                } else {
                    failed[k++] = j;
                }
            }
            // When every data shard was read, the shards are written straight to destPage_0
            // onward, with no decoding.
            if (inputs.size() != rm.ec_n) {//need read parity data
                // Parity shards are read one at a time only until ec_n shards are held. Example
                // with ec_n 4 and ec_m 2: if shard 1 fails, parity shard 4 completes the set, the
                // loop stops, and failed holds [1, -1, -1].
                for (int i = 0; i < rm.ec_m; i++) {
                    int n = pageNum + i;
                    long pdisk = pdisks.get(n);
                    InputStream in = getShard(params, Route.getOldPDisk(pdisk));
                    if (in != null) {
                        inputs.put(n, in);
                    } else {
                        in = getShard(params, Route.getNewPDisk(pdisk));
                        if (in != null) {
                            inputs.put(n, in);
                        } else {
                            failed[k++] = n;
                            continue;
                        }
                    }
                    if (inputs.size() == rm.ec_n) {
                        break;
                    }
                }
                // Fewer than ec_n readable shards, even after every parity shard was tried, means
                // the page cannot be rebuilt.
                if (inputs.size() != rm.ec_n) {
                    throw new RuntimeException("read page failed.");
                }
            } else {
                readPageFromInputStreams(inputs.values().toArray(new InputStream[inputs.size()]), null, null, -1, destPage);
                return;
            }

            ErasureCode ec = new ErasureCode(rm.ec_n, rm.ec_m);

            // Total bytes expected from the concatenated shards: ec_n 4 with page size 1024 gives
            // 4096.
            int dataToRead = rm.ec_n * pageSize;
            OstorProxy.OstorInputStream input = new OstorProxy.OstorInputStream(dataToRead);
            // inputs now holds exactly ec_n entries, so the array is filled with no null slots.
            input.append(inputs.values().toArray(new InputStream[pageNum]));
            ByteBuffer[] sources = new ByteBuffer[rm.ec_n];
            ByteBuffer[] targets = new ByteBuffer[rm.ec_m];

            // One direct buffer of pageSize bytes per shard. The first ec_n become decode sources
            // and the remaining ec_m become targets; the shards read fill theirs, in shard order.
            ByteBuffer[] read = new ByteBuffer[pageNum];
            int r = 0;
            for (int i = 0; i < rm.ec_n + rm.ec_m; i++) {
                ByteBuffer bb = ByteBuffer.allocateDirect(pageSize);
                if (i < rm.ec_n) {
                    sources[i] = bb;
                } else {
                    targets[i - rm.ec_n] = bb;
                }
                if (inputs.containsKey(i)) {
                    read[r++] = bb;
                }
            }
            // Fills the buffers of the shards that were read, pageSize bytes each, in shard order.
            readData(input, dataToRead, read, pageSize);
            ec.decode(sources, targets, failed);
            // The data shards, read or rebuilt, are written to destPage_0, destPage_1 and so on.
            for (int i = 0; i < rm.ec_n; i++) {
                byte[] shard = new byte[pageSize];
                sources[i].get(shard);
                readPageFromInputStream(shard, destPage + "_" + i);
            }

        } catch (Throwable t) {
            throw new IOException(t);
        } finally {
            // Every fetched shard stream is closed on every path, including the early return after
            // a plain copy.
            for (InputStream in : inputs.values()) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * The shard on pdisk, or null when pdisk is 0 or the shard cannot be read (HttpGet throws for
     * every status but 200).
     */
    private static InputStream getShard(StringBuilder params, long pdisk) {
        try {
            return pdisk == 0 ? null
                    : new HttpGet(Route.getPhysicalDisk(routeTable.getPDTable().get(pdisk)), params.toString() + pdisk).call();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills each buffer with up to pageSize bytes from the stream, pads any shortfall with zeros
     * so each holds exactly pageSize bytes, then flips it for reading. Example with page size 4,
     * length 6 and two buffers: the first gets 4 bytes, the second gets 2 plus 2 zeros, and 6 is
     * returned.
     */
    private static int readData(InputStream in, int length, ByteBuffer[] sources, int pageSize) throws IOException {
        int dataNum = 0;
        byte[] tmpBuffer = ThreadLocalBytes.current().get8KBytes();
        for (ByteBuffer bb : sources) {
            int pos = 0;
            while (length > 0 && pos < pageSize) {
                // Each read is capped by the 8 KB scratch buffer, the room left in this buffer and
                // the bytes still owed.
                int read = in.read(tmpBuffer, 0, Math.min(tmpBuffer.length, Math.min(pageSize - pos, length)));
                if (read == -1) {
                    break;
                }
                pos += read;
                dataNum += read;
                length -= read;
                bb.put(tmpBuffer, 0, read);
            }

            while (pos++ < pageSize) {
                bb.put((byte) 0);
            }
            bb.flip();
        }
        return dataNum;
    }

    /**
     * With failed null, each stream is written to destPage_i in order. Otherwise indexes 0 to
     * num-1 are walked, taking the next failedIns entry when the index equals the next failed one
     * and the next stream otherwise, so failed must be ascending.
     */
    private static void readPageFromInputStreams(InputStream[] ins, int[] failed, byte[][] failedIns, int num, String destPage) throws IOException {
        if (failed == null) {
            int i = 0;
            for (InputStream is : ins) {
                readPageFromInputStream(is, destPage + "_" + i++);
            }
        } else {
            int j = 0;
            int k = 0;
            for (int i = 0; i < num; i++) {
                if (i == failed[j]) {
                    readPageFromInputStream(failedIns[j++], destPage + "_" + i);
                } else {
                    readPageFromInputStream(ins[k++], destPage + "_" + i);
                }
            }
        }
    }

    @Override
    public String usage() {
        StringBuilder ss = new StringBuilder();
        String tab = "    ";
        ss.append("Usage: COMMAND args").append(System.lineSeparator()).//
                append(tab).append("genOstorID").append(tab).append("generate ostorID and record it").append(System.lineSeparator()).
                append(tab).append("genOstorKey").append(tab).append("generate ostorkey and record it").append(System.lineSeparator()).
                append(tab).append("objD ostorKey length replicaMode").append(tab).append("check the object distribution").append(System.lineSeparator()).
                append(tab).append("pageLoc pageKey").append(tab).append("check the page location").append(System.lineSeparator()).
                append(tab).append("downPage pageKey replicaMode destFile").append(tab).append("download the page as destFile").append(System.lineSeparator());
        return ss.toString();
    }

}
