/*
 * Hands out migration work units (DutyModel) to clients and tracks them until the whole run is
 * done. putDuty writes each duty to a backup file under Consts.BACKUP_PATH before it queues it.
 * Clients pull duties with getDuty and report results through callBack, which tallies each object
 * by status, logs it and deletes the backup file. Duties left in that directory by an earlier run
 * are reloaded at init into a small queue that getDuty drains first. A background thread writes an
 * HTML status page every minute until checkFinish reports completion. init must run before any
 * other method, because it creates the queues, the map and the client set.
 */
package cn.synoza.oos.migrateToOOS.manager;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateConfig;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import cn.synoza.oos.migrateToOOS.model.MigrateStatusEnum;
import cn.synoza.oos.migrateToOOS.model.SystemConfig;
import cn.synoza.oos.migrateToOOS.utils.DigitalUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DutyPoolManager {

    private static final Log log = LogFactory.getLog(DutyPoolManager.class);

    /**
     * Both stay null until init reads the singletons.
     */
    private MigrateConfig migrateConfig = null;
    private SystemConfig systemConfig = null;

    /**
     * Taken when the manager is constructed. It is the base for the overall speeds and for the
     * start time shown on the status page.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Stays -1 until a callback finds checkFinish true; while it is not positive, the status page
     * prints a dash.
     */
    private long endTime = -1;

    /**
     * Bounded by Consts.DEFAULT_DUTY_QUEUE_SIZE, so putDuty blocks once it is full until getDuty
     * polls a duty out.
     */
    private LinkedBlockingQueue<DutyModel> dutyQueue = null;
    /**
     * Holds only duties reloaded from backup files and is polled before dutyQueue. With capacity
     * 11, the loader thread blocks in put after eleven waiting duties until getDuty takes some.
     */
    private LinkedBlockingQueue<DutyModel> dutyQueueBackup = null;
    /**
     * Duties handed out but not yet called back, keyed by id. This includes the finish
     * placeholders that getDuty creates when both queues are empty.
     */
    private ConcurrentHashMap<String, DutyModel> migratingDutyMap = null;
    /**
     * Ids of clients that have requested a duty and have not yet reported a duty with
     * client-finish set. It is synchronized because getDuty and callBack run for many clients.
     */
    private Set<Object> clientIdSet = null;

    /**
     * Copied onto every duty handed out, and required by checkFinish; an empty system before
     * scanning ends is therefore not taken as completion.
     */
    private boolean loadFinish = false;
    /**
     * These two flags only choose the acceleration label on the status page.
     */
    private boolean supportAccelerate = false;
    private boolean acceleratedMigration;

    /**
     * Each object in a callback is written as JSON to exactly one of these four logs, chosen by
     * its migrate status.
     */
    private static final Log successObjectsLog = LogFactory
            .getLog("successObjectLog");
    private static final Log failObjectsLog = LogFactory
            .getLog("errorObjectLog");
    private static final Log skipObjectsLog = LogFactory.getLog("skipObjectLog");
    private static final Log otherObjectsLog = LogFactory
            .getLog("otherObjectLog");

    /**
     * Snapshots of the counters taken at the previous getStatusInfo call; the per-minute speeds
     * come from the difference.
     */
    private long secondScannedLength = 0L;
    private long secondTotalLength = 0L;
    private long secondSuccessLength = 0L;

    /**
     * The collections are created first because the status thread and the backup loader started
     * just after read and fill them. init returns only after loadFromBackup, which may pause for
     * about a second.
     */
    public void init() {
        migrateConfig = MigrateConfig.getInstance();
        systemConfig = SystemConfig.getInstance();

        dutyQueue = new LinkedBlockingQueue<DutyModel>(Consts.DEFAULT_DUTY_QUEUE_SIZE);
        dutyQueueBackup = new LinkedBlockingQueue<DutyModel>(11);
        migratingDutyMap = new ConcurrentHashMap<String, DutyModel>();
        clientIdSet = Collections.synchronizedSet(new HashSet<Object>());

        startStatusPrintThread();
        loadFromBackup();
    }

    public void close() {

    }

    /**
     * Only duties handed out by getDuty after this call carry the new value; duties already given
     * to clients keep the flag they were stamped with.
     */
    public void setLoadFinish(boolean loadFinish) {
        this.loadFinish = loadFinish;
    }

    /**
     * Counts objects inside reloaded duties, not duties.
     */
    private AtomicLong backupCount = new AtomicLong();

    /**
     * The scanned figures come only from these two methods; callBack never touches them.
     */
    public void scannedCountIncrement() {
        scannedCount.incrementAndGet();
    }

    public void scannedLengthAdd(long increment) {
        scannedLength.addAndGet(increment);
    }

    private AtomicLong scannedLength = new AtomicLong();
    private AtomicLong scannedCount = new AtomicLong();

    /**
     * callBack adds every object to exactly one status pair and also to the totals. totalCount
     * therefore equals successCount + failCount + skipCount + otherCount, and the lengths add up
     * the same way.
     */
    private AtomicLong totalLength = new AtomicLong();
    private AtomicLong totalCount = new AtomicLong();

    private AtomicLong successLength = new AtomicLong();
    private AtomicLong successCount = new AtomicLong();

    private AtomicLong failLength = new AtomicLong();
    private AtomicLong failCount = new AtomicLong();

    private AtomicLong skipLength = new AtomicLong();
    private AtomicLong skipCount = new AtomicLong();

    private AtomicLong otherLength = new AtomicLong();
    private AtomicLong otherCount = new AtomicLong();

    /**
     * Blocks while the queue is full. The backup file is written before the duty is queued. If
     * writeBackup throws, the duty is not queued.
     */
    public void putDuty(DutyModel duty) throws InterruptedException {
        log.info("put duty:" + duty.getId() + " queue: " + dutyQueue.size());
        writeBackup(duty);
        log.info("back up duty success:" + duty.getId());
        // put waits for space. The backup file already exists at this point, so a duty still
        // waiting here when the process stops is reloaded on the next init, unless writing the
        // file failed and was only logged.
        dutyQueue.put(duty);
        log.info("put duty success. id:" + duty.getId());
    }

    public DutyModel getDuty(String clientId) {
        log.info("get new duty request. client:" + clientId);

        // Reloaded duties are served before new ones.
        DutyModel duty = null;
        if (!dutyQueueBackup.isEmpty()) {
            duty = dutyQueueBackup.poll();
        }

        if (duty == null) {
            duty = dutyQueue.poll();
        }

        // When both queues are empty, the caller gets a fresh duty built from the current config
        // and marked Consts.DUTY_STATUS_FINISH instead of null.
        if (duty == null) {
            log.info("poll duty is null.");
            duty = createDutyModel();
            duty.setDutyStatus(Consts.DUTY_STATUS_FINISH);
        }

        // Set at hand-out time, so even a duty queued long ago reaches the client with the current
        // loadFinish and thread count.
        duty.setLoadFinish(loadFinish);
        duty.setThreadNum(systemConfig.getThreadNum());
        // Every duty is recorded as migrating, including the finish placeholder, so checkFinish
        // stays false until the client calls back with it.
        migratingDutyMap.put(duty.getId(), duty);

        // The client is registered on each request and removed only in callBack, when the returned
        // duty reports client finish.
        clientIdSet.add(clientId);

        return duty;
    }

    /**
     * Keeps local counts only for the summary log line; the shared atomic counters carry the
     * running totals used by the status page.
     */
    public void callBack(String clientId, DutyModel duty) {
        log.info("callBack.clientId:" + clientId + ",duty:" + duty.getId());
        int successObjectCount = 0;
        int failObjectCount = 0;
        int skipObjectCount = 0;
        int otherObjectCount = 0;
        try {
            for (MigrateObjectElement objElement : duty.getObjects()) {
                long size = objElement.getSize();
                String objectJsonStr = objElement.toJsonString();
                // Any status other than success, fail or skip, including null, falls into the
                // other bucket.
                if (objElement.getMigrateStatus() == MigrateStatusEnum.success) {
                    successObjectCount++;
                    successCount.incrementAndGet();
                    successLength.addAndGet(size);
                    successObjectsLog.info(objectJsonStr);
                } else if (objElement.getMigrateStatus() == MigrateStatusEnum.fail) {
                    failObjectCount++;
                    failCount.incrementAndGet();
                    failLength.addAndGet(size);
                    failObjectsLog.info(objectJsonStr);
                } else if (objElement.getMigrateStatus() == MigrateStatusEnum.skip) {
                    skipObjectCount++;
                    skipCount.incrementAndGet();
                    skipLength.addAndGet(size);
                    skipObjectsLog.info(objectJsonStr);
                } else {
                    otherObjectCount++;
                    otherCount.incrementAndGet();
                    otherLength.addAndGet(size);
                    otherObjectsLog.info(objectJsonStr);
                }
                // Counted for every object whatever its status. For example, 3 successes and 1
                // failure add 4 to totalCount.
                totalCount.incrementAndGet();
                totalLength.addAndGet(size);
            }

            // If the backup file exists but cannot be deleted, deleteBackup throws before the map
            // and client set are updated. The counters are already raised, the duty stays in
            // migratingDutyMap, and checkFinish keeps returning false.
            deleteBackup(duty.getId());
            migratingDutyMap.remove(duty.getId());

            if (duty.isClientFinish()) {
                clientIdSet.remove(clientId);
            }

            log.info("duty Callback success. clientId:" + clientId
                    + " dutyId:" + duty.getId() + " total:"
                    + duty.getObjects().size() + " success:"
                    + successObjectCount + " fail:" + failObjectCount
                    + " skip:" + skipObjectCount + " other:" + otherObjectCount);
        } finally {
            // Runs even when the body throws. endTime is stamped by each callback that finds every
            // completion condition met.
            if (checkFinish()) {
                endTime = System.currentTimeMillis();
                log.info("all duty finish");
            }
        }
    }

    /**
     * All five conditions must hold: scanning marked finished, both queues empty, nothing handed
     * out and unanswered, and no client still registered.
     */
    public boolean checkFinish() {
        if (loadFinish && dutyQueue.isEmpty() && dutyQueueBackup.isEmpty()
                && migratingDutyMap.isEmpty() && clientIdSet.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * shutdown right after execute lets the one submitted task run to its end; the executor then
     * stops its thread, and nothing else can be submitted.
     */
    private void startStatusPrintThread() {
        log.info("startStatusPrintThread");
        ExecutorService singleThreadExecutor = Executors
                .newSingleThreadExecutor();
        singleThreadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                Thread.currentThread().setName("printSpeed");
                try {
                    do {
                        try {
                            // An interrupt is swallowed and the loop goes straight on to log.
                            // Because this is a do-while, there is always at least one status
                            // write, the first after one minute, and the loop ends after the first
                            // write that follows completion.
                            Thread.sleep(1000 * 60);
                        } catch (InterruptedException e) {
                        }
                        logStatus();
                    } while (!checkFinish());

                    log.info("poolManager StatusPrintThread end.");
                } finally {
                    log.info("printspeed thread stopped.");
                }
            }
        });
        singleThreadExecutor.shutdown();

    }

    /**
     * FileWriter without append truncates the statistics file, so the file always holds only the
     * latest page. If writing fails, the page goes to the log instead.
     */
    public void logStatus() {
        log.info(toString());
        // 写单独统计日志
        try (FileWriter statisticsWriter = new FileWriter(new File(
                Consts.STATISTICS_FILE_PATH))) {
            statisticsWriter.write(getStatusInfo());
            statisticsWriter.flush();
        } catch (IOException e) {
            log.error("Write statistics file fail.", e);
            log.info(getStatusInfo());
        }

    }

    @Override
    public String toString() {
        return "DutyPoolManager [startTime=" + startTime + ", endTime="
                + endTime + ", loadFinish=" + loadFinish + ", backupCount="
                + backupCount + ", scannedLength=" + scannedLength
                + ", scannedCount=" + scannedCount + ", totalLength="
                + totalLength + ", totalCount=" + totalCount
                + ", successLength=" + successLength + ", successCount="
                + successCount + ", failLength=" + failLength + ", failCount="
                + failCount + ", skipLength=" + skipLength + ", skipCount="
                + skipCount + ", otherLength=" + otherLength + ", otherCount="
                + otherCount + ", acceleratedMigration=" + acceleratedMigration
                + "]";
    }

    /**
     * Each call moves the per-minute snapshots forward, so the next call's minute speeds measure
     * only what happened since this one.
     */
    private String getStatusInfo() {
        long end = System.currentTimeMillis();
        long timeMillis = end - startTime;
        long scanAvgSpeed = 0;
        long totalAvgSpeed = 0;
        long successAvgSpeed = 0;
        long secondScanAvgSpeed = 0;
        long secondTotalAvgSpeed = 0;
        long secondSuccessAvgSpeed = 0;
        // The guard avoids division by zero. Speeds are bytes times 1000 over elapsed
        // milliseconds, divided by 1024 for KB/s. For example, 10485760 bytes over 10000 ms gives
        // 1048576 bytes per second, which is 1024 KB/s.
        if (timeMillis > 0) {
            scanAvgSpeed = scannedLength.get() * 1000 / timeMillis / 1024;
            totalAvgSpeed = totalLength.get() * 1000 / timeMillis / 1024;
            successAvgSpeed = successLength.get() * 1000 / timeMillis / 1024;
            // A fixed 60-second divisor matches the print thread's one-minute sleep. For example,
            // a growth of 6291456 bytes gives 6291456 / 60 = 104857, then / 1024 = 102 KB/s, with
            // integer division at each step.
            secondScanAvgSpeed = (scannedLength.get() - secondScannedLength)
                    / 60 / 1024;
            secondScannedLength = scannedLength.get();
            secondTotalAvgSpeed = (totalLength.get() - secondTotalLength) / 60
                    / 1024;
            secondTotalLength = totalLength.get();
            secondSuccessAvgSpeed = (successLength.get() - secondSuccessLength)
                    / 60 / 1024;
            secondSuccessLength = successLength.get();
        }

        // The first label applies when acceleration is unsupported; otherwise acceleratedMigration
        // chooses between the other two.
        String acclerateMode = "不支持";
        if (supportAccelerate) {
            if (acceleratedMigration) {
                acclerateMode = "已生效";
            } else {
                acclerateMode = "未生效";
            }
        }

        // A new SimpleDateFormat is made on each call, because that class is not thread-safe and
        // callers differ.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder();
        sb.append("<html>").append("\n");
        sb.append("<body>").append("\n");
        sb.append("<div>")
                .append("已加载备份object数:").append(backupCount.get()).append("(个)")
                .append("</div>").append("\n");
        sb.append("<div>")
                .append("已扫描object数:").append(scannedCount.get()).append("(个)")
                .append("</div>").append("\n");
        sb.append("<div>")
                .append("已完成object数/已完成object量:").append(totalCount.get())
                .append("(个)").append("/")
                .append(DigitalUtil.sizeFormat(totalLength.get())).append("</div>")
                .append("\n");
        sb.append("<div>")
                .append("成功object数/成功object量:").append(successCount.get())
                .append("(个)").append("/")
                .append(DigitalUtil.sizeFormat(successLength.get()))
                .append("</div>").append("\n");
        sb.append("<div>")
                .append("失败object数/失败object量:").append(failCount.get())
                .append("(个)").append("/")
                .append(DigitalUtil.sizeFormat(failLength.get())).append("</div>")
                .append("\n");
        sb.append("<div>")
                .append("跳过object数/跳过object量:").append(skipCount.get())
                .append("(个)").append("/")
                .append(DigitalUtil.sizeFormat(skipLength.get())).append("</div>")
                .append("\n");
        sb.append("<div>")
                .append("其他object数/其他object量:").append(otherCount.get())
                .append("(个)").append("/")
                .append(DigitalUtil.sizeFormat(otherLength.get()))
                .append("</div>").append("\n");
        sb.append("<div>")
                .append("总体速度：扫描速度/已完成速度/成功速度:").append(scanAvgSpeed)
                .append("(KB/s)").append("/").append(totalAvgSpeed)
                .append("(KB/s)").append("/").append(successAvgSpeed)
                .append("(KB/s)</div>").append("\n");
        sb.append("<div>")
                .append("分钟速度：扫描速度/已完成速度/成功速度:")
                .append(secondScanAvgSpeed).append("(KB/s)").append("/")
                .append(secondTotalAvgSpeed).append("(KB/s)").append("/")
                .append(secondSuccessAvgSpeed).append("(KB/s)</div>")
                .append("\n");
        // Percentages use BigDecimal with two decimals, rounded HALF_UP; for example, 2 successes
        // out of 3 completed gives 200.0 / 3 = 66.67. The zero checks print 0 instead of dividing
        // by zero. The size per object uses integer division of the length by the count.
        sb.append("<div>")
                .append("成功数占完成比/成功量占完成比/单位成功量:").append(
                        totalCount.get() == 0 ? 0 : BigDecimal.valueOf(
                                successCount.get() * 100.0).divide(
                                BigDecimal.valueOf(totalCount.get()), 2,
                                RoundingMode.HALF_UP))
                .append("%/")
                .append(totalLength.get() == 0 ? 0 : BigDecimal.valueOf(
                        successLength.get() * 100.0).divide(
                        BigDecimal.valueOf(totalLength.get()), 2,
                        RoundingMode.HALF_UP))
                .append("%/").append(successCount.get() == 0 ? 0
                        : DigitalUtil.sizeFormat(successLength.get()
                                / successCount.get())).append("</div>")
                .append("\n");
        sb.append("<div>")
                .append("失败数占完成比/失败量占完成比/单位失败量:").append(
                        totalCount.get() == 0 ? 0 : BigDecimal.valueOf(
                                failCount.get() * 100.0).divide(
                                BigDecimal.valueOf(totalCount.get()), 2,
                                RoundingMode.HALF_UP))
                .append("%/")
                .append(totalLength.get() == 0 ? 0 : BigDecimal.valueOf(
                        failLength.get() * 100.0).divide(
                        BigDecimal.valueOf(totalLength.get()), 2,
                        RoundingMode.HALF_UP))
                .append("%/").append(failCount.get() == 0 ? 0
                        : DigitalUtil.sizeFormat(failLength.get()
                                / failCount.get())).append("</div>").append("\n");
        // Pending means both queues together. Migrating is the map size, which also counts finish
        // placeholders that have not yet been called back.
        sb.append("<div>")
                .append("待迁移队列长度/正在迁移队列长度:")
                .append(dutyQueue.size() + dutyQueueBackup.size())
                .append("/")
                .append(migratingDutyMap.size()).append("</div>").append("\n");

        // The end time shows only once endTime has been set positive by a finishing callback.
        sb.append("<div>")
                .append("启动时间/完成时间:").append(dateFormat.format(new Date(startTime)))
                .append("/")
                .append(endTime > 0 ? dateFormat.format(new Date(endTime)) : "-")
                .append("</div>").append("\n");

        sb.append("<div>").append("扫描状态:")
                .append(loadFinish ? "已停止" : "扫描中").append("</div>")
                .append("\n");
        sb.append("<div>").append("加速模式:").append(acclerateMode).append("</div>")
                .append("\n");
        sb.append("<div>").append("并发数(每个客户端):")
                .append(systemConfig.getThreadNum()).append("</div>")
                .append("\n");
        sb.append("<div>").append("客户端数量:").append(clientIdSet.size())
                .append("</div>").append("\n");
        // Strips the brackets from the set's toString, so a set holding a and b prints as "a, b".
        sb.append("<div>").append("客户端编号:")
                .append(clientIdSet.toString().replace("[", "").replace("]", ""))
                .append("</div>").append("\n");

        sb.append("</body>").append("\n");
        sb.append("</html>");
        return sb.toString();
    }

    /**
     * Skipped entirely when the config says to load from the log file. Otherwise the directory is
     * read on a separate thread, so init does not wait for every file.
     */
    private void loadFromBackup() {
        if (migrateConfig.getMigrateLogFile()) {
            log.info("load from log file, do not load backup file.");
            return;
        }
        final File file = new File(Consts.BACKUP_PATH);
        if (file.exists() && file.isDirectory()) {// 如果存在备份目录,则加载已存在的备份
            log.info("begin load duty from backup");
            ExecutorService singleThreadExecutor = Executors
                    .newSingleThreadExecutor();
            singleThreadExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    Thread.currentThread().setName("loadFromBackup");
                    // Each regular file is read whole, decoded with Consts.CS_UTF8 and parsed by
                    // DutyModel.loadDuty; subdirectories are ignored.
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        File backupFile = files[i];
                        if (backupFile.isFile()) {
                            try {
                                byte[] data = Files.readAllBytes(backupFile
                                        .toPath());
                                String line = new String(data,
                                        Consts.CS_UTF8);
                                DutyModel duty = DutyModel.loadDuty(line);
                                // A duty that loads as null or whose source type differs from the
                                // current config is skipped, and its file is left in place.
                                if (duty == null
                                        || !duty.getSrcType().equals(
                                        (migrateConfig.getSrcType()))) {
                                    log.info("load duty faild from backup.file="
                                            + backupFile.getName());
                                    continue;
                                }
                                // put blocks while eleven reloaded duties are waiting, so this
                                // thread advances only as fast as getDuty drains the backup queue.
                                backupCount.addAndGet(duty.getObjects().size());
                                dutyQueueBackup.put(duty);
                                log.info("load duty success from backup.file="
                                        + backupFile.getName());
                            } catch (Exception e) {
                                // A failure on one file is logged, and the loop moves on to the
                                // next file.
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            });
            // After shutdown the loader keeps running. The one-second sleep gives it time to start
            // filling dutyQueueBackup before init returns, but getDuty may still run while loading
            // continues.
            singleThreadExecutor.shutdown();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        } else {
            log.info("not load duty from backup path.");
        }
    }

    /**
     * The file is named by duty id, which is how deleteBackup finds it in callBack; writing a
     * second duty with the same id overwrites the first file.
     */
    private void writeBackup(DutyModel duty) {
        File dirFile = new File(Consts.BACKUP_PATH);
        if (!dirFile.exists()) {
            boolean mkdirs = dirFile.mkdirs();
            // A failed mkdirs throws, which stops putDuty before it queues the duty.
            if (!mkdirs)
                throw new RuntimeException("mkdirs " + Consts.BACKUP_PATH
                        + " failed");
        }

        String dutyInfo = duty.dutyToJson();

        // 如果格式化后为空 且 此信息有对象信息
        if (dutyInfo == null && !duty.getObjects().isEmpty()) {
            // Fallback text: the duty's toString followed by each object's toString, separated by
            // commas. When dutyToJson is null and the duty has no objects, no file is written at
            // all.
            StringBuilder sb = new StringBuilder();

            sb.append(duty.toString());

            for (MigrateObjectElement obj : duty.getObjects()) {
                sb.append(",").append(obj.toString());
            }
            dutyInfo = sb.toString();
        }
        if (dutyInfo != null) {
            File file = new File(Consts.BACKUP_PATH, duty.getId());
            // An IOException here is only logged, so putDuty still queues the duty even though no
            // backup file exists.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(
                    file))) {
                writer.write(dutyInfo);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * A missing file is a no-op; an existing file that cannot be deleted throws a
     * RuntimeException.
     */
    private void deleteBackup(String name) {
        File file = new File(Consts.BACKUP_PATH, name);
        if (file.exists()) {
            boolean delete = file.delete();
            if (!delete)
                throw new RuntimeException("delete file " + Consts.BACKUP_PATH
                        + "/" + name + " failed");
        }
    }

    /**
     * Copies source, destination and tuning settings from the two configs into a new duty; no
     * objects are added here. getDuty uses it for the finish placeholder.
     */
    public DutyModel createDutyModel() {
        DutyModel duty = new DutyModel();
        duty.setSrcType(migrateConfig.getSrcType());
        duty.setSrcEndpoint(migrateConfig.getSrcEndpoint());
        duty.setSrcAccessKey(migrateConfig.getSrcAccessKey());
        duty.setSrcSecretKey(migrateConfig.getSrcSecretKey());
        duty.setSrcBucket(migrateConfig.getSrcBucket());
        duty.setSrcRegionName(migrateConfig.getSrcRegionName());

        duty.setDestEndpoint(migrateConfig.getDestEndpoint());
        duty.setDestAccessKey(migrateConfig.getDestAccessKey());
        duty.setDestSecretKey(migrateConfig.getDestSecretKey());
        duty.setDestBucket(migrateConfig.getDestBucket());

        duty.setSkipExistFile(migrateConfig.isSkipExistFile());

        // getDuty sets the thread count again at hand-out time, so a later change in SystemConfig
        // still reaches clients.
        duty.setThreadNum(systemConfig.getThreadNum());
        duty.setMaxSimpleObjectSizeM(systemConfig.getMaxSimpleObjectSizeM());
        duty.setPartSizeM(systemConfig.getPartSizeM());

        duty.setMaxThroughput(systemConfig.getMaxThroughput());

        duty.setDestLimitRateK(systemConfig.getDestLimitRateK());

        duty.setContentType(migrateConfig.getContentType());
        duty.setStorageClass(migrateConfig.getStorageClass());
        return duty;
    }

    public void setAcceleratedMigration(boolean acceleratedMigration) {
        this.acceleratedMigration = acceleratedMigration;

    }

    public void setSupportAccelerate(boolean supportAccelerate) {
        this.supportAccelerate = supportAccelerate;
    }

}
