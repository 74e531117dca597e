/*
 * Runs one inventory export for one bucket. It first marks each given inventory record as
 * processing by this host and creates one writer per record it marked. It then checks the owner,
 * gets an access key and checks the target buckets. It scans the bucket's latest object versions
 * once, under a single prefix, and feeds every batch to each writer that has not failed. The files
 * are uploaded in parallel, each record's run result is stored, and local files are deleted.
 * Errors are tracked per writer, so a failing inventory stops only its own output while the others
 * go on.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.Utils;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.hbase.ObjectScanner;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketInventoryMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InventoryTask implements Runnable {
    private final static Log log = LogFactory.getLog(InventoryTask.class);
    private static final Log inventoryLog = LogFactory.getLog("inventoryLog");
    /**
     * Upper bound on the wait between scan retries. The wait grows by 2 s per consecutive failure,
     * so it reaches this 5-minute cap at the 150th retry.
     */
    final private static int MAX_SCAN_RETRY_WAIT_MS = 5 * 60 * 1000;
    /**
     * Only this column is requested from the object scanner.
     */
    final private static String[] SCAN_COLUMNS = {"values"};
    final private static MetaClient metaClient = MetaClient.getGlobalClient();

    private final List<BucketInventoryMeta> inventoryMetaList;
    final BucketMeta bucketMeta;
    final OwnerMeta ownerMeta;
    final String hostName;
    /**
     * Filled by initAkSk after construction and passed to every upload in uploadFiles.
     */
    AkSkMeta akSkMeta;

    public InventoryTask(BucketMeta bucketMeta, OwnerMeta ownerMeta, String hostName, List<BucketInventoryMeta> inventoryMetaList) {
        this.bucketMeta = bucketMeta;
        this.ownerMeta = ownerMeta;
        this.hostName = hostName;
        this.inventoryMetaList = inventoryMetaList;
    }

    @Override
    public void run() {
        // This start time is also the marking timestamp, which becomes processingTime and later
        // lastRunTime, so one value ties the claim to the stored result.
        long begin = System.currentTimeMillis();
        LinkedList<String> ids = new LinkedList<>();
        // Only records this host managed to mark go on. If none were marked, the method returns
        // before any writer exists and no finish line is logged.
        List<BucketInventoryMeta> processingInventories = markAsProcessing(inventoryMetaList, begin);
        if (processingInventories.isEmpty()) {
            return;
        }

        // Stays null in the logs when failure comes before prefix selection or when every writer
        // has failed.
        String prefix = null;
        try {
            for (BucketInventoryMeta meta : processingInventories) {
                ids.add(meta.configuration.getId());
            }

            // Writers are built outside the inner try so the finally blocks can report and clean
            // up every one of them whatever step fails.
            List<InventoryWriter> writers = createWriters(processingInventories);
            try {
                checkOwner(ownerMeta);
                initAkSk(ownerMeta);
                initTargetBuckets(writers);

                // Null only when every writer has already failed, for example when all target
                // buckets are missing; failure results are still stored for them.
                prefix = selectPrefix(writers);
                if (prefix != null) {
                    exportObjects(writers, prefix);
                    uploadFiles(writers, akSkMeta);
                } else {
                    log.info("All inventory failed, not export and upload.");
                }
            } catch (Throwable e) {
                // Any throwable from owner check, key lookup, scan or upload is copied onto every
                // writer that has no error yet; earlier per-writer errors are kept.
                markAsFailed(writers, e);
            } finally {
                // The nested finally makes sure local files are deleted even if storing results
                // throws.
                try {
                    updateInventoryResult(writers);
                } finally {
                    deleteLocalFiles(writers);
                }
            }
        } catch (Throwable e) {
            log.error("Task run fail. bucket: " + bucketMeta.name + ", prefix: " + prefix + ", ids: " + ids, e);
        } finally {
            log.info("Export finish. bucket: " + bucketMeta.name + ", prefix: " + prefix + ", ids: " + ids +
                     ", use: " + (System.currentTimeMillis() - begin));
        }
    }

    private List<BucketInventoryMeta> markAsProcessing(List<BucketInventoryMeta> samePrefix, long timestamp) {
        List<BucketInventoryMeta> marked = new LinkedList<>();
        try {
            for (BucketInventoryMeta inventoryMeta : samePrefix) {
                // A false return means the record could not be marked; the log below treats this
                // as another host processing it. The in-memory fields are set only after success
                // so they match the stored record.
                boolean success = metaClient.bucketInventoryUpdateStatus(inventoryMeta, hostName, timestamp);
                if (success) {
                    log.info("Mark inventory as processing success. " + inventoryMeta.toShortString() + ", timestamp: " + timestamp);
                    inventoryMeta.processingHostName = hostName;
                    inventoryMeta.processingTime = timestamp;
                    // Seeds the refresh timer: getRefreshTime reads this value from the first
                    // writer when the scan starts.
                    inventoryMeta.refreshTime = timestamp;
                    marked.add(inventoryMeta);
                } else {
                    log.info("Mark inventory as processing fail. " + inventoryMeta.toShortString() + ", timestamp: " + timestamp);
                }
            }
            if (marked.isEmpty()) {
                log.info("All inventories processing by other hosts. Owner id: " + ownerMeta.getId() +
                         ", owner name: " + ownerMeta.getName() + ", bucket id: " + bucketMeta.getId() +
                         ", bucket name: " + bucketMeta.name);
            }
        } catch (IOException e) {
            // An IOException ends the loop early, but records marked before it are still returned
            // and processed.
            log.error("Mark inventories to processing failed.", e);
        }
        return marked;
    }

    private void deleteLocalFiles(List<InventoryWriter> writers) {
        for (InventoryWriter writer : writers) {
            writer.deleteLocalFiles();
        }
    }

    private void markAsFailed(List<InventoryWriter> writers, Throwable e) {
        for (InventoryWriter writer : writers) {
            // A writer that already failed keeps its first error.
            if (writer.isFailed()) {
                continue;
            }

            // IOExceptions become INTERNAL_ERROR with the message in the detail.
            // InventoryExceptions pass through unchanged, so codes such as ACCESS_DENIED from
            // checkOwner reach the stored record.
            if (e instanceof IOException) {
                writer.markAsFailed(new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                        "Export failure.", "IOError: " + e.getMessage(), e));
            } else if (e instanceof InventoryException) {
                writer.markAsFailed((InventoryException)e);
            } else {
                InventoryException inventoryException = new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                        "Export failure.", e);
                writer.markAsFailed(inventoryException);
            }
        }
    }


    /**
     * Any exception from the lookup becomes INTERNAL_ERROR and aborts the whole task through run's
     * catch.
     */
    private void initAkSk(OwnerMeta ownerMeta) throws InventoryException {
        try {
            akSkMeta = Utils.getAvailableAk(ownerMeta);
        } catch (Exception e) {
            throw new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR, "Export failure.",
                    "Get owner available ak fail. " + toString(ownerMeta), e);
        }
        // Falls back to the owner's built-in key when the lookup gives no key, a null access key
        // or an empty one.
        if (akSkMeta == null || akSkMeta.accessKey == null || akSkMeta.accessKey.length() == 0) {
            try {
                akSkMeta = metaClient.getOrCreateBuiltInAK(ownerMeta);
            } catch (Exception e) {
                throw new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR, "Export failure.",
                        "User does not have ak, and create builtin ak failed! " + toString(ownerMeta), e);
            }
        }
    }

    /**
     * A BaseException from the frozen check maps to ACCESS_DENIED. A ParseException, meaning the
     * frozen date could not be parsed, maps to INTERNAL_ERROR.
     */
    private void checkOwner(OwnerMeta ownerMeta) throws InventoryException {
        try {
            Utils.checkFrozenUser(ownerMeta);
        } catch (BaseException e) {
            throw new InventoryException(InventoryException.ErrorCode.ACCESS_DENIED, "Access denied.",
                    "User frozen. " + toString(ownerMeta), e);
        } catch (ParseException e) {
            throw new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR, "Export failure.",
                    "User frozen date invalid. " + toString(ownerMeta), e);
        }
    }

    /**
     * Returns null for a null owner so message building never throws here.
     */
    private String toString(OwnerMeta owner) {
        if (owner == null) {
            return null;
        }
        return "OwnerName: " + owner.getName() + ", ownerId: " + owner.getId();
    }

    /**
     * Errors are caught per writer, so a failure to store one record does not stop the others from
     * being stored.
     */
    private void updateInventoryResult(List<InventoryWriter> writers) {
        for (InventoryWriter writer : writers) {
            BucketInventoryMeta inventoryMeta = writer.inventoryMeta;
            try {
                // A writer whose refresh was rejected gets no stored result and no inventory log
                // line.
                if (InventoryException.ErrorCode.REFRESH_FAIL == writer.errorCode) {
                    continue;
                } else if (writer.errorCode == null) {
                    // No error code means success, and any older error code is cleared. Otherwise
                    // the status is FAIL with the writer's code.
                    inventoryMeta.lastRunStatus = BucketInventoryMeta.RunStatus.SUCCESS;
                    inventoryMeta.errorCode = null;
                } else {
                    inventoryMeta.lastRunStatus = BucketInventoryMeta.RunStatus.FAIL;
                    inventoryMeta.errorCode = writer.errorCode.getCode();
                }
                inventoryMeta.errorMessage = writer.userErrorMessage;
                // The run time stored is the marking timestamp from run, not the finish time.
                inventoryMeta.lastRunTime = inventoryMeta.processingTime;
                inventoryMeta.detailErrorMessage = writer.detailErrorMessage;
                writeInventoryLog(writer);

                boolean updated = metaClient.bucketInventoryUpdateRunResult(inventoryMeta);
                // A rejected update is only logged; the task does not retry it.
                if (!updated) {
                    log.error("Update inventory result failed. " + inventoryMeta);
                }
            } catch (Exception e){
                log.error("Update inventory result failed. " + inventoryMeta, e);
            }
        }
    }

    /**
     * Failed runs log error details, and other runs log scan and upload timings plus counts. Each
     * line goes to both the dedicated inventory log and the class log.
     */
    private static void writeInventoryLog(InventoryWriter writer) {
        BucketInventoryMeta inventoryMeta = writer.inventoryMeta;
        String message = "Bucket: " + writer.srcBucket.name +
                ", inventoryId: " + inventoryMeta.configuration.getId() +
                ", frequency: " + inventoryMeta.configuration.getSchedule().getFrequency() +
                ", status: " + inventoryMeta.lastRunStatus +
                ", starTaskTime: " + Inventory.toDateString(inventoryMeta.processingTime);
        if (inventoryMeta.lastRunStatus == BucketInventoryMeta.RunStatus.FAIL) {
            message += ", errorCode: " + inventoryMeta.errorCode +
                    ", errorMessage: " + inventoryMeta.errorMessage +
                    ", detailErrorMessage: " + inventoryMeta.detailErrorMessage +
                    ", lastRunTime: " + inventoryMeta.lastRunTime;
        } else {
            message += ", startScanTime: " +  writer.getStartScanTime() +
                    ", endScanTime: " + writer.getEndScanTime() +
                    ", scanUse: " + writer.getScanUse() +
                    ", startUploadTime: " + writer.getStartUploadTime() +
                    ", endUploadTime: " + writer.getEndUploadTime() +
                    ", uploadUse: " + writer.getUploadUse();
            message += ", export object count: " + writer.getTotalCount() +
                    ", upload gz file count: " + writer.getFileCount();
        }
        inventoryLog.info(message);
        log.info("Update inventory result." + message);
    }

    /**
     * A target bucket problem marks only that writer failed; the other writers continue.
     */
    private void initTargetBuckets(List<InventoryWriter> writers) {
        for (InventoryWriter writer : writers) {
            try {
                initTargetBucket(writer.destBucket);
            } catch (InventoryException e) {
                writer.markAsFailed(e);
            }
        }
    }

    /**
     * A false select means the bucket is missing and maps to TARGET_BUCKET_NOT_EXIST. An
     * IOException maps to INTERNAL_ERROR.
     */
    private static void initTargetBucket(BucketMeta bucketMeta) throws InventoryException {
        try {
            if (!metaClient.bucketSelect(bucketMeta)) {
                throw new InventoryException(InventoryException.ErrorCode.TARGET_BUCKET_NOT_EXIST,
                        "Inventory storage bucket does not exist.", "Bucket not exist: " +bucketMeta.name);
            }
        } catch (IOException e) {
            throw new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                    "Export failure.", "Get target bucket failed.", e);
        }
    }

    private void uploadFiles(List<InventoryWriter> writers, AkSkMeta akSkMeta) throws InventoryException {
        // The latch counts one per writer and is counted down in finally, so skipped or failing
        // uploads still release the wait.
        CountDownLatch latch = new CountDownLatch(writers.size());

        for (InventoryWriter writer : writers) {
            Inventory.uploadThreadPool.submit(() -> {
                try {
                    // A writer that already failed uploads nothing and keeps its first error.
                    if (writer.isFailed()) {
                        return;
                    }
                    writer.uploadFiles(akSkMeta);
                } catch (BaseException ex) {
                    // HTTP status decides the code: 403 becomes ACCESS_DENIED, 404 becomes
                    // TARGET_BUCKET_NOT_EXIST, and any other status becomes INTERNAL_ERROR with
                    // status and code in the detail.
                    if (ex.status == 403) {
                        writer.markAsFailed(new InventoryException(InventoryException.ErrorCode.ACCESS_DENIED, "Access denied.", "Upload to OOS fail. Status: 403", ex));
                    } else if (ex.status == 404) {
                        writer.markAsFailed( new InventoryException(InventoryException.ErrorCode.TARGET_BUCKET_NOT_EXIST,
                                "Inventory storage bucket does not exist.", "Upload to OOS fail. Status: 404", ex));
                    } else {
                        writer.markAsFailed(new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                                "Export failure.", "Upload to OOS fail. Status: " + ex.status + ", code: " + ex.code, ex));
                    }
                } catch (Throwable t) {
                    writer.markAsFailed(new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                            "Export failure.", "Upload to OOS fail. " + t.getMessage(), t));
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // Waits in 30-second slices and logs how many uploads are left; there is no overall
            // timeout.
            while (!latch.await(30, TimeUnit.SECONDS)) {
                log.info("Waiting upload files. total: " + writers.size() + ", left: " + latch.getCount());
            }
            log.info("All files upload success.");
        } catch (InterruptedException e) {
            // Upload jobs already submitted are not cancelled. The thrown exception reaches run's
            // catch, which marks writers that have no error yet as failed.
            throw new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                    "Export failure.", "Upload interrupted.", e);
        }
    }

    /**
     * The outer loop retries after scan failures, and the inner loop reads batches. A retry
     * reopens the scanner just after the last key already written, so objects already handed to
     * the writers are not repeated.
     */
    private void exportObjects(List<InventoryWriter> writers, String prefix) throws IOException {
        openWriters(writers);
        try {
            boolean finish = false;
            String lastKey = null;
            long refreshTime = getRefreshTime(writers);
            int retryTimes = 0;
            while (true) {
                try {
                    // Batch size is read from config on every attempt, so a retry picks up a
                    // changed value.
                    int batchReadKeys = InventoryConfig.getBatchReadKeys();
                    // Appending a zero char gives the smallest key greater than the last one. For
                    // example, after "a/b" the scan restarts at "a/b\0", so "a/b" is not written
                    // twice.
                    String startMarker = lastKey == null ? null : (lastKey + '\0');
                    log.info("Begin scan bucket. Region: " + bucketMeta.metaLocation + ", bucket: " + bucketMeta.name +
                             ", prefix: " + prefix + ", startMarker: " + startMarker);
                    try (ObjectScanner scanner = metaClient.getObjectScanner(bucketMeta.metaLocation,
                            bucketMeta.name, prefix, startMarker, null, batchReadKeys, null, null, 1,
                             SCAN_COLUMNS)) {

                        while (true) {
                            // Stops scanning early once no writer can take more data.
                            if (isAllFailed(writers)) {
                                log.info("All writer failed.");
                                finish = true;
                                break;
                            }
                            long scanBegin = System.currentTimeMillis();
                            ArrayList<ObjectMeta> objectMetas;
                            try {
                                objectMetas = scanner.nextLatestVersion(batchReadKeys);
                                // Reset after any successful batch, so the retry limit counts only
                                // consecutive failures.
                                retryTimes = 0;
                            } finally {
                                long use = System.currentTimeMillis() - scanBegin;
                                if (use > InventoryConfig.getSlowScanThresholdMs()) {
                                    log.info("Scan inventory too slow, use: " + use + ". Region: " + bucketMeta.metaLocation +
                                             ", bucket: " + bucketMeta.name + ", prefix: " + prefix + ", startKey: " + lastKey);
                                }
                            }

                            // A null or empty batch ends the scan.
                            if (objectMetas == null || objectMetas.size() == 0) {
                                finish = true;
                                break;
                            } else {
                                writeObjects(writers, objectMetas);
                            }
                            lastKey = objectMetas.get(objectMetas.size() - 1).name;

                            if (log.isDebugEnabled())  {
                                log.debug("Scanning bucket. Region: " + bucketMeta.metaLocation + ", bucket: " + bucketMeta.name +
                                         ", prefix: " + prefix + ", last key: " + lastKey);
                            }

                            // A short batch is taken as the last one. For example, with
                            // batchReadKeys 1000, a batch of 640 ends the scan without another
                            // read.
                            if (objectMetas.size() < batchReadKeys) {
                                finish = true;
                                break;
                            }

                            // Long scans refresh the records' processing mark every update period.
                            if (needRefreshTask(refreshTime)) {
                                long time = System.currentTimeMillis();
                                refreshInventories(writers, time);
                                refreshTime = time;
                            }
                        }
                    }
                } catch (IOException e) {
                    log.error("Scan bucket fail. Region: " + bucketMeta.metaLocation + " bucket: " + bucketMeta.name +
                            ", prefix: " + prefix + ", last key: " + lastKey + ", retry times: " + retryTimes, e);
                    // Retries while retryTimes is at most the limit. With a limit of 3,
                    // consecutive failures at counts 0 to 3 retry and the fifth failure throws.
                    if (retryTimes > InventoryConfig.getScanMaxRetryTimes()) {
                        throw new IOException("Scan bucket fail. Region: " + bucketMeta.metaLocation +
                                " bucket: " + bucketMeta.name + ", prefix: " + prefix + ", last key: " + lastKey +
                                ", retry times: " + retryTimes, e);
                    }
                }
                // Reached without finish only after a caught IOException; any other exception
                // leaves the method through finally.
                if (finish) {
                    break;
                }
                retryTimes ++;
                // The wait is 2 s times the retry count, capped. For example, the third retry
                // waits 6 s.
                long sleepTime = Math.min(MAX_SCAN_RETRY_WAIT_MS, retryTimes * 2 * 1000);
                log.info("Wait " + sleepTime + "ms to retry.");
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the wait short; the retry still happens.
                    log.error("Interrupt ignored.", e);
                }
            }
        } finally {
            // Writers are always closed, which also records their scan end time, even when the
            // scan throws.
            closeWriters(writers);
        }
    }

    /**
     * Every claimed record got the same timestamp in markAsProcessing, so the first writer's value
     * stands for all. With no writers, the current time is used.
     */
    private static long getRefreshTime(List<InventoryWriter> writers) {
        long refreshTime;
        if (writers.size() > 0) {
            refreshTime = writers.get(0).inventoryMeta.refreshTime;
        } else {
            refreshTime = System.currentTimeMillis();
        }
        return refreshTime;
    }

    private boolean isAllFailed(List<InventoryWriter> writers) {
        for (InventoryWriter writer : writers) {
            if (!writer.isFailed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first healthy writer's prefix, with null turned into an empty string. Every
     * writer receives the objects scanned under this one prefix. Returns null when all writers
     * have failed.
     */
    private String selectPrefix(List<InventoryWriter> writers) {
        for (InventoryWriter writer : writers) {
            if (writer.isFailed()) {
                continue;
            }
            return StringUtils.defaultString(writer.configuration.getPrefix(), "");
        }
        return null;
    }

    /**
     * True once more than the configured period has passed since the last refresh.
     */
    private static boolean needRefreshTask(long refreshTime) {
        return System.currentTimeMillis() - refreshTime > InventoryConfig.getUpdateStatusPeriodMs();
    }

    /**
     * Refreshes each healthy writer's record. A failed refresh marks only that writer, and the
     * scan continues for the rest.
     */
    public void refreshInventories(List<InventoryWriter> writers, long timestamp) throws IOException {
        log.info("Refresh task. timestamp: " + timestamp);
        for (InventoryWriter writer : writers) {
            if (writer.isFailed()) {
                continue;
            }

            BucketInventoryMeta inventoryMeta = writer.inventoryMeta;
            try {
                refreshInventory(inventoryMeta, timestamp);
            } catch (InventoryException e) {
                log.info("Task refresh fail. " + inventoryMeta.toShortString(), e);
                writer.markAsFailed(e);
            }
        }
    }

    /**
     * A false return becomes REFRESH_FAIL, which makes updateInventoryResult skip storing the
     * result. An IOException becomes INTERNAL_ERROR, which is stored as FAIL. refreshTime advances
     * only on success.
     */
    private static void refreshInventory(BucketInventoryMeta inventoryMeta, long timestamp) throws InventoryException {
        try {
            boolean success = metaClient.bucketInventoryRefresh(inventoryMeta, timestamp);
            if (!success) {
                throw new InventoryException(InventoryException.ErrorCode.REFRESH_FAIL, "Refresh task fail.");
            }
            inventoryMeta.refreshTime = timestamp;
        } catch (IOException e) {
            throw new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                    "Export failure.", "Refresh task fail.", e);
        }

        log.info("Task refresh success." + inventoryMeta.toShortString());
    }

    /**
     * Closes failed writers too, so their open files are released; a close error marks that writer
     * failed.
     */
    private void closeWriters(List<InventoryWriter> writers) {
        for (InventoryWriter writer : writers) {
            try {
                writer.setEndScanTime(System.currentTimeMillis());
                writer.close();
            } catch (IOException e) {
                InventoryException inventoryException = new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                        "Export failure.", "Close writer fail.", e);
                writer.markAsFailed(inventoryException);
            }
        }
    }

    /**
     * Writers that failed during target bucket setup are never opened. An open error marks only
     * that writer.
     */
    private void openWriters(List<InventoryWriter> writers) {
        for (InventoryWriter writer : writers) {
            if (writer.isFailed()) {
                continue;
            }
            try {
                writer.open();
            } catch (IOException e) {
                InventoryException inventoryException = new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                        "Export failure.", "Open local file fail.", e);
                writer.markAsFailed(inventoryException);
            }
        }
    }

    /**
     * The same batch goes to every healthy writer. A write IOException marks that writer failed
     * and the scan continues for the others.
     */
    private void writeObjects(List<InventoryWriter> writers, List<ObjectMeta> objectMetas) {
        for (InventoryWriter writer : writers) {
            if (writer.isFailed()) {
                continue;
            }
            try {
                writer.write(objectMetas);
            } catch (IOException e) {
                InventoryException inventoryException = new InventoryException(InventoryException.ErrorCode.INTERNAL_ERROR,
                        "Export failure.", "Fail to write to local file.", e);
                writer.markAsFailed(inventoryException);
            }
        }
    }

    /**
     * One writer per marked record. Each writer gets this task and the configured maximum number
     * of lines per export file.
     */
    private List<InventoryWriter> createWriters(List<BucketInventoryMeta> processingInventories) {
        List<InventoryWriter> writers = new LinkedList<>();
        for (BucketInventoryMeta inventoryMeta : processingInventories) {
            InventoryWriter writer = new InventoryWriter(this, inventoryMeta, InventoryConfig.getExportFileMaxLines());
            writers.add(writer);
        }
        return writers;
    }
}
