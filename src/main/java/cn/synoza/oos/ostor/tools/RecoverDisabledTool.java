/*
 * Copies the pages that a failed physical disk held back into the cluster. It reads each page from
 * the failed disk's mount point and puts it on whichever disk now holds the same column of the
 * same vdisk in the current route table. exec loads an older route table version from HDFS and the
 * failed disk's id from the mount point. It then takes storage keys either from an input file or
 * by paging through the incurable queue table. For each key, recoverOstorKey checks the ostor and
 * OOS metadata tables to settle page size, page key format and object size. recoverPage then finds
 * each page, verifies its CRC and writes it unless it is already present. Counters are shared
 * across the whole run and logged at the end.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Consts;
import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.mq.MQDispatcher;
import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.disk3.MetaInfo;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.hbase.OstorMq;
import cn.synoza.oos.ostor.http.HttpHead;
import cn.synoza.oos.ostor.http.HttpPut;
import cn.synoza.oos.ostor.rescuer.BaseRescuer;
import cn.synoza.oos.ostor.utils.IOUtils;
import cn.synoza.oos.server.storage.Storage;

import common.tuple.Pair;
import common.util.GetOpt;
import common.util.HexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.util.Time;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * exec must set mountPoint, checkOnly and the mode flag, and load oldVpTable and disabledPdisk,
 * before any recover method runs. The recover methods read all of these fields without checks.
 */
public class RecoverDisabledTool implements Program {

    private static final Log log = LogFactory.getLog(RecoverDisabledTool.class);

    static {
        System.setProperty("log4j.log.app", "recoverDisabledTool");
    }

    /**
     * 512 * 1024 = 524288 bytes. This is used as the page size when the ostor object row has no
     * bucket or object name to look up a stored size.
     */
    private static final int DEFAULT_PAGESIZE = 512 * 1024;
    /**
     * Number of leading hex characters of the page key used as the subdirectory name when numDir
     * is 0.
     */
    private static final int PREFIX_LENGTH = 3;
    /**
     * Name of the single extended attribute that holds page metadata as JSON; rk, cp and crc are
     * its field names.
     */
    private static final String META_KEY = "meta";
    private static final String META_JSON_REALKEY = "rk";
    private static final String META_JSON_CURRENTPAGE = "cp";
    private static final String META_JSON_CRC32 = "crc";
    /**
     * Both timeouts are in milliseconds (10 s) and apply to every HEAD and PUT to a target disk.
     */
    private static final int CONN_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 10 * 1000;

    /**
     * Versioned route tables live at this path with "." and the version number appended, as
     * loadOldVpTable builds it.
     */
    private static final String ROUTE_HDFS_PATH = "/ostor/" + OstorID.getOstorID() + "/route/table";
    private static Charset charset = Consts.CS_UTF8;
    private static HBaseClient oosHbaseClient = HBaseClient.getInstance();
    private static cn.synoza.oos.ostor.hbase.HBaseClient ostorHbaseClient = new cn.synoza.oos.ostor.hbase.HBaseClient();
    private static MetaClient metaClient = MetaClient.getInstance();
    private static OstorMq mq = new OstorMq();
    private static Route.RouteTable routeTable = new Route.RouteTable();
    static {
        // Loaded once at class load. Every target disk lookup (getVPTable, getPDTable) goes
        // through this current table, not the old one.
        routeTable.loadAndListen();
    }

    /**
     * Maps vdisk to the pdisk id of each column, taken from the route version given with -v. The
     * failed disk is looked for in these rows.
     */
    private Map<Integer, List<Long>> oldVpTable;
    private long disabledPdisk;
    private String mountPoint;
    private boolean checkOnly;
    /**
     * Becomes true only when no -i file is given. It switches per-page rescue messages off and
     * per-object audit messages on.
     */
    private boolean isRecoverIncurable = false;

    // 统计
    private long totalPages = 0, successCount = 0, notFoundPageKeyCount = 0, ioErrorCount = 0;

