/*
 * Writes the task's progress reports to the "progressLog" logger, each as one multi-line message
 * built from the shared task configuration and a Statics counter set. init must be called first.
 * It stores the task type and counters, picks the table name to report and publishes the type as
 * the log4j.taskType system property. The scan reports print the marker from ObjectMetaMigrate and
 * every status count. logLoadingFile also tracks how many retry rounds over log files have run,
 * and how many rounds in a row ended with every loaded entry failing.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import cn.synoza.common.conf.DataRegion;
import cn.synoza.oos.hbase.HBaseObject;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * 该类用于记录执行过程的进度日志
 *
 */
public class ProgressLog {

    private static final Logger log = LogManager.getLogger("progressLog");

    /**
     * Set by init; logLoadingFile calls equals on it, so it must not run before init.
     */
    private TaskType taskType;
    /**
     * Shared with the rest of the task; the log methods refresh its elapsed time and read its
     * counters but never reset them.
     */
    private Statics statics;
    // 总加载文件日志的轮数
    private int loadFileEpoch = 0;
    // 连续失败的轮数
    private int failEpoch = 0;
    // 表名
    private String tableName;

    public void init(TaskType taskType, Statics statics) {
        this.taskType = taskType;
        this.statics = statics;
        // The MD5-check task reports the object MD5 table; the other two task types report the
        // object table.
        if (TaskType.META_CHECK_MD5.equals(taskType)) {
            tableName = HBaseObject.getObjectMD5TableName();
        } else {
            tableName = HBaseObject.getObjectTableName();
        }
        // Publishes the task type as the log4j.taskType system property for anything that reads
        // it, such as a Log4j configuration.
        System.setProperty("log4j.taskType", taskType.toString());
    }

    /**
     * Exposes the run of consecutive all-failed rounds counted by logLoadingFile.
     */
    public int getFailEpoch() {
        return failEpoch;
    }

    public int getLoadFileEpoch() {
        return loadFileEpoch;
    }

    /**
     * Reads TaskConfig static fields, so TaskConfig.load must have run before this; specialObjects
     * is only assigned there and its size is taken here. Keys are printed with
     * Bytes.toStringBinary, so non-printable bytes appear escaped.
     */
    public void logStart() {
        StringBuilder content = new StringBuilder();
        content.append("开始执行任务, 任务配置:").append(System.lineSeparator());
        content.append("  logDir = ").append(TaskConfig.logDir).append(System.lineSeparator());
        if (TaskConfig.startKey != null) {
            content.append("  startKey = ").append(Bytes.toStringBinary(TaskConfig.startKey.getBytes())).append(System.lineSeparator());
        }
        if (TaskConfig.endKey != null) {
            content.append("  endKey = ").append(Bytes.toStringBinary(TaskConfig.endKey.getBytes())).append(System.lineSeparator());
        }
        content.append("  metaRegion = ").append(TaskConfig.metaRegion).append(System.lineSeparator());
        content.append("  dataRegion = ").append(DataRegion.getRegion().getName()).append(System.lineSeparator());
        content.append("  excludeBuckets num = ").append(TaskConfig.excludeBuckets.size()).append(System.lineSeparator());
        content.append("  specialObjects num = ").append(TaskConfig.specialObjects.size()).append(System.lineSeparator());
        content.append("  threadNum = ").append(TaskConfig.threadNum).append(System.lineSeparator());
        log.info(content.toString());
    }

    public void logLoadState() {
        StringBuilder content = new StringBuilder();
        content.append("加载marker与统计状态, 继续执行。 加载后状态:").append(System.lineSeparator());
        addScanContent(content);
        log.info(content.toString());
    }

    public void logScanning() {
        StringBuilder content = new StringBuilder();
        content.append("正在扫描表格(").append(tableName).append("), 当前执行状态:").append(System.lineSeparator());
        addScanContent(content);
        log.info(content.toString());
    }

    public void logScanComplete() {
        StringBuilder content = new StringBuilder();
        content.append("扫描表格(").append(tableName).append(")完成, 当前执行状态:").append(System.lineSeparator());
        addScanContent(content);
        log.info(content.toString());
    }

    public void logLoadingFile() {
        // Each call counts one round, so loadFileEpoch equals the number of times this method has
        // run.
        loadFileEpoch ++;
        long failNum;
        // The migrate task counts failures under FAILED, while the check tasks count entries to
        // process again under RETRY.
        if (taskType.equals(TaskType.META_MIGRATE)) {
            failNum = statics.get("FAILED");
        } else {
            failNum = statics.get("RETRY");
        }
        // A round counts as failed only if something failed and every loaded entry did. With
        // totalNum 5 and a failure count of 5, failEpoch grows by one; with 5 and 4, or with 0 and
        // 0, it resets to 0.
        if (failNum != 0 && failNum == statics.getTotalNum()) {
            failEpoch ++;
        } else {
            failEpoch = 0;
        }
        StringBuilder content = new StringBuilder();
        content.append("正在加载目录中");
        content.append("所有文件重试, 本轮执行结果:").append(System.lineSeparator());
        addLoadFileContent(content);
        content.append(System.lineSeparator());
        content.append("  已经扫描 ").append(loadFileEpoch).append(" 轮");
        if (failEpoch > 0) {
            content.append(System.lineSeparator());
            content.append("  后 ").append(failEpoch).append(" 轮所有文件全部执行失败(当此轮数达到3以上, 程序会自动停止)");
        }
        log.info(content.toString());
    }

    public void logLoadFileComplete() {
        StringBuilder content = new StringBuilder();
        content.append("加载文件完成。 总共扫描 ").append(loadFileEpoch).append(" 轮").append(System.lineSeparator());
        log.info(content.toString());
    }

    public void logExit() {
        log.info("任务执行完成");
    }

    /**
     * Logs at info level with the exception attached, so the stack trace reaches the progress log
     * as well.
     */
    public void logExitWithException(Exception e) {
        StringBuilder content = new StringBuilder();
        content.append("任务执行异常, 异常信息: ").append(e.getMessage());
        log.info(content.toString(), e);
    }

    /**
     * Calls refreshTime first so the printed elapsed time includes the time since the last
     * refresh; the marker value is left empty when no marker is set yet.
     */
    private void addScanContent(StringBuilder content) {
        statics.refreshTime();
        content.append("  marker = ").append(ObjectMetaMigrate.getMarker() != null ? Bytes.toStringBinary(ObjectMetaMigrate.getMarker()) : "").append(System.lineSeparator());
        content.append("  扫描总数 = ").append(statics.getTotalNum()).append(System.lineSeparator());
        // getStatusSet is a live view of a concurrent map, so counts added while the message is
        // built may or may not appear.
        for (String status : statics.getStatusSet()) {
            content.append("  ").append(status).append(" = ").append(statics.get(status)).append(System.lineSeparator());
        }
        content.append("  耗时 = ").append(statics.formatMigrateTime());
    }

    /**
     * Same layout as addScanContent minus the marker line.
     */
    private void addLoadFileContent(StringBuilder content) {
        statics.refreshTime();
        content.append("  加载日志总数 = ").append(statics.getTotalNum()).append(System.lineSeparator());
        for (String status : statics.getStatusSet()) {
            content.append("  ").append(status).append(" = ").append(statics.get(status)).append(System.lineSeparator());
        }
        content.append("  耗时 = ").append(statics.formatMigrateTime());
    }
}
