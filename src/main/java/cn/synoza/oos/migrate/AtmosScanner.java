/*
 * Scans pools on a source object store for each source/target AK/SK pair and writes what it finds
 * to text logs, or creates matching buckets on a target endpoint. The mode option picks the work.
 * copyBucket creates one target bucket per pool the source key can reach. listDirectory and
 * listLogDirectory walk each pool two or three folder levels deep, one thread per pool, writing a
 * line per leaf folder. listDirectoryObject reads those folder logs back and lists the files of
 * every folder on an executor. Progress through the key list is shared through the static
 * currentAkskPos, and scan totals through scannedCount and scannedLength, which the speed and
 * Ganglia reporter threads read.
 */
package cn.synoza.oos.migrate;

import cn.synoza.common.ganglia.GangliaPlugin;
import cn.synoza.common.Program;
import cn.synoza.oos.migrate.mini.ListDirectoryResponse;
import cn.synoza.oos.migrate.mini.MiniUtils;
import cn.synoza.oos.migrate.mini.ReadAtmosLog;
import cn.synoza.oos.migrate.model.AkSkInfo;
import cn.synoza.oos.migrate.model.AkSkInfoPair;
import cn.synoza.oos.migrate.rest.AWSAuthConnection;
import cn.synoza.oos.migrate.utils.BucketOperateUtil;
import cn.synoza.oos.migrate.utils.FileLogUtil;
import cn.synoza.oos.migrate.utils.ObjectOperateUtil;
import cn.synoza.oos.migrate.utils.ScanUtils;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AtmosScanner implements Program {
	private static final Log log = LogFactory.getLog(AtmosScanner.class);
	/**
	 * Values accepted by the mode option; any other value starts no work, and exec still blocks
	 * afterwards.
	 */
	private static final String MODE_COPY_BUCKET = "copyBucket";
	private static final String MODE_LIST_DIRECTORY = "listDirectory";
	private static final String MODE_LIST_LOG_DIRECTORY = "listLogDirectory";
	private static final String MODE_LIST_DIRECTORY_OBJECT = "listDirectoryObject";
	/**
	 * Construction time; the Ganglia reporter measures its first interval from here, so that
	 * interval also covers argument parsing and AK/SK loading.
	 */
	final long startTime = System.currentTimeMillis();
	long endTime = -1L;

	public static void main(String[] args) throws Exception {
		new AtmosScanner().exec(args);
	}

	@Override
	public String usage() {
		return null;
	}

	@Override
	public void exec(String[] args) throws Exception {
		// Argument errors print the reason and end the process with status -1 before the AK/SK
		// file is read.
		try {
			decodeArgs(args);
		} catch (Exception e) {
			System.out.println("exit." + e.getMessage());
			log.error("exit." + e.getMessage(), e);
			System.exit(-1);
		}

		// Loaded in every mode; each pair carries a source and a target key, and every loop below
		// starts from currentAkskPos.
		akSkInfos = ScanUtils.loadAksk(akskFilePath, akskSpliter);
		if (MODE_COPY_BUCKET.equals(mode)) {
			// The rename file must be loaded before createBuckets, which looks names up in
			// bucketRenameMap.
			ScanUtils.loadBucketRenameConfig(bucketRenameMap,
					bucketRenameFilePath);
			// Runs on the calling thread, while the other modes start background threads and
			// return at once.
			createBuckets();
		} else if (MODE_LIST_DIRECTORY.equals(mode)) {
			loadDirectory();
		} else if (MODE_LIST_LOG_DIRECTORY.equals(mode)) {
			loadLogDirectory();
		} else if (MODE_LIST_DIRECTORY_OBJECT.equals(mode)) {
			loadDirectoryObject();
			startSpeed();
			startGangLia();
		}
		// A thread joining itself waits for its own end, so this blocks indefinitely and the
		// process stops only through System.exit or from outside.
		Thread.currentThread().join();
	}

	private void createBuckets() throws IOException {
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateStr = formater.format(new Date());
		FileLogUtil successBucketFileLogger = new FileLogUtil(logFolder,
				"successBucketLog_" + dateStr + ".txt", true);
		FileLogUtil failBucketFileLogger = new FileLogUtil(logFolder,
				"errorBucketLog_" + dateStr + ".txt", true);
		try {
			// Starts at currentAkskPos and advances it after each pair, so the field names the
			// next pair not yet finished.
			for (int i = currentAkskPos; i < akSkInfos.size(); i++) {
				AkSkInfo akskInfo = akSkInfos.get(i).source;
				AkSkInfo targetAkskInfo = akSkInfos.get(i).target;
				log.info("begin scan ak:" + akskInfo.getAk());
				int bucketCount = disposeAkCreateBucket(akskInfo,
						targetAkskInfo, successBucketFileLogger,
						failBucketFileLogger);
				log.info("finish scan ak:" + akskInfo.getAk()
						+ " success scan " + bucketCount + " buckets.");
				currentAkskPos++;
			}
			log.info("all bucket scan finish.");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.exit(0);
		}

	}

	/**
	 * Lists the pools the source key can reach and makes sure a bucket with the derived name
	 * exists on the target. Returns the number of pools handled; a pool whose creation fails on
	 * every attempt goes to the error log and is still counted.
	 */
	private int disposeAkCreateBucket(AkSkInfo sourceAkskInfo,
			AkSkInfo targetAkskInfo, FileLogUtil successBucketFileLogger,
			FileLogUtil failBucketFileLogger) throws IOException {
		List<ListDirectoryResponse.DirectoryEntry> buckets = getAllMyPools(sourceAkskInfo);
		if (buckets.isEmpty()) {
			log.info("ak:" + sourceAkskInfo.getAk() + " bucketCount:" + 0);
			return 0;
		}
		int copyBucketCount = 0;
		log.info("ak:" + sourceAkskInfo.getAk() + " bucketCount:"
				+ buckets.size());
		for (ListDirectoryResponse.DirectoryEntry bucket : buckets) {
			log.info("begin create bucket:" + bucket.getFileName());
			// The target name comes from the source AK and pool name; the rename map is keyed by
			// this derived name, not by the pool name.
			String targetBucket = MiniUtils.getBucketName(
					sourceAkskInfo.getAk(), bucket.getFileName());
			if (bucketRenameMap.containsKey(targetBucket)) {
				targetBucket = bucketRenameMap.get(targetBucket);
			}
			// i runs from 0 to bucketCopyRetryTimes inclusive, so a value of 2 allows three
			// attempts, each on a new connection.
			for (int i = 0; i <= MigrateConfig.bucketCopyRetryTimes; i++) {
				try {
					AWSAuthConnection targetConnection = AWSAuthConnection
							.createNewConnection(targetEndpoint,
									targetAkskInfo.getAk(),
									targetAkskInfo.getSk());
					// An existing bucket counts as success and is tagged bucketExisted, so a rerun
					// over the same keys does not fail on earlier work.
					if (targetConnection.checkBucketExists(targetBucket)) {
						log.info("bucket existed. bucket:" + targetBucket);
						successBucketFileLogger.writeLine(sourceAkskInfo
								.getAk()
								+ " "
								+ bucket.getFileName()
								+ " "
								+ targetBucket + " bucketExisted");
					} else {
						BucketOperateUtil.putBucket(targetConnection,
								targetAkskInfo.getAk(), targetBucket, "private",
								System.currentTimeMillis(), true);
						successBucketFileLogger.writeLine(sourceAkskInfo
								.getAk()
								+ " "
								+ bucket.getFileName()
								+ " "
								+ targetBucket);
					}
					break;
				} catch (Exception e) {
					// Only the last attempt logs and records the failure; earlier exceptions go
					// straight to the next attempt.
					if (i == MigrateConfig.bucketCopyRetryTimes) {
						log.error("bucketCreateFail. " + sourceAkskInfo.getAk()
								+ " " + bucket.getFileName() + " "
								+ targetBucket + " " + e.getMessage());
						log.error(e.getMessage(), e);
						failBucketFileLogger.writeLine(sourceAkskInfo.getAk()
								+ " " + bucket.getFileName() + " "
								+ targetBucket + " " + e.getMessage());
					} else {
						continue;
					}
				}
			}

			copyBucketCount++;
		}
		return copyBucketCount;
	}

	private String akskFilePath;
	private String bucketRenameFilePath;
	private String sourceEndpoints;
	private String targetEndpoint;
	/**
	 * Default separator for the AK/SK file; decodeArgs sets it again with the same default.
	 */
	private String akskSpliter = ":";
	private String logFolder;
	private String mode;
	/**
	 * Index of the next AK/SK pair to process, static and advanced by whichever scanner loop runs.
	 */
	private static int currentAkskPos = 0;
	private static List<AkSkInfoPair> akSkInfos = new ArrayList<AkSkInfoPair>();
	/**
	 * Page size for folder listings in the two directory modes; replaced by the listKeyCount
	 * option, default 1.
	 */
	private static int listKeyCount = 1;

	/**
	 * Every 10 seconds logs totals and rates. The byte rate uses the measured interval: 5,242,880
	 * new bytes over 10,000 ms gives 5242880*1000/10000/1024 = 512 kb/s. The record rate divides
	 * the new count by a fixed 10, so 250 new entries show as 25 r/s.
	 */
	public void startSpeed() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				long preLength = 0;
				long preCount = 0;
				long preTime = System.currentTimeMillis();
				while (true) {
					try {
						// An interrupt only cuts the wait short; the loop carries on.
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
					}
					long end = System.currentTimeMillis();
					long timeMillis = end - preTime;
					// Guards the division below against a zero interval.
					if (timeMillis == 0) {
						continue;
					}
					preTime = end;
					long currentLength = scannedLength.get();
					long currentCount = scannedCount.get();
					long spCount = (currentCount - preCount) / 10;
					preCount = currentCount;
					long sp = (currentLength - preLength) * 1000 / timeMillis
							/ 1024;
					preLength = currentLength;
					log.info("speed: totalLen:" + scannedLength.get() / 1024
							/ 1024 + "MB totalCount:" + scannedCount.get()
							+ " avgSpeed:" + sp + "kb/s " + spCount
							+ "r/s threadCount:" + threadCount);
				}
			}
		});
		t.setName("printspeed");
		t.start();
	}

	/**
	 * Sends scanned entries per second, averaged over each five-minute interval, as
	 * CurrentAtmosScanSpeed; does nothing when MigrateConfig.enableGanglia is false.
	 */
	public void startGangLia() {
		if (!MigrateConfig.enableGanglia) {
			log.info("ganglia not enabled.");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				long lastTimeScanCount = 0;
				long lastTime = startTime;
				while (true) {
					try {
						Thread.sleep(5 * 60 * 1000);
						long poroidScanCout = scannedCount.get()
								- lastTimeScanCount;
						lastTimeScanCount += poroidScanCout;
						long end = System.currentTimeMillis();
						long timeMillis = end - lastTime;
						lastTime = end;

						// Example: 30,000 new entries over 300,000 ms gives 30000*1000/300000 =
						// 100; integer division drops any fraction.
						long sp = (poroidScanCout * 1000) / timeMillis;
						GangliaPlugin
								.sendToGanglia("CurrentAtmosScanSpeed", String
										.valueOf(sp), "int32", "num",
										"OOS_MIGRATE_SCANNER_STATICS",
										"\"current migrate speed kb\"");
					} catch (Throwable e) {
						// Catching Throwable keeps the reporter looping after a failed send or an
						// interrupted sleep.
						log.error(e.getMessage(), e);
					}
				}
			}
		}.start();
	}

	/**
	 * Walks the AK/SK pairs on a thread named scanner. Each disposeAkListDirectory call only
	 * starts per-pool threads and returns, so the finish lines logged here can come before any
	 * pool listing ends.
	 */
	private void loadDirectory() {
		Thread thread = new Thread(new Runnable() {

			public void run() {
				try {
					for (int i = currentAkskPos; i < akSkInfos.size(); i++) {
						AkSkInfo akskInfo = akSkInfos.get(i).source;
						AkSkInfo targetAkskInfo = akSkInfos.get(i).target;
						log.info("begin scan ak:" + akskInfo.getAk());
						int bucketCount = disposeAkListDirectory(akskInfo,
								targetAkskInfo);
						log.info("finish scan ak:" + akskInfo.getAk()
								+ " success scan " + bucketCount + " buckets.");
						currentAkskPos++;
					}
					log.info("all bucket scan finish.");
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// Ends the JVM with status 0, taking any running pool threads with it.
					System.exit(0);
				}
			}

		});
		thread.setName("scanner");
		thread.start();
	}

	/**
	 * Same driver as loadDirectory, but each pool is walked three levels deep through
	 * disposeAkListLogDirectory.
	 */
	private void loadLogDirectory() {
		Thread thread = new Thread(new Runnable() {

			public void run() {
				try {
					for (int i = currentAkskPos; i < akSkInfos.size(); i++) {
						AkSkInfo akskInfo = akSkInfos.get(i).source;
						AkSkInfo targetAkskInfo = akSkInfos.get(i).target;
						log.info("begin scan ak:" + akskInfo.getAk());
						int bucketCount = disposeAkListLogDirectory(akskInfo,
								targetAkskInfo);
						log.info("finish scan ak:" + akskInfo.getAk()
								+ " success scan " + bucketCount + " buckets.");
						currentAkskPos++;
					}
					log.info("all bucket scan finish.");
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					System.exit(0);
				}
			}

		});
		thread.setName("scanner");
		thread.start();
	}

	/**
	 * Starts one thread per pool and returns the pool count at once, without waiting. Each thread
	 * writes a line per third-level folder as ak pool d1 d2/d3, so folder a/b/c appears as the
	 * fields a and b/c.
	 */
	private int disposeAkListLogDirectory(AkSkInfo sourceAkskInfo,
			AkSkInfo targetAkskInfo) throws IOException {
		int copyBucketCount = 0;
		List<ListDirectoryResponse.DirectoryEntry> pools = getAllMyPools(sourceAkskInfo);
		log.info("ak:" + sourceAkskInfo.getAk() + " poolCount:" + pools.size());
		if (pools.isEmpty()) {
			return copyBucketCount;
		}
		for (ListDirectoryResponse.DirectoryEntry bucket : pools) {
			copyBucketCount++;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					log.info("begin scan bucket:" + bucket.getFileName());
					FileLogUtil logFile = null;
					FileLogUtil logIgnoreFile = null;
					try {
						String logFileName = "atmos_direcotry_"
								+ sourceAkskInfo.getAk() + "_"
								+ bucket.getFileName();
						String logFileIgnoreName = "atmos_direcotry_ignorefile_"
								+ sourceAkskInfo.getAk() + "_"
								+ bucket.getFileName();
						// Only when the AK holds a slash after its first character, the part after
						// that slash replaces it in the names; e.g. AK ns/u1 with pool p1 gives
						// atmos_direcotry_u1_p1_ plus a yyyyMMddHHmmss stamp and .log.
						if (sourceAkskInfo.getAk().indexOf("/") > 0) {
							logFileName = "atmos_direcotry_"
									+ sourceAkskInfo.getAk().substring(
											sourceAkskInfo.getAk().indexOf("/") + 1)
									+ "_" + bucket.getFileName();
							logFileIgnoreName = "atmos_direcotry_ignorefile_"
									+ sourceAkskInfo.getAk().substring(
											sourceAkskInfo.getAk().indexOf("/") + 1)
									+ "_" + bucket.getFileName();
						}
						SimpleDateFormat formater = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						String timeStr = formater.format(new Date());
						logFile = new FileLogUtil(logFolder, logFileName + "_"
								+ timeStr + ".log", true);
						logIgnoreFile = new FileLogUtil(logFolder,
								logFileIgnoreName + "_" + timeStr + ".log", true);
						// Top-level folders; getFolderList sends every non-folder entry met at any
						// level to the ignore log instead.
						List<String> directorys1st = getFolderList(
								sourceAkskInfo, bucket.getFileName(), "",
								listKeyCount, logIgnoreFile);
						log.info("ak:" + sourceAkskInfo.getAk() + " pool:"
								+ bucket.getFileName() + " count:"
								+ directorys1st.size());
						String[] directorysArray = new String[directorys1st
								.size()];
						directorys1st.toArray(directorysArray);
						// Sorting fixes the order of log lines, by folder name at each level.
						Arrays.sort(directorysArray);
						for (String d1 : directorysArray) {
							List<String> directorys2st = getFolderList(
									sourceAkskInfo, bucket.getFileName(), d1,
									listKeyCount, logIgnoreFile);
							log.info("ak:" + sourceAkskInfo.getAk() + " pool:"
									+ bucket.getFileName() + " d1:" + d1
									+ " count:" + directorys2st.size());
							String[] directorysArray2st = new String[directorys2st
									.size()];
							directorys2st.toArray(directorysArray2st);
							Arrays.sort(directorysArray2st);
							for (String d2 : directorysArray2st) {
								List<String> directorys3st = getFolderList(
										sourceAkskInfo, bucket.getFileName(),
										d1 + "/" + d2, listKeyCount,
										logIgnoreFile);
								log.info("ak:" + sourceAkskInfo.getAk()
										+ " pool:" + bucket.getFileName()
										+ " d:" + d1 + "/" + d2 + " count:"
										+ directorys3st.size());
								String[] directorysArray3st = new String[directorys3st
										.size()];
								directorys3st.toArray(directorysArray3st);
								Arrays.sort(directorysArray3st);
								for (String d3 : directorysArray3st) {
									writeDirectoryToLog(sourceAkskInfo,
											bucket.getFileName(), logFile, d1,
											d2 + "/" + d3);
								}
							}
						}
						// The finishscan. trailer marks the log as complete; on failure listfail.
						// is written instead, and either one stops the reader in
						// loadDirectoryObject.
						logFile.writeLine("finishscan.");
						logFile.close();
						logIgnoreFile.close();
						log.info("finish scan bucket:" + bucket.getFileName());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						// Errors while closing are swallowed so the failure is still logged below.
						try {
							if (logFile != null) {
								logFile.writeLine("listfail.");
								logFile.close();
							}
							if (logIgnoreFile != null)
								logIgnoreFile.close();
						} catch (IOException e1) {
						}
						log.error("ak:" + sourceAkskInfo.getAk() + " bucket:"
								+ bucket + " scan fail.");
					}

				}
			});
			t.start();
		}
		return copyBucketCount;
	}

	/**
	 * Two-level form of disposeAkListLogDirectory: one thread per pool, one line per second-level
	 * folder as ak pool d1 d2.
	 */
	private int disposeAkListDirectory(AkSkInfo sourceAkskInfo,
			AkSkInfo targetAkskInfo) throws IOException {
		int copyBucketCount = 0;
		List<ListDirectoryResponse.DirectoryEntry> pools = getAllMyPools(sourceAkskInfo);
		log.info("ak:" + sourceAkskInfo.getAk() + " poolCount:" + pools.size());
		if (pools.isEmpty()) {
			return copyBucketCount;
		}
		for (ListDirectoryResponse.DirectoryEntry bucket : pools) {
			copyBucketCount++;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					log.info("begin scan bucket:" + bucket.getFileName());
					FileLogUtil logFile = null;
					FileLogUtil logIgnoreFile = null;
					try {
						String logFileName = "atmos_direcotry_"
								+ sourceAkskInfo.getAk() + "_"
								+ bucket.getFileName();
						String logFileIgnoreName = "atmos_direcotry_ignorefile_"
							+ sourceAkskInfo.getAk() + "_"
							+ bucket.getFileName();
						if (sourceAkskInfo.getAk().indexOf("/") > 0) {
							logFileName = "atmos_direcotry_"
									+ sourceAkskInfo.getAk().substring(
											sourceAkskInfo.getAk().indexOf("/") + 1)
									+ "_" + bucket.getFileName();
							logFileIgnoreName = "atmos_direcotry_ignorefile_"
									+ sourceAkskInfo.getAk().substring(
											sourceAkskInfo.getAk().indexOf("/") + 1)
									+ "_" + bucket.getFileName();
						}
						SimpleDateFormat formater = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						String timeStr = formater.format(new Date());
						logFile = new FileLogUtil(logFolder, logFileName + "_"
								+ timeStr + ".log", true);
						logIgnoreFile = new FileLogUtil(logFolder,
								logFileIgnoreName + "_" + timeStr + ".log", true);
						List<String> directorys1st = getFolderList(
								sourceAkskInfo, bucket.getFileName(), "",
								listKeyCount, logIgnoreFile);
						log.info("ak:" + sourceAkskInfo.getAk() + " pool:"
								+ bucket.getFileName() + " count:"
								+ directorys1st.size());
						String[] directorysArray = new String[directorys1st
								.size()];
						directorys1st.toArray(directorysArray);
						Arrays.sort(directorysArray);
						for (String d1 : directorysArray) {
							List<String> directorys2st = getFolderList(
									sourceAkskInfo, bucket.getFileName(), d1,
									listKeyCount, logIgnoreFile);
							log.info("ak:" + sourceAkskInfo.getAk() + " pool:"
									+ bucket.getFileName() + " d1:" + d1
									+ " count:" + directorys2st.size());
							String[] directorysArray2st = new String[directorys2st
									.size()];
							directorys2st.toArray(directorysArray2st);
							Arrays.sort(directorysArray2st);
							for (String d2 : directorysArray2st) {
								writeDirectoryToLog(sourceAkskInfo,
										bucket.getFileName(), logFile, d1, d2);
							}
						}
						logFile.writeLine("finishscan.");
						logFile.close();
						logIgnoreFile.close();
						log.info("finish scan bucket:" + bucket.getFileName());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						try {
							if (logFile != null) {
								logFile.writeLine("listfail.");
								logFile.close();
							}
							if (logIgnoreFile != null)
								logIgnoreFile.close();
						} catch (IOException e1) {
						}
						log.error("ak:" + sourceAkskInfo.getAk() + " bucket:"
								+ bucket + " scan fail.");
					}

				}
			});
			t.start();
		}
		return copyBucketCount;
	}

	/**
	 * Writes one space-separated line; loadDirectoryObject splits such lines on single spaces and
	 * takes the first four fields as ak, pool, d1 and d2.
	 */
	public void writeDirectoryToLog(AkSkInfo sourceAkskInfo, String pool,
			FileLogUtil logFile, String d1, String d2) throws IOException {
		logFile.writeLine(sourceAkskInfo.getAk() + " " + pool + " " + d1 + " "
				+ d2);
	}

	/**
	 * Maximum pool size for the object executor; decodeArgs replaces it with the threadCount
	 * option, default 2000.
	 */
	static int threadCount = 1;

	private void loadDirectoryObject() {

		// One executor serves every folder log processed below, so tasks from consecutive logs can
		// overlap.
		final BlockingExecutor exec = new BlockingExecutor(0, threadCount, 1,
				10000, "mingrate-pool");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Maps each AK to its source key, taking only pairs from currentAkskPos on; a
					// repeated AK keeps the later pair. Tasks look keys up by the AK in each log
					// line.
					final HashMap<String, AkSkInfo> allAks = new HashMap<String, AkSkInfo>();
					for (int i = currentAkskPos; i < akSkInfos.size(); i++) {
						AkSkInfo akskInfo = akSkInfos.get(i).source;
						allAks.put(akskInfo.getAk(), akskInfo);
					}
					// Each pass takes one folder log from ReadAtmosLog.getNewLogFile and processes
					// it; the loop ends when that call returns null.
					while (true) {
						// The ignorefile logs beside the directory logs list files, not folders.
						String fileNameRegex = "atmos_direcotry_(?!ignorefile_).*";
						File logFolderFile = new File(logFolder);
						File atmosFolderFile = ReadAtmosLog.getNewLogFile(
								logFolderFile, fileNameRegex);
						if (atmosFolderFile == null) {
							log.info("all directory file scan finish.");
							break;
						}
						log.info("begin read folder log file:"
								+ atmosFolderFile.getName());
						// The output name swaps the prefix and keeps the rest of the input name:
						// atmos_direcotry_u1_p1_T1.log becomes atmos_objects_u1_p1_T1.log_T2.log,
						// with .result and .ignore siblings for failed folders and skipped
						// subfolders.
						String logFileName = atmosFolderFile.getName().replaceFirst
								("atmos_direcotry_",
										"atmos_objects_");
						SimpleDateFormat formater = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						String timeStr = formater.format(new Date());
						final FileLogUtil logFile = new FileLogUtil(logFolder,
								logFileName + "_" + timeStr + ".log", true);
						final FileLogUtil resultLogFile = new FileLogUtil(
								logFolder, logFileName + "_" + timeStr + ".log.result",
								true);
						final FileLogUtil ingoreLogFile = new FileLogUtil(
								logFolder, logFileName + "_" + timeStr + ".log.ignore",
								true);

						// Completion handshake: lineCount stays 0 while lines are submitted and
						// then becomes the task count. Each task bumps finishCount, and the thread
						// that sees finishCount equal to lineCount swaps it to -1 and closes the
						// three logs, so only one thread closes them.
						final AtomicInteger lineCount = new AtomicInteger(0);
						int i = 0;
						final AtomicInteger finishCount = new AtomicInteger(0);
						try (Scanner scanner = new Scanner(atmosFolderFile)) {
							while (scanner.hasNextLine()) {
								String line = scanner.nextLine();
								// A trailer line ends reading; any lines after it are not used.
								if ("finishscan.".equals(line)) {
									log.info("found finish line.end.fileName:"
											+ atmosFolderFile.getName());
									break;
								}
								if ("listfail.".equals(line)) {
									log.error("found fail line.end.fileName:"
											+ atmosFolderFile.getName());
									break;
								}
								final String[] fields = line.split(" ");
								// Short lines are skipped without counting toward the completion
								// total.
								if (fields.length < 4) {
									log.error("error line:" + line);
									continue;
								}
								i++;
								final String ak = fields[0];
								final String poolName = fields[1];
								final String d1 = fields[2];
								final String d2 = fields[3];

								exec.submit(new Runnable() {
									@Override
									public void run() {
										try {
											// In listLogDirectory logs d2 already holds two
											// levels, so a and b/c rebuild a/b/c.
											String folder = d1 + "/" +d2;
											AkSkInfo sourceAkskInfo = allAks
													.get(ak);
											List<ListDirectoryResponse.DirectoryEntry> files = new ArrayList<ListDirectoryResponse.DirectoryEntry>();
											// One entry per request; subfolders met here go to the
											// ignore log, not to the object log.
											files = getFileList(sourceAkskInfo,
													poolName, folder, 1,
													ingoreLogFile);
											log.info("ak:"
													+ ak
													+ " pool:"
													+ poolName
													+ " folder:"
													+ folder
													+ " fileCount:"
													+ files.size());
											// The TreeSet writes entries in their natural order,
											// and entries that compare equal are written once.
											TreeSet<ListDirectoryResponse.DirectoryEntry> orderdFiles = new TreeSet<ListDirectoryResponse.DirectoryEntry>();
											orderdFiles.addAll(files);
											Iterator<ListDirectoryResponse.DirectoryEntry> it = orderdFiles
													.iterator();
											while (it.hasNext()) {
												ListDirectoryResponse.DirectoryEntry entry = it
														.next();
												writeFileToLog(sourceAkskInfo,
														poolName, folder,
														logFile, null, entry);
											}

										} catch (Throwable e) {
											// A failure in one folder goes to the result log as ak
											// pool d1 d2 fail.<message>; only a failure to write
											// that line stops the process.
											log.error(
													e.getMessage(),
													e);
											try {
												resultLogFile
														.writeLine(ak
																+ " "
																+ poolName
																+ " "
																+ d1
																+ " "
																+ d2
																+ " fail."
																+ e.getMessage());
											} catch (IOException e1) {
												log.error(
														"exit."
																+ e.getMessage(),
														e);
												System.exit(0);
											}
										} finally {
											// Runs for every finished task, failed or not, so the
											// completion count can reach the number submitted.
											finishCount.incrementAndGet();
											if (finishCount.compareAndSet(lineCount
													.get(), -1)) {
												try {
													logFile.writeLine("finishscan.");
													log.info("finishscan:"
															+ atmosFolderFile
																	.getName());
													logFile.close();
													resultLogFile.close();
													ingoreLogFile.close();
												} catch (IOException e) {
													log.error(e.getMessage(),
															e);
												}
											}
										}
									}
								});

							}
						}

						// Set only after all lines are submitted. The check below closes the logs
						// when every task has already finished, or when none was submitted (0
						// equals 0).
						lineCount.set(i);
						if (finishCount.compareAndSet(lineCount.get(), -1)) {
							try {
								logFile.writeLine("finishscan.");
								logFile.close();
								resultLogFile.close();
								ingoreLogFile.close();
							} catch (IOException e3) {
								log.error(e3.getMessage(), e3);
							}
						}
						// The next folder log is read without waiting for this file's tasks.
						log.info("finish read folder log file:"
								+ atmosFolderFile.getName() + " lineCount:"
								+ lineCount);

					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					System.exit(0);
				}
			}

		});
		thread.setName("scanner");
		thread.start();
	}

	/**
	 * Writes one object line: ak, pool, folder, name, ctime, size, token, one more system metadata
	 * value and the object ID, space-separated; a null token or missing value prints as null. Each
	 * call adds one to scannedCount, including calls from getFolderList that write to an ignore
	 * log.
	 */
	public void writeFileToLog(AkSkInfo sourceAkskInfo, String poolName,
			String folder, FileLogUtil fileLog, String token,
			ListDirectoryResponse.DirectoryEntry d) throws IOException {
		HashMap<String, String> systemMetaMap = d.getSystemMetadataMap();
		String ctime = systemMetaMap.get("ctime");
		String length = systemMetaMap.get("size");
		String line = sourceAkskInfo.getAk() + " " + poolName + " " + folder
				+ " " + d.getFileName() + " " + ctime + " " + length + " "
				+ token + " " + systemMetaMap.get("") + " " + d.getObjectID();
		log.info("object " + line);
		fileLog.writeLine(line);
		scannedCount.getAndIncrement();
		// A size that is missing or not a number leaves scannedLength unchanged; the line is still
		// written and counted.
		try {
			if (length != null)
				scannedLength.addAndGet(Long.parseLong(length));
		} catch (Exception e) {
		}
	}

	/**
	 * Totals shared by all scanning threads and read by both reporters; atomic because many
	 * executor tasks add to them at once.
	 */
	static AtomicLong scannedLength = new AtomicLong();
	static AtomicLong scannedCount = new AtomicLong();

	/**
	 * Pages through the root listing 20 entries at a time until the token is null or empty. It
	 * then keeps only directories that isMyPool accepts, filtering the whole accumulated list
	 * once.
	 */
	public List<ListDirectoryResponse.DirectoryEntry> getAllMyPools(
			AkSkInfo sourceAkskInfo) throws IOException {
		List<ListDirectoryResponse.DirectoryEntry> buckets = new ArrayList<ListDirectoryResponse.DirectoryEntry>();
		String token = "";
		while (true) {
			ListDirectoryResponse listAllMyBucketsResponse = null;
			// Each page gets objectCopyRetryTimes + 1 attempts; a response without a directory
			// list is retried too, and if the last attempt still has none the IOException below is
			// thrown.
			for (int i = 0; i <= MigrateConfig.objectCopyRetryTimes; i++) {
				try {
					listAllMyBucketsResponse = ObjectOperateUtil
							.listObjectFromAtmos(getSourceEndPoint(),
									sourceAkskInfo.getAk(),
									sourceAkskInfo.getSk(), "", 20, token,
									false);
					if (listAllMyBucketsResponse.getDirectoryList() != null)
						break;
				} catch (Exception e) {
					if (i == MigrateConfig.objectCopyRetryTimes) {
						log.error(e.getMessage(), e);
						throw new IOException(e);
					} else {
						continue;
					}
				}
			}
			if (listAllMyBucketsResponse.getDirectoryList() == null)
				throw new IOException("list pools fail.");
			buckets.addAll(listAllMyBucketsResponse.getDirectoryList());
			token = listAllMyBucketsResponse.getToken();
			if (token == null || token.length() <= 0) {
				Iterator<ListDirectoryResponse.DirectoryEntry> it = buckets
						.iterator();
				while (it.hasNext()) {
					ListDirectoryResponse.DirectoryEntry entry = it.next();
					if (!entry.isDirectory()) {
						it.remove();
					} else if (!isMyPool(sourceAkskInfo, entry)) {
						it.remove();
					} else {
						log.info("found Pool:" + entry.getFileName());
					}
				}
				break;
			}
		}
		return buckets;
	}

	/**
	 * Lists one entry of the pool with the source key; an HTTP 403 (Forbidden) means the key may
	 * not read it, and any other status counts as its own. Exceptions are retried
	 * objectCopyRetryTimes more times, and the last one is wrapped in an IOException.
	 */
	private boolean isMyPool(AkSkInfo sourceAkskInfo,
			ListDirectoryResponse.DirectoryEntry bucket) throws IOException {
		for (int i = 0; i <= MigrateConfig.objectCopyRetryTimes; i++) {
			try {
				ListDirectoryResponse resp = ObjectOperateUtil
						.listObjectFromAtmos(getSourceEndPoint(),
								sourceAkskInfo.getAk(), sourceAkskInfo.getSk(),
								bucket.getFileName(), 1, "", false);
				if (resp.connection.getResponseCode() == 403)
					return false;
				return true;
			} catch (Exception e) {
				if (i == MigrateConfig.objectCopyRetryTimes) {
					log.error(e.getMessage(), e);
					throw new IOException(e);
				}
			}
		}
		// Reached only when the loop body never runs, for example when objectCopyRetryTimes is
		// negative.
		throw new IOException("error");
	}

	/**
	 * Chosen on each call, so the pages and retries of one listing may go to different endpoints.
	 * A single endpoint is returned as given; from a list such as e1, e2 a random entry is
	 * returned trimmed.
	 */
	public String getSourceEndPoint() {
		String[] endPoints = sourceEndpoints.split(",");
		if (endPoints.length == 1) {
			return sourceEndpoints;
		} else {
			int pos = ThreadLocalRandom.current().nextInt(endPoints.length);
			return endPoints[pos].trim();
		}
	}

	/**
	 * Pages through pool/folder (just the pool when folder is empty) until the token is null or
	 * empty, collecting files; every other entry goes to the ignore log as ak pool folder name.
	 */
	private List<ListDirectoryResponse.DirectoryEntry> getFileList(
			AkSkInfo sourceAkskInfo, String poolName, String folder, int count,
			FileLogUtil ingoreLogFile) throws IOException {
		List<ListDirectoryResponse.DirectoryEntry> fileList = new ArrayList<ListDirectoryResponse.DirectoryEntry>();
		ListDirectoryResponse listResponse = null;
		String token = "";
		do {
			String path = poolName;
			if (folder != null && folder.length() > 0) {
				path = path + "/" + folder;
			}
			// Passing the previous response lets getEntryList log that response's status if the
			// next request fails.
			listResponse = getEntryList(sourceAkskInfo, count,
					listResponse, token, path);
			List<ListDirectoryResponse.DirectoryEntry> ds = listResponse
					.getDirectoryList();
			token = listResponse.getToken();
			for (ListDirectoryResponse.DirectoryEntry d : ds) {
				if (d.isFile()) {
					log.info("poolName:" + poolName + " fodler:" + folder
							+ " file:" + d.getFileName());
					fileList.add(d);
				} else {
					log.warn("ignore folder:" + folder + "/" + d.getFileName());
					writeDirectoryToLog(sourceAkskInfo, poolName,
							ingoreLogFile, folder, d.getFileName());
				}
			}
		} while (token != null && token.length() > 0);

		return fileList;
	}

	/**
	 * Counterpart of getFileList: returns the names of subfolders and writes every other entry to
	 * the ignore log through writeFileToLog, which also adds it to scannedCount.
	 */
	private List<String> getFolderList(AkSkInfo sourceAkskInfo,
			String poolName, String folder, int count, FileLogUtil logIgnoreFile)
			throws IOException {
		List<String> directoryList = new ArrayList<String>();
		ListDirectoryResponse listResponse = null;
		String token = "";
		do {
			String path = poolName;
			if (folder != null && folder.length() > 0) {
				path = path + "/" + folder;
			}
			listResponse = getEntryList(sourceAkskInfo, count,
					listResponse, token, path);
			List<ListDirectoryResponse.DirectoryEntry> ds = listResponse
					.getDirectoryList();
			token = listResponse.getToken();
			for (ListDirectoryResponse.DirectoryEntry d : ds) {
				if (d.isDirectory()) {
					log.info("poolName:" + poolName + " fodler:" + folder
							+ " directory:" + d.getFileName());
					directoryList.add(d.getFileName());
				}else{
					writeFileToLog(sourceAkskInfo, poolName, folder, logIgnoreFile, null,
							d);
				}
			}
		} while (token != null && token.length() > 0);

		return directoryList;
	}

	/**
	 * Repeats the listing until a response carries a directory list, with no attempt limit or
	 * pause. The listResponse argument only supplies the status code for the error log. On return
	 * the directory list is therefore non-null, which callers iterate without checking.
	 */
	public ListDirectoryResponse getEntryList(AkSkInfo sourceAkskInfo,
			int count, ListDirectoryResponse listResponse,
			String token, String path) throws IOException {
		while (true)
			try {
				listResponse = ObjectOperateUtil
						.listObjectFromAtmos(getSourceEndPoint(),
								sourceAkskInfo.getAk(), sourceAkskInfo.getSk(),
								path, count, token, true);
				if (listResponse.getDirectoryList() != null)
					break;
			} catch (Exception e) {
				if (listResponse != null) {
					log.error("listAllMyBucketsResponseCode:"
							+ listResponse.connection
									.getResponseCode());
				}
				log.error("listfail.retry. ak:" + sourceAkskInfo.getAk()
						+ " path:" + path + " token:" + token + " error:"
						+ e.getMessage(), e);
			}
		return listResponse;
	}

	/**
	 * Reads options through GetOpt; threadCount defaults to 2000, and listKeyCount keeps its
	 * current value (1) when absent. checkArgs runs last, so values are logged before validation
	 * rejects them.
	 */
	private void decodeArgs(String[] args) throws Exception {
		GetOpt opts = new GetOpt(
				"[mode]:[sourceEndPoint]:[targetEndPoint]:[akskFile]:[akskSpliter]:[logFolder]:[bucketRenameFile]:[threadCount]:[listKeyCount]:",
				args);
		mode = opts.getOpt("mode");
		sourceEndpoints = opts.getOpt("sourceEndPoint");
		targetEndpoint = opts.getOpt("targetEndPoint");
		akskFilePath = opts.getOpt("akskFile");
		akskSpliter = opts.getOpt("akskSpliter", ":");
		logFolder = opts.getOpt("logFolder");
		bucketRenameFilePath = opts.getOpt("bucketRenameFile");
		threadCount = opts.getInt("threadCount", 2000);
		listKeyCount = opts.getInt("listKeyCount", listKeyCount);
		log.info("param mode:" + mode);
		log.info("param sourceEndpoint:" + sourceEndpoints);
		log.info("param targetEndpoint:" + targetEndpoint);
		log.info("param akskFilePath:" + akskFilePath);
		log.info("param akskSpliter:" + akskSpliter);
		log.info("param bucketRenameFilePath:" + bucketRenameFilePath);
		log.info("param threadCount:" + threadCount);
		log.info("param listKeyCount:" + listKeyCount);
		checkArgs();
	}

	/**
	 * Requires an existing akskFile plus a non-empty logFolder and sourceEndPoint; targetEndPoint
	 * is required only in copyBucket mode. Only the akskFile path is trimmed.
	 */
	private void checkArgs() throws Exception {
		if (akskFilePath == null || akskFilePath.trim().length() == 0) {
			throw new Exception("parameter akskFile cannot empty.");
		}
		akskFilePath = akskFilePath.trim();
		File akskFile = new File(akskFilePath);
		if (!akskFile.exists()) {
			throw new Exception("aksk file not found. path:" + akskFilePath);
		}
		if (logFolder == null || logFolder.trim().length() == 0) {
			throw new Exception("need logFolder. path:" + logFolder);
		}
		// A logFolder not starting with / is resolved against user.dir, so logs becomes
		// <user.dir>/logs.
		if (!logFolder.startsWith("/")) {
			logFolder = System.getProperty("user.dir") + File.separator
					+ logFolder;
		}
		log.info("param logFolder:" + logFolder);
		if (sourceEndpoints == null || sourceEndpoints.trim().length() == 0) {
			throw new Exception("parameter sourceEndPoint cannot empty.");
		}
		if (MODE_COPY_BUCKET.equals(mode)) {
			if (targetEndpoint == null || targetEndpoint.trim().length() == 0) {
				throw new Exception("parameter targetEndPoint cannot empty.");
			}
		}
	}

	/**
	 * Maps derived target bucket names to replacement names; filled only in copyBucket mode.
	 */
	private static HashMap<String, String> bucketRenameMap = new HashMap<String, String>();

}
