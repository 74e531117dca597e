/*
 * Runs an endless scheduler that periodically scans bucket inventory configurations from metadata
 * regions, decides which are due, and hands them to an export thread pool. exec fills the shared
 * static state (host name, meta client, export and upload pools), clears leftover temporary export
 * files once, then loops: refresh pool sizes, scan, sleep. scanTasks pages through each region,
 * batches rows by bucket, and passes each batch to processBucketInventories, which checks the
 * bucket and owner. processInventories then groups the batch by nested prefix and submits one
 * InventoryTask per group. needProcess and getNeedRunTime decide whether a row is due from its run
 * times, frequency and a configured start hour.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.common.Consts;
import cn.synoza.common.Program;
import cn.synoza.common.conf.MetaRegion;
import cn.synoza.common.utils.HostUtils;
import cn.synoza.common.utils.LogUtils;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketInventoryMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.s3model.InventoryConfiguration;

import common.tuple.Pair;
import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Inventory implements Program {

    private static final Log log;

    static {
        // service name must be set before the logger is created
        System.setProperty("service.name", Inventory.class.getSimpleName());
        log = LogFactory.getLog(Inventory.class);
    }

    public static final String EXPORT_FILE_TYPE = ".csv.gz";
    public static final String EXPORT_TMP_FILE_TYPE = ".tmp";
    private static final long ONE_DAY_MILLS = 24 * 60 * 60 * 1000L;
    /**
     * Upper bound, exclusive, of the extra whole-second delay added to the first aligned sleep, so
     * the delay is 0 to 29 seconds.
     */
    private static final int RANDOM_DELAY_SECONDS = 30;

    /**
     * Page size passed to each scanInventory call; paging continues with the returned marker.
     */
    private static final int SCAN_INVENTORY_LIMIT = 100;
    /**
     * Static fields below are assigned once in exec and read by the scan loop, the monitor thread
     * and submitInventoryTask.
     */
    private static String hostName;
    private static BlockingExecutor exportThreadPool;
    /**
     * Package-visible, unlike the export pool; it is resized and monitored here but no task is
     * submitted to it in this class.
     */
    static BlockingExecutor uploadThreadPool;
    private static MetaClient metaClient;

    @Override
    public String usage() {
        return "bin/oos 1000m inventory";
    }

    @Override
    public void exec(String[] args) throws Exception {
        log.info("Time zone: " + TimeZone.getDefault().getID());
        hostName = HostUtils.getHostName();
        log.info("Host name is: " + hostName);
        metaClient = MetaClient.getGlobalClient();

        int exportThreadCount = InventoryConfig.getExportThreadCount();
        exportThreadPool = new BlockingExecutor(0, exportThreadCount, 0, 10_000L, "ExportTask-");
        int uploadThreadCount = InventoryConfig.getUploadThreadCount();
        uploadThreadPool = new BlockingExecutor(0, InventoryConfig.getUploadThreadCount(), 0, 10_000L, "UploadTask-");
        log.info("Export thread count: " + exportThreadCount + ", upload thread count: " + uploadThreadCount);

        startMonitor();
        LogUtils.startSuccess();

        // Only the first sleep is aligned to a period boundary. Later sleeps subtract the scan
        // time, so with a period of 3,600,000 ms and a 200,000 ms scan the next scan starts
        // 3,400,000 ms later.
        boolean alignTime = true;
        try {
            log.info("Inventory process started.");
            clearTmpFiles();
            while (true) {
                updateThreadCount();
                long begin = System.currentTimeMillis();
                int count = scanTasks();
                long used = System.currentTimeMillis() - begin;
                log.info("Task scan finish. Submit task count: " + count + ", use: " + used);
                long currentTime = System.currentTimeMillis();

                long sleep;
                if (alignTime) {
                    sleep = alignSleepTime(currentTime);
                    alignTime = false;
                } else {
                    sleep = InventoryConfig.getCheckPeriodMs() - used;
                }
                long wakeupTime = currentTime + sleep;

                // A scan that outlasted the period gives a negative sleep, and the next scan
                // starts at once. The first aligned sleep is always positive, so only later cycles
                // can reach this branch.
                if (sleep < 0) {
                    log.info("Tasks execute too long. use: " + used);
                    continue;
                }

                log.info("Wait " + sleep + " ms to run next time. Wakeup time: " + toDateString(wakeupTime));
                try {
                    Thread.sleep(sleep);
                    log.info("Scan task thread wakeup.");
                } catch (InterruptedException e) {
                    log.error("Ignore interrupt.", e);
                }
            }
        } finally {
            log.info("Inventory process stopped.");
        }
    }

    /**
     * Sleeps to the next multiple of the check period counted from the epoch, plus random jitter.
     * Example: period 3,600,000 and currentTime % period = 1,500,000 gives 2,100,000 ms plus 0 to
     * 29,000 ms. Because the base is the epoch, boundaries are UTC multiples, not local-time ones.
     */
    private static long alignSleepTime(long currentTime) {
        long align = currentTime % InventoryConfig.getCheckPeriodMs();
        long randomDelay = new Random().nextInt(RANDOM_DELAY_SECONDS) * 1000L;
        log.info("Align to 0 minute, with random delay. align: " + align + ", delay: " + randomDelay);
        long sleep = InventoryConfig.getCheckPeriodMs() - align;
        sleep += randomDelay;
        return sleep;
    }

    /**
     * Re-reads both configured sizes each cycle, so a config change takes effect at the next scan
     * without a restart.
     */
    private static void updateThreadCount() {
        int threadCount = InventoryConfig.getExportThreadCount();
        if (exportThreadPool.getMaximumPoolSize() != threadCount) {
            exportThreadPool.setMaximumPoolSize(threadCount);
            log.info("Export thread count change to: " + threadCount);
        }
        int uploadThreadCount = InventoryConfig.getUploadThreadCount();
        if (uploadThreadPool.getMaximumPoolSize() != uploadThreadCount) {
            uploadThreadPool.setMaximumPoolSize(uploadThreadCount);
            log.info("Upload thread count change to: " + uploadThreadCount);
        }
    }

    /**
     * Works one level deep: for each subdirectory of the export path, deletes files ending in
     * .tmp. The subdirectory is removed only if every entry was a .tmp file and was deleted, so
     * any other file or nested directory keeps it. An empty subdirectory is removed. Plain files
     * in the root are left alone. It runs once, before any task is submitted.
     */
    private void clearTmpFiles() {
        String path = InventoryConfig.getExportFilePath();
        log.info("Clear tmp files. Path: " + path);
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            log.info("Directory not exist.");
            return;
        }
        File[] subDirs = dir.listFiles();
        // listFiles returns null on an I/O error; nothing is cleared then.
        if (subDirs == null) {
            return;
        }
        for (File subDir : subDirs) {
            if (!subDir.isDirectory()) {
                continue;
            }
            File[] files = subDir.listFiles();
            boolean allDeleted = true;
            if (files != null) {
                for (File tmpFile : files) {
                    if (!tmpFile.getName().endsWith(EXPORT_TMP_FILE_TYPE)) {
                        allDeleted = false;
                        continue;
                    }
                    boolean ret = tmpFile.delete();
                    if (ret) {
                        log.info("Tmp file deleted. Path: " + tmpFile.getAbsolutePath());
                    } else {
                        allDeleted = false;
                        log.error("Tmp file delete fail. Path: " + tmpFile.getAbsolutePath());
                    }
                }
            }
            if (allDeleted) {
                boolean ret = subDir.delete();
                if (ret) {
                    log.info("Dir file deleted. Path: " + subDir.getAbsolutePath());
                } else {
                    log.error("Dir file delete fail. Path: " + subDir.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Returns how many configurations were submitted, not how many tasks. A failure in one region
     * is logged and the next region still runs. Counts added before the failure are kept.
     */
    private int scanTasks() {
        int count = 0;
        int limit = SCAN_INVENTORY_LIMIT;
        String[] metaRegions = getProcessRegions();
        for (String metaRegion : metaRegions) {
            BucketInventoryMeta nextMarker = null;
            log.info("Begin process region: " + metaRegion);
            try {
                do {
                    Pair<List<BucketInventoryMeta>, BucketInventoryMeta> result = scanInventories(metaRegion, nextMarker, limit);
                    List<BucketInventoryMeta> inventories = result.first();
                    List<BucketInventoryMeta> bucketInventories = new LinkedList<>();

                    // Zero means no bucket has been seen yet in this page. Batches are rebuilt per
                    // page, so a bucket whose rows span two pages, or whose rows are not adjacent,
                    // is processed as separate batches.
                    long currentOwnerId = 0;
                    long currentBucketId = 0;
                    for (BucketInventoryMeta inventoryMeta : inventories) {
                        if (!needProcess(inventoryMeta)) {
                            continue;
                        }
                        if (currentBucketId == 0) {
                            currentOwnerId = inventoryMeta.ownerId;
                            currentBucketId = inventoryMeta.bucketId;
                        } else if (currentBucketId != inventoryMeta.bucketId) {
                            count += processBucketInventories(currentOwnerId, currentBucketId, bucketInventories);
                            bucketInventories = new LinkedList<>();
                            currentOwnerId = inventoryMeta.ownerId;
                            currentBucketId = inventoryMeta.bucketId;
                        }
                        log.info("Add need export inventory. " + inventoryMeta.toShortString());
                        bucketInventories.add(inventoryMeta);
                    }
                    // Flushes the last bucket of the page, which the loop never closes itself.
                    if (!bucketInventories.isEmpty()) {
                        count += processBucketInventories(currentOwnerId, currentBucketId, bucketInventories);
                    }
                    // A null marker ends paging for this region.
                    nextMarker = result.second();
                    log.info("Inventory next marker: " + (nextMarker == null ? null : nextMarker.toShortString()));
                } while (nextMarker != null);
            } catch (Throwable t) {
                log.error("Inventory ERROR. Meta region: " + metaRegion, t);
            } finally {
                log.info("End process region: " + metaRegion);
            }
        }
        return count;
    }

    /**
     * Falls back to this process's own meta region when no regions are configured or the list is
     * empty.
     */
    private static String[] getProcessRegions() {
        String[] metaRegions = InventoryConfig.getMetaRegions();
        if (metaRegions == null || metaRegions.length == 0) {
            metaRegions = new String[] {MetaRegion.getRegion().getName()};
        }
        log.info("Need process meta regions: " + String.join(", ", metaRegions));
        return metaRegions;
    }

    /**
     * Checks run in order. Disabled or missing configuration rejects. A live claim by another host
     * rejects, but a claim with no refresh time or one older than the task expiry is treated as
     * free. A configuration changed since its last run is due regardless of schedule. Otherwise it
     * is due only if its last run is not after the latest scheduled slot.
     */
    private boolean needProcess(BucketInventoryMeta inventory) {
        InventoryConfiguration configuration = inventory.configuration;
        if (configuration == null || configuration.isEnabled() == null || !configuration.isEnabled()) {
            log.info("Inventory was disabled. " + inventory.toShortString());
            return false;
        }
        if (StringUtils.isNotEmpty(inventory.processingHostName)) {
            String msg = inventory.toShortString() + ", host name: " + inventory.processingHostName +
                    ", refresh time: " + toDateString(inventory.refreshTime);
            if (inventory.refreshTime == null ||
                    System.currentTimeMillis() - inventory.refreshTime >= InventoryConfig.getTaskExpireTimeMs()) {
                log.info("Inventory processing was expired. " + msg);
            } else {
                log.info("Inventory is processing by other host. " + msg);
                return false;
            }
        }
        if (inventory.lastRunTime == null || inventory.lastRunTime < inventory.timestamp) {
            log.info("Inventory was changed, need rerun. " + inventory.toShortString() + ", last run time: " + toDateString(inventory.lastRunTime) +
                    ", timestamp: " + toDateString(inventory.timestamp));
            return true;
        }
        // valueOf throws IllegalArgumentException for an unknown frequency string. That escapes to
        // scanTasks and ends the current region's scan.
        InventoryConfiguration.InventoryFrequency frequency = InventoryConfiguration.InventoryFrequency.valueOf(configuration.getSchedule().getFrequency());
        // Start hour in milliseconds, e.g. hour 2 gives 7,200,000.
        int oClockMs = InventoryConfig.getExportStartOClock() * 60 * 60 * 1000;
        long needRunTime = getNeedRunTime(frequency, oClockMs, inventory.timestamp, System.currentTimeMillis());
        // Strictly greater: a last run exactly at the slot time still counts as due.
        if (inventory.lastRunTime > needRunTime) {
            log.info("Inventory already ran. " + inventory.toShortString() + ", last run time: " + toDateString(inventory.lastRunTime) +
                    ", need run time: " + toDateString(needRunTime));
            return false;
        }
        log.info("Inventory need run. " + inventory.toShortString() + ", last run time: " + toDateString(inventory.lastRunTime) +
                ", need run time: " + toDateString(needRunTime));
        return true;
    }

    /**
     * Formats in the JVM default time zone. A new formatter per call keeps this usable from
     * several threads, since SimpleDateFormat is not thread-safe. Returns null for null input so
     * log lines can show missing times.
     */
    public static String toDateString(Long timestamp) {
        if (timestamp == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timestamp));
    }

    /**
     * Returns the most recent scheduled slot at or before currentTime. Daily example: now is 01:00
     * and the start hour is 2, so today's 02:00 is in the future and yesterday's 02:00 is
     * returned. For Daily, lastModified is not used. Any non-Daily frequency takes the weekly
     * path.
     */
    public static long getNeedRunTime(InventoryConfiguration.InventoryFrequency frequency,
                                      int oClockMs, long lastModified, long currentTime) {
        long timestamp = 0L;
        if (InventoryConfiguration.InventoryFrequency.Daily == frequency) {
            timestamp = getDailyNeedRunTime(currentTime);
            timestamp += oClockMs;
            if (timestamp > currentTime) {
                timestamp -= ONE_DAY_MILLS;
            }
        } else {
            timestamp = getWeeklyNeedRunTime(lastModified, currentTime);
            timestamp = timestamp + oClockMs;
            if (timestamp > currentTime) {
                timestamp -= 7 * ONE_DAY_MILLS;
            }
        }
        return timestamp;
    }

    /**
     * Picks the weekday after the last modification (modified on a Tuesday gives Wednesday) and
     * moves currentTime to that weekday within its calendar week. The week boundaries follow the
     * default locale's first day of week. The result can lie after currentTime; getNeedRunTime
     * then steps back seven days.
     */
    static long getWeeklyNeedRunTime(long lastModifyTime, long currentTime) {
        Calendar calendar = Calendar.getInstance();
        // weekly export day is the day after the last modification
        calendar.setTimeInMillis(lastModifyTime + ONE_DAY_MILLS);
        // set to weekly export day
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        return getDayZeroTime(calendar.getTimeInMillis());
    }

    static long getDailyNeedRunTime(long currentTime) {
        return getDayZeroTime(currentTime);
    }

    /**
     * Midnight of the given instant's day in the JVM default time zone.
     */
    static long getDayZeroTime(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Checks that the bucket still exists, still belongs to the inventory's owner, and that the
     * owner exists, then processes the batch. Those three failures raise IllegalStateException and
     * log every configuration id and row key as needing deletion; nothing is deleted here. Any
     * other failure is only logged. Both failure paths return 0.
     */
    private int processBucketInventories(long ownerId, long srcBucketId, List<BucketInventoryMeta> inventories) {
        OwnerMeta ownerMeta = new OwnerMeta(ownerId);
        BucketMeta srcBucket = new BucketMeta(srcBucketId);
        try {
            try {
                if (!metaClient.bucketSelect(srcBucket)) {
                    // abort all configurations.
                    throw new IllegalStateException("Inventory src bucket not exist, skip tasks.");
                }
            } catch (IOException e) {
                throw new IOException("Get bucket fail.", e);
            }
            if (ownerId != srcBucket.ownerId) {
                // bucket owner changed, abort all configurations.
                throw new IllegalStateException("Inventory bucket owner changed, skip tasks. Inventory owner id: " + ownerId +
                        ", bucket owner id: " + srcBucket.ownerId);
            }
            // The owner lookup must follow the bucket check, because the owner comparison above
            // uses the ownerId loaded by bucketSelect.
            try {
                if (!metaClient.ownerSelectById(ownerMeta)) {
                    // owner not exist, abort all configurations.
                    throw new IllegalStateException("Inventory bucket owner not exist.");
                }
                // its freezes on the OOS side, kept only in the JSON row (read by name)
                metaClient.ownerSelect(ownerMeta);
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Get bucket owner fail.", e);
            }
            return processInventories(inventories, srcBucket, ownerMeta);
        } catch (IllegalStateException e) {
            StringBuilder ids = new StringBuilder();
            for (BucketInventoryMeta inventoryMeta : inventories) {
                // Each configuration here passed needProcess, so configuration is non-null for the
                // id below.
                String rowKey = new String(inventoryMeta.getRow(), Consts.CS_UTF8);
                ids.append("Id: ").append(inventoryMeta.configuration.getId()).
                        append(", row key: ").append(rowKey).append("\n");
            }
            log.error("Process tasks fail, configuration need delete. Owner id: " + ownerId +
                    ", owner name: " + ownerMeta.getName() + ", bucket id: " + srcBucketId +
                    ", bucket name: " + srcBucket.name + ", ids are: " + ids, e);
        } catch (Exception e) {
            log.error("Process tasks fail. Owner id: " + ownerId +
                    ", owner name: " + ownerMeta.getName() + ", bucket id: " + srcBucketId +
                    ", bucket name: " + srcBucket.name, e);
        }
        return 0;
    }

    /**
     * Sorted order puts each prefix right after any shorter prefix it extends. A group grows while
     * the next prefix starts with the group's first prefix, so "a", "ab", "abc" form one task and
     * "b" starts another. An empty prefix matches everything, so it pulls the whole batch into one
     * task.
     */
    private int processInventories(List<BucketInventoryMeta> inventories, BucketMeta srcBucket, OwnerMeta ownerMeta) {
        int count = 0;
        TreeSet<BucketInventoryMeta> sorted = sortInventories(inventories);

        // add configurations with same prefix to one task
        String currentPrefix = null;
        List<BucketInventoryMeta> samePrefix = new LinkedList<>();
        for (BucketInventoryMeta inventoryMeta : sorted) {
            String prefix = StringUtils.defaultString(inventoryMeta.configuration.getPrefix(), "");
            if (currentPrefix == null) {
                currentPrefix = prefix;
            } else if (!prefix.startsWith(currentPrefix)) {
                submitInventoryTask(srcBucket, ownerMeta, samePrefix);
                count += samePrefix.size();
                samePrefix = new LinkedList<>();
                currentPrefix = prefix;
            }
            samePrefix.add(inventoryMeta);
        }
        // Submits the final group, which the loop never closes itself.
        if (!samePrefix.isEmpty()) {
            submitInventoryTask(srcBucket, ownerMeta, samePrefix);
            count += samePrefix.size();
        }
        return count;
    }

    /**
     * Orders by prefix with null treated as empty, ties broken by configuration id. Two
     * configurations with the same prefix and the same id compare equal, so the set keeps only the
     * first.
     */
    private static TreeSet<BucketInventoryMeta> sortInventories(List<BucketInventoryMeta> inventories) {
        TreeSet<BucketInventoryMeta> sorted = new TreeSet<>((o1, o2) -> {
            String prefix1 = StringUtils.defaultString(o1.configuration.getPrefix(), "");
            String prefix2 = StringUtils.defaultString(o2.configuration.getPrefix(), "");
            int ret = prefix1.compareTo(prefix2);
            if (ret == 0) {
                // avoid add to treeSet fail.
                return o1.configuration.getId().compareTo(o2.configuration.getId());
            }
            return ret;
        });
        sorted.addAll(inventories);
        return sorted;
    }

    /**
     * The task carries this host's name along with the owner, bucket and prefix group.
     */
    private void submitInventoryTask(BucketMeta srcBucket, OwnerMeta ownerMeta, List<BucketInventoryMeta> samePrefix) {
        InventoryTask task = new InventoryTask(srcBucket, ownerMeta, hostName, samePrefix);
        exportThreadPool.submit(task);
    }

    /**
     * Retries IOException forever with a linear backoff of 2 s, 4 s, 6 s and so on, capped at 180
     * s from the 90th retry. Any other exception propagates to scanTasks. The slow-call log runs
     * in finally, so failed attempts over one second are reported too.
     */
    private static Pair<List<BucketInventoryMeta>, BucketInventoryMeta> scanInventories(String metaRegion, BucketInventoryMeta nextMarker, int limit) {
        int retryTimes = 0;
        while (true) {
            long begin = System.currentTimeMillis();
            try {
                return metaClient.scanInventory(metaRegion, nextMarker, limit);
            } catch (IOException e) {
                log.error("Scan inventory fail. Region: " + metaRegion + ", marker: " +
                        (nextMarker == null ? "" : new String(nextMarker.getRow(), Consts.CS_UTF8)) +
                        ", retry times: " + retryTimes, e);
            } finally {
                long use = System.currentTimeMillis() - begin;
                if (use > 1000) {
                    log.info("Scan inventory to slow. use: " + use +
                            ", metaRegion: " + metaRegion +
                            ", marker: " + (nextMarker == null ? "" : new String(nextMarker.getRow(), Consts.CS_UTF8)));
                }
            }
            retryTimes++;
            long sleepTime = Math.min(180_000, retryTimes * 2 * 1000L);
            log.info("Wait " + sleepTime + " ms to retry.");
            try {Thread.sleep(sleepTime);} catch (InterruptedException e) {log.error("Interrupt ignored.", e);}
        }
    }

    /**
     * Daemon thread, so it does not keep the JVM alive. It logs both pools' statistics every 60
     * seconds until an error ends it.
     */
    private void startMonitor() {
        Thread monitor = new Thread(() -> {
            log.info("Inventory monitor started.");
            try {
                while (true) {
                    try {Thread.sleep(60_000L);} catch (InterruptedException e) {log.error("Interrupt ignored.", e);}
                    log.info("Export thread pool. " + toString(exportThreadPool));
                    log.info("Upload thread pool. " + toString(uploadThreadPool));
                }
            } catch (Throwable t) {
                log.error("Inventory monitor fail.", t);
            } finally {
                log.info("Inventory monitor stopped.");
            }
        });
        monitor.setName("InventoryMonitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    private String toString(BlockingExecutor threadPool) {
        return "Pool size: " + threadPool.getPoolSize() +
                ", active thread counts: " + threadPool.getActiveCount() +
                ", max thread count: " + threadPool.getMaximumPoolSize() +
                ", queued tasks: " + threadPool.getQueue().size() +
                ", completed tasks: " + threadPool.getCompletedTaskCount();
    }

    /**
     * Wraps any checked exception from exec in a RuntimeException so main needs no throws clause.
     */
    public static void main(String[] args) {
        try {
            new Inventory().exec(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