    /**
     * toMaps returns several maps, and the second one is taken as the vdisk-to-pdisk table. The
     * nested finally closes the stream first and closes the file system even if the stream close
     * throws.
     */
    private void loadOldVpTable(int version) throws Exception {
        String fname = ROUTE_HDFS_PATH + "." + version;
        FileSystem fs = DistributedFileSystem.newInstance(OstorHHZConfig.getConfig());
        InputStream in = IOUtils.loadFromHdfs(fs, fname);
        try {
            Map<?, ?>[] maps = IOUtils.toMaps(in);
            @SuppressWarnings("unchecked")
            Map<Integer, List<Long>> vpTable = (Map<Integer, List<Long>>) maps[1];
            oldVpTable = vpTable;
            // Logs the rows of vdisks 0 to 2 so an operator can check that the right version was
            // loaded.
            log.info("vdisk0: " + oldVpTable.get(0));
            log.info("vdisk1: " + oldVpTable.get(1));
            log.info("vdisk2: " + oldVpTable.get(2));
        } finally {
            try {
                in.close();
            } finally {
                fs.close();
            }
        }
    }

    /**
     * The file must hold only the numeric id. Surrounding whitespace is trimmed, and any other
     * text makes Long.valueOf throw NumberFormatException.
     */
    private void loadDisabledPdiskId() throws IOException {
        File f = Paths.get(mountPoint, "meta", "pdiskid").toFile();
        try (InputStream in = new FileInputStream(f)) {
            String pdiskId = org.apache.commons.io.IOUtils.toString(in, Consts.CS_UTF8).trim();
            disabledPdisk = Long.valueOf(pdiskId);
            log.info("PdiskId of " + mountPoint + " is " + pdiskId);
        }
    }

    /**
     * Ceiling division of object size by group size. Replication (ec_m == 0) stores one page per
     * group, while erasure coding spreads a group over ec_n data pages. Example: ec_n=4, ec_m=2,
     * pageSize 524288 gives groupSize 2097152, so a 5 MiB object gives 2 full groups plus a
     * remainder, which is 3 pages. A zero-size object gives 0 pages.
     */
    private static long getPageNum(ReplicaMode rm, int pageSize, long objSize) {
        final long groupSize = rm.ec_m == 0 ? pageSize : pageSize * rm.ec_n;
        long nPages = objSize / groupSize;
        nPages = objSize % groupSize == 0 ? nPages : nPages + 1;
        return nPages;
    }

    /**
     * The buffer is sized to exactly the attribute's length, and the caller must flip it before
     * decoding. A null return means nothing was read. The assert only runs when assertions are
     * enabled.
     */
    private static ByteBuffer readUserDefinedFileAttribute(UserDefinedFileAttributeView udfa, String key)
            throws IOException {
        int size = udfa.size(key);
        assert size > 0;

        ByteBuffer bb = ByteBuffer.allocate(size);
        int readNum = udfa.read(key, bb);
        if (readNum > 0) {
            return bb;
        }
        return null;
    }

