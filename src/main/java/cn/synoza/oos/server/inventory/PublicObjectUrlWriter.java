/*
 * Collects object URLs in a local tmp file without duplicates, rotates that file into timestamped
 * .txt files, and uploads them to a configured bucket. The constructor starts three threads: a
 * metric monitor, a writer and an uploader. The writer takes URLs from a bounded queue and appends
 * them to the tmp file, checking before each take whether the file should be rotated by age or
 * size. Every minute the uploader also asks for rotation, then uploads each .txt file in the
 * result folder and deletes it once the upload succeeds. writeUrlToFile and renameTmpFile both
 * lock this instance, which guards the fileWriter, tmpFile, urlSet and first-write time that both
 * threads share.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.common.ganglia.GangliaConsts;
import cn.synoza.common.ganglia.GangliaMan;
import cn.synoza.common.ganglia.GangliaPlugin;
import cn.synoza.oos.common.UploadToOOSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.util.ConcurrentHashSet;

public class PublicObjectUrlWriter {
    private static final Log log = LogFactory.getLog(PublicObjectUrlWriter.class);

    public static final String FILE_FOLDER_PATH = "publicObjectScan/";
    public static final String RESULT_FILE_FOLDER_PATH = FILE_FOLDER_PATH + "result/";
    /**
     * The tmp file lies inside the result folder but has no .txt suffix, so the upload filter
     * never picks it up while it is still being written; all of these paths are relative to the
     * working directory.
     */
    public static final String TMP_FILE_PATH = RESULT_FILE_FOLDER_PATH + "tmp";

    /**
     * Bounded to 1,000,000 entries; asyncWrite uses a non-blocking offer, so producers never wait
     * and excess URLs are dropped.
     */
    private final BlockingQueue<String> urlQueue = new LinkedBlockingQueue<>(1000000);

    // tmpFile的第一条数据写入时间
    private long tmpFirstWriteTime = System.currentTimeMillis();

    /**
     * Chooses the metric name for the monitor, the rotation interval, and the suffix of rotated
     * file names.
     */
    private final FileType fileType;


    private ScanMonitorThread monitorThread;

    /**
     * Building an instance starts all three threads at once, so creating it is not free of side
     * effects.
     */
    public PublicObjectUrlWriter(FileType fileType) {
        this.fileType = fileType;
        this.monitorThread = new ScanMonitorThread(fileType.monitorXName);
        monitorThread.start();
        // 开始线程，写入队列中的对象到文件
        startWriteThread();
        // 开始线程，上传文件到ctyun oos
        startUploadThread();
    }

    public void asyncWrite(String url) {
        boolean offered = urlQueue.offer(url);
        if (!offered) {
            log.error("offer url to queue failed, url : " + url);
        }
    }

    public enum FileType {

        historyObjectsURL("history_public_object_scan_num"),
        newObjectsURL("new_public_object_scan_num");

        /**
         * Used both as the metric name and as the monitor thread's name.
         */
        String monitorXName;

        FileType(String monitorXName) {
            this.monitorXName = monitorXName;
        }
    }

    private File tmpFile;
    private FileWriter fileWriter;
    /**
     * Holds the URLs currently in the tmp file; a rename replaces it with a new empty set instead
     * of clearing it.
     */
    private Set<String> urlSet = new ConcurrentHashSet<>();


    /**
     * The thread loops for ever. After any Throwable it closes the writer, waits 10 seconds and
     * starts a new thread, which reloads the tmp file and carries on. An interrupt during that
     * wait ends the restarts.
     */
    private void startWriteThread() {
        new Thread(() -> {
            log.info("PublicObjectUrlWriter start write thread");
            try {
                tmpFile = new File(TMP_FILE_PATH);
                if (!tmpFile.getParentFile().exists()) {
                    boolean created = tmpFile.getParentFile().mkdirs();
                    // A failed mkdirs is only logged; the FileWriter below then fails, which leads
                    // to a restart.
                    if (!created) {
                        log.error("create folder failed, path : " + tmpFile.getParent());
                    }
                }

                // 把已经存在的文件读到set中，实现去重
                if (tmpFile.exists()) {
                    // Reloading existing lines keeps a restarted thread from writing duplicates;
                    // the first-write time is not reset here, so time-based rotation still counts
                    // from the earlier value.
                    urlSet.addAll(FileUtils.readLines(tmpFile));
                }

                // Append mode keeps what was in the tmp file before a restart.
                fileWriter = new FileWriter(TMP_FILE_PATH, true);
                while (true) {
                    consumeUrlQueue();
                }
            } catch (Throwable t) {
                log.error("write file failed", t);
            } finally {
                try {
                    if (fileWriter != null) fileWriter.close();
                } catch (IOException e) {
                    log.error("close file writer failed", e);
                }
                try {
                    Thread.sleep(10_000);
                    log.info("restart PublicObjectUrlWriter thread");
                    startWriteThread();
                } catch (InterruptedException e) {
                    log.error("PublicObjectUrlWriter finally sleep interrupted", e);
                }
            }
        }, "PublicObjectUrlWrite").start();
    }

    private void consumeUrlQueue() throws IOException, InterruptedException {
        // 消费队列前，决定是否需要rename文件
        renameTmpFile();

        // 消费URL，写入到文件
        String url = urlQueue.take();
        writeUrlToFile(url);
    }

    /*
     * 把url写到tmp文件
     */
    private synchronized void writeUrlToFile(String url) throws IOException {
        // 去重
        if (urlSet.contains(url)) return;

        // Flushing after each line makes sure a rename or upload sees every line written so far.
        fileWriter.write(url + System.lineSeparator());
        fileWriter.flush();
        // 每写入一条数据，数量+1
        monitorThread.increaseCount();
        urlSet.add(url);
        // The set reaches size 1 only on the first URL after a rotation or a fresh start, which
        // marks the start of the rotation interval.
        if (urlSet.size() == 1) {
            tmpFirstWriteTime = System.currentTimeMillis();
        }
    }

    /*
     *  重命名文件必须加锁，防止写入文件时重命名
     */
    private synchronized void renameTmpFile() throws IOException, InterruptedException {
        if (!needRenameFile()) return;
        // The writer is closed before the rename so no buffered data is lost and the file is not
        // held open.
        if (fileWriter != null) fileWriter.close();

        String newFilePath = getNewFilePath();
        // On failure the set is kept and the tmp file is reopened in append mode, so no data is
        // lost and the next check tries again after the 1 second pause.
        boolean renamed = new File(TMP_FILE_PATH).renameTo(new File(newFilePath));
        if (renamed) {
            // 重命名成功，清空set
            urlSet = new ConcurrentHashSet<>();
            log.info("rename file success, file : " + TMP_FILE_PATH + ", new file : " + newFilePath);
        } else {
            log.error("rename file failed, file : " + TMP_FILE_PATH + ", new file : " + newFilePath);
            // 如果重命名不成功，sleep后再重试
            Thread.sleep(1_000);
        }

        tmpFile = new File(TMP_FILE_PATH);
        // After a successful rename this creates a new empty tmp file, and the next write resets
        // the first-write time.
        fileWriter = new FileWriter(tmpFile, true);
    }

    private void startUploadThread() {
        new Thread(() -> {
            log.info("PublicObjectUrlWriter start upload thread ");
            while (true) {
                try {
                    // Runs once a minute, which also bounds how late a time-based rotation can
                    // happen when no URLs arrive.
                    Thread.sleep(60_000);

                    // 上传前，先rename文件，实现实时上传
                    try {
                        // A failed rotation is only logged, so files already rotated are still
                        // uploaded.
                        renameTmpFile();
                    } catch (Throwable t) {
                        log.error("renameTmpFile failed", t);
                    }

                    File[] files = new File(RESULT_FILE_FOLDER_PATH).listFiles((dir, name) -> name.endsWith(".txt"));
                    // listFiles returns null when the folder is missing or cannot be read; the
                    // round is then skipped.
                    if (files == null) continue;

                    for (File file : files) {
                        log.info("PublicObjectUrlWriter upload file, path : " + file.getAbsolutePath());

                        try (FileInputStream input = new FileInputStream(file)) {
                            try {
                                // Upload settings are read again for each file, so config changes
                                // take effect on the next round.
                                UploadToOOSUtil.putObjectToOOS(
                                        PublicObjectScanConfig.getUploadProtocol(),
                                        PublicObjectScanConfig.getUploadHost(),
                                        PublicObjectScanConfig.getUploadPort(),
                                        PublicObjectScanConfig.getUploadBucket(),
                                        PublicObjectScanConfig.getUploadFolder() + "/" + file.getName(),
                                        PublicObjectScanConfig.getUploadAk(),
                                        PublicObjectScanConfig.getUploadSk(),
                                        input,
                                        file.length());
                            } catch (Exception e) {
                                log.error("put file to oos failed.", e);
                                // Skipping the delete leaves the file to be uploaded again next
                                // round; the stream is still closed by try-with-resources.
                                continue;
                            }
                        }

                        boolean deleted = file.delete();
                        // A file that cannot be deleted stays in the folder and is uploaded again
                        // next round.
                        if (!deleted) {
                            log.error("PublicObjectUrlWriter delete file failed, file : " + file.getAbsolutePath());
                        }

                    }

                } catch (Throwable t) {
                    log.error("PublicObjectUrlWriter upload file failed", t);
                }
            }
        }, "PublicObjectUrlUpload").start();
    }

    /*
     * 超过上传时间间隔或文件大小超过上限时，需要重命名文件，方便上传
     */
    private boolean needRenameFile() {
        // set为空，表示文件中没有数据，不需要重命名
        if (urlSet.isEmpty()) {
            log.info("url set is empty, no need to rename file");
            return false;
        }

        // The interval is in minutes and is converted to milliseconds below; for example, 30
        // minutes gives 1,800,000 ms since the first write.
        long interval = PublicObjectScanConfig.getHistoryObjectUrlUploadInterval();
        if (fileType == FileType.newObjectsURL) {
            interval = PublicObjectScanConfig.getNewObjectUrlUploadInterval();
        }


        // 按时间间隔或文件大小决定是否重命名
        if (System.currentTimeMillis() - tmpFirstWriteTime > interval * 60L * 1000L) {
            log.info("rename file by time interval : " + interval + " min");
            return true;
        } else if (tmpFile.length() > 1024L * 1024 * PublicObjectScanConfig.getUploadFileSizeLimit()) {
            log.info("rename file by time file size limit : " + PublicObjectScanConfig.getUploadFileSizeLimit() + " MB");
            return true;
        }

        return false;
    }

    private String getNewFilePath() {
        String dataRegion = DataRegion.getRegion().getName();
        // The name is built as yyyyMMddHHmmss in GMT+8, then the region name, then the file type,
        // joined by underscores and ending in ".txt".
        String date = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss", TimeZone.getTimeZone("GMT+8"));
        return RESULT_FILE_FOLDER_PATH + String.join("_", date, dataRegion, this.fileType.name()) + ".txt";
    }


    /**
     * Sends the running total of URLs written to Ganglia after each configured interval; the count
     * is never reset, so the metric is cumulative.
     */
    private static class ScanMonitorThread extends Thread {
        private static final Log log = LogFactory.getLog(ScanMonitorThread.class);
        private final static String gangliaFakeIp = GangliaMan.getFakeIpHost(GangliaMan.OOS_GROUP_NAME);

        /**
         * The writer thread increments it and the monitor thread reads it, and LongAdder handles
         * that without locks.
         */
        private final LongAdder num = new LongAdder();

        private final String xName;

        public ScanMonitorThread(String xName) {
            super(xName);
            this.xName = xName;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(OOSConfig.getGangliaInternalTime());
                    long count = num.sum();
                    GangliaPlugin.sendToGangliaWithFakeIp(xName, String.valueOf(count),
                            GangliaConsts.YTYPE_INT32, GangliaConsts.YNAME_NUM, "public_object_scan", "", gangliaFakeIp);
                    log.info("sendToGangliaWithFakeIp " + xName + " : " + count);
                } catch (Throwable t) {
                    // Errors are logged and the loop goes on, so one failed send does not stop
                    // later reports.
                    log.error("sendToGangliaWithFakeIp " + xName + " error", t);
                }
            }
        }

        public void increaseCount() {
            this.num.increment();
        }
    }
}
