/*
 * Copies the stored data of objects from one ostor cluster to another, then repoints the HBase
 * metadata at the target cluster and deletes the source copy. `exec` checks the arguments and
 * opens the result files, config and status thread. It then feeds one `MoveObjectThread` per key
 * into a `BlockingExecutor` from one of five sources: a single key, a key file, a bucket listing,
 * a bucket-name file or a scan of the source ostor's object table. Each task copies bytes with an
 * MD5 check against the etag and updates the metadata tables with two-attempt check-and-put. On
 * failure it rolls back what it changed. The workers, the producer loop, the status thread and the
 * config listener share the atomic counters, `marker`, `inPeriod` and `config`.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.BaseException;
import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.conf.StorageClassConfig;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.node.ZKNode;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.ostor.OstorClient;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.server.log.BucketLog;
import cn.synoza.oos.server.storage.Storage;

import cn.synoza.oos.migrate.utils.MD5DigestCalculatingInputStream;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import common.tuple.Pair;
import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;
import common.util.HexUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveObjectToOtherOstorTool implements Program {

	static {
		// Static initialisers run in source order, so this property is set before the logger field
		// below is created.
		System.setProperty("log4j.log.app", "tools");
	} 
	private static final Log log = LogFactory.getLog(MoveObjectToOtherOstorTool.class);
	/**
	 * Formats only today's date; `checkPeriod` appends the configured clock times to it before
	 * parsing.
	 */
	private static final SimpleDateFormat PREDATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * `SimpleDateFormat` is not thread-safe, so each worker or status thread gets its own instance
	 * for timestamps and parsing.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATAFORMATE_LOCAL = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		}
	};
	/**
	 * The attributes/values column is used for the objects and objectsMeta tables; the fy/v pair
	 * below is used for the MD5, upload and initial-upload tables.
	 */
	private static final byte[] familyName1 = Bytes.toBytes("attributes");
	private static final byte[] columnName1 = Bytes.toBytes("values");
	private static final byte[] familyName = Bytes.toBytes("fy");
	private static final byte[] columnName = Bytes.toBytes("v");
	private static final String UPLOAD_TABLE_NAME = "oos-upload";
	private static final String INITIALUPLOADMD5_TABLE_NAME = "oos-initialUploadMD5";
	private static final String INITIALUPLOAD_TABLE_NAME = "oos-initialUpload";
	private static final String INITIALUPLOADMETA_TABLE_NAME = "oos-initialUploadMeta";
	/**
	 * Lower bound in milliseconds for `checkPeriodTime`; `Config.init` ignores smaller values read
	 * from the config file.
	 */
	private static final int MIN_TIME = 60000;
	private static final String CONFIG_FILE_NAME = "config.txt";
	private static final HBaseClient hbaseClient = HBaseClient.getInstance();
	/**
	 * Assigned only when the ostor table is scanned; it reads per-key metadata from the source
	 * cluster.
	 */
	private static cn.synoza.oos.ostor.hbase.HBaseClient ostorClient;
	/**
	 * Filled once at class load from the ZooKeeper children; `exec` rejects any from/to id that is
	 * not in this list.
	 */
	private static final List<String> ostorIds = new ArrayList<String>();
	private static final Configuration conf;
	/**
	 * One shared HBase connection; every table handle in this class comes from it and is closed
	 * after use.
	 */
	private static final HConnection connection;
	
	/**
	 * Written only by the status thread and read by the producer loops. It starts false, so a
	 * producer that reaches its wait loop before the first check sleeps at least one
	 * `checkPeriodTime`.
	 */
	private volatile boolean inPeriod = false;

	private BlockingExecutor executor = null;
	private String outFolder = null;
	private String monitorFolder = null;
	private Listener listener = null;
	private Config config = null;
	/**
	 * Resume point: the next key to list or the last key handed out. It is shown in statistics.txt
	 * and written to marker.txt when the run ends.
	 */
	private volatile String marker = "";
	/**
	 * Worker threads share these four writers: success, fail, skipped (ignore) and side failures
	 * such as source deletes and rollbacks (other).
	 */
	private FileWriterUtil successWriter = null;
	private FileWriterUtil failWriter = null;
	private FileWriterUtil ignoreWriter = null;
	private FileWriterUtil otherWriter = null;
	/**
	 * `moveObjectCount` counts tasks. `moveSize` counts bytes when a copy starts; the success and
	 * fail counters split those bytes by outcome.
	 */
	private AtomicLong moveObjectCount = new AtomicLong(0);
	private AtomicLong moveSize = new AtomicLong(0);
	private AtomicLong successCount = new AtomicLong(0);
	private AtomicLong successSize = new AtomicLong(0);
	private AtomicLong failCount = new AtomicLong(0);
	private AtomicLong failSize = new AtomicLong(0);
	private AtomicLong ignoreCount = new AtomicLong(0);

	static {
		try {
			// The cluster list is read once here and is not refreshed while the tool runs.
			DSyncService dsync = new DSyncService(OosHHZConfig.getQuorumServers(), OosHHZConfig.getSessionTimeout());
			ostorIds.addAll(dsync.listenOnChildrenNode(ZKNode.OSTOR_CLUSTER_PRE, null));
			conf = OstorHHZConfig.getConfig();
			// use default thread pool
			connection = HConnectionManager.createConnection(conf);
		} catch (IOException e) {
			// A failure here aborts class initialisation, so the tool cannot run without ZooKeeper
			// and HBase configuration.
			throw new RuntimeException(e);
		}
	}

	/**
	 * `exec` ends the JVM with status 0 on its normal path; -1 is used only for exceptions that
	 * escape `exec`.
	 */
	public static void main(String[] args) {
		try {
			new MoveObjectToOtherOstorTool().exec(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			System.exit(-1);
		}
		System.exit(0);
	}

	/**
	 * The five lines are the five invocation forms: single object, whole bucket with optional
	 * range, bucket file, object file and ostor table scan.
	 */
	public String usage() {

		return "bin/oos 100m moveObjectToOtherOstorTool \n" + "-bucket xx -object xx -fromOstorId xx -toOstorId xx "
				+ "-outFolder xx [-proxyBufferMaxSize xx] [-monitorFolder xx] \n"
				+ "-bucket xx -fromOstorId xx -toOstorId xx "
				+ "-outFolder xx [-prefix xx] [-startKey xx] [-stopKey xx] [-proxyBufferMaxSize xx] [-monitorFolder xx] \n"
				+ "-bucketFile xx -fromOstorId xx -toOstorId xx "
				+ "-outFolder xx [-proxyBufferMaxSize xx] [-monitorFolder xx] \n"
				+ "-bucket xx -objFile xx -fromOstorId xx -toOstorId xx -outFolder xx "
				+ "[-proxyBufferMaxSize xx] [-monitorFolder xx] \n"
				+ "-moveOstorTable -fromOstorId xx -toOstorId xx "
				+ "-outFolder xx [-prefix xx] [-startKey xx] [-stopKey xx] [-proxyBufferMaxSize xx] [-monitorFolder xx] \n";
	}

	public void exec(String[] args) throws Exception {

		// Names followed by ":" take a value. `moveOstorTable` has none and is read with `hasOpt`
		// as a flag.
		GetOpt opt = new GetOpt("[bucket]:[bucketFile]:[object]:[objFile]:[moveOstorTable]" + "[fromOstorId]:[toOstorId]:[prefix]:[startKey]:[stopKey]:"
				+ "[proxyBufferMaxSize]:[outFolder]:[monitorFolder]:", args);
		String bucketName = opt.getOpt("bucket");
		String bucketFileName = opt.getOpt("bucketFile");
		String objectName = opt.getOpt("object");
		String objFile = opt.getOpt("objFile");
		boolean moveOstorT = opt.hasOpt("moveOstorTable");
		String fromOstorId = opt.getOpt("fromOstorId");
		String toOstorId = opt.getOpt("toOstorId");
		String prefix = opt.getOpt("prefix");
		String startKey = opt.getOpt("startKey");
		String stopKey = opt.getOpt("stopKey");
		// Falls back to the server's configured buffer pool size; it is applied as a system
		// property before any `Storage` is created.
		long proxyBufferMaxSize = opt.getLong("proxyBufferMaxSize", OOSConfig.getBufferPoolMaxSize());
		outFolder = opt.getOpt("outFolder");
		monitorFolder = opt.getOpt("monitorFolder");

		try {
			// At least one source (bucket, bucket file or table scan) and both cluster ids are
			// required.
			if (((bucketName == null) && (bucketFileName == null) && !moveOstorT) || (fromOstorId == null) || (toOstorId == null)) {
				System.out.println(this.usage());
				throw new IllegalArgumentException("error arguments");
			}

			// Moving to the same cluster would copy onto the source keys and then delete them.
			if (fromOstorId.equals(toOstorId)) {
				throw new RuntimeException("param fromostorid and toostorid are same.");
			}

			if (!ostorIds.contains(fromOstorId) || !ostorIds.contains(toOstorId)) {
				throw new IllegalArgumentException("ostorId invalid");
			}

			// The result, marker and statistics files all go to this folder.
			if ((outFolder == null) || outFolder.isEmpty()) {
				throw new RuntimeException("outFolder invalid.");
			}

			// check out folder
			File out = new File(outFolder);
			// A missing folder is created; an existing path that is not a directory is rejected.
			if (!out.exists()) {
				out.mkdirs();
			} else if (!out.isDirectory()) {
				throw new RuntimeException("outFolder invalid.");
			}

			// The monitor folder is optional, but when given it must already exist because
			// config.txt is read from it.
			if (monitorFolder != null) {
				if (monitorFolder.isEmpty()) {
					throw new RuntimeException("monitorFolder invalid.");
				}

				File file = new File(monitorFolder);
				if (!file.exists() || !file.isDirectory()) {
					throw new RuntimeException("monitorFolder invalid.");
				}
			}

			// One timestamp for all four files of a run, e.g. success_<ms>_1.txt and
			// fail_<ms>_1.txt, so they can be matched up.
			long curTime = System.currentTimeMillis();
			successWriter = new FileWriterUtil(outFolder, "success_" + curTime + ".txt");
			failWriter = new FileWriterUtil(outFolder, "fail_" + curTime + ".txt");
			ignoreWriter = new FileWriterUtil(outFolder, "ignore_" + curTime + ".txt");
			otherWriter = new FileWriterUtil(outFolder, "other_" + curTime + ".txt");

			// set buffer size
			System.setProperty("bufferPool.maxSize", String.valueOf(proxyBufferMaxSize));

			// Reads monitorFolder/config.txt when present; otherwise defaults apply. It must run
			// before the writers' first `writeLine`, which reads `maxRowNum`.
			config = new Config();
			config.init();

			// The listener reloads config.txt while the move runs, so thread count, time window
			// and stop flag can be changed live.
			if (monitorFolder != null) {
				listener = new Listener();
				listener.start();
			}

			// The status thread refreshes `inPeriod` and statistics.txt once per `checkPeriodTime`
			// until `stopMove` is set or it is interrupted.
			Thread task = new Thread(new Runnable() {
				public void run() {
					listenStatus();
				}
			});
			task.start();

			// Core and maximum size both start at `threadNum`; `Listener.afterConfigInit` may
			// change them later.
			executor = new BlockingExecutor(config.threadNum, config.threadNum, 10000, 3000, "MoveObjectThread");
			try {
				if (bucketName != null && !bucketName.isEmpty()) {

					BucketMeta bucket = new BucketMeta(bucketName);
					// A missing bucket aborts this source before any task is queued.
					if (!hbaseClient.bucketSelect(bucket)) {
						throw new RuntimeException("bucket not exist. bucketName:" + bucketName);
					}

					if (objectName != null) {
						executor.execute(new MoveObjectThread(bucketName, objectName, fromOstorId, toOstorId));
					} else if (objFile != null && !objFile.isEmpty()) {
						File file = new File(objFile);
						if (!file.exists() || !file.isFile()) {
							throw new RuntimeException("object file invalid." + objFile);
						}
						try (BufferedReader reader = new BufferedReader(new FileReader(file));) {
							String line = null;
							while ((line = reader.readLine()) != null) {
								// When a stop is requested, the unread line is saved as the marker
								// so a later run knows where the list was left.
								if (config.stopMove) {
									marker = line;
									break;
								}
								// Blocks outside the configured time window, re-checking every
								// `checkPeriodTime`.
								while (!inPeriod && !config.stopMove) {
									try {
										Thread.sleep(config.checkPeriodTime);
									} catch (InterruptedException e) {
									}
								}
								executor.execute(new MoveObjectThread(bucketName, line, fromOstorId, toOstorId));
							}
						}
					} else {
						// Without an object or object file, the bucket's keys are listed,
						// optionally limited by prefix and start/stop key.
						moveBucket(bucketName, prefix, startKey, stopKey, fromOstorId, toOstorId);
					}
				} else if (bucketFileName != null && !bucketFileName.isEmpty()) {
					// One bucket name per line. Missing buckets are logged and skipped, and each
					// bucket is moved in full with no prefix or range.
					try (BufferedReader reader = new BufferedReader(new FileReader(new File(bucketFileName)));) {
						String curBucketName = null;
						while ((curBucketName = reader.readLine()) != null) {
							BucketMeta bucketCur = new BucketMeta(curBucketName);
							if (!hbaseClient.bucketSelect(bucketCur)) {
								log.error("bucket not exist. bucket:" + curBucketName);
								continue;
							}
							moveBucket(curBucketName, null, null, null, fromOstorId, toOstorId);
						}
					}
				} else if (moveOstorT) {
					moveOstorTable(fromOstorId, toOstorId, prefix, startKey, stopKey);
				} else {
					System.out.println(this.usage());
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				System.out.println(e.getMessage());
				System.out.println(this.usage());
			}

			// `shutdown` lets queued tasks finish; the loop waits for them so the totals printed
			// below are final.
			executor.shutdown();
			while (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS)) {
				Thread.sleep(1000);
			}

			// Interrupting ends the status thread's sleep, which makes it leave its loop.
			task.interrupt();
			if (listener != null) {
				listener.stop();
			}
			// A null marker, e.g. a bucket listing that reached its end, leaves marker.txt
			// unwritten.
			this.writeMarker(marker);
			System.out.println();
			System.out.println(this.getStatisticalInfo());
			System.out.println("done");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			System.out.println(this.usage());
		} finally {
			// Writers can be null when validation failed before they were created, so each is
			// checked.
			if (successWriter != null) {
				successWriter.close();
			}
			if (failWriter != null) {
				failWriter.close();
			}
			if (ignoreWriter != null) {
				ignoreWriter.close();
			}
			if (otherWriter != null) {
				otherWriter.close();
			}
		}
		System.exit(0);
	}

	/**
	 * Pages through the bucket 1000 keys at a time, starting after `startKey`, and queues every
	 * key. It stops after queuing `stopKey` itself, on `stopMove`, or at the last page.
	 */
	private void moveBucket(String bucketName, String prefix, String startKey, String stopKey, String fromOstorId, String toOstorId)
			throws Exception {
		// `marker` is both the listing cursor and the resume point reported in statistics and
		// marker.txt.
		marker = startKey;
		boolean interruptStop = false;
		while (!config.stopMove && !interruptStop) {
			// The time window is checked once per page, so a page that has started is queued in
			// full.
			while (!inPeriod && !config.stopMove) {
				try {
					Thread.sleep(config.checkPeriodTime);
				} catch (InterruptedException e) {
				}
			}
			ObjectListing ol = hbaseClient.objectList(bucketName, prefix, marker, null, 1000);
			List<S3ObjectSummary> S3ObjectSummarys = ol.getObjectSummaries();
			int i = 0;
			for (i = 0; i < S3ObjectSummarys.size(); i++) {
				String key = S3ObjectSummarys.get(i).getKey();
				executor.execute(new MoveObjectThread(bucketName, key, fromOstorId, toOstorId));
				// `stopKey` is inclusive: the matching key is queued before the loop stops.
				if (stopKey != null && stopKey.equals(key) || config.stopMove) {
					interruptStop = true;
					break;
				}
			}
			// Stopping mid-page makes the next unqueued key the marker. E.g. page keys a, b, c
			// with stopKey b gives i = 1 and marker c. Stopping on the last key of the page uses
			// the listing's next marker instead.
			if (interruptStop && (i < S3ObjectSummarys.size() - 1)) {
				marker = S3ObjectSummarys.get(i + 1).getKey();
			} else {
				marker = ol.getNextMarker();
			}

			// An untruncated listing was the last page, even if the stop conditions were never
			// met.
			if (!ol.isTruncated()) {
				break;
			}
		}
	}

	/**
	 * Scans the source cluster's object table row by row; each row key is an ostor key. The key's
	 * metadata gives the bucket and object, and the task is queued with that key so only the
	 * version stored under it is moved.
	 */
	private void moveOstorTable(String fromOstorId, String toOstorId, String prefix, String startKey, String stopKey)
			throws Exception {
		log.info("move ostor table.ostorId: " + fromOstorId);
		// valid bucket
		Set<String> validBucketSet = new HashSet<String>();
		Set<String> invalidBucketSet = new HashSet<String>();
		ostorClient = new cn.synoza.oos.ostor.hbase.HBaseClient(fromOstorId, conf);
		HTableInterface table = connection.getTable(HBaseOstorObject.getTableName(fromOstorId));
		ResultScanner scanner = null;
		try {
			Scan scan = new Scan();
			scan.setCaching(1000);
			// A start key below the prefix is raised to it. E.g. prefix "ab" with startKey ""
			// starts at "ab", while startKey "b" stays "b".
			prefix = (prefix == null) ? "" : prefix;
			startKey = (startKey == null) ? "" : startKey;
			if (startKey.compareTo(prefix) < 0) {
				startKey = prefix;
			}
			scan.setStartRow(startKey.getBytes());
			// `prefix` is never null after the defaulting above, so only the empty check decides
			// whether a filter is added.
			if ((prefix != null) && !prefix.isEmpty()) {
				FilterList list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
				list.addFilter(new PrefixFilter(prefix.getBytes()));
				scan.setFilter(list);
			}
			scanner = table.getScanner(scan);
			boolean interruptStop = false;
			while (!config.stopMove && !interruptStop) {
				// Fetches up to 1000 rows per call; an empty batch means the scan is finished.
				Result[] results = scanner.next(1000);
				if ((results == null) || (results.length == 0)) {
					break;
				}
				// The time window is checked once per batch, after it is fetched.
				while (!inPeriod && !config.stopMove) {
					try {
						Thread.sleep(config.checkPeriodTime);
					} catch (InterruptedException e) {
					}
				}
				for (Result rs : results) {
					String ostorKey = Bytes.toString(rs.getRow());
					// Here the marker is the row being processed, not the next one, so a resumed
					// scan starting at it handles that row again.
					marker = ostorKey;
					OstorProxy.OstorObjectMeta ostorMeta = new OstorProxy.OstorObjectMeta(ostorKey);
					// Rows without ostor metadata, or without a bucket or object name, are only
					// logged; they reach no result file.
					if (!ostorClient.objectMetaGet(ostorMeta)) {
						log.info("not found ostor meta, ostorKey = " + ostorKey);
						continue;
					}
					String bucketName = ostorMeta.bucketName;
					String objectName = ostorMeta.objectName;
					if (bucketName == null || bucketName.isEmpty() || objectName == null || objectName.isEmpty()) {
						log.info("ostorKey:" + ostorKey + ", invalid bucketName or objectName:" + bucketName + "/" + objectName);
						continue;
					}
					// valid bucket
					if (!validBucketSet.contains(bucketName)) {
						if (invalidBucketSet.contains(bucketName)) {
							log.info("ostorKey:" + ostorKey + ", bucket is not valid.bucket:" + bucketName);
							continue;
						}
						BucketMeta bucket = new BucketMeta(bucketName);
						if (!hbaseClient.bucketSelect(bucket)) {
							log.error("ostorKey:" + ostorKey + ", bucket not exist. bucket:" + bucketName);
							invalidBucketSet.add(bucketName);
							continue;
						}
						validBucketSet.add(bucketName);
					}

					executor.execute(new MoveObjectThread(bucketName, objectName, fromOstorId, toOstorId, ostorKey));
					// The stop key is inclusive and compared with the ostor row key, not the
					// object name.
					if (stopKey != null && stopKey.equals(ostorKey) || config.stopMove) {
						interruptStop = true;
						break;
					}
				}
			}
		} finally {
			// Closed in `finally` so a failed lookup or executor error does not leak the scanner
			// or table handle.
			if (scanner != null) {
				scanner.close();
			}
			table.close();
		}
	}

	/**
	 * Builds the counters report shared by the final console output and each statistics.txt
	 * refresh.
	 */
	private String getStatisticalInfo() {
		StringBuilder info = new StringBuilder();
		info.append(moveObjectCount.get()).append(" object move").append(System.lineSeparator());
		info.append(moveSize.get()).append(" B object move").append(System.lineSeparator());
		info.append(successCount.get()).append(" object move success").append(System.lineSeparator());
		info.append(successSize.get()).append(" B object move success").append(System.lineSeparator());
		info.append(failCount.get()).append(" object move fail").append(System.lineSeparator());
		info.append(failSize.get()).append(" B object move fail").append(System.lineSeparator());
		info.append(ignoreCount.get()).append(" object move ignore").append(System.lineSeparator());
		return info.toString();
	}

	/**
	 * Returns whether now lies between today's `startTime` and `endTime`. Both bounds fall on the
	 * same date, so the window needs end after start. The default "24:00:00" is accepted by
	 * lenient parsing as the next midnight, covering the whole day. A parse error allows moving.
	 */
	private boolean checkPeriod() {
		long startTime = 0;
		long endTime = 0;
		try {
			SimpleDateFormat format = DATAFORMATE_LOCAL.get();
			// The four-digit year from `PREDATEFORMAT` is taken literally by the "yy" pattern when
			// parsing, since it has more than two digits.
			Date startDate = format.parse(PREDATEFORMAT.format(new Date()) + " " + config.startTime);
			startTime = startDate.getTime();
			Date endDate = format.parse(PREDATEFORMAT.format(new Date()) + " " + config.endTime);
			endTime = endDate.getTime();
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
			return true;
		}
		long cur = System.currentTimeMillis();
		return ((cur - startTime) >= 0) && ((endTime - cur) >= 0);
	}

	/**
	 * One task per object key. It moves every matching version and records each outcome in the
	 * counters and result files. Its two `Storage` instances are built per task for the source and
	 * target clusters.
	 */
	class MoveObjectThread implements Runnable {

		String bucketName;
		String objectName;
		String fromOstorId;
		String toOstorId;
		/**
		 * Non-null only for tasks from the ostor table scan; it limits the move to the version
		 * stored under this key.
		 */
		String srcOstorKey = null;
		Storage fromStorage;
		Storage toStorage;

		MoveObjectThread(String bucketName, String objectName, String fromOstorId, String toOstorId, String srcOstorKey) {
			this.bucketName = bucketName;
			this.objectName = objectName;
			this.fromOstorId = fromOstorId;
			this.toOstorId = toOstorId;
			this.srcOstorKey = srcOstorKey;
			fromStorage = new Storage(new BucketLog(0), fromOstorId);
			toStorage = new Storage(new BucketLog(0), toOstorId);
		}

		MoveObjectThread(String bucketName, String objectName, String fromOstorId, String toOstorId) {
			this.bucketName = bucketName;
			this.objectName = objectName;
			this.fromOstorId = fromOstorId;
			this.toOstorId = toOstorId;
			fromStorage = new Storage(new BucketLog(0), fromOstorId);
			toStorage = new Storage(new BucketLog(0), toOstorId);
		}

		/**
		 * A version without a storage id is a multipart object: it goes to the new-style upload
		 * path when it also has no ostor id, otherwise to the old-style path. Errors from
		 * `moveObject` are collected so later versions still run. Errors from the two upload paths
		 * end the task at once.
		 */
		public void run() {
			log.info("bucketName:" + bucketName + " objectName:" + objectName + " fromOstorId:" + fromOstorId + " toOstorId:" + toOstorId + 
					(srcOstorKey == null ? "" : " srcOstorKey:" + srcOstorKey));
			try {
				// Counted before any lookup, so keys that are not found also add to the moved
				// total.
				moveObjectCount.incrementAndGet();
				ObjectMeta object = new ObjectMeta(objectName, bucketName);
				List<ObjectMeta> objectMetas = getObjectMeta(objectName, bucketName, srcOstorKey);
				if (objectMetas.isEmpty()) {
					log.info(objectName + " object not found");
					throw new Exception("object not found");
				}

				String errMessage = "";
				for (ObjectMeta objMeta : objectMetas) {
					
					if (objMeta.storageId == null || objMeta.storageId.trim().length() == 0) {
						if (objMeta.ostorId == null || objMeta.ostorId.length() == 0) {
							moveNewVersionUpload(objMeta);
						} else {
							moveOldVersionUpload(objMeta);
						}
						continue;
					}
					String versionStr = objMeta.version == null ? "" : ", version=" + objMeta.version;
					try {
						moveObject(objMeta);
					} catch (BaseException e) {
						// `BaseException` carries its error in `code`, so that is recorded instead
						// of the message.
						errMessage += e.code + versionStr + ",";
					} catch (Throwable e) {
						errMessage += e.getMessage() + versionStr + ",";
					}
				}
				// Any collected version error turns the whole task into one fail line, e.g.
				// "<code>, version=<v>,".
				if (!errMessage.isEmpty()) {
					throw new IOException(errMessage);
				}
				
				log.info("move end, " + bucketName + "/" + objectName);
			} catch (BaseException e) {
				// `failCount` is raised once per task, whereas `successCount` is raised once per
				// successfully moved version or multipart object.
				failCount.incrementAndGet();
				failWriter.writeLine(bucketName + "/" + objectName + 
						(srcOstorKey == null ? "" : " srcOstorKey=" + srcOstorKey) + " " + e.code);
				log.error("error:" + bucketName + "/" + objectName + 
						(srcOstorKey == null ? "" : " srcOstorKey=" + srcOstorKey) + " " + e.code, e);
			} catch (Throwable e) {
				failCount.incrementAndGet();
				failWriter.writeLine(bucketName + "/" + objectName + 
						(srcOstorKey == null ? "" : " srcOstorKey=" + srcOstorKey) + " " + e.getMessage());
				log.error("error:" + bucketName + "/" + objectName + 
						(srcOstorKey == null ? "" : " srcOstorKey=" + srcOstorKey) + " " + e.getMessage(), e);
			}

		}
		
		/**
		 * A lone version without a storage id (multipart) is returned as is. Otherwise DELETE
		 * markers are dropped: all remaining versions are returned when `ostorKey` is null, else
		 * only the first whose storage id equals it.
		 */
		private List<ObjectMeta> getObjectMeta(String objectName, String bucketName, String ostorKey) throws IOException {
			List<ObjectMeta> resultList = new ArrayList<ObjectMeta>();
			ObjectMeta metaSelect = new ObjectMeta(objectName, bucketName);
			List<ObjectMeta> metaLists = hbaseClient.objectSelectAllVersion(metaSelect);
			if (metaLists.size() == 1 && (metaLists.get(0).storageId == null || metaLists.get(0).storageId.isEmpty())) {
				resultList.addAll(metaLists);
			} else {
				for (ObjectMeta objMeta : metaLists) {
					if (objMeta.versionType == ObjectMeta.VersionType.DELETE) {
						continue;
					} else if (ostorKey == null) {
						resultList.add(objMeta);
					} else if (Storage.getStorageId(objMeta.storageId).equals(ostorKey)) {
						resultList.add(objMeta);
						break;
					}
				}
			}
			return resultList;
		}

		/**
		 * Moves one plain object version. Versions whose metadata already names another cluster
		 * are counted as ignored, so rerunning over already moved keys is harmless.
		 */
		private void moveObject(ObjectMeta object) throws Exception {
			log.info("moveObject, " + object.bucketName + "/" + object.name);
			// check if moved already
			if (!fromOstorId.equals(object.ostorId)) {
				log.info(object.bucketName + "/" + object.name + " not in ostor id:" + fromOstorId);
				ignoreCount.incrementAndGet();
				ignoreWriter.writeLine(bucketName + "/" + objectName + (srcOstorKey == null ? "" : " srcOstorKey=" + srcOstorKey) + " not in ostor id:" + fromOstorId
						 + " current ostor id:" + object.ostorId);
				return;
			}
			// Counted once the version is confirmed to be on the source cluster, before any copy
			// is tried.
			moveSize.addAndGet(object.size);

			// move storage
			int fromPageSize = object.ostorPageSize;
			int toPageSize = fromPageSize;
			ReplicaMode fromReplica = object.storageClass;
			ReplicaMode toReplica = fromReplica;
			String storageId = Storage.getStorageId(object.storageId);
			String version = Storage.getVersion(object.storageId);
			boolean keyExist = false;
			// Order matters: copy to the target, then repoint metadata, then delete from the
			// source. If any step throws, the target copy is deleted (unless the key was there
			// already) and the source is left as it was. A source delete failure is only recorded in the other file and still counts as
			// success.
			try {
				// get pagesize & replicMode
				if (config.changeReplica) {
					Pair<Integer, ReplicaMode> pair = StorageClassConfig.getPageSizeAndReplicaMode(
							object.size, null, null, toOstorId);
					toPageSize = pair.first();
					toReplica = pair.second();
				} else if (!ReplicaMode.checkReplicaMode(toReplica, OstorClient.getProxy(toOstorId).getOstorProxyConfig().ec_N)) {
					throw new Exception("storage class " + toReplica.toString() + " can not use to new ostor:" + toOstorId);
				}
				// check exist
				keyExist = isOstorKeyExist(storageId, toOstorId, object.name);
				if (keyExist) {
					throw new Exception("storageId:" + storageId + " already exists in new ostor");
				}

				// move storage
				move(fromStorage, toStorage, storageId, version, object.name, 
						object.size, fromPageSize, toPageSize, fromReplica, toReplica, object.etag);
				
				// upate object meta
				boolean res = objectUpdate(object, toOstorId, toPageSize, toReplica);
				log.info("move object " + object.bucketName + "/" + object.name + " from:" + 
						fromOstorId + " to:" + toOstorId + " update " + (res ? "success" : "failed") );
				if (!res) {
					throw new Exception("update object meta fail.");
				}

				// del storage in old ostor
				storageDelete(object.bucketName, object.name, fromStorage, storageId, version, 
						object.size, fromPageSize, fromReplica, null, -1);
			} catch (Throwable e) {
				// Bytes are added to `failSize` here, but `failCount` is raised once per task in
				// `run`.
				failSize.addAndGet(object.size);
				// del storage in new ostor
				if (!keyExist) {
					storageDelete(object.bucketName, object.name, toStorage, storageId, version, 
							object.size, toPageSize, toReplica, null, -1);
				}
				throw e;
			}
			
			successCount.incrementAndGet();
			successSize.addAndGet(object.size);
			successWriter.writeLine(object.bucketName + "/" + object.name);
			log.info("move success, " + object.bucketName + "/" + object.name);
		}

		/**
		 * Moves the parts of each initial upload of a new-style multipart object. Only parts whose
		 * own metadata names the source cluster are moved. The first failing part stops that
		 * upload, and its parts are rolled back. Errors are gathered across uploads and thrown at
		 * the end, so one failed upload does not block the others.
		 */
		private void moveNewVersionUpload(ObjectMeta object) throws Exception {
			log.info("moveNewVersionUpload, " + object.bucketName + "/" + object.name);
			boolean executeObjectMove = false;
			// initialUpload
			InitialUploadMeta initialUploadSelect = new InitialUploadMeta(bucketName, object.name, null);
			List<InitialUploadMeta> initialUploads = hbaseClient.initialSelectAllByObjectId(initialUploadSelect);
			// With no initial uploads nothing is moved, and the object is reported as ignored
			// below.
			if (initialUploads.isEmpty()) {
				log.info(object.bucketName + "/" + object.name + " not find initialUpload");
			}

			StringBuilder errorInfo = new StringBuilder();
			for (InitialUploadMeta initialUpload : initialUploads) {
				// upload
				UploadMeta upload = new UploadMeta(initialUpload.uploadId, 0);
				List<UploadMeta> uploads = hbaseClient.uploadListAllParts(upload, -1, Integer.MAX_VALUE);
				boolean executeUploadMove = false;
				boolean allUploadMoveSuccess = true;
				// `storageMoved` holds parts with data written on the target, including one whose
				// copy failed partway. `uploadMetaUpdated` holds parts whose metadata already
				// names the target; the rollback uses both.
				List<PartModel> storageMoved = new LinkedList<PartModel>();
				List<PartModel> uploadMetaUpdated = new LinkedList<PartModel>();
				for (UploadMeta part : uploads) {
					// Parts already on another cluster are skipped, so a partly moved upload can
					// be resumed.
					if (!fromOstorId.equals(part.ostorId)) {
						log.info("upload object not in fromOstor, bucket/object:" + object.bucketName + "/" + object.name + ", initialUploadId:" + part.initialUploadId +
								", part storageId:" + part.storageId);
						continue;
					}
					try {
						moveSize.addAndGet(part.size);
						executeUploadMove = true;
						executeObjectMove = true;

						// get pagesize & replicMode
						int fromPageSize = part.pageSize;
						int toPageSize = fromPageSize;
						ReplicaMode fromReplica = part.replicaMode;
						ReplicaMode toReplica = fromReplica;
						if (config.changeReplica) {
							Pair<Integer, ReplicaMode> pair = StorageClassConfig.getPageSizeAndReplicaMode(part.size, null, null, toOstorId);
							toPageSize = pair.first();
							toReplica = pair.second();
						} else if (!ReplicaMode.checkReplicaMode(toReplica, OstorClient.getProxy(toOstorId).getOstorProxyConfig().ec_N)) {
							throw new Exception("initialUploadId:" + part.initialUploadId + ", part:" + 
									part.partNum + "storage class " + toReplica.toString() + " can not use to new ostor:" + toOstorId);
						}

						String storageId = Storage.getStorageId(part.storageId);
						String version = Storage.getVersion(part.storageId);
						// check exist
						if (isOstorKeyExist(storageId, toOstorId, object.name)) {
							throw new Exception("initialUploadId:" + part.initialUploadId + ", part:" + 
									part.partNum + " storageId:" + storageId + " already exists in new ostor");
						}

						PartModel partModel = new PartModel(part, fromPageSize, fromReplica, toPageSize, toReplica, storageId, version);
						// move
						try {
							// The part is recorded even when the copy throws, so any partial
							// target data is deleted during rollback.
							move(fromStorage, toStorage, storageId, version, object.name, part.size, fromPageSize, toPageSize, fromReplica, toReplica, part.etag);
						} catch (Exception e) {
							storageMoved.add(partModel);
							throw e;
						}
						storageMoved.add(partModel);

							// upload meta update
						boolean res = uploadUpdate(object.bucketName, object.name, part, toOstorId, toPageSize, toReplica);
						log.info("move object " + object.bucketName + "/" + object.name + " part " + part.partNum + " from:" + fromOstorId + " to:" + toOstorId + " update " + (res ? "success" : "failed"));
						if (!res) {
							throw new Exception("initialUploadId:" + part.initialUploadId + ", part:"
									+ part.partNum + " move new version upload fail. update meta fail.");
						}
						uploadMetaUpdated.add(partModel);
					} catch (BaseException e) {
						failSize.addAndGet(part.size);
						allUploadMoveSuccess = false;
						String mes = e.code;
						// Messages built above already start with the upload id and are kept as
						// they are. Others are prefixed, e.g. "initialUploadId:U, part:3,
						// <message>;".
						if (mes.contains("initialUploadId:")) {
							errorInfo.append(mes);
						} else {
							errorInfo.append("initialUploadId:").append(part.initialUploadId).append(", part:").append(part.partNum).append(", ").append(mes).append(";");
						}
						break;
					} catch (Throwable e) {
						failSize.addAndGet(part.size);
						allUploadMoveSuccess = false;
						String mes = e.getMessage();
						if (mes != null && mes.contains("initialUploadId:")) {
							errorInfo.append(mes);
						} else {
							errorInfo.append("initialUploadId:").append(part.initialUploadId).append(", part:").append(part.partNum).append(", ").append(mes).append(";");
						}
						break;
					}
				}

				// initialUpload meta update
				if (executeUploadMove) {
					boolean res = allUploadMoveSuccess;
					if (allUploadMoveSuccess) {
						try {
							// A null replica stores an empty storage class, since parts here may
							// each carry their own mode.
							res = initialUploadUpdate(initialUpload, fromOstorId, toOstorId, null);
							log.info("move object " + object.bucketName + "/" + object.name + " uploadId:" + initialUpload.uploadId
									+ " from:" + fromOstorId + " to:" + toOstorId + " update " + (res ? "success" : "failed"));
							if (!res) {
								throw new Exception("initialUploadId:" + initialUpload.uploadId + " update initialUpload meta fail");
							}

							// upload del old part success
							for (PartModel model : storageMoved) {
								UploadMeta part = model.meta;
								storageDelete(object.bucketName, object.name, fromStorage, model.storageId, model.version, 
										part.size, model.fromPs, model.fromRm, part.initialUploadId, part.partNum);
								successSize.addAndGet(part.size);
							}
						} catch (Exception e) {
							res = false;
							errorInfo.append(e.getMessage()).append(";");
						}
						
					}
					
					// The rollback restores part metadata to the source cluster and layout, then
					// deletes the target copies. The source data was never removed, so the upload
					// stays readable there.
					if (!res) {
						// upload roll back part
						for (PartModel model : uploadMetaUpdated) {
							try {
								// `model.meta` is the same object `uploadUpdate` changed in place,
								// so its current state matches the stored row and the
								// check-and-put can revert it.
								boolean backRes = uploadUpdate(object.bucketName, object.name, model.meta, fromOstorId, model.fromPs, model.fromRm);
								log.info("roll back " + object.bucketName + "/" + object.name + " part " + model.meta.partNum + (backRes ? " success" : " failed"));
							} catch (Exception e) {
								log.error("roll back " + object.bucketName + "/" + object.name + " part " + model.meta.partNum + " failed," + e.getMessage(), e);
							}
						}
						
						// upload del new part fail
						for (PartModel model : storageMoved) {
							UploadMeta part = model.meta;
							storageDelete(object.bucketName, object.name, toStorage, model.storageId, model.version, 
									part.size, model.toPs, model.toRm, part.initialUploadId, part.partNum);
						}
					}
				}
			}

			String error = errorInfo.toString();
			if (!error.isEmpty()) {
				throw new Exception(error);
			}

			// Success is counted once per object, and only if some part was actually moved.
			if (executeObjectMove) {
				successCount.incrementAndGet();
				successWriter.writeLine(object.bucketName + "/" + object.name);
				log.info("move success, " + object.bucketName + "/" + object.name);
			} else {
				ignoreCount.incrementAndGet();
				log.info(object.bucketName + "/" + object.name + " no part in ostor id:" + fromOstorId);
				ignoreWriter.writeLine(bucketName + "/" + objectName + (srcOstorKey == null ? "" : " srcOstorKey=" + srcOstorKey) + " no part in ostor id:" + fromOstorId);
			}
		}

		/**
		 * Moves an old-style multipart object whose ostor id sits on the object record. Every part
		 * of every initial upload is moved using the object's page size and replica mode. Order:
		 * copy all parts, repoint every initial upload, repoint the object, then delete the source
		 * parts. The part records in the upload table are not changed.
		 */
		private void moveOldVersionUpload(ObjectMeta object) throws Exception {
			log.info("moveOldVersionUpload, " + object.bucketName + "/" + object.name);
			// check is or not moved
			if (!fromOstorId.equals(object.ostorId)) {
				ignoreCount.incrementAndGet();
				log.info(object.bucketName + "/" + object.name + " not in ostor id:" + fromOstorId);
				ignoreWriter.writeLine(bucketName + "/" + objectName + (srcOstorKey == null ? "" : " srcOstorKey=" + srcOstorKey) + " not in ostor id:" + fromOstorId
						 + " current ostor id:" + object.ostorId);
				return;
			}

			// initialUpload
			InitialUploadMeta initialUploadSelect = new InitialUploadMeta(bucketName, object.name, null);
			List<InitialUploadMeta> initialUploads = hbaseClient.initialSelectAllByObjectId(initialUploadSelect);
			// With no initial uploads, no data is copied, but the object record is still repointed
			// and counted as success.
			if (initialUploads.isEmpty()) {
				log.info(object.bucketName + "/" + object.name + " not find initialUpload");
			}
			
			// get pagesize & replicMode
			ReplicaMode fromReplica = object.storageClass;
			ReplicaMode toReplica = fromReplica;
			int fromPageSize = object.ostorPageSize;
			int toPageSize = fromPageSize;
			
			// move storage and update upload meta
			List<UploadMeta> storageMoved = new LinkedList<UploadMeta>();
			List<InitialUploadMeta> initialUploadUpdated = new LinkedList<InitialUploadMeta>();
			try {
				if (config.changeReplica) {
					// A fixed size of 5242880 bytes (5 × 1024 × 1024) picks one page size and mode
					// for all parts, since they share the object's layout.
					Pair<Integer, ReplicaMode> pair = StorageClassConfig.getPageSizeAndReplicaMode(5242880L, null, null, toOstorId);
					toPageSize = pair.first();
					toReplica = pair.second();
				} else if (!ReplicaMode.checkReplicaMode(toReplica, OstorClient.getProxy(toOstorId).getOstorProxyConfig().ec_N)) {
					throw new Exception("storage class " + toReplica.toString() + " can not use to new ostor:" + toOstorId);
				}
				
				// move storage
				for (InitialUploadMeta initialUpload : initialUploads) {
					// upload
					UploadMeta upload = new UploadMeta(initialUpload.uploadId, 0);
					List<UploadMeta> uploads = hbaseClient.uploadListAllParts(upload, -1, Integer.MAX_VALUE);
					for (UploadMeta part : uploads) {
						moveSize.addAndGet(part.size);
						
						String storageId = Storage.getStorageId(part.storageId);
						String version = Storage.getVersion(part.storageId);
						// check exist
						if (isOstorKeyExist(storageId, toOstorId, object.name)) {
							throw new Exception("storageId:" + storageId + " already exists in new ostor");
						}
						
						// move
						try {
							// Parts are stored under the initial upload's object name; the part is
							// recorded even if the copy throws so the catch deletes any partial
							// data.
							move(fromStorage, toStorage, storageId, version, initialUpload.objectName, part.size, fromPageSize, toPageSize, fromReplica, toReplica, part.etag);
						} catch (Exception e) {
							storageMoved.add(part);
							throw e;
						}
						storageMoved.add(part);
					}
				}
				
				// upate upload meta
				for (InitialUploadMeta initialUpload : initialUploads) {
					boolean res = initialUploadUpdate(initialUpload, fromOstorId, toOstorId, toReplica);
					log.info("move object:" + object.bucketName + "/" + object.name + " initialUploadId:" + initialUpload.uploadId +
							" from:" + fromOstorId + " to:" + toOstorId + " update " + (res ? "success" : "failed"));
					if (!res) {
						throw new Exception("initialUploadId:" + initialUpload.uploadId + " move old version upload fail. update initialUpload meta fail");
					}
					initialUploadUpdated.add(initialUpload);
				}
				
				// upate object meta
				boolean res = objectUpdate(object, toOstorId, toPageSize, toReplica);
				log.info("move object: " + object.bucketName + "/" + object.name + " from:" + fromOstorId + " to:" + toOstorId + " update " + (res ? "success" : "failed"));
				if (!res) {
					throw new Exception("move old version upload fail. update object meta fail");
				}
				
				// del old storage
				for (UploadMeta part : storageMoved) {
					// Bytes count as success before the delete, because a failed source delete is
					// only written to the other file.
					successSize.addAndGet(part.size);
					String storageId = Storage.getStorageId(part.storageId);
					String version = Storage.getVersion(part.storageId);
					storageDelete(object.bucketName, object.name, fromStorage, storageId, version, 
							part.size, fromPageSize, fromReplica, part.initialUploadId, part.partNum);
				}
			} catch (Throwable e) {
				// del new storage
				for (UploadMeta part : storageMoved) {
					failSize.addAndGet(part.size);
					String storageId = Storage.getStorageId(part.storageId);
					String version = Storage.getVersion(part.storageId);
					storageDelete(object.bucketName, object.name, toStorage, storageId, version, 
							part.size, toPageSize, toReplica, part.initialUploadId, part.partNum);
				}
				
				// upload meta roll back
				for (InitialUploadMeta initialUpload : initialUploadUpdated) {
					try {
						// `initialUploadUpdate` changed this object in place, so passing
						// target-then-source reverses the stored change; failures are recorded but
						// do not hide the original error.
						boolean res = initialUploadUpdate(initialUpload, toOstorId, fromOstorId, fromReplica);
						log.info("reback object:" + object.bucketName + "/" + object.name + " initialUploadId:" + initialUpload.uploadId +
								" from:" + toOstorId + " to:" + fromOstorId + " update " + (res ? "success" : "failed"));
						if (!res) {
							throw new Exception("initialUploadId:" + initialUpload.uploadId + " reback update initialUpload meta fail");
						}
					} catch (Exception e1) {
						otherWriter.writeLine(object.bucketName + "/" + object.name + (srcOstorKey == null ? "" : " srcOstorKey=" + srcOstorKey) + " " + e1.getMessage());
						log.error(object.bucketName + "/" + object.name + " " + e1.getMessage());
					}
				}
				throw e;
			}
			
			successCount.incrementAndGet();
			successWriter.writeLine(object.bucketName + "/" + object.name);
			log.info("move success, " + object.bucketName + "/" + object.name);
		}
		
		/**
		 * Streams the whole source range into the target while computing MD5, then compares the
		 * hex digest with `etag`. With `reReadCheck` it reads the target copy back and compares
		 * again. Any mismatch throws so the caller deletes the target data.
		 */
		private void move(Storage fromStorage, Storage toStorage, String storageId, String version, String name, 
				long size, int fromPageSize, int toPageSize, ReplicaMode fromReplica, ReplicaMode toReplica, String etag) throws Exception {
			InputStream content = null;
			MD5DigestCalculatingInputStream md5Stream = null;
			try {
				// read
				content = fromStorage.read(storageId, version, 0, size, name, fromPageSize, fromReplica);
				md5Stream = new MD5DigestCalculatingInputStream(content);

				// create
				toStorage.create(md5Stream, size, "", name, storageId, version, toPageSize, toReplica, false, bucketName, -1);
				String streamEtag = HexUtils.toHexString(md5Stream.getMd5Digest());
				if (!streamEtag.equals(etag)) {
					throw new Exception("etag not equal. etag:" + etag + ", streamEtag:" + streamEtag);
				}
			} finally {
				// Close errors are swallowed so they cannot hide an etag error or replace a
				// successful copy with a failure.
				try {
					try {
						if (content != null) {
							content.close();
						}
					} finally {
						if (md5Stream != null) {
							md5Stream.close();
						}
					}
				} catch (Exception e) {
				}
			}

			if (config.reReadCheck) {
				InputStream input = null;
				try {
					// A fresh `Storage` is used for the read-back, separate from the one that
					// wrote the data.
					Storage storageToNew = new Storage(null, toOstorId);
					input = storageToNew.read(storageId, version, 0, size, name, toPageSize, toReplica);
					String readedEtag = getStreamEtag(input);
					if (!readedEtag.equals(etag)) {
						throw new Exception("etag not equal. etag:" + etag + ", readedEtag:" + readedEtag);
					}
				} finally {
					if (input != null) {
						input.close();
					}
				}
			}
		}
	}
	
	/**
	 * Deletes one stored copy and never throws; failures go to the other file and the log. The
	 * delete is keyed by the initial upload id for parts and by the object name otherwise.
	 */
	public void storageDelete(String bucketName, String name, Storage storage, String storageId, String version, 
			long length, int pageSize, ReplicaMode replica, String initialUploadId, int partNum) {
		String partInfo = bucketName + "/" + name;
		// Upload and part details are added only for parts; plain objects pass null and -1.
		if (initialUploadId != null && partNum >= 0) {
			partInfo += " initialUploadId:" + initialUploadId + ", part:" + partNum;
		}
		// del old storage
		try {
			storage.delete(storageId, version, length, initialUploadId == null ? name : initialUploadId, pageSize, replica, true);
			log.info(partInfo + " delete storage:" + storageId + " from " + storage.getOstorId() + " success");
		} catch (BaseException e) {
			otherWriter.writeLine(partInfo + " delete storage:" + storageId + " from " + storage.getOstorId() + " fail, " + e.code);
			log.error(partInfo + " delete storage:" + storageId + " from " + storage.getOstorId() + " fail, " + e.code, e);
		} catch (Exception e) {
			otherWriter.writeLine(partInfo + " delete storage:" + storageId + " from " + storage.getOstorId() + " fail, " + e.getMessage());
			log.error(partInfo + " delete storage:" + storageId + " from " + storage.getOstorId() + " fail, " + e.getMessage(), e);
		}
	}

	/**
	 * Serialises the record before (v1) and after (v2) moving its ostor id and setting the storage
	 * class. It then check-and-puts the MD5, initial-upload and meta tables in that order. Each
	 * table gets a second try with v1 reordered like the stored value. If a later table fails, the
	 * earlier ones are reverted and false is returned. The record object stays changed either way.
	 */
	public boolean initialUploadUpdate(InitialUploadMeta initialUploadMeta, String oldOstorId, String newOstorId, ReplicaMode newReplica) throws IOException {
		HTableInterface htableMD5 = null;
		HTableInterface htableUpload = null;
		HTableInterface htableMeta = null;
		try {
			byte[] v1 = initialUploadMeta.write();
			// `ostorIds` is a collection, so removing the old id and adding the new one keeps any
			// other clusters the upload still uses.
			initialUploadMeta.ostorIds.remove(oldOstorId);
			initialUploadMeta.ostorIds.add(newOstorId);
			if (newReplica != null) {
				initialUploadMeta.storageClass = newReplica.toString();
			} else {
				initialUploadMeta.storageClass = "";
			}
			byte[] v2 = initialUploadMeta.write();
			long timestamp = initialUploadMeta.timestamp;
			// first update MD5 table
			htableMD5 = connection.getTable(INITIALUPLOADMD5_TABLE_NAME);
			htableMD5.setAutoFlush(true, true);
			byte[] md5Row = initialUploadMeta.buildMD5Row();
			boolean retMd5 = HBaseUtil.checkAndPut(htableMD5, md5Row, familyName, columnName, v1, v2, timestamp);
			byte[] formatV1Md5 = null;
			// if fail, second
			if (!retMd5) {
				log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload update md5 table first faild.");
				formatV1Md5 = formatData(INITIALUPLOADMD5_TABLE_NAME, md5Row, familyName, columnName, -1, timestamp, v1);
				retMd5 = HBaseUtil.checkAndPut(htableMD5, md5Row, familyName, columnName, formatV1Md5, v2, timestamp);
				if (!retMd5) {
					log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload update md5 table second faild.");
					return false;
				}
			}

			// second update upload table
			htableUpload = connection.getTable(INITIALUPLOAD_TABLE_NAME);
			htableUpload.setAutoFlush(true, true);
			byte[] uploadRow = initialUploadMeta.buildRow();
			boolean retUpload = HBaseUtil.checkAndPut(htableUpload, uploadRow, familyName, columnName, v1, v2, timestamp);
			byte[] formatV1Upload = null;
			if (!retUpload) {
				log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload update upload table first faild.");
				formatV1Upload = formatData(INITIALUPLOAD_TABLE_NAME, uploadRow, familyName, columnName, -1, timestamp, v1);
				retUpload = HBaseUtil.checkAndPut(htableUpload, uploadRow, familyName, columnName, formatV1Upload, v2, timestamp);
				if (!retUpload) {
					log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload update upload table second faild.");
					// roll back
					retMd5 = HBaseUtil.checkAndPut(htableMD5, md5Row, familyName, columnName, v2, formatV1Md5 == null ? v1 : formatV1Md5, timestamp);
					if (!retMd5) {
						log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload roll back md5 table faild.");
					}
					return false;
				}
			}

			// third update meta table
			if (!initialUploadMeta.objectName.endsWith("/")) {
				htableMeta = connection.getTable(INITIALUPLOADMETA_TABLE_NAME);
				htableMeta.setAutoFlush(true, true);
				byte[] metaRow = initialUploadMeta.buildMetaRow();
				boolean retMeta = HBaseUtil.checkAndPut(htableMeta, metaRow, familyName, columnName, v1, v2, timestamp);
				if (!retMeta) {
					log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload update meta table first faild.");
					byte[] formatV1 = formatData(INITIALUPLOADMETA_TABLE_NAME, metaRow, familyName, columnName, -1, timestamp, v1);
					retMeta = HBaseUtil.checkAndPut(htableMeta, metaRow, familyName, columnName, formatV1, v2, timestamp);
					if (!retMeta) {
						log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload update meta table second faild.");
						// roll back
						retMd5 = HBaseUtil.checkAndPut(htableMD5, md5Row, familyName, columnName, v2, formatV1Md5 == null ? v1 : formatV1Md5, timestamp);
						if (!retMd5) {
							log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload roll back md5 table faild.");
						}
						// roll back
						retUpload = HBaseUtil.checkAndPut(htableUpload, uploadRow, familyName, columnName, v2, formatV1Upload == null ? v1 : formatV1Upload, timestamp);
						if (!retUpload) {
							log.info(initialUploadMeta.bucketName + "/" + initialUploadMeta.objectName + ", " + initialUploadMeta.uploadId + ", initialUpload roll back upload table faild.");
						}
						return false;
					}
				}
			}
		} finally {
			// Nested `finally` blocks make sure each table handle is closed even if an earlier
			// close throws.
			try {
				if (htableMD5 != null) {
					htableMD5.close();
				}
			} finally {
				try {
					if (htableUpload != null) {
						htableUpload.close();
					}
				} finally {
					if (htableMeta != null) {
						htableMeta.close();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Repoints one part record at the new cluster, page size and replica mode with at most two
	 * check-and-put attempts, the second with v1 reordered as stored. The `UploadMeta` is changed
	 * in place even when false is returned.
	 */
	public boolean uploadUpdate(String bucketName, String objectName, UploadMeta upload, 
			String newOstorId, int newPageSize, ReplicaMode newReplica) throws IOException {
		HTableInterface htable = connection.getTable(UPLOAD_TABLE_NAME);
		try {
			htable.setAutoFlush(true, true);
			byte[] row = upload.buildRow();
			byte[] v1 = upload.write();
			upload.ostorId = newOstorId;
			upload.replicaMode = newReplica;
			upload.pageSize = newPageSize;
			byte[] v2 = upload.write();
			long timestamp = upload.timestamp;
			// first update upload table
			boolean retUpload = HBaseUtil.checkAndPut(htable, row, familyName, columnName, v1, v2, timestamp);
			if (retUpload) {
				return true;
			}

			log.info(bucketName + "/" + objectName + ", " + upload.initialUploadId + ", " + upload.partNum + ", upload update meta first faild.");
			byte[] formatV1 = formatData(UPLOAD_TABLE_NAME, row, familyName, columnName, -1, timestamp, v1);
			retUpload = HBaseUtil.checkAndPut(htable, row, familyName, columnName, formatV1, v2, timestamp);
			if (retUpload) {
				return true;
			}

			log.info(bucketName + "/" + objectName + ", " + upload.initialUploadId + ", " + upload.partNum + ", upload update meta second faild.");
			return false;
		} finally {
			htable.close();
		}
	}

	/**
	 * Same two-attempt, three-table pattern as `initialUploadUpdate`, for the object's MD5,
	 * objects and objectsMeta tables. The meta table compares the list form of the value instead
	 * of the full value. The record is changed in place, and earlier tables are reverted when a
	 * later one fails.
	 */
	public boolean objectUpdate(ObjectMeta object, String newOstorId, int newPageSize, ReplicaMode newReplica) throws IOException {
		HTableInterface objectMD5Table = null;
		HTableInterface objectTable = null;
		HTableInterface metaTable = null;
		try {
			byte[] v1 = object.getValue();
			byte[] v1Meta = object.valueForList();
			object.ostorId = newOstorId;
			object.ostorPageSize = newPageSize;
			object.storageClass = newReplica;
			byte[] v2 = object.getValue();
			byte[] v2Meta = object.valueForList();
			long timestamp = object.timestamp;
			// first update MD5 table
			objectMD5Table = connection.getTable(HBaseObject.getObjectMD5TableName());
			objectMD5Table.setAutoFlush(true, true);
			byte[] md5Row = object.buildMD5Row();
			boolean retMd5 = HBaseUtil.checkAndPut(objectMD5Table, md5Row, familyName, columnName, v1, v2, timestamp);
			byte[] formatV1Md5 = null;
			if (!retMd5) {
				log.info(object.bucketName + "/" + object.name + ", object update md5 table first faild.");
				formatV1Md5 = formatData(HBaseObject.getObjectMD5TableName(), md5Row, familyName, columnName, -1, timestamp, v1);
				retMd5 = HBaseUtil.checkAndPut(objectMD5Table, md5Row, familyName, columnName, formatV1Md5, v2, timestamp);
				if (!retMd5) {
					log.info(object.bucketName + "/" + object.name + ", object update md5 table second faild.");
					return false;
				}
			}

			// second update objects table
			objectTable = connection.getTable(HBaseObject.getObjectTableName());
			objectTable.setAutoFlush(true, true);
			byte[] objectRow = object.buildRow();
			boolean retObject = HBaseUtil.checkAndPut(objectTable, objectRow, familyName1, columnName1, v1, v2, timestamp);
			byte[] formatV1Ojb = null;
			if (!retObject) {
				log.info(object.bucketName + "/" + object.name + ", object update objects table first faild.");
				// The objects and objectsMeta tables use the attributes/values column and pass 1
				// as the version argument to `formatData`, where the fy/v tables pass -1.
				formatV1Ojb = formatData(HBaseObject.getObjectTableName(), objectRow, familyName1, columnName1, 1, timestamp, v1);
				retObject = HBaseUtil.checkAndPut(objectTable, objectRow, familyName1, columnName1, formatV1Ojb, v2, timestamp);
				if (!retObject) {
					log.info(object.bucketName + "/" + object.name + ", object update objects table second faild.");
					// roll back
					retMd5 = HBaseUtil.checkAndPut(objectMD5Table, md5Row, familyName, columnName, v2, formatV1Md5 == null ? v1 : formatV1Md5, timestamp);
					if (!retMd5) {
						log.info(object.bucketName + "/" + object.name + ", roll back MD5 update faild.");
					}
					return false;
				}
			}

			// third update objectsMeta table
			if (!object.name.endsWith("/")) {
				metaTable = connection.getTable(HBaseObject.getMetaTableName());
				metaTable.setAutoFlush(true, true);
				byte[] metaRow = Bytes.toBytes(object.buildMetaRow());
				boolean retMeta = HBaseUtil.checkAndPut(metaTable, metaRow, familyName1, columnName1, v1Meta, v2Meta, timestamp);
				if (!retMeta) {
					log.info(object.bucketName + "/" + object.name + ", object update objectsMeta table first faild.");
					byte[] formatv1Meta = formatData(HBaseObject.getMetaTableName(), metaRow, familyName1, columnName1, 1, timestamp, v1Meta);
					retMeta = HBaseUtil.checkAndPut(metaTable, metaRow, familyName1, columnName1, formatv1Meta, v2Meta, timestamp);
					if (!retMeta) {
						log.info(object.bucketName + "/" + object.name + ", object update objectsMeta table second faild.");
						// roll back
						retMd5 = HBaseUtil.checkAndPut(objectMD5Table, md5Row, familyName, columnName, v2, formatV1Md5 == null ? v1 : formatV1Md5, timestamp);
						if (!retMd5) {
							log.info(object.bucketName + "/" + object.name + ", roll back MD5 update faild.");
						}
						// roll back
						retObject = HBaseUtil.checkAndPut(objectTable, objectRow, familyName1, columnName1, v2, formatV1Ojb == null ? v1 : formatV1Ojb, timestamp);
						if (!retObject) {
							log.info(object.bucketName + "/" + object.name + ", roll back objects update faild.");
						}
						return false;
					}
				}
			}
		} finally {
			try {
				if (objectMD5Table != null) {
					objectMD5Table.close();
				}
			} finally {
				try {
					if (objectTable != null) {
						objectTable.close();
					}
				} finally {
					if (metaTable != null) {
						metaTable.close();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Looks up the storage id, hex-decoded to a row key, in the target cluster's object table. The
	 * result is true only when a row exists and names a different object. A row for the same
	 * object counts as not existing, so a leftover copy from an earlier run is written again.
	 */
	private boolean isOstorKeyExist(String storageId, String ostroId, String objectName) throws IOException {
		boolean exist = false;
		byte[] ostorKey = HexUtils.toByteArray(storageId);
		OstorProxy.OstorObjectMeta ostorMeta = new OstorProxy.OstorObjectMeta(ostorKey);
		HTableInterface table = connection.getTable(HBaseOstorObject.getTableName(ostroId));
		try {
			if (HBaseOstorObject.get(table, ostorMeta)) {
				exist = !ostorMeta.objectName.equals(objectName);
			}
		} finally {
			table.close();
		}
		
		return exist;
	}
	
	/**
	 * Reads the stream to its end in 4 KB chunks and returns the hex MD5 of all bytes; a missing
	 * MD5 algorithm surfaces as `IOException`.
	 */
	private String getStreamEtag(InputStream input) throws IOException {
		MD5DigestCalculatingInputStream md5Stream = null;
		try {
			md5Stream = new MD5DigestCalculatingInputStream(input);
			byte[] buffer = new byte[4096];
			while (md5Stream.read(buffer) != -1) {
			}
			return HexUtils.toHexString(md5Stream.getMd5Digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			if (null != md5Stream) {
				md5Stream.close();
			}
		}
	}

	/**
	 * Overwrites marker.txt with the latest resume point; synchronized so two writers cannot
	 * interleave in the file.
	 */
	private synchronized void writeMarker(String marker) {
		if (marker == null) {
			marker = "";
			return;
		}
		try (FileWriter markerWriter = new FileWriter(new File(outFolder, "marker.txt"));) {
			markerWriter.write(marker);
			markerWriter.flush();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	/**
	 * Overwrites statistics.txt, so it always holds only the latest period's report.
	 */
	private synchronized void writeStatisticalInfo(String statisticalInfo) {
		try (FileWriter statisticsWriter = new FileWriter(new File(outFolder, "statistics.txt"));) {
			statisticsWriter.write(statisticalInfo);
			statisticsWriter.flush();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	/**
	 * Each period it refreshes `inPeriod`, computes byte rates over the period and rewrites
	 * statistics.txt. Rates are delta × 1000 / `checkPeriodTime`; e.g. 120,000,000 bytes started
	 * in a 60000 ms period gives 2,000,000 B/s. `moveSize` grows when a copy starts, so moveSpeed
	 * counts started, not finished, bytes.
	 */
	private void listenStatus() {
		long beforMoveSize = moveSize.get();
		long beforSuccessSize = successSize.get();
		long beforFaildSize = failSize.get();
		// Once `stopMove` is set, `inPeriod` is no longer refreshed; the producers check
		// `stopMove` themselves, so they do not wait on it.
		while (!config.stopMove) {
			inPeriod = checkPeriod();
			// moveSpeed
			long periodMoveSize = moveSize.get() - beforMoveSize;
			periodMoveSize = (periodMoveSize == 0) ? 0 : periodMoveSize;
			beforMoveSize = moveSize.get();
			long moveSpeed = periodMoveSize * 1000 / config.checkPeriodTime;

			// successSpeed
			long periodSuccessSize = successSize.get() - beforSuccessSize;
			periodSuccessSize = (periodSuccessSize == 0) ? 0 : periodSuccessSize;
			beforSuccessSize = successSize.get();
			long successSpeed = periodSuccessSize * 1000 / config.checkPeriodTime;

			// faildSpeed
			long periodFaildSize = failSize.get() - beforFaildSize;
			periodFaildSize = (periodFaildSize == 0) ? 0 : periodFaildSize;
			beforFaildSize = failSize.get();
			long faildSpeed = periodFaildSize * 1000 / config.checkPeriodTime;

			// write
			StringBuilder statisticalInfo = new StringBuilder();
			statisticalInfo.append(getStatisticalInfo()).append("moveSpeed:").append(moveSpeed).append("B/s").append(System.lineSeparator())
					.append("successSpeed:").append(successSpeed).append("B/s").append(System.lineSeparator())
					.append("faildSpeed:").append(faildSpeed).append("B/s").append(System.lineSeparator())
					.append("marker:").append(marker).append("threadNum:").append(executor == null ? config.threadNum : executor.getMaximumPoolSize());
			
			this.writeStatisticalInfo(statisticalInfo.toString());

			try {
				Thread.sleep(config.checkPeriodTime);
			} catch (InterruptedException e) {
				// An interrupt from `exec` at shutdown ends the loop without a final statistics
				// write.
				break;
			}
		}
	}

	/**
	 * Polls the monitor folder every 60 seconds with commons-io. Only a create or change of
	 * config.txt triggers a reload; other visible .txt files and folders are observed but ignored.
	 */
	class Listener extends FileAlterationListenerAdaptor {

		FileAlterationMonitor monitor = null;

		public Listener() {
			long interval = TimeUnit.SECONDS.toMillis(60);
			IOFileFilter directories = FileFilterUtils.and(FileFilterUtils.directoryFileFilter(),
					HiddenFileFilter.VISIBLE);
			IOFileFilter files = FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
					FileFilterUtils.suffixFileFilter(".txt"));
			IOFileFilter filter = FileFilterUtils.or(directories, files);
			FileAlterationObserver observer = new FileAlterationObserver(new File(monitorFolder), filter);
			observer.addListener(this);
			monitor = new FileAlterationMonitor(interval, observer);
		}

		public void onFileChange(File file) {
			if (file.getName().equals(CONFIG_FILE_NAME)) {
				log.info("config file change.");
				config.init();
				this.afterConfigInit();
			}
		}

		public void onFileCreate(File file) {
			if (file.getName().equals(CONFIG_FILE_NAME)) {
				log.info("config file create.");
				config.init();
				this.afterConfigInit();
			}
		}
		
		/**
		 * Core and maximum pool size are both set to `threadNum` so the executor tracks the
		 * configured size. `stopMove` is only logged here; producers and the status thread poll
		 * the flag themselves.
		 */
		void afterConfigInit() {
			if (executor.getMaximumPoolSize() != config.threadNum) {
				log.info("Change thread pool size from:" + executor.getMaximumPoolSize()
					+ " to:" + config.threadNum);
				executor.setCorePoolSize(config.threadNum);
				executor.setMaximumPoolSize(config.threadNum);
			}
			
			if (config.stopMove) {
				log.info("change stopMove to true, stop execute program");
			}
		}

		void start() throws Exception {
			log.info("monitor start.");
			monitor.start();
		}

		void stop() {
			log.info("monitor stop.");
			try {
				monitor.stop();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Run settings with defaults; every field is volatile because workers, producers, the status
	 * thread and the listener read or write them.
	 */
	class Config {
		// default value
		volatile boolean changeReplica = true;
		volatile String startTime = "00:00:00";
		volatile String endTime = "24:00:00";
		volatile boolean reReadCheck = true;
		volatile int threadNum = 1000;
		volatile boolean stopMove = false;
		volatile int checkPeriodTime = 60000;
		volatile long maxRowNum = 10000000;

		/**
		 * Without a monitor folder or config.txt the current values stay. Keys missing from the
		 * file also keep their previous value, not the default. A parse error part way leaves
		 * fields read before it already changed.
		 */
		void init() {
			log.info("config init.");
			if (monitorFolder == null) {
				log.info("monitor folder is null, use default config value.");
				return;
			}
			
			File file = new File(monitorFolder, CONFIG_FILE_NAME);
			if (!file.exists()) {
				log.info("config file not exist, use default config value.");
				return;
			}
			try {
				byte[] data = Files.readAllBytes(file.toPath());
				JSONObject jsonObject = new JSONObject(new String(data, "UTF-8"));
				if (jsonObject.has("changeReplica")) {
					this.changeReplica = jsonObject.getBoolean("changeReplica");
				}
				if (jsonObject.has("startTime")) {
					this.startTime = jsonObject.getString("startTime");
				}
				if (jsonObject.has("endTime")) {
					this.endTime = jsonObject.getString("endTime");
				}
				if (jsonObject.has("reReadCheck")) {
					this.reReadCheck = jsonObject.getBoolean("reReadCheck");
				}
				if (jsonObject.has("threadNum")) {
					// Values that are zero or negative are ignored, e.g. {"threadNum":0} keeps the
					// current size.
					int threadNumTemp = jsonObject.getInt("threadNum");
					if (threadNumTemp > 0) {
						this.threadNum = threadNumTemp;
					}
				}
				if (jsonObject.has("stopMove")) {
					this.stopMove = jsonObject.getBoolean("stopMove");
				}
				if (jsonObject.has("checkPeriodTime")) {
					int timeTemp = jsonObject.getInt("checkPeriodTime");
					// Periods below 60000 ms are ignored so the time window is checked at most
					// once a minute.
					if (timeTemp >= MIN_TIME) {
						this.checkPeriodTime = timeTemp;
					}
				}
				if (jsonObject.has("maxRowNum")) {
					long maxRowNumTemp = jsonObject.getLong("maxRowNum");
					// Only limits above 10000 lines per result file are accepted.
					if (maxRowNumTemp > 10000) {
						this.maxRowNum = maxRowNumTemp;
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Extracts top-level key names from flat JSON text by removing braces and quotes, splitting on
	 * commas and keeping the text before each first colon. E.g. {"a":1,"b":"x"} gives [a, b]. A
	 * value that contains a comma or colon produces an extra or shortened entry.
	 */
	private List<String> getKeys(String value) {
		List<String> keys = new ArrayList<String>();
		String str = value;
		if (value.contains("{")) {
			str = str.replace("{", "");
		}
		if (value.contains("}")) {
			str = str.replace("}", "");
		}
		if (value.contains("\"")) {
			str = str.replace("\"", "");
		}
		
		String[] entries = str.split(",");
		for (String sp : entries) {
			String[] keyValue = sp.split(":");
			if (keyValue.length > 0) {
				keys.add(keyValue[0]);
			}
		}
		return keys;
	}
	
	/**
	 * Rebuilds `realValue`'s JSON with its keys in the order found in `formatValue`; the
	 * `LinkedHashMap` keeps that order. The bytes can then match a stored value written with a
	 * different key order. Keys only in `realValue` are dropped, and a key absent from it makes
	 * `get` throw, which returns `realValue` unchanged.
	 */
	private byte[] getValueForFormat(byte[] formatValue, byte[] realValue) {
		try {
			JSONObject joResult = new JSONObject(new LinkedHashMap<String, Object>());
			JSONObject joReal = new JSONObject(Bytes.toString(realValue, 0, realValue.length));
			List<String> keys = getKeys(Bytes.toString(formatValue, 0, formatValue.length));
			if (keys.size() != joReal.length()) {
				log.info("getValueForFormat, size unmatch, formatvalue=" + Bytes.toString(formatValue) + ", realValue=" + Bytes.toString(realValue));
			}
			String moreKey = "";
			for (Iterator<String> realKeys = joReal.keys(); realKeys.hasNext();) {
				String realKey = realKeys.next();
				if (!keys.contains(realKey)) {
					moreKey += realKey + ",";
				}
			}
			if (!moreKey.isEmpty()) {
				log.info("getValueForFormat, keys unmatch, formatvalue=" + Bytes.toString(formatValue) + ", realValue=" + Bytes.toString(realValue) + ", more key = " + moreKey);
			}
			for (String key : keys) {
				joResult.put(key, joReal.get(key));
			}
			return Bytes.toBytes(joResult.toString());
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			return realValue;
		}
	}

	/**
	 * Reads the stored cell for the row and returns `realValue` in that cell's key order. When the
	 * row or cell is missing, `realValue` is returned as is, so the retry compares the same bytes
	 * again.
	 */
	private byte[] formatData(String tableName, byte[] rowKey, byte[] family, byte[] column, int maxVersions,
			long timestamp, byte[] realValue) throws IOException {
		HTableInterface table = connection.getTable(tableName);
		try {
			Result result = HBaseUtil.get(table, rowKey, family, column, maxVersions, timestamp);
			if (result.isEmpty()) {
				log.info("formatData, tableName=" + tableName + ", rowKey=" + Bytes.toString(rowKey) + ", get result is empty");
				return realValue;
			}
			byte[] value = result.getValue(family, column);
			if (value == null) {
				log.info("formatData, tableName=" + tableName + ", rowKey=" + Bytes.toString(rowKey) + ", get value is null");
				return realValue;
			}
			return getValueForFormat(value, realValue);
		} finally {
			table.close();
		}
	}
	
	/**
	 * Keeps a part's record with its source and target page size, replica mode, storage id and
	 * version, so deletes and rollbacks can run after the part's own metadata was changed.
	 */
	class PartModel {
		UploadMeta meta;
		int fromPs;
		ReplicaMode fromRm;
		int toPs;
		ReplicaMode toRm;
		String storageId;
		String version;
		
		PartModel (UploadMeta meta,int fromPs, ReplicaMode fromRm, int toPs, ReplicaMode toRm, String storageId, String version) {
			this.meta = meta;
			this.fromPs = fromPs;
			this.fromRm = fromRm;
			this.toPs = toPs;
			this.toRm = toRm;
			this.storageId = storageId;
			this.version = version;
		}
	}
	
	/**
	 * Writes timestamped, flushed lines to a file that rotates after `config.maxRowNum` lines.
	 * E.g. "fail_123.txt" becomes fail_123_1.txt, then fail_123_2.txt.
	 */
	class FileWriterUtil {
		private String folderName;
		private String fileName;
		private int currentNum = 1;
		private long lineCount = 0;
		
		private File file;
		private BufferedWriter writer;

		public FileWriterUtil(String folderName, String fileName ) throws IOException {
			this.folderName = folderName;
			this.fileName = fileName;
			File folder = new File(this.folderName);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			createWriter();
		}
		
		private void createWriter() throws IOException {
			file = new File(folderName, rename());
			// `FileOutputStream` opened without append truncates an existing file of the same
			// name.
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));
		}
		
		/**
		 * The counter goes before the last dot; a name without a dot just gets "_N" appended.
		 */
		private String rename() {
			String name = fileName;
			String suffix = "";
			if (fileName.contains(".")) {
				name = fileName.substring(0, fileName.lastIndexOf("."));
				suffix = fileName.substring(fileName.lastIndexOf("."));
			}
			return name + "_" + currentNum + suffix;
		}

		public void close() {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		/**
		 * Synchronized because worker threads share one writer; rotation happens before the write,
		 * so each file holds at most `maxRowNum` lines. Null messages are dropped and write errors
		 * are only logged.
		 */
		public synchronized void writeLine(String message) {
			if (message == null) {
				return;
			}
			try {
				if (lineCount >= config.maxRowNum) {
					close();
					currentNum++;
					createWriter();
					lineCount = 0;
				}
				SimpleDateFormat format = DATAFORMATE_LOCAL.get();
				String date = format.format(new Date());
				writer.write("[" + date + "] " + message + System.lineSeparator());
				writer.flush();
				lineCount++;
			} catch (IOException e) {
				log.error(e.getMessage() + "," + message, e);
			}
		}
	}
}
