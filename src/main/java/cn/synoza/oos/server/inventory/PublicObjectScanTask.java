/*
 * Scans one bucket's object keys page by page and sends a URL for every object that allows public
 * get to a writer shared by all tasks. A static map from bucket id to task records which scans are
 * live. Creating a task registers it, saves the scan info file and inserts a "processing" event,
 * and both normal completion and stop undo these, so the file and the events track the live tasks
 * for recovery. The marker advances per object and is saved after each page. stop only clears a
 * flag, so the page being handled finishes first.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.PublicObjectEvent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

class PublicObjectScanTask implements Runnable {

    private static final Log log = LogFactory.getLog(PublicObjectScanTask.class);

    private static final MetaClient metaClient = MetaClient.getGlobalClient();

    // bucketId -> running scan task
    private static final Map<Long, PublicObjectScanTask> taskMap = new ConcurrentHashMap<Long, PublicObjectScanTask>();
    /**
     * One writer for all tasks, writing the history objects URL file type.
     */
    private static final PublicObjectUrlWriter writer = new PublicObjectUrlWriter(PublicObjectUrlWriter.FileType.historyObjectsURL);

    /**
     * Cleared by stop from another thread; doTask checks it only before each page.
     */
    private volatile boolean isRunning = true;

    public BucketMeta bucket;

    /**
     * Key after which the next listing starts; null or empty for the first page.
     */
    public String marker;

    public PublicObjectScanTask(BucketMeta bucket, String marker) throws IOException {
        super();
        this.bucket = bucket;
        this.marker = marker;
        taskMap.put(bucket.getId(), this);
        saveScanInfo();
        saveProcessEvent();
    }

    private PublicObjectEvent createProcessingEvent() {
        return new PublicObjectEvent("processing", bucket.getId(), bucket.metaLocation);
    }

    private void saveProcessEvent() {
        try {
            metaClient.publicObjectEventInsert(createProcessingEvent());
        } catch (IOException e) {
            log.error("save process event failed", e);
        }
    }

    private void deleteProcessEvent() {
        try {
            metaClient.publicObjectEventDelete(createProcessingEvent());
        } catch (IOException e) {
            log.error("delete process event failed", e);
        }
    }

    @Override
    public void run() {
        try {
            doTask();
            // a stopped task was already cleaned up and may have been replaced by a new one
            if (taskMap.remove(bucket.getId(), this)) {
                // The map no longer holds this task, so the rewritten file drops its bucket.
                saveScanInfo();
                deleteProcessEvent();
            }
        } catch (Throwable e) {
            log.error("scan public object do task failed", e);
        }
    }

    private void doTask() throws JSONException, InterruptedException {
        log.info("start public object scan task, bucket name : " + bucket.name + ", permission : " + bucket.permission
                + ", policy : " + bucket.policy);

        // Page size. A page with fewer keys than this ends the scan, so a bucket whose key count
        // is an exact multiple of it takes one extra, empty listing.
        int maxKeys = 1000;
        int writeUrlCount = 0;

        while (isRunning) {
            try {
                log.info("PublicObjectScanTask scan object, bucket name : " + bucket.name + ", marker : " + marker);
                long startTime = System.currentTimeMillis();
                List<ObjectMeta> objectMetaList = metaClient.objectListRangeKeys(bucket.metaLocation, bucket.name, marker,
                        null, maxKeys);
                log.info("PublicObjectScanTask scan object, result size : " + objectMetaList.size());
                for (ObjectMeta objectMeta : objectMetaList) {
                    // supportPublicGet is given the object name here, so access is judged key by
                    // key, not only for the bucket.
                    if (PublicObjectScanUtils.supportPublicGet(bucket, objectMeta.name)) {
                        String url = PublicObjectScanUtils.generateObjectUrl(bucket.name, objectMeta.name, objectMeta.dataRegion);
                        writer.asyncWrite(url);
                        writeUrlCount++;
                    }
                    // next listing starts right after this key
                    marker = objectMeta.name + '\0';
                }
                // Saved after each page, so after a restart at most one page is listed again.
                saveScanInfo();
                speedLimit(startTime, objectMetaList.size());
                if (CollectionUtils.isEmpty(objectMetaList) || objectMetaList.size() < maxKeys) {
                    log.info("PublicObjectScanTask scan object finished, bucket name : " + bucket.name + ", marker : "
                            + marker + ", writeUrlCount : " + writeUrlCount);
                    break;
                }
            } catch (IOException e) {
                log.error("scan public object error", e);
                // On a listing error the same marker is retried after 10 seconds, for as long as
                // the task keeps running.
                Thread.sleep(10000);
            }
        }
        if (isRunning) {
            log.info("public object scan task finished, bucket name : " + bucket.name);
        } else {
            log.info("public object scan task stoped, bucket name : " + bucket.name);
        }
    }

    /**
     * Sleeps so that a page takes at least resultSize / limit seconds. For example, 1000 objects
     * at limit 1000 need 1000 ms, so a listing that took 300 ms is followed by 700 ms of sleep.
     */
    private void speedLimit(long startTime, int resultSize) {
        int limit = PublicObjectScanConfig.getObjectScanSpeedLimit();
        double limitTimeMs = (double) resultSize / limit * 1000;
        long useTimeMs = System.currentTimeMillis() - startTime;
        if (limitTimeMs > useTimeMs) {
            try {
                Thread.sleep((long) (limitTimeMs - useTimeMs));
            } catch (InterruptedException e) {
                log.info("sleep interrupt", e);
            }
        }
    }

    public void stop() {
        log.info("stop public object scan task, bucket id : " + bucket.getId());
        isRunning = false;
        // Removes the entry whatever it maps to, freeing the bucket id for a replacement task; run
        // then finds itself gone and skips its own cleanup.
        taskMap.remove(bucket.getId());
        saveScanInfo();
        deleteProcessEvent();
    }

    /**
     * Writes the buckets being scanned and their markers to the scan info file.
     */
    public static synchronized void saveScanInfo() {
        // Rebuilt from the map on each call, so the file lists the tasks registered at this
        // moment.
        PublicObjectScanInfo scanInfo = new PublicObjectScanInfo();
        for (Map.Entry<Long, PublicObjectScanTask> entry : taskMap.entrySet()) {
            PublicObjectScanTask task = entry.getValue();
            scanInfo.scanningBuckets.add(new PublicObjectScanInfo.BucketInfo(entry.getKey(), task.marker));
        }
        try {
            scanInfo.saveToFile();
        } catch (IOException e) {
            log.error("save public object scan info to file failed", e);
        }
    }

    public static PublicObjectScanTask getTask(long bucketId) {
        return taskMap.get(bucketId);
    }

    /**
     * Does nothing when no task is registered for the bucket.
     */
    public static void stopTask(Long bucketId) {
        PublicObjectScanTask publicObjectScanTask = PublicObjectScanTask.getTask(bucketId);
        if (publicObjectScanTask != null) {
            publicObjectScanTask.stop();
        }
    }

}