    // 从page文件中读取key，page，crc
    private void readFile(File file, ByteBuffer data, MetaInfo metaInfo) throws IOException {
        // Metadata comes in two layouts: one JSON attribute named meta, or one attribute per field
        // named after the HTTP parameters. Fields missing from either layout keep MetaInfo's
        // defaults.
        UserDefinedFileAttributeView udfa = Files.getFileAttributeView(file.toPath(),
                UserDefinedFileAttributeView.class);
        List<String> metaKeys = udfa.list();
        // 元数据以JSON形式存于meta属性
        if (metaKeys.contains(META_KEY)) {
            ByteBuffer byteBuffer = readUserDefinedFileAttribute(udfa, META_KEY);
            if (byteBuffer == null) {
                throw new IOException("Failed to read meta");
            }
            // read leaves the position at the end of the data, so flip is needed before decoding.
            byteBuffer.flip();
            String jsonString = charset.decode(byteBuffer).toString();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                // Keys are matched ignoring case, and unknown JSON keys are ignored.
                Iterator<?> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (key.equalsIgnoreCase(META_JSON_REALKEY)) {
                        metaInfo.ostorKey = jsonObject.getString(key);
                    } else if (key.equalsIgnoreCase(META_JSON_CURRENTPAGE)) {
                        // optString: the value's text whether it is stored as a string or a number
                        metaInfo.pageNum = Long.parseLong(jsonObject.optString(key));
                    } else if (key.equalsIgnoreCase(META_JSON_CRC32)) {
                        metaInfo.crc32 = Long.parseLong(jsonObject.optString(key));
                    }
                }
            } catch (JSONException e) {
                // Wrapped so that a malformed JSON attribute surfaces as an IOException like other
                // read failures.
                throw new IOException(e);
            }
        } else {
            // 元数据分别存于各个属性
            for (String metaKey : metaKeys) {
                // Every attribute is read, even ones not used below, so any unreadable attribute
                // fails the whole page.
                ByteBuffer byteBuffer = readUserDefinedFileAttribute(udfa, metaKey);
                if (byteBuffer == null) {
                    throw new IOException("Failed to read meta");
                }
                byteBuffer.flip();
                if (metaKey.equalsIgnoreCase(HttpParams.PARAM_REALKEY)) {
                    metaInfo.ostorKey = charset.decode(byteBuffer).toString();
                } else if (metaKey.equalsIgnoreCase(HttpParams.PARAM_CURRPAGE)) {
                    // Malformed numbers throw NumberFormatException. This is not an IOException,
                    // but recoverOstorKey's catch still counts it as an I/O error.
                    metaInfo.pageNum = Long.parseLong(charset.decode(byteBuffer).toString());
                } else if (metaKey.equalsIgnoreCase(HttpParams.META_NAME_CRC)) {
                    metaInfo.crc32 = Long.parseLong(charset.decode(byteBuffer).toString());
                }
            }
        }

        // The page must fill the buffer exactly. A longer file makes put throw
        // BufferOverflowException, and one that shrank since the buffer was sized fails the
        // remaining check.
        byte[] tmp = new byte[1024];
        try (InputStream in = new FileInputStream(file)) {
            int off;
            while ((off = in.read(tmp)) != -1) {
                data.put(tmp, 0, off);
            }
        }
        if (data.remaining() != 0) {
            throw new IOException("Insufficient data");
        }
        // Resets the position to 0 and the limit to the bytes read, so the CRC check and the PUT
        // both see the whole page.
        data.flip();

        CRC32 crc32 = new CRC32();
        // The CRC reads a duplicate, so the consumed position stays on the copy and data is still
        // at 0 when putPage sends it.
        crc32.update(data.duplicate());
        if (crc32.getValue() != metaInfo.crc32) {
            throw new IOException("Unmatched CRC");
        }
    }

    /**
     * Sends the page to one pdisk. The query carries vdisk, storage key, page key, replica mode,
     * page number and target pdisk, and the stored CRC goes with the body.
     */
    void putPage(int vdisk, String replicaMode, String pageKey, long pdisk, ByteBuffer data, MetaInfo meta)
            throws Exception {

        StringBuilder params = new StringBuilder(160);
        params.append("/?").append(HttpParams.PARAM_VDISK).append("=").append(vdisk).append("&")
                .append(HttpParams.PARAM_REALKEY).append("=").append(meta.ostorKey).append("&")
                .append(HttpParams.PARAM_PAGEKEY).append("=").append(pageKey).append("&")
                .append(HttpParams.PARAM_REPLICATE).append("=").append(replicaMode).append("&")
                .append(HttpParams.PARAM_CURRPAGE).append("=").append(meta.pageNum).append("&")
                .append(HttpParams.PARAM_PDISK).append("=").append(pdisk);

        // The address comes from the current route table's pdisk entry, so the target must exist
        // in that table.
        InetSocketAddress soaddr = Route.getPhysicalDisk(routeTable.getPDTable().get(pdisk));
        new HttpPut(soaddr, params.toString(), data, meta.crc32, 3, CONN_TIMEOUT, READ_TIMEOUT).call();
    }

    /**
     * Only HTTP 200 counts as present. Any other status makes recoverPage write the page.
     */
    boolean headPage(int vdisk, String replicaMode, String pageKey, long pdisk) throws Exception {

        StringBuilder params = new StringBuilder(160);
        params.append("/?").append(HttpParams.PARAM_VDISK).append("=").append(vdisk).append("&")
                .append(HttpParams.PARAM_PDISK).append("=").append(pdisk).append("&")
                .append(HttpParams.PARAM_REPLICATE).append("=").append(replicaMode).append("&")
                .append(HttpParams.PARAM_PAGEKEY).append("=").append(pageKey).append("&")
                .append(HttpParams.PARAM_HEAD_CRC);
        InetSocketAddress soaddr = Route.getPhysicalDisk(routeTable.getPDTable().get(pdisk));
        int code = new HttpHead(soaddr, params.toString(), CONN_TIMEOUT, READ_TIMEOUT).call();
        return code == 200 ? true : false;
    }

    /**
     * Reads the numDir property from $OOS_HOME/conf/ostor/numDir. A missing property makes
     * Integer.valueOf throw. 0 selects prefix-named directories, and a positive value selects
     * hashed directories.
     */
    private static int getNumDir() throws IOException {
        Properties properties = new Properties();
        String filename = System.getenv("OOS_HOME") + "/conf/ostor/numDir";
        try (InputStream in = new FileInputStream(filename)) {
            properties.load(in);
        }
        int numDir = Integer.valueOf(properties.getProperty("numDir"));
        if (numDir < 0) {
            throw new IllegalArgumentException("numDir must be nonnegative");
        }
        return numDir;
    }

    // 尝试从本地读取修复的page
    private void recoverPage(String ostorKey, long pageNum, int pageSize, ReplicaMode rm, boolean use64BKey,
            String bucket, String object) throws Exception {

        // Derives the page key from the storage key and page number, and the other form is a
        // digest of it. The vdisk is always taken from the digest form, while the file name uses
        // whichever form use64BKey selects, in hex.
        byte[] pageKey24B = Route.getPageKey(ostorKey, pageNum);
        byte[] pageKey64B = Route.shaDigest(pageKey24B, 0, pageKey24B.length);

        byte[] rawPageKey = use64BKey ? pageKey64B : pageKey24B;
        String pageKey = HexUtils.toHexString(rawPageKey);

        // 此page所属的vdisk
        int vdisk = Route.getVDisk(pageKey64B);
        // 旧路由表中此vdisk对应的pdisk列表，坏盘位于其中某一列
        List<Long> oldRow = oldVpTable.get(vdisk);
        // 当前路由表中此vdisk对应的pdisk列表
        List<Long> currentRow = routeTable.getVPTable().get(vdisk);
        // 寻找坏盘位于哪个col
        int nReplicas = rm.ec_n + rm.ec_m;
        // Only the first column whose old pdisk is the failed disk is handled. If the failed disk
        // is in none of the columns, the page touches no counter, though it is already in
        // totalPages.
        for (int col = 0; col < nReplicas; ++col) {

            long pdisk = oldRow.get(col);
            if (pdisk != disabledPdisk) {
                continue;
            }
            // Reread from disk for every page that matches a column, so a change to the file takes
            // effect mid-run.
            int numDir = getNumDir();
            String dirName;
            // Example: page key "a3f9…" with numDir 0 goes to directory "a3f".
            if (numDir == 0) {
                dirName = pageKey.substring(0, PREFIX_LENGTH);
            } else {
                int hash = pageKey.hashCode();
                // Masking the sign bit keeps the remainder nonnegative. Example: hash -5 with
                // numDir 256 becomes 2147483643, and 2147483643 % 256 = 251.
                dirName = String.valueOf((hash & 0x7fffffff) % numDir);
            }
            // The page file lives at mountPoint/data/<vdisk>/<replica mode>/<dir>/<pageKey>.
            Path dirPath = Paths.get(mountPoint, "data", String.valueOf(vdisk), rm.toString(), dirName);

            File file = new File(dirPath.toFile(), pageKey);

            // A missing file is counted as not found and ends the page without an exception, so it
            // is not counted as an I/O error too.
            if (!file.exists()) {
                notFoundPageKeyCount++;
                log.error("Not found pageKey=" + pageKey + " on pdisk " + disabledPdisk + ", ostorKey=" + ostorKey
                        + ", pageNum=" + pageNum + ", vdisk=" + vdisk + ", col=" + col);
                return;
            }
            log.info("Found pageKey=" + pageKey + " on pdisk " + disabledPdisk + ", ostorKey=" + ostorKey + ", pageNum="
                    + pageNum + ", vdisk=" + vdisk + ", col=" + col);

            // The last page of a replicated object is shorter than pageSize.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(pageSize, file.length()));
            MetaInfo metaInfo = new MetaInfo();
            readFile(file, buffer, metaInfo);
            log.info("Read page success, pageKey=" + pageKey);
            // With -c the page is still read and its CRC checked, and success is counted. Nothing
            // is written or queued.
            if (!checkOnly) {
                // The target is the disk at the same column of the same vdisk in the current
                // table, so the page keeps its position in the group.
                long currentPdisk = currentRow.get(col);
                // 检查是否已经写过
                if (!headPage(vdisk, rm.toString(), pageKey, currentPdisk)) {
                    putPage(vdisk, rm.toString(), pageKey, currentPdisk, buffer, metaInfo);
                }
                log.info("Page written to pdisk " + currentPdisk + ", pageKey=" + pageKey + ", ostorKey=" + ostorKey
                        + ", bucket=" + bucket + ", object=" + object);
                // Input-file mode queues a per-page rescue task. Incurable mode instead queues one
                // audit entry per object in recoverOstorKey.
                if (!isRecoverIncurable) {
                    String messageKey = OstorMq.KeyType.PAGE_RESCUE.buildRescuePageKey(vdisk, rm.toString(), pageKey);
                    BaseRescuer.HandleDetail detail = BaseRescuer.HandleDetail.buildHandleDetail();
                    detail.setCreateTime(Time.now()).setDescription("RecoverDisabledTool");
                    mq.putWithRetries(mq.mq_todo, Bytes.toBytes(messageKey), MessageQueue.Status.UNHANDLED.bytesValue(),
                            detail.toBytes(), 3);

                    log.info("Put todo message success " + messageKey);
                }
            }

            // Counted whether or not a PUT was needed. The break stops the column scan after the
            // first match.
            successCount++;
            break;
        }
    }

    /**
     * Snapshots the counters so that, after every page has been tried, it can tell whether this
     * key had any success and no new errors.
     */
    private void recoverOstorKey(String ostorKey) throws Exception {

        // 统计恢复前的错误次数：
        long startErrorCount = ioErrorCount + notFoundPageKeyCount;
        // 记录恢复前的成功恢复次数
        long startSuccessCount = successCount;

        OstorProxy.OstorObjectMeta ostorMeta = new OstorProxy.OstorObjectMeta(ostorKey);
        // Keys missing from the ostor object table are skipped without touching any counter, and
        // their pages are not added to totalPages.
        if (!ostorHbaseClient.objectMetaGet(ostorMeta)) {
            log.info("Not found in ostor object table, object skipped, ostorKey=" + ostorKey);
            return;
        }

        String bucket = ostorMeta.bucketName;
        String object = ostorMeta.objectName;
        long objectSize = ostorMeta.length;
        ReplicaMode rm = ostorMeta.replica;
        log.info("Found in ostor object table, ostorKey=" + ostorKey + ", bucket=" + bucket + ", object=" + object
                + ", objectSize=" + objectSize + ", rm=" + rm);

        String etag = null;
        boolean use64BKey = true;
        int pageSize = DEFAULT_PAGESIZE;

        // When the ostor row has no bucket or object name, the defaults stand: digest-form keys,
        // 524288-byte pages and a null etag.
        if (bucket != null && object != null) {

            ObjectMeta objectMeta = new ObjectMeta(object, bucket);
            if (!oosHbaseClient.objectSelect(objectMeta)) {
                log.info("Not found in md5 table, object skipped, ostorKey=" + ostorKey + ", bucket=" + bucket
                        + ", object=" + object);
                return;
            }

            // 对象属于其他ostor时跳过
            if (objectMeta.ostorId != null && !objectMeta.ostorId.equals(OstorID.getOstorID())) {
                log.info("Wrong ostorId, object skipped, ostorKey=" + ostorKey);
                return;
            }

            // An empty storageId marks a multipart object. The part whose storage id maps to this
            // key supplies the size, key format, page size and etag.
            if (objectMeta.storageId.isEmpty()) {
                // 没有storageId时从分段上传表中查找
                InitialUploadMeta initialUpload = new InitialUploadMeta(bucket, object, null);
                if (!metaClient.initialSelectByObjectId(initialUpload)) {
                    log.info("Not found in initial upload table, object skipped, ostorKey=" + ostorKey + ", bucket="
                            + bucket + ", object=" + object + "");
                    return;
                }

                UploadMeta upload = new UploadMeta(initialUpload.uploadId, 0);
                List<UploadMeta> parts = metaClient.uploadListAllParts(upload, -1, 10 * 1000);
				boolean inUpload = false;
                for (UploadMeta part : parts) {
                    String ostorKeyInUpload = Storage.getStorageId(part.storageId);
                    if (!ostorKeyInUpload.equals(ostorKey)) {
                        continue;
                    }
                    inUpload = true;
                    if (objectSize != part.size) {
                        log.error("Wrong size, object skipped, ostorKey=" + ostorKey);
                        return;
                    }
                    use64BKey = Storage.use64BKey(Storage.getVersion(part.storageId));
                    // The part's own page size is used only when the object row has no ostorId;
                    // otherwise the object row's page size wins.
                    if (objectMeta.ostorId == null || objectMeta.ostorId.isEmpty()) {
                        pageSize = part.pageSize;
                    } else {
                        pageSize = objectMeta.ostorPageSize;
                    }
                    etag = part.etag;
                    break;
                }
				if (!inUpload) {
                    log.info("Not found in upload table, object skipped, ostorKey=" + ostorKey + ", bucket=" + bucket
                            + ", object=" + object + "");
                    return;
                }
            } else {
                // The object row must point at this exact storage key and size, or the key is
                // skipped as stale.
                String ostorKeyInMD5 = Storage.getStorageId(objectMeta.storageId);
                if (!ostorKeyInMD5.equals(ostorKey)) {
                    log.info("Wrong ostorKey, object skipped, ostorKey=" + ostorKey + ", ostorKeyInMD5="
                            + ostorKeyInMD5);
                    return;
                }
                if (objectSize != objectMeta.size) {
                    log.error("Wrong size, object skipped, ostorKey=" + ostorKey);
                    return;
                }
                use64BKey = Storage.use64BKey(Storage.getVersion(objectMeta.storageId));
                pageSize = objectMeta.ostorPageSize;
                etag = objectMeta.etag;
            }
        }

        long nPages = getPageNum(rm, pageSize, objectSize);
		log.info("Start recovery, ostorKey=" + ostorKey + ", bucket=" + bucket + ", object=" + object
                + ", objectSize=" + objectSize + ", rm=" + rm + ", pageSize=" + pageSize + ", use64BKey=" + use64BKey);

        // Every page of the object is counted here, including pages that never lived on the failed
        // disk.
        totalPages += nPages;
        for (long i = 0; i < nPages; ++i) {
            try {
                // A failure on one page is counted and logged, and the remaining pages are still
                // tried.
                recoverPage(ostorKey, i, pageSize, rm, use64BKey, bucket, object);
            } catch (Exception e) {
                ++ioErrorCount;
                log.error("Failed to recover page, ostorKey=" + ostorKey + ", pageNum=" + i + ", message="
                        + e.getMessage(), e);
            }
        }
        // Example: 10 successes and 2 errors before, 13 and 2 after, gives true. Had one page been
        // missing, errors would be 3 and the result false.
        boolean recoverAndSuccess = startSuccessCount != successCount
                && startErrorCount == (ioErrorCount + notFoundPageKeyCount);
        if (isRecoverIncurable && recoverAndSuccess && !checkOnly) {
            // The incurable entry is removed and an audit-failed entry is queued in its place;
            // both happen only in incurable mode, and not with checkOnly.
            mq.delete(mq.mq_incurable, ostorKey.getBytes());

            String key = OstorMq.KeyType.AUDIT_FAILED.buildAuditFailed(ostorKey, rm.toString(), etag, objectSize,
                    pageSize, use64BKey);
            mq.checkAndPutWithRetries(mq.mq_audit_failed, Bytes.toBytes(key), null,
                    Bytes.toBytes(MessageQueue.Status.UNHANDLED.intValue()), 3);
        }
        log.info("ostorKey=" + ostorKey + " handled");
    }

    /**
     * Scans the incurable queue table in batches of up to 1000, starting at start (which may be
     * null), and stops at the first empty or null batch. Only records whose value is the exact
     * text shown are recovered.
     */
    private void recoverIncurable(String start) throws Exception {
        log.info("recover from Incurable. start = " + start);
        String tableName = "mq_incurable_" + OstorID.getOstorID();
        String startKey = start;
        while (true) {
            List<Pair<byte[], byte[]>> records = MQDispatcher.getRecords(MQDispatcher.ServiceName.TOOL,
                    tableName,  //
                    null,       //
                    Bytes.toBytes("details"), //
                    Bytes.toBytes("v"), //
                    startKey, //
                    null, 1000, -1, -1, false);
            if (records == null || records.isEmpty()) {
                return;
            }
            for (Pair<byte[], byte[]> record : records) {
                if (!Bytes.toString(record.second()).equals("ObjectRescuer: incurable page")) {
                    // 不是磁盘损坏导致，不处理
                    continue;
                }
                String ostorKey = Bytes.toString(record.first());
                try {
                    // One key's failure is logged and the scan moves on.
                    recoverOstorKey(ostorKey);
                } catch (Exception e) {
                    log.error("Failed to recover ostorKey=" + ostorKey + ", message=" + e.getMessage(), e);
                }
            }
            byte[] lastKey = records.get(records.size() - 1).first();
            // Appending "0" makes the next start key sort after the last key, so that record is
            // not fetched again.
            startKey = Bytes.toString(lastKey) + 0;
        }
    }

    /**
     * Reads one storage key per line, trims it and skips blank lines. A failure on one key is
     * logged and the next line is processed.
     */
    private void recoverInput(String filename) throws IOException {
        log.info("recover from input.filename = " + filename);
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String ostorKey = line.trim();
                if (ostorKey.isEmpty()) {
                    continue;
                }
                try {
                    recoverOstorKey(ostorKey);
                } catch (Exception e) {
                    log.error("Failed to recover ostorKey=" + ostorKey + ", message=" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * relevanceCount adds every exception from recoverPage, so it can include pages that failed
     * before the failed disk's column was checked.
     */
    private void printCountInfo() {
        String tab = "    ";
        long relevanceCount = successCount + notFoundPageKeyCount + ioErrorCount;
        StringBuilder ss = new StringBuilder();

        ss.append(">>>>");

        ss.append("共扫描page数：" + totalPages).append(System.lineSeparator());
        ss.append("其中，跟坏盘相关page数：").append(relevanceCount).append(System.lineSeparator());
        ss.append(tab).append("成功修复：").append(successCount).append(System.lineSeparator());
        ss.append(tab).append("未找到pageKey：").append(notFoundPageKeyCount).append(System.lineSeparator());
        ss.append(tab).append("IO异常：").append(ioErrorCount).append(System.lineSeparator());

        log.info(ss.toString());
    }

    @Override
    public String usage() {
        return "bin/oos 100m recoverDisabledTool -v routeVersion -m mountPoint [-i inputFile] [-s startKey] [-c]";
    }

    @Override
    public void exec(String[] args) throws Exception {
        // v, m, i and s take values, and c is a bare flag.
        GetOpt opts = new GetOpt("v:m:i:s:c", args);

        String v = opts.getOpt("v");
        if (v == null) {
            throw new IllegalArgumentException("Route table version must be specified.");
        }
        // A non-numeric version throws NumberFormatException before anything is loaded.
        int routeVersion = Integer.valueOf(v);
        mountPoint = opts.getOpt("m");
        if (mountPoint == null) {
            throw new IllegalArgumentException("Disk mount point must be specified.");
        }
        String input = opts.getOpt("i");
        String start = opts.getOpt("s");
        checkOnly = opts.hasOpt("c");

        log.info("start: routeVersion=" + routeVersion + ", mountPoint=" + mountPoint + ", checkOnly=" + checkOnly);

        try {

            // Both loads must succeed before any recovery, since recoverPage reads oldVpTable and
            // disabledPdisk on every page.
            loadOldVpTable(routeVersion);
            loadDisabledPdiskId();
            // Without -i the tool works from the incurable queue, and -s applies only in that
            // mode.
            if (input == null) {
                isRecoverIncurable = true;
                recoverIncurable(start);
            } else {
                recoverInput(input);
            }

            printCountInfo();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Rethrown after logging, so System.exit below is reached only on success.
            throw e;
        } finally {
            log.info("done");
        }
        // Ends the JVM explicitly once the counts are logged and the finally block has run.
        System.exit(0);
    }

    /**
     * Runs the tool directly from the command line with the same options as exec.
     */
    public static void main(String[] args) throws Exception {
        new RecoverDisabledTool().exec(args);
    }
}
