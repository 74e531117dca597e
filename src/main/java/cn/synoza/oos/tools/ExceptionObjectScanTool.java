/*
 * Walks the HBase object table in row-key order and gathers problem lines per row. A row without
 * an attributes:values cell gets one line at once; any other row gets a ScanTask, sharing its
 * TaskResult, on a bounded executor. Results wait in doingTasks, sorted by row key. The ScanLogger
 * thread takes only the lowest key, and only once it is complete, appends its lines to rotating
 * files under logDir and advances a marker file that a later run resumes after. The main thread
 * scans, sets loadComplete, then waits for ScanLogger to set logComplete before printing totals
 * and exiting.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.metadata.ObjectMeta;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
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

/**
 * 遍历oos objectTable，逐个对象提交检查任务，并将检查结果写入日志目录
 */
public class ExceptionObjectScanTool implements Program {
	private static final Log log;
	static {
		// Set before getLog so that logging configuration reading log4j.log.app sees this class's
		// simple name.
		System.setProperty("log4j.log.app", ExceptionObjectScanTool.class.getSimpleName());
		log = LogFactory.getLog(ExceptionObjectScanTool.class);
	}

	/**
	 * Filled by exec; startKey and endKey stay null when not given, which leaves the scan open at
	 * that end.
	 */
	String startKey = null;
	String endKey = null;
	String logDir = null;
	int threadNum = 0;

	/**
	 * Any Throwable ends the process with -1; a successful run exits with 0 from inside exec.
	 */
	public static void main(String[] args) {
		try {
			new ExceptionObjectScanTool().exec(args);
		} catch (Throwable e) {
			log.error("Run fail." + e.getMessage(), e);
			System.exit(-1);
		}
	}

	@Override
	public String usage() {
		return "-startKey xxx -endKey xxx -logDir xxx -threadNum xxx";
	}

	@Override
	public void exec(String[] args) throws Exception {
		GetOpt opt = new GetOpt("[startKey]:[endKey]:[logDir]:[threadNum]:", args);
		startKey = opt.getOpt("startKey", null);
		endKey = opt.getOpt("endKey", null);
		logDir = opt.getOpt("logDir", "ExceptionObjectLog");
		threadNum = opt.getInt("threadNum", 100);

		// The hook runs on every JVM exit, including System.exit calls from the worker threads.
		// After a one-second pause it closes the current log file and forces the pending marker to
		// disk.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				log.error("Interrupted exception.", e1);
			}
			
