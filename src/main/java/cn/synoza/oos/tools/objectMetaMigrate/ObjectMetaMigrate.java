/*
 * Runs a metadata migration or check between HBase clusters, chosen by the -type option. A single
 * thread scans the object table or the MD5 table on the source cluster, builds one task per row
 * and submits it to a bounded executor. Each row is also registered in a key-ordered map of
 * pending results. The MigrateLogger thread drains that map in key order: it writes results that
 * are neither success nor correct to per-status files, updates the statistics and advances the
 * resume marker. StatePersistenceThread saves the marker and statistics to a ".state" file. After
 * the scan, result files are reloaded and re-run in rounds until none remain or the failure limit
 * is passed.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import cn.synoza.common.Program;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.conf.RegionHHZConfig;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.server.usage.FiveMinuteUsage;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.logging.log4j.core.config.Configurator;
import org.json.JSONException;

public class ObjectMetaMigrate implements Program {
	static {
		// These properties are set before log4j is configured and before the static log field
		// below is initialised, because static initialisers run in textual order.
		System.setProperty("log4j.log.app", "ObjectMetaMigrate");
		System.setProperty("log4j.migratetime", new SimpleDateFormat("yyyy-MM-dd-HH-mm")
				.format(System.currentTimeMillis()));
		Configurator.initialize("MigrateLogConfig", "log4j2.xml,log4j2-migrateProgress.xml");
	}
	private static final Log log = LogFactory.getLog(ObjectMetaMigrate.class);
	/**
	 * In the code shown here, this client is only used to look up buckets for excluded objects.
	 */
	private static MetaClient client5 = MetaClient.getInstance();
	public static final int MAX_RETRY_TIME = 3;
	private static BlockingExecutor executor;
	/**
	 * Keys are byte[] arrays, so the HBase comparator gives content ordering and equality, which
	 * arrays lack on their own. The ordering lets the logger always take the smallest pending row
	 * first.
	 */
	private static ConcurrentSkipListMap<byte[], TaskResult> doingTasks = new ConcurrentSkipListMap<>(Bytes
			.BYTES_COMPARATOR);
	private static MigrateLogger migrateLogger;
	private static Statics statics;
	/**
	 * Holds the last row key whose result has been logged. It is restored from ".state" at startup
	 * and read by startScan to resume the scan.
	 */
	private static byte[] marker;
	private static HConnection hConnection5;
	private static HConnection hConnection6;
	private static HConnection regionHConnection6;
	private static TaskType mtype;
	/**
	 * These two flags are a handshake: the main thread sets loadComplete once all work is
	 * submitted, and the logger sets logComplete after it has drained the map and closed its
	 * files.
	 */
	private static volatile boolean loadComplete = false;
	private static volatile boolean logComplete = false;
	private static StatePersistenceThread stateThread;
	private static ProgressLog progressLog = new ProgressLog();
	/**
	 * Once this is true, the marker and ".state" are frozen. Retry rounds use "bucket/object" or
	 * MD5 keys, not scan row keys, so they must not move the scan checkpoint.
	 */
	private static boolean isRetryTask = false;
	/**
	 * Reused for every scanned row. Only the scan thread touches it, and its fields are passed
	 * into task constructors before the next row overwrites them.
	 */
	private static ObjectMeta tempObject = new ObjectMeta();

	@Override
	public String usage() {
		return "bin/oos 200m objectMetaMigrate -type <taskType>";
	}

	@Override
	public void exec(String[] args) throws Exception {
		int exitCode = 0;
		try {
			GetOpt getOpt = new GetOpt("[type]:", args);
			// An unknown type makes valueOf throw IllegalArgumentException. The catch below
			// handles it and the process exits with -1.
			mtype = TaskType.valueOf(getOpt.getOpt("type"));
			log.info("ObjectMetaMigrate type=" + mtype);
			// The lock is keyed by task type, so two runs of the same type cannot overlap while
			// runs of different types can.
			if (!Utils.tryLock(mtype.toString())) {
				log.warn("Another program has started, migrate type=" + mtype);
				Utils.exit(0);
			}
			switch (mtype) {
			case META_MIGRATE:
				// 启动迁移
				migrate();
				break;
			case META_CHECK_OBJECT:
			case META_CHECK_MD5:
				// 启动校验
				check();
				break;
			default:
				break;
			}
			// 迁移/校验完成，等待日志写入完成
			loadComplete = true;
			while (!logComplete) {
				Utils.sleep(5 * 1000L);
			}
			progressLog.logExit();
		} catch (Exception e) {
			progressLog.logExitWithException(e);
			exitCode = -1;
		} finally {
			// Connections are closed on both the success path and the failure path, before the
			// process exits with the recorded code.
			if (hConnection5 != null) {
				hConnection5.close();
			}
			if (hConnection6 != null) {
				hConnection6.close();
			}
			if (regionHConnection6 != null) {
				regionHConnection6.close();
			}
			Utils.exit(exitCode);
		}
	}

	private void migrate() throws Exception {
		TaskConfig.load(mtype);
		String migrateDir = TaskConfig.logDir + File.separator + "metaMigrate";
		// init must run before startScan, because it loads the saved marker that startScan resumes
		// from.
		init(TaskType.META_MIGRATE, migrateDir, TaskConfig.threadNum);
		Configuration conf5 = OstorHHZConfig.getConfig();
		Configuration conf6 = GlobalHHZConfig.getConfig();
		hConnection5 = HConnectionManager.createConnection(conf5);
		hConnection6 = HConnectionManager.createConnection(conf6);
		// 扫描表，启动迁移逻辑
		String tableName = HBaseObject.getObjectTableName();
		startScan(hConnection5, TaskType.META_MIGRATE, tableName, marker, TaskConfig.startKey, TaskConfig.endKey);
		waitAllTasksComplete();
		progressLog.logScanComplete();
		// From here on the logger stops advancing the marker, and state saves are skipped.
		isRetryTask = true;
		// 如果迁移任务失败，则重试
		loadFileWithRetry(TaskType.META_MIGRATE);
		progressLog.logLoadFileComplete();
	}

	private void check() throws JSONException, IOException {
		TaskConfig.load(mtype);
		String checkDir;
		String tableName;
		if (mtype.equals(TaskType.META_CHECK_OBJECT)) {
			checkDir = TaskConfig.logDir + File.separator + "metaCheckObject";
		} else {
			checkDir = TaskConfig.logDir + File.separator + "metaCheckMD5";
		}
		init(mtype, checkDir, TaskConfig.threadNum);
		Configuration conf5 = OstorHHZConfig.getConfig();
		Configuration conf6 = GlobalHHZConfig.getConfig();
		Configuration regionConf6 = RegionHHZConfig.getConfig();
		hConnection5 = HConnectionManager.createConnection(conf5);
		hConnection6 = HConnectionManager.createConnection(conf6);
		regionHConnection6 = HConnectionManager.createConnection(regionConf6);
		// An object check scans the object table, while an MD5 check scans the MD5 table with all
		// of its versions.
		tableName = mtype.equals(TaskType.META_CHECK_OBJECT) ? HBaseObject.getObjectTableName() : HBaseObject
				.getObjectMD5TableName();
		// 扫描表，启动校验逻辑
		startScan(hConnection5, mtype, tableName, marker, TaskConfig.startKey, TaskConfig.endKey);
		waitAllTasksComplete();
		progressLog.logScanComplete();
		isRetryTask = true;
		// 如果校验任务失败，则重试
		loadFileWithRetry(mtype);
		progressLog.logLoadFileComplete();
	}

	private void init(TaskType mtype, String logDir, int threadNum) throws IOException {
		// 初始化目录
		File dir = new File(logDir);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Create logDir fail, logDir=" + logDir);
		}
		// 初始化各类实例
		executor = new BlockingExecutor(threadNum, threadNum, threadNum * 3, 0, mtype.name());
		migrateLogger = new MigrateLogger(logDir);
		migrateLogger.start();
		statics = new Statics();
		progressLog.init(mtype, statics);
		progressLog.logStart();
		// 加载上次运行的扫描位点和统计信息
		stateThread = new StatePersistenceThread(logDir);
		// load fills the Statics created just above, so this call must follow that assignment.
		stateThread.load();
		progressLog.logLoadState();
		// 状态信息数据持久化线程
		stateThread.start();
		// 当进程退出时，强制进行状态持久化
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// The hook runs when the JVM shuts down. It closes the open log files and, during the
			// scan phase only, forces a state save so that a restart resumes near the last logged
			// row.
			try {
				migrateLogger.close();
				if (!isRetryTask) {
					stateThread.save(true);
				}
				FiveMinuteUsage.flushBeforeExit();
			} catch (Throwable t) {
				log.error("Shutdown error", t);
			}
		}));
	}

	/**
	 * Each round clears the statistics, re-runs every pending result file and waits for all
	 * results to be logged. The loop ends when no files are found. It throws once the ProgressLog
	 * failure epoch exceeds MAX_RETRY_TIME, which is 3.
	 */
	void loadFileWithRetry(TaskType mtype) throws IOException {
		while (true) {
			statics.clear();
			boolean isFindRetryFiles = loadTasksFromFile(mtype);
			if (!isFindRetryFiles) {
				break;
			}
			waitAllTasksComplete();
			progressLog.logLoadingFile();
			// The exception propagates to exec, which logs it and exits with -1.
			if (progressLog.getFailEpoch() > MAX_RETRY_TIME) {
				throw new RuntimeException("Retry failed more than " + MAX_RETRY_TIME + " times");
			}
		}
	}

	private void startScan(HConnection hConnection, TaskType mtype, String tableName, byte[] marker, String
			startKeyStr, String endKeyStr) {
		// An empty array means the scan is unbounded at that end.
		byte[] startKey = startKeyStr != null ? Bytes.toBytesBinary(startKeyStr) : new byte[0];
		byte[] endKey = endKeyStr != null ? Bytes.toBytesBinary(endKeyStr) : new byte[0];
		// 如果保存的检查点不小于startKey，则从检查点的下一位开始扫描
		if (marker != null && Bytes.compareTo(marker, startKey) >= 0) {
			// 检查点需要向下跳一位
			startKey = new byte[marker.length + 1];
			// A new array is zero-filled, so copying the marker leaves one trailing 0x00 byte.
			// This is the smallest key strictly greater than the marker. For example, a marker of
			// {0x61,0x62} becomes a start key of {0x61,0x62,0x00}. If the marker sorts before the
			// configured start key, the configured start is kept.
			System.arraycopy(marker, 0, startKey, 0, marker.length);
		}
		while (true) {
			HTableInterface table = null;
			ResultScanner scanner = null;
			try {
				// Each pass of the outer loop is one scan attempt. After an IOException it comes
				// back here with startKey already advanced. If both bounds are set and start is
				// not below end, nothing is left to scan.
				log.info("Start to scan table=" + tableName + ". startKey=" + Bytes.toStringBinary(startKey) + ", " +
						"endKey=" + Bytes.toStringBinary(endKey));
				// 扫描开始前检查是否已经结束
				if ((startKey.length > 0 && endKey.length > 0 && Bytes.compareTo(startKey, endKey) >= 0)) {
					log.info("Scan table=" + tableName + " complete. startKey=" + Bytes.toStringBinary(startKey) +
							", endKey=" + Bytes.toStringBinary(endKey));
					return;
				}
				table = hConnection.getTable(tableName);
				Scan scan = new Scan();
				// MD5 rows are read with every version, because CheckMD5Task receives the whole
				// Result.
				if (tableName.equals(HBaseObject.getObjectMD5TableName())) {
					scan.setMaxVersions(Integer.MAX_VALUE);
				} else {
					scan.setMaxVersions(1);
				}
				// The caching value matches the batch size of next(1000), so each batch is filled
				// by one round trip.
				scan.setCaching(1000);
				if (startKey.length > 0) {
					scan.setStartRow(startKey);
				}
				if (endKey.length > 0) {
					scan.setStopRow(endKey);
				}
				scanner = table.getScanner(scan);
				while (true) {
					Result[] results = scanner.next(1000);
					if (results == null || results.length == 0) {
						break;
					}
					byte[] rowKey = null;
					for (Result result : results) {
						rowKey = result.getRow();
						parseResult(mtype, result);
						// 避免上层消费速度异常时，提交任务过快带来的资源问题
						waitDoingTasks();
					}
					// 推进扫描起点，扫描出错重试时从下一行开始
					startKey = new byte[rowKey.length + 1];
					// If an IOException hits mid-batch, the whole batch is rescanned on retry.
					// Rows still pending in doingTasks are not resubmitted, because putIfAbsent
					// keeps the first entry.
					System.arraycopy(rowKey, 0, startKey, 0, rowKey.length);
				}
				// 扫描结束时退出循环
				log.info("Scan table=" + tableName + " complete. startKey=" + Bytes.toStringBinary(startKey) +
						", endKey=" + Bytes.toStringBinary(endKey));
				return;
			} catch (IOException e) {
				// IOExceptions are retried without limit and without delay, starting again from
				// the advanced startKey.
				log.error("Scan table=" + tableName + " error, retry. " + e.getMessage(), e);
			} catch (Throwable t) {
				// Any other failure ends the scan and propagates to exec.
				throw new RuntimeException("Unexpected exception in scan table. " + t.getMessage(), t);
			} finally {
				// The scanner and the table are both closed after every attempt, including failed
				// ones.
				if (scanner != null) {
					scanner.close();
				}
				if(table != null) {
					try {
						table.close();
					} catch (IOException e) {
						log.error("Close Table fail, table=" + tableName + ", " + e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Builds at most one task for the row and registers it in doingTasks. Excluded objects are
	 * registered as already-complete results, with no task.
	 */
	private void parseResult(TaskType mtype, Result result) throws IOException {
		Runnable task = null;
		TaskResult taskResult = new TaskResult();
		byte[] rowKey = result.getRow();
		switch (mtype) {
		case META_MIGRATE:
			// Fills tempObject's bucket and name from the row key alone.
			MetaClient.readFieldFromObjectRow(tempObject, rowKey);
			// 排除名单中bucket的对象不处理，只做记录
			if(TaskConfig.excludeBuckets.containsKey(tempObject.bucketName)){
				recordExcludeObject(taskResult, tempObject.bucketName, tempObject.name, rowKey);
				return;
			}
			task = new MigrateTask(tempObject.name, tempObject.bucketName, taskResult, hConnection5, hConnection6);
			break;
		case META_CHECK_OBJECT:
			MetaClient.readFieldFromObjectRow(tempObject, rowKey);
			// 排除名单中bucket的对象不处理，只做记录
			if (TaskConfig.excludeBuckets.containsKey(tempObject.bucketName)) {
				recordExcludeObject(taskResult, tempObject.bucketName, tempObject.name, rowKey);
				return;
			}
			// 作为统计标识
			taskResult.bucketName = tempObject.bucketName;
			taskResult.objectName = tempObject.name;
			task = new CheckObjectTask(tempObject.bucketName, tempObject.name, taskResult, hConnection5, hConnection6);
			break;
		case META_CHECK_MD5:
			// 作为统计标识
			taskResult.md5RowKey = Bytes.toString(rowKey);
			// Receives the scanned Result itself, so the MD5 check sees every version of the row.
			task = new CheckMD5Task(Bytes.toString(rowKey), result, taskResult, hConnection6, regionHConnection6);
			break;
		default:
			break;
		}
		if (task != null) {
			// A task is submitted only when its key was not already pending, so a rescanned row
			// still in flight is not run twice.
			TaskResult oldTask = doingTasks.putIfAbsent(rowKey, taskResult);
			if (oldTask == null) {
				executor.submit(task);
			}
		}
	}

	/**
	 * Returns true when any result file exists, even if none of its lines produced a task. Each
	 * file is fully processed and logged before the next one starts.
	 */
	private boolean loadTasksFromFile(TaskType mtype) throws IOException {
		List<File> files = null;
		switch (mtype) {
		case META_MIGRATE:
			files = Utils.getMigrateFiles();
			break;
		case META_CHECK_OBJECT:
			files = Utils.getCheckObjectFiles();
			break;
		case META_CHECK_MD5:
			files = Utils.getCheckMD5Files();
			break;
		default:
			break;
		}
		if (files != null && !files.isEmpty()) {
			for (File file : files) {
				log.info("Start load tasks from file=" + file.getAbsolutePath());
				List<Future<?>> futureTasks = new LinkedList<>();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets
						.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						TaskResult taskResult = new TaskResult();
						try {
							taskResult.parseFromString(line);
							byte[] taskKey = null;
							Runnable task = null;
							switch (mtype) {
							case META_MIGRATE:
								task = new MigrateTask(taskResult.objectName, taskResult.bucketName, taskResult,
										hConnection5, hConnection6);
								// These keys differ from scan row keys. The map is already empty
								// when a retry round starts, because waitAllTasksComplete ran
								// first.
								taskKey = Bytes.toBytes(taskResult.bucketName + "/" + taskResult.objectName);
								break;
							case META_CHECK_OBJECT:
								task = new CheckObjectTask(taskResult.bucketName, taskResult.objectName, taskResult,
										hConnection5, hConnection6);
								taskKey = Bytes.toBytes(taskResult.bucketName + "/" + taskResult.objectName);
								break;
							case META_CHECK_MD5:
								task = new CheckMD5Task(taskResult.md5RowKey, taskResult, hConnection5, hConnection6,
										regionHConnection6);
								taskKey = taskResult.md5RowKey.getBytes();
								break;
							default:
								break;
							}
							if (task != null) {
								TaskResult oldV = doingTasks.putIfAbsent(taskKey, taskResult);
								if (oldV == null) {
									Future<?> future = executor.submit(task);
									futureTasks.add(future);
								}
							}
						} catch (JSONException e) {
							// An unparsable line becomes a completed INVALID result keyed by the
							// line text. The logger still writes it to the INVALID directory, and
							// no task runs for it.
							taskResult.status = "INVALID";
							List<String> infos = taskResult.taskInfos.computeIfAbsent(
									"INVALID",
									k -> new ArrayList<>()
							);
							infos.add("JSONException. Invalid line=" + line);
							taskResult.complete = true;
							byte[] taskKey = Bytes.toBytes(line);
							doingTasks.putIfAbsent(taskKey, taskResult);
							log.warn("JSONException. Invalid taskResult in file=" + file.getAbsolutePath() + ", taskResult=" + line);
						}
					}
				}
				// 等待任务完成，完成后刷新log到文件
				for (Future<?> futureTask : futureTasks) {
					try {
						// Failures inside tasks are only logged here. Their outcome reaches the
						// log files through their TaskResult.
						futureTask.get();
					} catch (Exception e) {
						log.error("Unexpected exception: " + e.getMessage(), e);
					}
				}
				// flushAll blocks until the logger has drained every result of this file, so the
				// rename below happens only after the file's results are written.
				migrateLogger.flushAll();
				// Migrate files get the ".done" suffix and check files get ".checked".
				String renameSuffix = mtype.equals(TaskType.META_MIGRATE) ? ".done" : ".checked";
				if (file.renameTo(new File(file.getAbsolutePath() + renameSuffix))) {
					log.info("File=" + file.getAbsolutePath() + " process complete and rename success.");
				} else {
					log.warn("Unexpected. File=" + file.getAbsolutePath() + " process complete, but rename failed.");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 状态信息数据持久化线程 包括marker以及统计信息的持久化
	 */
	static class StatePersistenceThread extends Thread {
		/**
		 * Ten minutes, used both as the sleep period and as the minimum gap between non-forced
		 * saves.
		 */
		private static final long TIME_INTERVAL = 600 * 1000L;
		private File file;
		/**
		 * Forced saves also reset this, so a periodic save right after a forced one is skipped.
		 */
		private long lastUpdate = System.currentTimeMillis();

		StatePersistenceThread(String logDir) {
			super("StatePersistenceThread");
			file = new File(logDir + "/" + ".state");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					Utils.sleep(TIME_INTERVAL);
					// During the scan it saves state and logs progress. In retry mode it only
					// prints the statistics.
					if (!isRetryTask) {
						save(false);
						progressLog.logScanning();
					} else {
						printStatics();
					}
				} catch (Exception e) {
					log.error("Update marker and statics error", e);
				}
			}
		}

		/**
		 * Synchronized because the periodic thread, the logger, the main thread and the shutdown
		 * hook can all call it. The file is rewritten as raw marker bytes, a line separator, and
		 * then the statistics.
		 */
		public synchronized void save(boolean force) throws IOException {
			if (force || (System.currentTimeMillis() - lastUpdate) >= TIME_INTERVAL) {
				try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
					if (marker != null) {
						outputStream.write(marker);
					}
					// The separator is written even without a marker, so load then reads an empty
					// marker and leaves it null.
					outputStream.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));
					statics.save(outputStream);
				}
				lastUpdate = System.currentTimeMillis();
			}
		}

		public void load() throws IOException {
			if (!file.exists()) {
				return;
			}
			// The marker is raw row-key bytes, which may hold a line break too, so it is all that
			// comes before the statistics, whose first line is "migrateTime:".
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			// For content "ab" + separator + "migrateTime:...", end is 2, so the marker is "ab"
			// and the statistics are parsed from the character after the separator. ISO-8859-1
			// maps each byte to one char and back unchanged.
			int end = content.lastIndexOf(System.lineSeparator() + "migrateTime:");
			String line = content.substring(0, Math.max(end, 0));
			// An empty marker leaves it null, so the scan starts at the configured
			// start key.
			if (StringUtils.isNotEmpty(line)) {
				marker = line.getBytes(StandardCharsets.ISO_8859_1);
			}
			statics.load(new BufferedReader(new StringReader(content.substring(end + System.lineSeparator().length()))));
		}
	}

	private static class MigrateLogger extends Thread {
		/**
		 * This is both the number of lines per status file before the file is rotated and the
		 * result count that triggers a forced state save.
		 */
		public static final int MAX_LOG_NUM = 1000000;
		private final String logDir;
		/**
		 * A concurrent map, because flushAll iterates it from the main thread while the logger
		 * thread writes.
		 */
		private final Map<String, OutputStream> writers = new ConcurrentHashMap<>();
		private final Map<String, AtomicInteger> num = new HashMap<>();
		/**
		 * Counts logged results since the last forced save. The save fires on the 1,000,001st
		 * result.
		 */
		private long totalNum = 0;

		MigrateLogger(String logDir) {
			super("MigrateLogger");
			this.logDir = logDir;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Only the smallest pending key is looked at, so results are logged strictly
					// in key order.
					Map.Entry<byte[], TaskResult> taskEntry = doingTasks.firstEntry();
					if (taskEntry == null) {
						if (loadComplete) {
							close();
							logComplete = true;
							break;
						} else {
							Utils.sleep(5 * 1000);
						}
					} else {
						byte[] rowKey = taskEntry.getKey();
						TaskResult taskResult = taskEntry.getValue();
						// An unfinished head entry blocks logging of every later result, even ones
						// already complete. waitDoingTasks bounds how far submission can run
						// ahead.
						if (!taskResult.complete) {
							// 检查有序的Map中最小的是否完成，如果没有完成，则等待后再检查
							Utils.sleep(1000);
						} else {
							totalNum++;
							saveTaskResult(taskResult);
							updateStatics(taskResult);
							if (!isRetryTask) {
								// Every smaller key has already been logged and removed, so
								// resuming just after this key skips no unlogged row.
								updateMarker(rowKey);
								// 每记录一定数量的结果，强制持久化一次状态
								if (totalNum > MAX_LOG_NUM) {
									stateThread.save(true);
									totalNum = 0;
								}
							}
							// The entry is removed only after its result is written, so doingTasks
							// being empty means everything has been logged.
							doingTasks.remove(rowKey);
						}
					}
				} catch (IOException e) {
					log.error("Write migrate log failed, exit.", e);
					// A logging failure ends the process, because results could no longer be
					// recorded in order.
					Utils.exit(-1);
				} catch (Throwable t) {
					log.error("Unexpected exception, exit. ", t);
					Utils.exit(-1);
				}
			}
		}

		/**
		 * Writes one line per status key present, so a result with several statuses lands in
		 * several directories.
		 */
		private void saveTaskResult(TaskResult taskResult) throws IOException, JSONException {
			// 分类写入不同的文件
			Set<String> statusSet = taskResult.taskInfos.keySet();
			for (String status : statusSet) {
				if ("SUCCESS".equals(status) || "CORRECT".equals(status)) {
					// 成功或正确的结果不记录
					continue;
				}
				writeToFile(status, taskResult.getDetails(status));
				int n = num.computeIfAbsent(status, k -> new AtomicInteger()).incrementAndGet();
				// When a file reaches the limit it is closed and its counter reset, and the next
				// write for that status opens a new file.
				if (n >= MAX_LOG_NUM) {
					closeFile(status);
					num.get(status).set(0);
				}
			}
		}

		/**
		 * Each line is flushed immediately, so a crash loses at most the line being written.
		 */
		private synchronized void writeToFile(String status, byte[] content) throws IOException {
			OutputStream output = getOutputStream(status);
			output.write(content);
			output.write(Bytes.toBytes(System.lineSeparator()));
			output.flush();
		}

		private synchronized OutputStream getOutputStream(String taskStatus) throws IOException {
			OutputStream output = writers.get(taskStatus);
			if (output == null) {
				File dir = new File(logDir + File.separator + taskStatus);
				// mkdirs returns false when the directory already exists, so only an absent
				// directory counts as failure.
				if (!dir.mkdirs() && !dir.exists()) {
					throw new IOException("Mkdirs failed, dir=" + dir.getAbsolutePath());
				}
				output = openRandomFile(dir);
				writers.put(taskStatus, output);
			}
			return output;
		}

		/**
		 * Called from the main thread. It polls every 100 ms until the logger has emptied
		 * doingTasks, then flushes every open file.
		 */
		private void flushAll() throws IOException {
			while (true) {
				// 任务队列为空表示所有日志都已经记录完成
				if (doingTasks.firstEntry() == null) {
					break;
				}
				Utils.sleep(100);
			}
			for (OutputStream output : writers.values()) {
				output.flush();
			}
		}

		/**
		 * Writers are removed as they close, so a later write opens a fresh file. The main thread
		 * relies on this between retry rounds.
		 */
		private synchronized void close() throws IOException {
			for (String taskStatus : writers.keySet()) {
				closeFile(taskStatus);
			}
		}

		private void closeFile(String taskStatus) throws IOException {
			OutputStream output = writers.remove(taskStatus);
			if (output != null) {
				output.close();
			}
		}

		/**
		 * Files are named by the current millisecond. On a name clash it sleeps 1 ms and tries
		 * again.
		 */
		private OutputStream openRandomFile(File dir) throws IOException {
			while (true) {
				File f = new File(dir, Long.toString(System.currentTimeMillis()));
				if (!f.exists()) {
					return Files.newOutputStream(f.toPath());
				} else {
					Utils.sleep(1);
				}
			}
		}
	}


	/**
	 * Called only by the logger thread, and only outside retry mode.
	 */
	private static void updateMarker(byte[] rowKey) {
		// 如果任务非重试，则按rowKey推进marker
		marker = rowKey;
	}

	/**
	 * Check modes also add the number of FIXED entries. Every result then counts once under its
	 * status and once in the total.
	 */
	public static void updateStatics(TaskResult taskResult) {
		if (!mtype.equals(TaskType.META_MIGRATE)) {
			if (taskResult.taskInfos.containsKey("FIXED")) {
				statics.add("FIXED", taskResult.taskInfos.get("FIXED").size());
			}
		}
		statics.increment(taskResult.status);
		statics.incrementTotalNum();
	}

	/**
	 * 打印统计信息
	 */
	public static void printStatics() {
		// The header says whether the run is scanning the table or loading files; the latter
		// includes the load-round number.
		statics.refreshTime();
		String content = statics.getContent();
		StringBuilder builder = new StringBuilder();
		builder.append("当前统计信息(");
		if (isRetryTask) {
			builder.append("加载文件, 文件加载轮数=").append(progressLog.getLoadFileEpoch()).append("):")
					.append(System.lineSeparator());
		} else {
			builder.append("扫描表格):").append(System.lineSeparator());
		}
		builder.append(content);
		builder.append("migrateTime(s):").append(statics.formatMigrateTime()).append(System.lineSeparator());
		log.info(builder.toString());
	}

	void waitDoingTasks() {
		// Backpressure: the scan thread pauses while more than 1,000,000 results are pending,
		// which caps memory when logging falls behind.
		while (doingTasks.size() > 1_000_000) {
			log.info("doingTasks.size = " + doingTasks.size() + ", sleep for 1 second");
			Utils.sleep(1000);
		}
	}

	/**
	 * Polls every 300 ms until the logger has drained the map. It then closes the log files and,
	 * during the scan phase, forces a state save.
	 */
	private void waitAllTasksComplete() throws IOException {
		while (!doingTasks.isEmpty()) {
			Utils.sleep(300);
		}
		migrateLogger.close();
		// 转为重试状态后不再维护marker和statics
		if (!isRetryTask) {
			stateThread.save(true);
		}
	}


	/**
	 * 迁移工具不迁移排除名单中的bucket中对象，不过需要记录下这些对象，方便后续进行验证
	 *
	 */
	private void recordExcludeObject(TaskResult taskResult, String bucketName, String objectName, byte[] rowKey) throws IOException {
		// The result is marked complete and the object is never migrated or checked. Its detail
		// line records whether the bucket still exists and whether its owner matches the
		// configured one.
		taskResult.bucketName = bucketName;
		taskResult.objectName = objectName;
		taskResult.complete = true;
		taskResult.status = "EXCLUDE";
		BucketMeta bucketMeta = new BucketMeta(bucketName);
		if(client5.bucketSelect(bucketMeta)) {
			long ownerId = bucketMeta.ownerId;
			// The caller has already checked containsKey, so this lookup finds the configured
			// owner id.
			long originOwnerId = TaskConfig.excludeBuckets.get(bucketName);
			if(originOwnerId != ownerId) {
				taskResult.recordResult(taskResult.status, "Object in exclude bucket, but ownerId is different, ownerId=" + ownerId);
			} else {
				taskResult.recordResult(taskResult.status, "Object in exclude bucket");
			}
		} else {
			taskResult.recordResult(taskResult.status, "Object in exclude bucket, and bucket is not exist");
		}
		// Registering the completed result lets the logger write it under EXCLUDE and move the
		// marker past this row.
		doingTasks.putIfAbsent(rowKey, taskResult);
	}

	/**
	 * Returns the shared array itself, not a copy.
	 */
	public static byte[] getMarker() {
		return marker;
	}

	public static void main(String[] args) {
		// Any throwable escaping exec is logged, printed and turned into exit code -1.
		try {
			(new ObjectMetaMigrate()).exec(args);
		} catch (Throwable e) {
			log.error("Run fail.", e);
			System.out.println("Fail: " + e.getMessage());
			Utils.exit(-1);
		}
	}
}
