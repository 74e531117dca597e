/*
 * Holds process-wide migration settings in static volatile fields read from system.conf, through a
 * singleton whose getters only read that static state. The static initializer runs init once; if
 * it fails, the message is logged and printed and the JVM exits with -1. Most out-of-range values
 * are clamped or replaced by defaults rather than rejected; malformed JSON, wrong value types or
 * non-integer retry values make the load fail. After listenerStart, a Listener polls the config
 * directory and reruns init when system.conf changes. Fields are assigned one at a time, so a
 * reload that fails partway keeps the values it had already set.
 */
package cn.synoza.oos.migrateToOOS.model;

import cn.synoza.oos.migrateToOOS.common.Consts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemConfig {
    private static final Log log = LogFactory.getLog(SystemConfig.class);
    /**
     * Created during class initialization, before the static block runs; the monitor does nothing
     * until listenerStart is called.
     */
    private static Listener listener = new SystemConfig.Listener();

    // 迁移线程数。取值：[1, 10000]。
    private static volatile int threadNum;

    // 小文件阈值。取值：[5, )，单位MB。
    private static volatile long maxSimpleObjectSizeM;

    // 分片大小。取值：[5, )，单位MB。
    private static volatile long partSizeM;

    // 上行带宽限制。取值：100MB/s到100GB/s之间，单位MB。
    private static volatile int maxThroughput;

    // 目的端OOS集群带宽限制。取值：128KB/s到无限制，单位KB。
    private static volatile int destLimitRateK;

    // 是否停止全量扫描。
    private static volatile boolean stopScan;

    // continueDown重试次数，小于0表示不限制
    private static volatile long continueDownRetryTimes;

    // 移动失败重试配置
    private static volatile long moveFailRetryTimes;

    // 重试间隔最大时间
    private static volatile long maxRetryIntervalTime;

    /**
     * The instance holds no state of its own; it is created only after init has succeeded.
     */
    private static final SystemConfig instance;

    static {
        try {
            init();
        } catch (Exception e) {
            String errorMessage = "Invalid config file: " + "system.conf" + ". " + e.getMessage();
            log.error(errorMessage, e);

            System.out.println(errorMessage);
            // Exiting here means a bad system.conf stops the program on first use of this class,
            // instead of surfacing as an error from class initialization.
            System.exit(-1);
        }

        instance = new SystemConfig();
    }

    public static SystemConfig getInstance() {
        return instance;
    }

    private SystemConfig() {
    }

    /**
     * Starts the polling monitor; calling it again on a monitor that is already running is left to
     * the monitor's own checks.
     */
    public void listenerStart() throws Exception {
        listener.start();
    }

    public void listenerStop() {
        listener.stop();
    }

    /**
     * Rereads the whole file each time; reloads use the same path as startup. A non-numeric value
     * read through getInt, getLong or getBoolean throws JSONException, which is rethrown as
     * IllegalArgumentException.
     */
    private static void init() throws IOException {
        File file = new File(Consts.SYSTEM_CONFIG_PATH);
        if (!file.exists()) {
            throw new IllegalArgumentException("systemConfig not found.");
        } else {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                JSONObject json = new JSONObject(new String(data, Consts.CS_UTF8));
                // Zero, negative or missing threadNum falls back to DEFAULT_THREAD_NUM; positive
                // values above MAX_THREAD_NUM are lowered to that cap.
                if (json.has("threadNum") && json.getInt("threadNum") > 0) {
                    int threadNumTm = json.getInt("threadNum");
                    if (threadNumTm > Consts.MAX_THREAD_NUM) {
                        threadNumTm = Consts.MAX_THREAD_NUM;
                    }
                    threadNum = threadNumTm;
                } else {
                    threadNum = Consts.DEFAULT_THREAD_NUM;
                }

                long maxSimpleObjectSizeMTm;
                // Values below the minimum are raised to it, and there is no upper cap; partSizeM
                // below follows the same rule with its own constants.
                if (json.has("maxSimpleObjectSizeM")) {
                    maxSimpleObjectSizeMTm = json.getLong("maxSimpleObjectSizeM");
                    if (maxSimpleObjectSizeMTm < Consts.MIN_MAX_SIMPLE_OBJECT_SIZE_M) {
                        maxSimpleObjectSizeM = Consts.MIN_MAX_SIMPLE_OBJECT_SIZE_M;
                    } else {
                        maxSimpleObjectSizeM = maxSimpleObjectSizeMTm;
                    }
                } else {
                    maxSimpleObjectSizeM = Consts.DEFAULT_MAX_SIMPLE_OBJECT_SIZE_M;
                }

                long partSizeTm;
                if (json.has("partSizeM")) {
                    partSizeTm = json.getLong("partSizeM");
                    if (partSizeTm < Consts.MIN_PART_SIZE_M) {
                        partSizeM = Consts.MIN_PART_SIZE_M;
                    } else {
                        partSizeM = partSizeTm;
                    }
                } else {
                    partSizeM = Consts.DEFAULT_PART_SIZE_M;
                }

                // A positive value is clamped into the range from MIN_SOURCE_LIMIT_RATE_K to
                // MAX_SOURCE_LIMIT_RATE_K; zero, negative or missing uses the default.
                if (json.has("maxThroughput") && json.getInt("maxThroughput") > 0) {
                    maxThroughput = json.getInt("maxThroughput");
                    if (maxThroughput < Consts.MIN_SOURCE_LIMIT_RATE_K) {
                        maxThroughput = Consts.MIN_SOURCE_LIMIT_RATE_K;
                    } else if (maxThroughput > Consts.MAX_SOURCE_LIMIT_RATE_K) {
                        maxThroughput = Consts.MAX_SOURCE_LIMIT_RATE_K;
                    }
                } else {
                    maxThroughput = Consts.DEFAULT_SOURCE_LIMIT_RATE_K;
                }

                // Only a lower bound applies here; large values are kept as given.
                if (json.has("destLimitRateK") && json.getInt("destLimitRateK") > 0) {
                    destLimitRateK = json.getInt("destLimitRateK");
                    if (destLimitRateK < Consts.MIN_DEST_LIMIT_RATE_K) {
                        destLimitRateK = Consts.MIN_DEST_LIMIT_RATE_K;
                    }
                } else {
                    destLimitRateK = Consts.DEFAULT_DEST_LIMIT_RATE_K;
                }

                if (json.has("stopScan")) {
                    stopScan = json.getBoolean("stopScan");
                } else {
                    stopScan = false;
                }

                // A minimum of -1 lets any negative input become -1. For example, -7 is stored as
                // -1, which isNeedRetryContinueDown treats as unlimited for
                // continueDownRetryTimes.
                moveFailRetryTimes = SystemConfig.getRangeValue(json, "moveFailRetryTimes", Consts.DEFAULT_MOVE_FAIL_RETRY_TIMES, -1L, Consts.MAX_MOVE_FAIL_RETRY_TIMES);

                continueDownRetryTimes = SystemConfig.getRangeValue(json, "continueDownRetryTimes", Consts.DEFAULT_CONTINUE_DOWN_RETRY_TIMES, -1L, Consts.MAX_CONTINUE_DOWN_RETRY_TIMES);

                maxRetryIntervalTime = SystemConfig.getRangeValue(json, "maxRetryIntervalTime", Consts.DEFAULT_RETRY_INTERVAL_TIME, 1L, Consts.MAX_RETRY_INTERVAL_TIME);

            } catch (IOException e) {
                throw new IOException("Load config file fail.", e);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid config file.", e);
            }
        }
    }

    /**
     * Accepts a number or a numeric string, because the value is turned into text before parsing,
     * so both 5 and "5" give 5, while 2.5 or "abc" throw IllegalArgumentException. A missing field
     * returns defaultValue without clamping. Otherwise the value is clamped: with min 1 and max
     * 10, 0 becomes 1 and 50 becomes 10.
     */
    private static long getRangeValue(JSONObject json, String fieldName, long defaultValue, long minValue, long maxValue) throws JSONException {
        long value = defaultValue;
        if (json.has(fieldName)) {
            String valueStr = String.valueOf(json.get(fieldName));

            try {
                value = Long.parseLong(valueStr);
            } catch (Exception e) {
                throw new IllegalArgumentException("The value of " + fieldName + " is invalid.", e);
            }

            if (value < minValue) {
                value = minValue;
            }

            if (value > maxValue) {
                value = maxValue;
            }
        }
        return value;
    }

    /**
     * These instance getters and the static getters below all read the same static fields, so they
     * see values replaced by a reload.
     */
    public int getThreadNum() {
        return threadNum;
    }

    public long getMaxSimpleObjectSizeM() {
        return maxSimpleObjectSizeM;
    }

    public long getPartSizeM() {
        return partSizeM;
    }

    public int getMaxThroughput() {
        return maxThroughput;
    }

    public int getDestLimitRateK() {
        return destLimitRateK;
    }

    public boolean isStopScan() {
        return stopScan;
    }

    public static long getContinueDownRetryTimes() {
        return continueDownRetryTimes;
    }

    /**
     * A negative limit always allows another retry. Otherwise, with a limit of 3, retryTimes 0, 1
     * and 2 return true and 3 returns false; a limit of 0 never allows one.
     */
    public static boolean isNeedRetryContinueDown(int retryTimes) {
        if (continueDownRetryTimes < 0) {
            return true;
        }

        return retryTimes < continueDownRetryTimes;
    }

    public static long getMoveFailRetryTimes() {
        return moveFailRetryTimes;
    }

    public static long getMaxRetryIntervalTime() {
        return maxRetryIntervalTime;
    }

    @Override
    public String toString() {
        return "threadNum=" + threadNum + ";maxSimpleObjectSizeM=" + maxSimpleObjectSizeM + ";partSizeM=" + partSizeM + ";maxThroughput="
                + maxThroughput + ";destLimitRateK=" + destLimitRateK + ";stopScan=" + stopScan + ";continueDownRetryTimes="
                + continueDownRetryTimes + ";moveFailRetryTimes=" + moveFailRetryTimes + ";maxRetryIntervalTime=" + maxRetryIntervalTime;
    }

    /**
     * Every 60 seconds the monitor walks the config directory, entering visible subdirectories and
     * checking files ending in .conf, and passes changes to this listener on the monitor's own
     * thread.
     */
    static class Listener extends FileAlterationListenerAdaptor {
        FileAlterationMonitor monitor = null;

        public Listener() {
            long interval = TimeUnit.SECONDS.toMillis(60);
            IOFileFilter directories = FileFilterUtils.and(FileFilterUtils.directoryFileFilter(), HiddenFileFilter.VISIBLE);
            IOFileFilter files = FileFilterUtils.and(FileFilterUtils.fileFileFilter(), FileFilterUtils.suffixFileFilter(".conf"));
            IOFileFilter filter = FileFilterUtils.or(directories, files);
            FileAlterationObserver observer = new FileAlterationObserver(new File(Consts.CONFIG_DIRECTORY), filter);
            observer.addListener(this);

            monitor = new FileAlterationMonitor(interval, new FileAlterationObserver[]{observer});
        }

        @Override
        public void onFileChange(File file) {
            // Only the file name is compared, so a changed system.conf in a visible subdirectory
            // also triggers a reload. Created or deleted files are not handled; errors are logged
            // and the monitor keeps running.
            if (file.getName().equals("system.conf")) {
                try {
                    log.info("system config befor change," + instance.toString());
                    init();
                    log.info("system config after change," + instance.toString());
                } catch (IOException | RuntimeException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        void start() throws Exception {
            log.info("system config listener start");
            monitor.start();
        }

        /**
         * Failures while stopping are logged and not thrown, so callers can stop the listener
         * without handling exceptions.
         */
        void stop() {
            try {
                log.info("system config listener stop");
                monitor.stop();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
