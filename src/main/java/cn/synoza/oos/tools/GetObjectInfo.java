/*
 * Reads a list of bucket,object lines and, for each object that passes a chain of checks, writes
 * where every page of its data sits on this machine's storage cluster, plus one summary line
 * carrying the bucket owner's primary key pair. exec drives the loop, while getPrimaryAkSk and the
 * HBase client supply metadata. getPageNum and the static route table turn an object into pages,
 * virtual disks and physical disks, and writeInfo emits every line. Rejected lines go to a
 * needConfirm file. Results go to diskInfo and objectInfo files that roll over together after each
 * 100 GiB of object data, driven by a static running total.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.StorageClassConfig;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.disk.PdiskDirMap;
import cn.synoza.oos.server.storage.Storage;

import common.tuple.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class GetObjectInfo {
    static {
        // Runs before the logger field below is initialised, because static initialisers run in
        // textual order, so the log4j app name is already set when LogFactory creates the logger.
        System.setProperty("log4j.log.app", "GetObjectInfo");
    }

    /**
     * Cluster id of the machine running the tool. exec refuses to run unless the second argument
     * matches it, and it also selects the replica mode that stored objects are compared against.
     */
    private static final String OSTOR_ID = OstorID.getOstorID();

    private static final Log log = LogFactory.getLog(GetObjectInfo.class);

    private static HBaseClient oosHbaseClient = HBaseClient.getInstance();
    /**
     * Only objects whose metadata records this storage id are reported; all others are sent to the
     * needConfirm file.
     */
    private static final String OSTOR_ID3 = "id3";
    /* 2021-10-12 00:00:00 (UTC+8) */
    private static final long MOVE_TIME = 1633968000000L;
    private static PdiskDirMap pdiskDirMap = PdiskDirMap.getInstance();
    /**
     * Loaded once in the static block below. Its VP table maps a virtual disk to its ordered
     * physical disk ids, and pdMap maps a physical disk id to the host name written in each disk
     * line.
     */
    private static final Route.RouteTable route;
    private static Map<Long, String> pdMap;

    /**
     * Per-run cache of bucket name to (access key, secret key). Buckets whose lookup failed are
     * cached with empty strings, so HBase is queried at most once per bucket.
     */
    private static Map<String, Pair<String, String>> akskMap = new HashMap<String, Pair<String, String>>();
    /**
     * Taken when the class loads and used as the suffix of every output file name, so all files
     * from one run share it.
     */
    private static final long time = System.currentTimeMillis();

    /**
     * The output rolls to a new pair of files each time the running total crosses a multiple of
     * this 100 GiB limit.
     */
    private static final long INFO_FILE_MAX_OBJECT_SIZE = 100 * (1024 * 1024 * 1024L);
    /**
     * Running sum of the sizes of every object written so far; dividing it by the limit gives the
     * current file number.
     */
    private static long TOTAL_OBJECT_SIZE = 0L;
    private static File out;
    static {
        route = new Route.RouteTable();
        // The table is loaded before pdMap is read from it, so pdMap reflects the loaded routes.
        route.loadAndListen();
        pdMap = route.getPDTable();
    }

    /**
     * Exit status is 0 whenever exec returns, including its early returns for bad arguments, and
     * -1 when it throws, for example when an output write fails.
     */
    public static void main(String args[]) {
        try {
            GetObjectInfo app = new GetObjectInfo();
            app.exec(args);
            System.out.println("done");
            System.exit(0);
        } catch (Exception e) {
            System.out.println("exception occur");
            log.error(e.getMessage(), e);
            System.exit(-1);
        }
    }

    /**
     * Expects args[0] as the input file path and args[1] as a cluster id equal to OSTOR_ID. A
     * mismatch or an unusable input file prints a message and returns before any output directory
     * or file is created.
     */
    private void exec(String[] args) {
        if (args == null || args.length < 2) {
            System.out.println("args is invalid.");
            log.info("args is invalid.");
            return;
        }
        String inFileName = args[0];
        String ostorIdInput = args[1];

        if (!OSTOR_ID.equals(ostorIdInput)) {
            System.out.println("input ostorId:" + ostorIdInput
                    + " machine ostorId is:" + OSTOR_ID);
            log.info("input ostorId:" + ostorIdInput
                    + " machine ostorId is:" + OSTOR_ID);
            return;
        }

        System.out.println("in file is " + inFileName);
        log.info("in file is " + inFileName);
        File inFile = new File(inFileName);
        if (!inFile.exists()) {
            System.out.println("inFile is not exist.");
            log.info("inFile is not exist.");
            return;
        }
        if (!inFile.isFile()) {
            System.out.println("inFile is not file.");
            log.info("inFile is not file.");
            return;
        }
        // Resolved against the working directory; it is created on the first run and reused
        // afterwards.
        out = new File("GetObjectInfoDir");
        if (!out.exists()) {
            out.mkdirs();
        }
        // fileNumber and both writers live outside the loop so they carry across input lines and
        // can be closed in the finally block; the needConfirm writer is closed by its own
        // try-with-resources.
        long fileNumber = 0;
        String line = null;
        BufferedWriter diskWriter = null;
        BufferedWriter objectWriter = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(inFile))) {
            try (BufferedWriter needConfirmWriter = new BufferedWriter(
                    new FileWriter(new File(out, "needConfirm_" + time + ".txt")))) {
                while ((line = reader.readLine()) != null) {
                    // A line must split into exactly two fields, so an object name containing a
                    // comma yields three parts and is reported as invalid.
                    String[] infos = line.split(",");
                    if (infos.length != 2) {
                        writeInfo(needConfirmWriter, "invalid line:" + line);
                        continue;
                    }
                    String bucketName = infos[0];
                    String objectName = infos[1];
                    // Runs before the object lookup, so objects in buckets without a primary key
                    // pair are never read; getPrimaryAkSk has already written the reason to
                    // needConfirm.
                    if (!getPrimaryAkSk(bucketName, needConfirmWriter)) {
                        continue;
                    }
                    ObjectMeta objectMeta = new ObjectMeta(objectName, bucketName);

                    // objectMeta is filled by this call and read below; a false result is treated
                    // as object not found.
                    if (!oosHbaseClient.objectSelect(objectMeta)) {
                        writeInfo(needConfirmWriter, "object not found:" + line);
                        continue;
                    }
                    log.info(line + " found,and get object info is:" + Bytes.toString(objectMeta.getValue()));
                    String storageId = objectMeta.storageId;
                    // Without a storage id no page keys can be derived, so the object is reported
                    // instead of mapped.
                    if (storageId == null || storageId.isEmpty()) {
                        writeInfo(needConfirmWriter, "object is not normalObject:" + line);
                        continue;
                    }
                    long timeStamp = objectMeta.timestamp;
                    String ostorId = objectMeta.ostorId;
                    long lastModify = objectMeta.lastModified;
                    // ostorKey is derived from the storage id; it is the base of every page key
                    // below and the first column of the object line.
                    String ostorKey = Storage.getStorageId(storageId);
                    long objectSize = objectMeta.size;
                    int pageSize = objectMeta.ostorPageSize;
                    ReplicaMode storageClass = objectMeta.storageClass;
                    String etag = objectMeta.etag;

                    if (!OSTOR_ID3.equals(ostorId)) {
                        writeInfo(needConfirmWriter, "object is not in id3:" + line);
                        continue;
                    }
                    // Objects modified after MOVE_TIME are excluded; an equal timestamp passes.
                    if (MOVE_TIME < lastModify) {
                        writeInfo(needConfirmWriter, "object is later than migration time:" + line);
                        continue;
                    }
                    // Computes the replica mode this cluster would choose for an object of this
                    // size. A mismatch with the stored storage class is only noted, and the
                    // computed mode, not the stored one, drives the page layout and the output
                    // below.
                    Pair<Integer, ReplicaMode> pair = StorageClassConfig.getPageSizeAndReplicaMode(
                                    objectSize, null, null, OSTOR_ID);
                    ReplicaMode rm = pair.second();
                    if (!rm.toString().equals(storageClass.toString())) {
                        writeInfo(needConfirmWriter, "object rm is not equals of:" + OSTOR_ID + line);
                    }
                    // oldFileNumber is captured before the total is updated, so the writer helpers
                    // can tell whether this object crosses a 100 GiB boundary. Example: running
                    // totals of 60 GiB and then 110 GiB give file numbers 0 and then 1, so the
                    // second object is the first one written to diskInfo_1 and objectInfo_1.
                    long oldFileNumber = fileNumber;
                    TOTAL_OBJECT_SIZE  = TOTAL_OBJECT_SIZE + objectMeta.size;
                    fileNumber = TOTAL_OBJECT_SIZE/INFO_FILE_MAX_OBJECT_SIZE;
                    diskWriter = getDiskWriter(fileNumber, oldFileNumber, diskWriter);
                    objectWriter = getObjectWriter(fileNumber, oldFileNumber, objectWriter);
                    // Each page key is hashed to a virtual disk. The first ec_n + ec_m physical
                    // disks of that virtual disk hold its replicas or fragments, and one disk line
                    // is written for each pair of page and replica index.
                    long pageNum = this.getPageNum(rm, pageSize, objectSize);
                    for (long iPage = 0; iPage < pageNum; iPage++) {
                        byte[] pageKey24B = Route.getPageKey(ostorKey, iPage);
                        byte[] pageKey64B = Route.shaDigest(pageKey24B, 0, pageKey24B.length);
                        int vdisk = Route.getVDisk(pageKey64B);
                        List<Long> pdisks = route.getVPTable().get(vdisk);
                        int pageFileSize = pageSize;
                        // Only in replica mode is the last page shorter. Example: a 2.5 MiB object
                        // with 1 MiB pages has pages 0 to 2, and page 2 is 2.5 - 1 * 2 = 0.5 MiB.
                        // In erasure-coded mode every line shows the full page size.
                        if (rm.ec_m == 0 && iPage == (pageNum -1)) {
                            pageFileSize = (int)(objectSize - pageSize * iPage);
                        }
                        // Replica index i is written against the i-th physical disk of the virtual
                        // disk, so the VP entry must list at least ec_n + ec_m disks.
                        for (int iReplica = 0; iReplica < rm.ec_n + rm.ec_m; iReplica++) {
                            long pdiskId = pdisks.get(iReplica);
                            String hostName = pdMap.get(pdiskId);
                            String pdiskDir = pdiskDirMap.getDirOfPdisk(pdiskId);
                            String info = bucketName + "," + objectName + "," + rm.toString() +
                                    "," + pageFileSize + "," + vdisk + "," + storageId + "," + iPage  + "," + iReplica + "," + hostName+ "," + pdiskDir + "," + pdiskId;
                            writeInfo(diskWriter, info);
                        }
                    }

                    // akskMap holds this bucket here because getPrimaryAkSk has already run for it
                    // and returned true.
                    String objInfo = ostorKey + "," + bucketName + "," + objectName + "," + objectSize + "," + pageNum
                            + "," + pageSize + "," + rm.ec_m + "," + rm.ec_n + "," + etag + "," + lastModify + "," + timeStamp +
                            "," + akskMap.get(bucketName).first() + "," + akskMap.get(bucketName).second();
                    writeInfo(objectWriter, objInfo);
                }
            }
        } catch (IOException e) {
            // Any read or write failure aborts the whole run and reports the current input line;
            // lines written earlier stay in the output because writeInfo flushes each one.
            log.error("do input occur error:" + line +" " + e.getMessage(),e);
            throw new RuntimeException("do input occur error:" + line, e);
        } finally {
            // These are closed here and not by try-with-resources because they are replaced as the
            // output rolls over. A close failure is ignored so that an earlier exception, if any,
            // is the one that propagates.
            if (diskWriter != null) {
                try {
                    diskWriter.close();
                } catch (IOException e) {
                    // best-effort close
                }
            }
            if (objectWriter != null) {
                try {
                    objectWriter.close();
                } catch (IOException e) {
                    // best-effort close
                }
            }
        }
    }

    /**
     * Returns true only when the bucket owner's primary access key and secret key are both
     * non-empty. The first lookup of a bucket reads the bucket and then its owner's primary key,
     * and caches the pair even when it is empty. Later lines for an unknown bucket therefore skip
     * HBase but still log aksk not found.
     */
    private boolean getPrimaryAkSk(String bucketName, BufferedWriter needConfirmWriter) throws IOException {
        boolean isFindASK = true;
        String ak = "";
        String sk = "";
        if (akskMap.containsKey(bucketName)) {
            Pair<String, String> akskPair = akskMap.get(bucketName);
            ak = akskPair.first();
            sk = akskPair.second();
        } else {
            BucketMeta bucket = new BucketMeta(bucketName);
            if (oosHbaseClient.bucketSelect(bucket)) {
                long ownerId = bucket.getOwnerId();
                AkSkMeta aksk = new AkSkMeta(ownerId);
                if (oosHbaseClient.akskSelectPrimaryKeyByOwnerId(aksk)) {
                    ak = aksk.accessKey;
                    sk =  aksk.getSecretKey();
                }
            } else {
                // A missing bucket writes this line and, because ak and sk stay empty, the aksk
                // not found line below as well.
                writeInfo(needConfirmWriter, "bucket not found:" + bucketName);
            }
            akskMap.put(bucketName, new Pair<String, String>(ak, sk));
        }
        if (StringUtils.isEmpty(ak) || StringUtils.isEmpty(sk)) {
            writeInfo(needConfirmWriter, "aksk not found:" + bucketName);

            isFindASK = false;
        }
        return isFindASK;
    }

    /**
     * Counts pages as the ceiling of objectSize over one stripe, which is a single page in replica
     * mode and ec_n pages in erasure-coded mode. Example: ec_n 4, 1 MiB pages and a 10 MiB object
     * give a 4 MiB stripe; 10 / 4 = 2 with a remainder, so the result is 3. A zero-byte object
     * gives 0 pages and no disk lines.
     */
    private long getPageNum(ReplicaMode replica, int pageSize, long objectSize) {
        long groupSize;
        if (replica.ec_m == 0) {
            groupSize = pageSize;
        } else {
            groupSize = pageSize  * replica.ec_n;
        }

        long pageNum = objectSize / groupSize;
        pageNum = (objectSize % groupSize == 0) ? pageNum : (pageNum + 1);
        return pageNum;
    }

    /**
     * Logs the message, then writes and flushes it one line at a time, so the output files are
     * complete up to the last processed line even if the run stops. A write failure is logged with
     * the message and rethrown as a new IOException.
     */
    private void writeInfo(BufferedWriter writer, String message) throws IOException {
        try {
            log.info(message);
            writer.write(message);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            log.error("writeInfo has error," + e.getMessage() +"," + message,e);
            throw new IOException(e.getMessage(),e);
        }
    }
    private BufferedWriter getDiskWriter(long newFileNumber, long oldFileNumber, BufferedWriter diskWriter) throws IOException {
        try {
            if (diskWriter == null) {
                return diskWriter = new BufferedWriter(new FileWriter(new File(out, "diskInfo_" + newFileNumber +"_"+ time +".txt")));
            } else {
                if(newFileNumber == oldFileNumber) {
                    return diskWriter;
                } else {
                    diskWriter.close();
                    return new BufferedWriter(new FileWriter(new File(out, "diskInfo_" + newFileNumber +"_"+ time +".txt")));
                }
            }
        } catch (IOException e) {
            log.error("GetObjectInfo.getDiskWriter failed!", e);
            throw e;
        }
    }
    /**
     * Mirrors getDiskWriter for the objectInfo files. exec calls both with the same numbers, so
     * the two file series roll over at the same object.
     */
    private BufferedWriter getObjectWriter(long newFileNumber, long oldFileNumber, BufferedWriter objectWriter) throws IOException {
        try {
            if (objectWriter == null) {
                return new BufferedWriter(new FileWriter(new File(out, "objectInfo_" + newFileNumber +"_"+ time +".txt")));
            } else {
                if(newFileNumber == oldFileNumber) {
                    return objectWriter;
                } else {
                    objectWriter.close();
                    return new BufferedWriter(new FileWriter(new File(out, "objectInfo_" + newFileNumber +"_"+ time +".txt")));
                }
            }
        } catch (IOException e) {
            log.error("GetObjectInfo.getObjectWriter failed!", e);
            throw e;
        }
    }

}
