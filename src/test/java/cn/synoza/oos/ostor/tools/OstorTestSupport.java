/*
 * Gives the storage-cluster command tests a shared fixture. Class setup creates the queue and
 * object tables, opens one HBase connection and makes four pdisk folders whose ids sit just above
 * a clock-derived base. Class teardown removes those folders and every object-table row the
 * helpers recorded. In between, tests build route rows over the four pdisks, write route tables,
 * put pages to the disk servers over HTTP, create object rows, read single cells, and run bin/oos
 * as a child process in a per-test temporary folder. The static fields are shared by all tests of
 * a subclass, so cluster() must run before any helper that reads them.
 */
package cn.synoza.oos.ostor.tools;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import cn.synoza.common.Consts;
import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.hbase.HBaseClient;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.hbase.OstorMq;
import cn.synoza.oos.ostor.http.HttpPut;
import common.util.HexUtils;

/**
 * Shared setup of the storage-cluster command tests: the cluster's tables, this class's own four
 * pdisks (folders under ostor.pdiskRoot, served by the stand-in disk servers on 9120-9123), a
 * route table over them, pages put through the disk servers, and bin/oos.
 */
public abstract class OstorTestSupport {
    /**
     * The cluster id is fixed when the class loads; it names both the route folder and the object
     * table that teardown cleans.
     */
    static final String OSTOR = OstorID.getOstorID();
    /**
     * Route tables go under the ostor.fsRoot folder, with data/ostor/fs passed as its fallback, in
     * ostor/<id>/route.
     */
    static final File ROUTE = new File(OstorHHZConfig.localFolder("ostor.fsRoot", "data/ostor/fs"),
            "ostor/" + OSTOR + "/route");
    /**
     * This is the row count of every route table built here: rows() makes one row per vdisk, and
     * putPage indexes those rows by the page's vdisk number.
     */
    static final int VDISKS = Route.getTotalVDiskNumber();
    /** this class's pdisks: base + 1 .. base + 4, on ports 9120 .. 9123 */
    static long base;
    /** pdisk to host:port, as the route table's PD table gives it */
    static Map<Long, String> hosts = new HashMap<>();
    /**
     * These are the folders made by cluster() and deleted, then forgotten, by dropPdisks().
     */
    static List<File> pdiskDirs = new ArrayList<>();
    /** the rows this class put into the ostor object table */
    static List<String> ostorRows = new ArrayList<>();
    /**
     * A single connection opened by cluster(), used by cell() and by the teardown's row deletes.
     */
    static HConnection conn;
    /**
     * This is set only after every queue table and the object table exist.
     */
    static OstorMq mq;

    /**
     * Each test gets a fresh folder: oosWith runs bin/oos there and file() writes its inputs
     * there.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void cluster() throws Exception {
        // The tables of all four queues are created through one OstorMq, and then the object table
        // is created.
        OstorMq tables = new OstorMq();
        for (OstorMq.MessageType type : new OstorMq.MessageType[] { tables.mq_todo, tables.mq_redundancy,
                tables.mq_incurable, tables.mq_audit_failed }) {
            type.createTable(OstorHHZConfig.getConfig());
        }
        HBaseOstorObject.createTable(OstorHHZConfig.getConfig());
        mq = tables;
        conn = HConnectionManager.createConnection(OstorHHZConfig.getConfig());
        // Ids follow the clock in steps of 10. For example, a clock of 1700000012345 ms gives
        // 12345 × 10 = base 123450, so the pdisks are 123451 to 123454.
        base = (System.currentTimeMillis() % 100000000L) * 10;
        for (int i = 1; i <= 4; i++) {
            pdiskDirs.add(pdisk(base + i));
            // Pdisk base + i maps to port 9119 + i, so base + 1 is on 9120 and base + 4 is on
            // 9123.
            hosts.put(base + i, "127.0.0.1:" + (9119 + i));
        }
    }

    @AfterClass
    public static void dropPdisks() throws Exception {
        // The folders and the host map are emptied so the next subclass's cluster() starts from
        // nothing. After that, each object row recorded by ostorObject is deleted.
        for (File f : pdiskDirs) {
            FileUtils.deleteDirectory(f);
        }
        pdiskDirs.clear();
        hosts.clear();
        try (HTableInterface t = conn.getTable(HBaseOstorObject.getTableName(OSTOR))) {
            for (String row : ostorRows) {
                t.delete(new Delete(Bytes.toBytes(row)));
            }
        }
        ostorRows.clear();
    }

    /** A pdisk folder (meta/pdiskid) under the disk servers' root. */
    static File pdisk(long id) throws Exception {
        File f = new File(OstorHHZConfig.localFolder("ostor.pdiskRoot", "data/ostor/pdisks"), "test" + id);
        // The id is written as decimal text. commons-io creates the missing meta folder and the
        // pdisk folder along the way.
        FileUtils.writeStringToFile(new File(f, "meta/pdiskid"), String.valueOf(id), StandardCharsets.UTF_8);
        return f;
    }

    /** Row v: cols of the four pdisks from base + 1 + v % 4 on. */
    static long[][] rows(int cols) {
        // Column c of row v is pdisk base + 1 + (v + c) % 4. With cols = 3, row 0 is base+1, +2,
        // +3 and row 5 is base+2, +3, +4. No row repeats a pdisk while cols is at most 4.
        long[][] rows = new long[VDISKS][cols];
        for (int v = 0; v < VDISKS; v++) {
            for (int c = 0; c < cols; c++) {
                rows[v][c] = base + 1 + (v + c) % 4;
            }
        }
        return rows;
    }

