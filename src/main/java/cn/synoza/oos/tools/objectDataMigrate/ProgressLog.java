/*
 * Writes human-readable progress reports for a migrate or check run to the "progressLog" logger.
 * init must run first, because every other method reads the task type, marker and shared Statics
 * it stores. Scan reports print the marker, counters and elapsed time. File-reload reports also
 * track how many rounds ran and how many consecutive rounds failed entirely. Those two counts are
 * exposed through getters for the caller.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUpload;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.tools.objectDataMigrate.ObjectDataMigrate.Marker;
import cn.synoza.oos.tools.objectDataMigrate.ObjectDataMigrate.Statics;

import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgressLog {
	private final static Logger log = LogManager.getLogger("progressLog");
	private TaskType taskType;
	private Marker marker;
	private Statics statics;
	/**
	 * Count of logLoadingFile calls, one per retry round.
	 */
	private int loadFileEpoch = 0;
	/**
	 * Consecutive rounds in which every loaded entry failed; reset to 0 by any round with a
	 * success.
	 */
	private int failEpoch = 0;

	/**
	 * Table named in scan messages, chosen by init.
	 */
	public String tableName;

	public void init(TaskType taskType, Marker marker, Statics statics) {
		this.taskType = taskType;
		this.marker = marker;
		this.statics = statics;
		// Migration scans the ostor object table for the configured ostorId. Checking scans the
		// object MD5 table when checkObject is set, otherwise the upload table.
		if (taskType.equals(TaskType.OBJECT_MIGRATE)) {
			tableName = HBaseOstorObject.getTableName(MigrateConfig.ostorId);
		} else {
			if (CheckConfig.checkObject) {
				tableName = HBaseObject.getObjectMD5TableName();
			} else {
				tableName = HBaseUpload.getTableName();
			}
		}
		// Publishes the task type name as the system property log4j.taskType.
		System.setProperty("log4j.taskType", taskType.toString());
	}

	public int getFailEpoch() {
		return failEpoch;
	}

	public int getLoadFileEpoch() {
		return loadFileEpoch;
	}

	public void logStart() {
		StringBuilder content = new StringBuilder();
		content.append("开始执行任务, 任务配置:").append(System.lineSeparator());

		// Each task type prints its own config class's logDir and keys. Keys are rendered with
		// toStringBinary, so unprintable bytes appear escaped.
		if (taskType.equals(TaskType.OBJECT_MIGRATE)) {
			content.append("  logDir = ").append(MigrateConfig.logDir).append(System.lineSeparator());
			if (MigrateConfig.startKey != null) {
				content.append("  startKey = ").append(Bytes.toStringBinary(MigrateConfig.startKey.getBytes())).append(System.lineSeparator());
			}
			if (MigrateConfig.endKey != null) {
				content.append("  endKey = ").append(Bytes.toStringBinary(MigrateConfig.endKey.getBytes())).append(System.lineSeparator());
			}
		} else {
			content.append("  logDir = ").append(CheckConfig.logDir).append(System.lineSeparator());
			if (CheckConfig.startKey != null) {
				content.append("  startKey = ").append(Bytes.toStringBinary(CheckConfig.startKey.getBytes())).append(System.lineSeparator());
			}
			if (CheckConfig.endKey != null) {
				content.append("  endKey = ").append(Bytes.toStringBinary(CheckConfig.endKey.getBytes())).append(System.lineSeparator());
			}
			content.append("  checkObject = ").append(CheckConfig.checkObject).append(System.lineSeparator());
		}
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

	public void logLoadingFile(String dirName) {
		loadFileEpoch++;
		AtomicLong failNum;
		// Migration counts failures under "FAILED", checking under "RETRY". A missing counter
		// never counts as a failed round.
		if (taskType.equals(TaskType.OBJECT_MIGRATE)) {
			failNum = statics.handledNum.get("FAILED");
		} else {
			failNum = statics.handledNum.get("RETRY");
		}

		// Example: totalNum 5 and FAILED 5 makes failEpoch 1, and another all-failed round makes
		// it 2. FAILED 4 resets it to 0. A round whose counter exists with totalNum 0 also counts
		// as failed.
		if (failNum != null && failNum.get() == statics.totalNum.get()) {
			// 当前轮次所有文件全部执行失败
			failEpoch++;
		} else {
			failEpoch = 0;
		}

		StringBuilder content = new StringBuilder();
		content.append("正在加载目录(").append(dirName).append(")所有文件重试, 本轮执行结果:").append(System.lineSeparator());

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

	public void logExitWithException(Exception e) {
		StringBuilder content = new StringBuilder();
		content.append("任务执行异常, 异常信息: ").append(e.getMessage());
		// Passes the exception so its stack trace is logged with the message.
		log.info(content.toString(), e);
	}

	private void addScanContent(StringBuilder content) {
		// Refreshes runningTime before it is read for the elapsed-time line.
		statics.refreshTime();
		// A null marker prints as an empty value.
		content.append("  marker = ").append((marker.value != null) ? Bytes.toStringBinary(marker.value) : "").append(System.lineSeparator());
		content.append("  扫描总数 = ").append(statics.totalNum.get()).append(System.lineSeparator());

		for (Entry<String, AtomicLong> numEntry : statics.handledNum.entrySet()) {
			content.append("  ").append(numEntry.getKey()).append(" = ").append(numEntry.getValue().get()).append(System.lineSeparator());
		}
		if (taskType.equals(TaskType.OBJECT_MIGRATE)) {
			// Byte totals are divided by 1024 twice, so 5242880 bytes prints "5.00 (MB)". Only
			// migration reports capacity.
			content.append("  扫描总容量 = ").append(String.format("%.2f (MB)", statics.totalBytes.get() / 1024.0f / 1024.0f)).append(System.lineSeparator());
			content.append("  迁移成功容量 = ").append(String.format("%.2f (MB)", statics.successBytes.get() / 1024.0f / 1024.0f)).append(System.lineSeparator());
		}
		content.append("  耗时 = ").append(Statics.formatDuring(statics.runningTime));
	}

	/**
	 * Same layout as addScanContent without the marker, for reports after reloading files.
	 */
	private void addLoadFileContent(StringBuilder content) {
		statics.refreshTime();
		content.append("  加载日志总数 = ").append(statics.totalNum.get()).append(System.lineSeparator());

		for (Entry<String, AtomicLong> numEntry : statics.handledNum.entrySet()) {
			content.append("  ").append(numEntry.getKey()).append(" = ").append(numEntry.getValue().get()).append(System.lineSeparator());
		}
		if (taskType.equals(TaskType.OBJECT_MIGRATE)) {
			content.append("  加载容量 = ").append(String.format("%.2f (MB)", statics.totalBytes.get() / 1024.0f / 1024.0f)).append(System.lineSeparator());
			content.append("  迁移成功容量 = ").append(String.format("%.2f (MB)", statics.successBytes.get() / 1024.0f / 1024.0f)).append(System.lineSeparator());
		}
		content.append("  耗时 = ").append(Statics.formatDuring(statics.runningTime));
	}
}
