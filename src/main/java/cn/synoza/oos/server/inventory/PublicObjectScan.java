/*
 * Runs an endless loop that turns bucket public-access events into per-bucket object scans.
 * startScan first restarts interrupted work from the local scan info file and from "processing"
 * events. It then lists "created" events every eventScanInterval milliseconds, keeps those whose
 * metaRegion is configured for this process, and hands each bucket to processBucket. processBucket
 * re-reads the bucket and stops its task when public get is no longer allowed or the owner is
 * frozen; otherwise it submits a PublicObjectScanTask to one shared, lazily created pool whose
 * size follows the live config. processBucket checks PublicObjectScanTask's static map of running
 * tasks so it does not start a second scan of an unchanged bucket.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.common.Program;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.PublicObjectEvent;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublicObjectScan implements Program {

    private static final Log log = LogFactory.getLog(PublicObjectScan.class);

    private final MetaClient metaClient;

    /**
     * Created on first use by getBucketScanThreadPool; volatile so that the double-checked lock
     * there hands the fully built pool to other threads.
     */
    private static volatile BlockingExecutor bucketScanThreadPool;

    public PublicObjectScan() {
        this.metaClient = MetaClient.getGlobalClient();
    }

    /**
     * Never returns. Each failure in recovery or in one event pass is logged and the loop
     * continues, so one bad event cannot stop later passes.
     */
    public void startScan() {
        try {
            recoverScanTask();
        } catch (Throwable t) {
            log.error("recover scan task failed", t);
        }
        while (true) {
            log.info("process event start");
            try {
                processEvent();
            } catch (Throwable t) {
                log.error("process event failed", t);
            }
            log.info("process event end");

            try {
                // The interval is read on every pass, so a config change takes effect from the
                // next sleep; an interrupt only cuts the current sleep short.
                Thread.sleep(PublicObjectScanConfig.getEventScanInterval());
            } catch (InterruptedException e) {
                log.error("sleep interrupt", e);
            }
        }
    }

    /**
     * Restarts unfinished scans: first the buckets saved in the local scan info file
     * (resuming from their markers), then the buckets with a "processing" event.
     */
    private void recoverScanTask() {
        log.info("recovery scan task start");
        PublicObjectScanInfo scanInfo = null;
        try {
            scanInfo = PublicObjectScanInfo.readFromFile();
        } catch (IOException e) {
            log.error("read public object scan info from file failed", e);
        }
        if (scanInfo != null) {
            // Buckets saved without a marker come back with an empty string rather than null, and
            // are passed on that way.
            for (PublicObjectScanInfo.BucketInfo bucket : scanInfo.scanningBuckets) {
                try {
                    processBucket(bucket.bucketId, bucket.marker);
                } catch (Throwable t) {
                    log.error("bucket scan recover from file failed, bucket id : " + bucket.bucketId, t);
                }
            }
        }

        try {
            // A bucket that was also in the file already has a task in the map from the loop
            // above. processBucket therefore returns early for it, unless its acl or policy
            // changed, instead of starting a second scan from the first key.
            List<PublicObjectEvent> events = listEvents("processing");
            for (PublicObjectEvent event : events) {
                try {
                    processBucket(event.bucketId, null);
                } catch (Throwable t) {
                    log.error("bucket scan recover from event failed, bucket id : " + event.bucketId, t);
                }
            }
        } catch (IOException e) {
            log.error("list processing public object event failed", e);
        }
        log.info("recovery scan task finished");
    }

    private void processEvent() throws IOException {
        List<PublicObjectEvent> events = listEvents("created");
        List<PublicObjectEvent> processedEvents = new ArrayList<PublicObjectEvent>();
        for (PublicObjectEvent event : events) {
            try {
                // An event whose bucket throws is not added to processedEvents, so it stays stored
                // and is retried on the next pass.
                processBucket(event.bucketId, null);
                processedEvents.add(event);
            } catch (Exception e) {
                log.error("bucket process failed, bucket id : " + event.bucketId, e);
            }
        }
        // Deletion happens only after every bucket is handled. An IOException here leaves the
        // remaining events in place and is logged by startScan.
        for (PublicObjectEvent processedEvent : processedEvents) {
            metaClient.publicObjectEventDelete(processedEvent);
            log.info("delete processed event : " + new String(processedEvent.getRowKey()));
        }
    }

    private List<PublicObjectEvent> listEvents(String status) throws IOException {
        List<PublicObjectEvent> events = metaClient.publicObjectEventList(status);
        log.info("list " + status + " event size : " + events.size());
        List<PublicObjectEvent> results = new ArrayList<>();
        for (PublicObjectEvent event : events) {
            // Only events from meta regions assigned to this process are returned. With the
            // default empty list nothing is selected.
            if (PublicObjectScanConfig.getMetaRegions().contains(event.metaRegion)) {
                log.info("bucket meta region is in current process, bucket id : " + event.bucketId + ", meta region : "
                        + event.metaRegion);
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Starts a scan task for the bucket if it allows public get and its owner is not frozen;
     * a running task is replaced only when the bucket's acl or policy changed.
     */
    private void processBucket(long bucketId, String marker) throws Exception {
        BucketMeta bucket = new BucketMeta(bucketId);
        // Reads the bucket without caching, so a permission or policy change that raised the event
        // is seen.
        boolean bucketExists = metaClient.bucketSelectByIdNoCaching(bucket);
        if (!bucketExists) {
            log.info("bucket not exists, bucket id : " + bucketId);
            return;
        }
        log.info("process bucket name : " + bucket.name + ", id : " + bucket.getId() + ", permission : "
                + bucket.permission + ", policy : " + bucket.policy);

        if (!PublicObjectScanUtils.supportPublicGet(bucket)) {
            log.info("bucket not support public get, bucket name : " + bucket.name);
            // Stopping removes the task from the map, rewrites the scan info file and deletes its
            // processing event, so recovery will not restart it. It does nothing if no task is
            // running.
            PublicObjectScanTask.stopTask(bucket.getId());
            return;
        }

        if (PublicObjectScanUtils.isFrozen(bucket.getOwnerId())) {
            log.info("bucket's owner is frozen, bucket name : " + bucket.name + ", ownerId" + bucket.getOwnerId());
            PublicObjectScanTask.stopTask(bucket.getId());
            return;
        }

        PublicObjectScanTask startedTask = PublicObjectScanTask.getTask(bucket.getId());
        if (startedTask != null) {
            BucketMeta oldBucket = startedTask.bucket;
            // Compares the public-read flag and the policy text with the bucket captured by the
            // running task. For example, a policy going from null to a string counts as a change
            // and restarts the scan.
            if (oldBucket.canPublicRead() == bucket.canPublicRead()
                    && (oldBucket.policy == null ? bucket.policy == null : oldBucket.policy.equals(bucket.policy))) {
                log.info("bucket's acl or policy not changed, need not process, bucket name : " + bucket.name);
                return;
            } else {
                log.info("bucket's acl or policy changed, stop current task, bucket name : " + bucket.name);
                PublicObjectScanTask.stopTask(bucket.getId());
            }
        }

        // The constructor already registers the task, saves the scan info and inserts the
        // processing event, so the task can be recovered even while it waits in the pool queue.
        PublicObjectScanTask publicObjectScanTask = new PublicObjectScanTask(bucket, marker);
        log.info("submit public object scan task, bucket name : " + bucket.name + ", marker : " + marker);
        getBucketScanThreadPool().submit(publicObjectScanTask);
        log.info(
                "submit public object scan task finished, waiting queue size : " + getBucketScanThreadPool().getQueue().size());
    }

    public static BlockingExecutor getBucketScanThreadPool() {
        if (bucketScanThreadPool == null) {
            synchronized (PublicObjectScan.class) {
                if (bucketScanThreadPool == null) {
                    // Core and maximum size both come from objectScanMaxThread, so the pool runs a
                    // fixed number of bucket scans at once.
                    bucketScanThreadPool = new BlockingExecutor(PublicObjectScanConfig.getObjectScanMaxThread(),
                            PublicObjectScanConfig.getObjectScanMaxThread(), 10000, 10000L, "PublicObjectScanTask-");
                    log.info("bucketScanThreadPool initialized successfully.");
                }
            }
        }
        return bucketScanThreadPool;
    }

    /**
     * Called after each config load to resize an existing pool. It does nothing when no pool
     * exists yet, since the pool reads the current value when it is created.
     */
    public static void setBucketScanThreadPool() {
        if (bucketScanThreadPool == null) {
            return;
        }
        int threads = PublicObjectScanConfig.getObjectScanMaxThread();
        // Shrinking lowers the core size before the maximum, and growing raises the maximum first,
        // so the core size never exceeds the maximum at any step. For example, going from 4 to 2
        // sets core 2, then max 2.
        if (threads < bucketScanThreadPool.getCorePoolSize()) {
            bucketScanThreadPool.setCorePoolSize(threads);
            bucketScanThreadPool.setMaximumPoolSize(threads);
        } else {
            bucketScanThreadPool.setMaximumPoolSize(threads);
            bucketScanThreadPool.setCorePoolSize(threads);
        }
    }

    @Override
    public String usage() {
        return "Usage: \n";
    }

    @Override
    public void exec(String[] args) throws Exception {
        // Ignores args and blocks in startScan for the life of the process.
        new PublicObjectScan().startScan();
    }

    public static void main(String[] args) throws Exception {
        new PublicObjectScan().exec(args);
    }

}