			if (scanLogger != null) {
				try {
					scanLogger.closeFile();
				} catch (Throwable t) {
					log.error("Shutdown error", t);
				}
			}
		}));

		// init
		executor = new BlockingExecutor(threadNum, threadNum, threadNum * 3, 0, "scanExceptionObject");
		// The marker must be loaded before startScan, which takes marker.value as its resume
		// point; the logger thread starts before scanning so that results drain while rows are
		// still being read.
		marker = new Marker(logDir);
		marker.load();
		statics = new Statics();
		statics.start();
		scanLogger = new ScanLogger(logDir);
		scanLogger.start();
		// start to scan
		startScan(marker.value, startKey, endKey);
		// Set only after startScan has put every row into doingTasks, so when ScanLogger later
		// finds the map empty with this flag set, all work has been logged.
		loadComplete = true;
		// Polls every five seconds; by the time System.exit(0) runs the shutdown hook, ScanLogger
		// has already closed its file.
		while (!logComplete) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				log.error("Interrupted exception.", e);
			}
		}

		statics.print();
		System.exit(0);
	}

	/**
	 * Holds the row key of the last logged row in logDir/marker; value is a key not yet written to
	 * the file and becomes null once written.
	 */
	static class Marker {
		private final String fileName;

		Marker(String logDir) {
			this.fileName = logDir + File.separator + "marker";
		}

		byte[] value = null;

		/**
		 * Reads at most 1024 bytes; a missing or empty file leaves value null, so the scan starts
		 * from startKey.
		 */
		void load() throws IOException {
			File file = new File(this.fileName);
			if (!file.exists()) {
				return;
			}
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] bytes = new byte[1024];
				int n = IOUtils.read(fis, bytes);
				if (n > 0) {
					this.value = Bytes.copy(bytes, 0, n);
					log.info("load marker=" + Bytes.toString(this.value));
				}
			}
		}

		private long lastUpdate = System.currentTimeMillis();

		/**
		 * Called from ScanLogger and from the shutdown hook, hence synchronized. A non-null v
		 * replaces the pending key. The file is rewritten only when forced or 600000 ms (ten
		 * minutes) after the last write, and value is then cleared, so update(null, true) with
		 * nothing pending returns at once instead of writing null.
		 */
		synchronized void update(byte[] v, boolean force) throws IOException {
			if (this.value == null && v == null) {
				return;
			}
			if (v != null) {
				this.value = v;
			}
			if (force || System.currentTimeMillis() - this.lastUpdate >= 600000) {
				try (FileOutputStream fos = new FileOutputStream(this.fileName, false)) {
					fos.write(this.value);
				}
				this.value = null;
				this.lastUpdate = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Daemon thread that logs the counters every 300000 ms (five minutes); the static counters are
	 * changed only by ScanLogger.
	 */
	static class Statics extends Thread {
		Statics() {
			super("Statics");
			setDaemon(true);
		}

		static Long scannedObjectNum = 0L;
		static Long scannedExceptionObjectNum = 0L;
		static Long scannedExceptionNum = 0L;
		static byte[] currentObject = null;

		private final long startTime = System.currentTimeMillis();

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(300000);
					this.print();
				} catch (InterruptedException e) {
					log.error("Print statics error", e);
				}
			}
		}

		void print() {
			StringBuilder sb = new StringBuilder();
			sb.append("Scan statics details:").append(System.lineSeparator());
			sb.append("  {").append(System.lineSeparator());

			sb.append("   ").append("ScannedObjectNum=").append(Statics.scannedObjectNum).append(System.lineSeparator());
			sb.append("   ").append("ScannedExceptionObjectNum=").append(Statics.scannedExceptionObjectNum)
					.append(System.lineSeparator());
			sb.append("   ").append("ScannedExceptionNum=").append(Statics.scannedExceptionNum)
					.append(System.lineSeparator());
			sb.append("   ").append("CurrentObjectRowKey=").append(Bytes.toString(Statics.currentObject))
					.append(System.lineSeparator());
			sb.append("   ").append("ScanTime(s)=").append(formatDuring(System.currentTimeMillis() - this.startTime))
					.append(System.lineSeparator());
			sb.append("  }");
			log.info(sb.toString());
		}

		/**
		 * Format time info.
		 */
		private static String formatDuring(long mss) {
			// Splits milliseconds into whole days, hours, minutes and seconds and drops the rest:
			// 90061000 ms gives 1d:1h:1m:1s.
			long days = mss / (1000 * 60 * 60 * 24);
			long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
			long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
			long seconds = (mss % (1000 * 60)) / 1000;
			return days + "d:" + hours + "h:" + minutes + "m:" + seconds + "s";
		}
	}

	static class ScanLogger extends Thread {
		private final String logDir;
		private AtomicInteger num = new AtomicInteger();

		ScanLogger(String logDir) {
			super("ScanLogger");
			this.logDir = logDir;
			setDaemon(true);
		}

		@Override
		public void run() {
			// Consumes doingTasks strictly in row-key order: if the lowest key is not complete, it
			// waits a second and retries that same entry, even when higher keys are done. This
			// order lets the marker stand for every key at or below it having been written.
			while (true) {
				try {
					Map.Entry<byte[], TaskResult> taskEntry = doingTasks.firstEntry();
					if (taskEntry != null) {
						byte[] rowKey = taskEntry.getKey();
						TaskResult taskResult = taskEntry.getValue();
						if (!taskResult.complete) {
							Thread.sleep(1000);
							continue;
						}

						// The file is opened lazily and reused across rows until the next
						// rotation.
						OutputStream output = openFile();
						for (String version : taskResult.versionResults) {
							output.write(version.getBytes());
							output.write(Bytes.toBytes(System.lineSeparator()));
						}
						output.flush();

						// num counts the lines in the current file. Once it passes 10000, the file
						// is closed, the next row opens a new one, and the marker is forced to
						// disk; otherwise the marker is written at most every ten minutes.
						if (num.addAndGet(taskResult.versionResults.size()) > 10000) {
							closeFile();
							num.set(0);
							if (marker != null) {
								marker.update(rowKey, true);
							}
						} else {
							if (marker != null) {
								marker.update(rowKey, false);
							}
						}

						// Counters change only after the lines are flushed; a row with an empty
						// list counts as scanned but not as an exception object.
						Statics.scannedObjectNum++;
						if (!taskResult.versionResults.isEmpty()) {
							Statics.scannedExceptionObjectNum++;
							Statics.scannedExceptionNum += taskResult.versionResults.size();
						}
						Statics.currentObject = rowKey;
						// Removing the entry last lets firstEntry move on to the next key and
						// frees room for the scanner's size check.
						doingTasks.remove(rowKey);

						continue;
					} else {
						// An empty map before loadComplete only means the scanner has not queued
						// more rows yet.
						if (!loadComplete) {
							Thread.sleep(5000);
							continue;
						} else {
							closeFile();
							logComplete = true;
							return;
						}
					}
				} catch (InterruptedException e) {
					log.error("Interrupted exception.", e);
				} catch (IOException e) {
					log.error("Write scan log failed, exit.", e);
					System.exit(-1);
				} catch (Throwable t) {
					log.error("Unexpected exception, exit. ", t);
					System.exit(-1);
				}
			}
		}

		private OutputStream output = null;

		/**
		 * Creates logDir if needed; mkdirs returns false when the directory already exists, so
		 * only a false result with no directory is an error.
		 */
		OutputStream openFile() throws IOException {
			if (output == null) {
				File dir = new File(this.logDir);
				if (!dir.mkdirs() && !dir.exists()) {
					throw new IOException("Mkdirs failed, dir=" + dir.getAbsolutePath());
				}
				output = openRandomFile(dir);
			}

			return output;
		}

		private void closeFile() throws IOException {
			if (output != null) {
				output.close();
				output = null;
			}
			if (marker != null) {
				marker.update(null, true);
			}
		}

		/**
		 * Files are named by the current time in milliseconds; if that name exists, it waits 1 ms
		 * and tries a new name, so an existing file is not reopened.
		 */
		private OutputStream openRandomFile(File dir) throws IOException {
			File f = new File(dir, Long.toString(System.currentTimeMillis()));
			if (f.exists()) {
				// retry
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					log.error("Interrupted exception.", e);
				}
				return openRandomFile(dir);
			} else {
				return new FileOutputStream(f);
			}
		}
	}

	// Global variables
	static BlockingExecutor executor;
	static Marker marker;
	static Statics statics;
	static ScanLogger scanLogger;

	/**
	 * Pending rows keyed with the HBase byte comparator, so iteration order matches scan order;
	 * the scanner adds entries and ScanLogger removes them.
	 */
	static final ConcurrentSkipListMap<byte[], TaskResult> doingTasks = new ConcurrentSkipListMap<>(
			Bytes.BYTES_COMPARATOR);

	/**
	 * Volatile so that the flags set by the scanning thread and by ScanLogger are seen across
	 * threads.
	 */
	static volatile boolean loadComplete = false;
	static volatile boolean logComplete = false;

	void startScan(byte[] marker, String startKeyStr, String endKeyStr) throws IOException {
		Configuration conf = OosHHZConfig.getConfig();
		HConnection hConn = HConnectionManager.createConnection(conf);
		// An empty array stands for an open start or end and is not passed to the Scan.
		byte[] startKey = startKeyStr != null ? Bytes.toBytes(startKeyStr) : new byte[0];
		byte[] endKey = endKeyStr != null ? Bytes.toBytes(endKeyStr) : new byte[0];

		// A saved marker at or after startKey replaces it with the marker plus one zero byte, the
		// smallest key greater than the marker, so the last logged row is not read again: for
		// marker abc the scan starts at abc followed by 0x00.
		if (marker != null && Bytes.compareTo(marker, startKey) >= 0) {
			startKey = new byte[marker.length + 1];
			System.arraycopy(marker, 0, startKey, 0, marker.length);
		}

		// An IOException restarts the scan from the current startKey after five seconds; the tenth
		// failure exits, so there are at most ten attempts.
		int retry = 0;
		while (true) {
			HTableInterface table = null;
			ResultScanner scanner = null;
			try {
				log.info("Start to scan ObjectTable. startKey=" + Bytes.toString(startKey) + ", endKey="
						+ Bytes.toString(endKey));
				// 如果遍历到endKey那么就结束了
				if (startKey.length > 0 && endKey.length > 0 && Bytes.compareTo(startKey, endKey) >= 0) {
					log.info("Scan ObjectTable complete. startKey=" + Bytes.toString(startKey) + ", endKey="
							+ Bytes.toString(endKey));
					break;
				}

				table = hConn.getTable(HBaseObject.getObjectTableName());
				Scan scan = new Scan();
				// Only the newest cell version is read, and rows are fetched 1000 at a time to
				// match next(1000) below.
				scan.setMaxVersions(1);
				scan.setCaching(1000);
				if (startKey.length > 0)
					scan.setStartRow(startKey);
				if (endKey.length > 0)
					scan.setStopRow(endKey);
				scanner = table.getScanner(scan);

				Result[] results = null;
				while (true) {
					results = scanner.next(1000);
					if (results == null || results.length == 0) {
						break;
					}

					byte[] lastKey = null;
					for (Result result : results) {
						byte[] rowKey = result.getRow();
						byte[] value = result.getValue(Bytes.toBytes("attributes"), Bytes.toBytes("values"));
						ObjectMeta objectMeta = new ObjectMeta();
						objectMeta.readFieldFromObjectRow(rowKey);
						TaskResult taskResult = new TaskResult();
						// A row with no values cell is recorded as complete right away and is
						// never sent to the executor.
						if (value == null || value.length == 0) {
							log.error("objectsTableValuesIsEmpty, rowKey=" + Bytes.toString(rowKey));
							taskResult.versionResults.add("objectsTableValuesIsEmpty || ObjectRowKey="
									+ Bytes.toString(rowKey));

							taskResult.complete = true;
							doingTasks.put(rowKey, taskResult);
							lastKey = rowKey;
						} else {
							objectMeta.readFields(value, 0, value.length);
							ScanTask task = new ScanTask(objectMeta.name, objectMeta.bucketName, taskResult);

							// Above 100000 pending rows, each new row waits one second before it
							// is queued, which slows the scan without stopping it.
							if (doingTasks.size() > 100000) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									log.error("Interrupted exception.", e);
								}
							}
							
							// putIfAbsent stops a row re-read after a retry from being submitted
							// twice while its earlier task is still pending.
							TaskResult oldTask = doingTasks.putIfAbsent(rowKey, taskResult);
							if (oldTask == null) {
								executor.submit(task);
							}
							lastKey = rowKey;
						}
					}
					// startKey moves only after a whole batch, so a failure mid-batch re-reads
					// that batch on retry.
					assert lastKey != null;
					// The same zero-byte step means a retry restarts just past the last queued
					// row.
					startKey = new byte[lastKey.length + 1];
					System.arraycopy(lastKey, 0, startKey, 0, lastKey.length);
				}

				log.info("Scan ObjectTable complete. startKey=" + Bytes.toString(startKey) + ", endKey="
						+ Bytes.toString(endKey));
				break;
			} catch (IOException e) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
					log.error("Interrupted exception.", e);
				}
				if (++retry < 10) {
					log.error("Scan ObjectTable error, retryTimes=" + retry + ". " + e.getMessage(), e);
					continue;
				} else {
					log.error("Scan ObjectTable error, retryTimes=" + retry + ". System exit. " + e.getMessage(), e);
					System.exit(-1);
				}
			} catch (Throwable t) {
				log.error("Unexpected exception, exit. " + t.getMessage(), t);
				System.exit(-1);
			} finally {
				if (scanner != null) {
					scanner.close();
				}
				if (table != null) {
					try {
						table.close();
					} catch (IOException e) {
						log.error("Close ObjectTable fail, " + e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Shared by the ScanTask for a row and by ScanLogger; both fields are volatile because they
	 * are written on a thread other than the ScanLogger that reads them.
	 */
	public class TaskResult {
		volatile boolean complete = false;
		volatile List<String> versionResults = new ArrayList<>();
	}
}