    /** Writes the route table (as table.&lt;version&gt; and, when current, as table). */
    static void routeTable(int version, long[][] rows, boolean current) throws Exception {
        // An entry may carry two pdisks, read apart by Route.getOldPDisk and getNewPDisk. Each one
        // found is added to the pdisks map with its host from hosts, and a new pdisk of 0 is
        // skipped.
        JSONObject pdisks = new JSONObject();
        JSONArray vdisks = new JSONArray();
        for (long[] row : rows) {
            JSONArray r = new JSONArray();
            for (long entry : row) {
                r.put(entry);
                long p = Route.getOldPDisk(entry);
                pdisks.put(String.valueOf(p), hosts.get(p));
                if (Route.getNewPDisk(entry) != 0) {
                    pdisks.put(String.valueOf(Route.getNewPDisk(entry)), hosts.get(Route.getNewPDisk(entry)));
                }
            }
            vdisks.put(r);
        }
        // The table is JSON of the form {"version", "pdisks": {id: host:port}, "vdisks":
        // [[entries]]}. table.<version> is always written, and the plain table file only when
        // current is true.
        String text = new JSONObject().put("version", version).put("pdisks", pdisks).put("vdisks", vdisks).toString();
        FileUtils.writeStringToFile(new File(ROUTE, "table." + version), text, StandardCharsets.UTF_8);
        if (current) {
            FileUtils.writeStringToFile(new File(ROUTE, "table"), text, StandardCharsets.UTF_8);
        }
    }

    /**
     * This hashes the whole key from Route.getPageKey with Route.shaDigest. putPage sends the
     * digest as hex, and vdisk() derives the page's vdisk from it.
     */
    static byte[] pageKey(String ostorKey, long page) {
        byte[] k24 = Route.getPageKey(ostorKey, page);
        return Route.shaDigest(k24, 0, k24.length);
    }

    static int vdisk(String ostorKey, long page) {
        return Route.getVDisk(pageKey(ostorKey, page));
    }

    /** Puts a page (64-byte key) on the given columns of its row through the disk servers. */
    static void putPage(String ostorKey, long page, ReplicaMode rm, byte[] data, long[][] rows, int... cols)
            throws Exception {
        // The vdisk selects the route row; each requested column of that row names the pdisk to
        // write. The CRC is computed once and sent with every copy.
        int vdisk = vdisk(ostorKey, page);
        CRC32 crc = new CRC32();
        crc.update(data);
        for (int col : cols) {
            long pdisk = rows[vdisk][col];
            // The query names the vdisk, the ostor key, the hex page key, the replica mode, the
            // page number and the pdisk. The host comes from hosts via that same pdisk.
            String path = "/?" + HttpParams.PARAM_VDISK + "=" + vdisk + "&" + HttpParams.PARAM_REALKEY + "=" + ostorKey
                    + "&" + HttpParams.PARAM_PAGEKEY + "=" + HexUtils.toHexString(pageKey(ostorKey, page)) + "&"
                    + HttpParams.PARAM_REPLICATE + "=" + rm + "&" + HttpParams.PARAM_CURRPAGE + "=" + page + "&"
                    + HttpParams.PARAM_PDISK + "=" + pdisk;
            new HttpPut(Route.getPhysicalDisk(hosts.get(pdisk)), path, ByteBuffer.wrap(data), crc.getValue(), 1, 5000,
                    5000).call();
        }
    }

    /** An object's row in the ostor object table, under ostorKey (null: a new one). */
    static String ostorObject(String ostorKey, String bucket, String object, long size, ReplicaMode rm, int pageSize)
            throws Exception {
        // A null ostorKey makes a freshly generated key; otherwise the hex string is parsed into
        // bytes.
        OstorProxy.OstorObjectMeta meta = new OstorProxy.OstorObjectMeta(ostorKey != null
                ? HexUtils.toByteArray(ostorKey) : OstorProxy.getProxy().generateOstorKey());
        meta.bucketName = bucket;
        meta.objectName = object;
        meta.length = size;
        meta.replica = rm;
        meta.pageSize = pageSize;
        new HBaseClient().objectMetaPut(meta);
        // The hex key is recorded as the row to delete in dropPdisks, and is also returned for the
        // caller's own queue keys.
        ostorRows.add(HexUtils.toHexString(meta.ostorKey));
        return HexUtils.toHexString(meta.ostorKey);
    }

    static byte[] cell(String table, String row, String family) throws Exception {
        try (HTableInterface t = conn.getTable(table)) {
            // This reads qualifier "v" of the given family. HBase's Result.getValue gives null
            // when the row or column is absent, which the queue tests assert on.
            return t.get(new Get(Bytes.toBytes(row))).getValue(Bytes.toBytes(family), Bytes.toBytes("v"));
        }
    }

    /** bin/oos 200m args, in dir, with JAVA_OPTS; its output (stdout and stderr) once it ends. */
    String oosWith(String javaOpts, String... args) throws Exception {
        // The command line is bin/oos under OOS_HOME, then 200m, then the caller's arguments in
        // order.
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(Consts.SYSTEM_ENV_OOS_HOME, "bin/oos").getPath());
        cmd.add("200m");
        for (String a : args) {
            cmd.add(a);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true);
        pb.environment().put("JAVA_OPTS", javaOpts);
        Process p = pb.start();
        // Output is read until the stream ends before waiting. This keeps the child from blocking
        // on a full pipe, and it means the three-minute wait only starts once output is closed.
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        p.waitFor(3, TimeUnit.MINUTES);
        return out;
    }

    /**
     * Runs with an empty JAVA_OPTS.
     */
    String oos(String... args) throws Exception {
        return oosWith("", args);
    }

    File file(String name, String text) throws Exception {
        // The file goes in this test's temporary folder and is returned so its path can be passed
        // to a command.
        File f = new File(dir.getRoot(), name);
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
        return f;
    }
}
