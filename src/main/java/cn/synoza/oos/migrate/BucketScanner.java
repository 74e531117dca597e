/*
 * Drives a migration between a source and a target S3-style endpoint for each source/target key
 * pair read from the aksk file, in one of several modes chosen by the mode argument. The listing,
 * length-computing and bucket-copy modes work directly against the endpoints and finish when their
 * scans finish. The object modes run a "scanner" thread that batches object entries into DutyInfo
 * duties on the bounded waitMigrateQueue, while an embedded Jetty server hands duties to remote
 * clients, tracks them in migratingDutyMap until their callback, and updates static AtomicLong
 * counters. The speed printer, the Ganglia reporter and the getStatus page read those counters,
 * and checkFinish marks completion once loading has stopped and no duty is queued or in flight.
 */
package cn.synoza.oos.migrate;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.ganglia.GangliaPlugin;
import cn.synoza.common.Program;
import cn.synoza.oos.migrate.mini.ReadAtmosLog;
import cn.synoza.oos.migrate.model.AkSkInfo;
import cn.synoza.oos.migrate.model.AkSkInfoPair;
import cn.synoza.oos.migrate.model.DutyInfo;
import cn.synoza.oos.migrate.model.DutyInfo.DutyCommand;
import cn.synoza.oos.migrate.model.MigrateObjectEntry;
import cn.synoza.oos.migrate.model.MigrateObjectEntry.EntryType;
import cn.synoza.oos.migrate.rest.AWSAuthConnection;
import cn.synoza.oos.migrate.rest.Bucket;
import cn.synoza.oos.migrate.rest.ListBucketResponse;
import cn.synoza.oos.migrate.rest.ListEntry;
import cn.synoza.oos.migrate.rest.Response;
import cn.synoza.oos.migrate.utils.BucketOperateUtil;
import cn.synoza.oos.migrateToOOS.utils.DateUtil;
import cn.synoza.oos.migrate.utils.FileLogUtil;
import cn.synoza.oos.migrate.utils.ScanUtils;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.management.MBeanServer;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Entry point and shared state holder; many fields are static, so the scanner threads, the HTTP
 * handler and the monitor threads all see one copy of the counters, loggers, key pairs and resume
 * position.
 */
public class BucketScanner implements Program{
	private static final Log log = LogFactory.getLog(BucketScanner.class);
	private static final SimpleDateFormat formater2 = new SimpleDateFormat("yyyy-MM-dd");
	private static final DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Accepted values of the mode argument; exec and checkArgs compare them with equals, so
	 * spelling and case must match exactly.
	 */
	private static final String MODE_COPY_OBJECT_FROM_FILE_LOG = "copyObjectFromFileLog";
	private static final String MODE_COPY_OBJECT = "copyObject";
	private static final String MODE_LIST_OBJECT = "listObjectToFile";
	private static final String MODE_COPY_BUCKET = "copyBucket";
	private static final String MODE_COMPUT_TOTAL_LENGTH = "computLength";
	private static final String MODE_DELETE_SOURCE_OBJECT = "deleteSourceObject";
	private static final String MODE_DELETE_TARGET_OBJECT = "deleteTargetObject";
	/**
	 * Taken when the instance is built, so average speeds and the status page's start time cover
	 * argument parsing and scanning as well as copying.
	 */
	final long startTime = System.currentTimeMillis();
	/**
	 * Stays -1 until checkFinish sees completion; getStatus prints "-" for any value not above
	 * zero.
	 */
	static long endTime = -1;
	private String akskFilePath;
	private String bucketRenameFilePath;
	private String sourceEndpoint;
	private String targetEndpoint;
	/**
	 * Default separator for the aksk file; decodeArgs overwrites it with the akskSpliter argument
	 * or the same default.
	 */
	private String akskSpliter = ":";
	private String sourceBucket;
	/**
	 * metaRegion and dataRegions are only passed on to BucketOperateUtil.copyBucket in copyBucket
	 * mode.
	 */
	private String metaRegion = null;
	private String dataRegions = null;
	private String keyPrefix; //copy objects whose key starts with keyPrefix.
	private String keyRegex; //copy files matching by keyRegex.
	/**
	 * Epoch milliseconds; with the default -1 every entry passes the lastModified filter in
	 * disposeAkCopyObject, since no listed time is below -1.
	 */
	private long beginTime = -1; //only copy files after beginTime.
  private int port = MigrateConfig.DEFAULT_LISTEN_PORT;
  private String logFolder;
  private String mode;
  /**
   * Static and writable at runtime through setThreadCount; every duty sent by getDuty carries the
   * value current at send time.
   */
  private static int threadCount = MigrateConfig.defaultThreadCount;
  /**
   * Resume position for copy modes: startAk selects the first key pair, startBucket the first
   * bucket of that pair and startKey the listing marker.
   */
  private static String startAk;
  private static String startBucket;
  private static String startKey;
  //on target oos has same key, ignore.
  private boolean onExistIgnore = false;
  
  //不再加载更多duty
  public static volatile boolean loadFinish = false;
  
  /**
   * Duties sent to a client and not yet reported back, keyed by duty id; entries leave only in the
   * callback handler.
   */
  private ConcurrentHashMap<String,DutyInfo> migratingDutyMap = new ConcurrentHashMap<String,DutyInfo>();
  /**
   * Capacity 1000, so put blocks the scanner once 1000 duties are waiting, keeping listing at most
   * that far ahead of the clients.
   */
  private LinkedBlockingQueue<DutyInfo> waitMigrateQueue = new LinkedBlockingQueue<DutyInfo>(1000);
  /**
   * Last duty sent to each client id header, set back to null after that client's callback; only
   * the keys and the size are read, for the status page, and access is wrapped in synchronized
   * blocks.
   */
  private TreeMap<String,DutyInfo> clientIds = new TreeMap<>();
  
  /**
   * Index of the next key pair to process; the loops advance it after each finished pair and
   * getStatus reports it as the finished user count.
   */
  private static int currentAkskPos = 0;
  private static List<AkSkInfoPair> akSkInfos = new ArrayList<>();
  //获取bucket object列表时返回的object数量
  private static int listKeyCount = MigrateConfig.DEFAULT_MAX_LIST_KEY_COUNT;
  /**
   * Number of accepted entries per duty; disposeAkCopyObject cuts a new DutyInfo each time this
   * many entries have been collected for one bucket.
   */
  public static int dutyKeyCount = MigrateConfig.DEFAULT_MAX_DUTY_KEY_COUNT;
  /**
   * Snapshot taken by the speed printer on each tick; both it and getStatus use it to compute the
   * speed since the last tick.
   */
  private long lastSuccessLength = 0;
  private long lastTime = 0;
  
  //scan计数
  static AtomicLong scannedLength = new AtomicLong();
  /**
   * Per-object totals filled by the callback handler: every reported entry adds to totalCount and
   * totalLength and to exactly one of the success or fail pair.
   */
  static AtomicLong totalLength = new AtomicLong();
  static AtomicLong successLength = new AtomicLong();
  static AtomicLong failLength = new AtomicLong();
  static AtomicLong scannedCount = new AtomicLong();
  static AtomicLong totalCount = new AtomicLong();
  static AtomicLong successCount = new AtomicLong();
  static AtomicLong failCount = new AtomicLong();
  
  /**
   * Read only by getStatus in this class, where they are added to the matching object counts.
   */
  static AtomicLong metaTotalLength = new AtomicLong();
  static AtomicLong metaSuccessLength = new AtomicLong();
  static AtomicLong metaFailLength = new AtomicLong();
  static AtomicLong metaTotalCount = new AtomicLong();
  static AtomicLong metaSuccessCount = new AtomicLong();
  static AtomicLong metaFailCount = new AtomicLong();
  
  /**
   * Incremented only for entries of duties whose retryTimes is non-zero, that is, duties put back
   * by resendMigrating.
   */
  static AtomicLong retrySuccessLength = new AtomicLong();
  static AtomicLong retryFailLength = new AtomicLong();
  static AtomicLong retrySuccessCount = new AtomicLong();
  static AtomicLong retryFailCount = new AtomicLong();
  /**
   * Created by the start methods of the duty modes; the callback handler writes one line per
   * reported entry to the success or error log.
   */
  private static FileLogUtil failObjectsFileLogger;
  private static FileLogUtil successObjectsFileLogger;
  private static FileLogUtil ignoreLineLogger;
  
  //copyBucket模式日志
  private static FileLogUtil failBucketFileLogger;
  private static FileLogUtil successBucketFileLogger;
  private static FileLogUtil failBucketConfigFileLogger;
  private static FileLogUtil successBucketConfigFileLogger;
  /**
   * Source bucket name to target bucket name, filled from bucketRenameFile; names not present keep
   * their source name in getTargetBucketName.
   */
  private static HashMap<String,String> bucketRenameMap = new HashMap<>();

	
  public static void main(final String[] args) throws Exception {
  	new BucketScanner().exec(args);
  }
  
  @Override
	public String usage() {
		return null;
	}
  
  @Override
	public void exec(final String[] args) throws Exception {
		try {
			decodeArgs(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			System.exit(-1); 
		}
		// Branches are tested in order, so deleteSourceObject, which appears in both the second
		// and the fourth condition, is always handled by startCopyObjectsFormFileLog.
		if (mode.equals(MODE_LIST_OBJECT)) {
			startExportObjectListToFile();
		} else if (mode.equals(MODE_COPY_OBJECT_FROM_FILE_LOG) || mode.equals(MODE_DELETE_SOURCE_OBJECT)) {
			startCopyObjectsFormFileLog();
		} else if (mode.equals(MODE_COMPUT_TOTAL_LENGTH)) {
			startComputTotalLength();
		} else if (mode.equals(MODE_COPY_BUCKET)) {
			startCopyBuckets();
		} else if(mode.equals(MODE_COPY_OBJECT) || mode.equals(MODE_DELETE_SOURCE_OBJECT) || mode.equals(MODE_DELETE_TARGET_OBJECT)) {
			startCopyObjects();
		} else {
			log.error("unknown mode:" + mode);
			System.out.println("unknown mode:" + mode);
			System.exit(-1); 
		}
	}

	

	/**
	 * Runs synchronously: the three result logs share one timestamp in their names and are written
	 * by the bucket threads of computLength.
	 */
	public void startComputTotalLength() throws IOException {
		String currentTime = DateUtil.getNow();
		akSkInfos = ScanUtils.loadAksk(akskFilePath,akskSpliter);
		
		FileLogUtil ignoreKeyLogger = new FileLogUtil(logFolder, "ignoreKeyLogger_" + currentTime + ".txt", true);
		FileLogUtil notfoundKeyLogger =  new FileLogUtil(logFolder, "notfoundOnTargetKeyLogger_" + currentTime + ".txt", true);
		FileLogUtil computLenResultLogger = new FileLogUtil(logFolder, "computLenResult_" + currentTime + ".txt", true);
		
		
		this.computLength(ignoreKeyLogger,computLenResultLogger,notfoundKeyLogger);
	}
	
	/**
	 * The loggers are created before loadDuty starts its thread and before Jetty accepts
	 * callbacks, since callbacks write to them; startJetty comes last because it blocks in
	 * server.join for the life of the process.
	 */
	public void startCopyObjects() throws IOException, Exception {
		String currentTime = DateUtil.getNow();
		akSkInfos = ScanUtils.loadAksk(akskFilePath,akskSpliter);
		ScanUtils.loadBucketRenameConfig(bucketRenameMap, bucketRenameFilePath);
		
		successObjectsFileLogger = new FileLogUtil(logFolder, "successObjectLog_" + currentTime + ".txt", true);
		failObjectsFileLogger = new FileLogUtil(logFolder, "errorObjectLog_" + currentTime + ".txt", true);
		
		this.loadDuty();
		
		this.startSpeed();
		this.startGangLia();
		//启动监听
		this.startJetty();
	}
	
	/**
	 * Runs entirely on the calling thread; the four loggers must exist before copyBuckets because
	 * every bucket and configuration result is written to one of them.
	 */
	public void startCopyBuckets() throws IOException {
		String currentTime = DateUtil.getNow();
		successBucketFileLogger = new FileLogUtil(logFolder, "successBucketLog_" + currentTime + ".txt", true);
		failBucketFileLogger = new FileLogUtil(logFolder, "errorBucketLog_" + currentTime + ".txt", true);
		successBucketConfigFileLogger = new FileLogUtil(logFolder, "successBucketConfigLog_" + currentTime + ".txt", true);
		failBucketConfigFileLogger = new FileLogUtil(logFolder, "errorBucketConfigLog_" + currentTime + ".txt", true);
		
		akSkInfos = ScanUtils.loadAksk(akskFilePath,akskSpliter);
		ScanUtils.loadBucketRenameConfig(bucketRenameMap, bucketRenameFilePath);
		
		this.copyBuckets();
	}
	
	/**
	 * Same shape as startCopyObjects, but duties come from server log files instead of bucket
	 * listings; ignoreLineLogger is created first because the reader thread receives it as an
	 * argument.
	 */
	public void startCopyObjectsFormFileLog()  throws IOException, Exception {
		log.info("startAk:" + startAk);
		log.info("logLastBucket:" + startBucket);
		log.info("startKey:" + startKey);
		log.info("waitMigrateQueue:" + waitMigrateQueue.size());
		
		String currentTime = DateUtil.getNow();
		akSkInfos = ScanUtils.loadAksk(akskFilePath,akskSpliter);
		ScanUtils.loadBucketRenameConfig(bucketRenameMap, bucketRenameFilePath);
		
		ignoreLineLogger = new FileLogUtil(logFolder, "ignoreRecords_" + currentTime + ".txt", true); //记录被忽略的日志行。
		successObjectsFileLogger = new FileLogUtil(logFolder, "successObjectLog_" + currentTime + ".txt", true);
		failObjectsFileLogger = new FileLogUtil(logFolder, "errorObjectLog_" + currentTime + ".txt", true);
		
		//加载历史日志
		ReadAtmosLog.loadHistory(logFolder);
		//解析日志文件，加载Duty信息到队列，分发复制object
		this.loadDutyFromServerLog(sourceLogFileRegex);
		
		this.startSpeed();
		this.startGangLia();
		//启动监听
		this.startJetty();
	}
	/**
	 * Set by decodeArgs; sourceLogFolder and sourceLogFileType are required only by the file-log
	 * path.
	 */
	String sourceLogFolder;
	String sourcePoolType;
	String sourceLogFileType;
	String sourceLogFileRegex;
	/**
	 * When true, computLength also checks each listed object on the target endpoint.
	 */
	boolean computlenchecktarget;
	/**
	 * Validates the folder, chooses the column layout for the log lines and starts the "scanner"
	 * thread, returning at once so the caller can start Jetty.
	 */
	private void loadDutyFromServerLog(final String fileNameRegex) throws Exception {
		// folderPath keeps the argument as given; the relative-path resolution below only changes
		// the field used for the existence check and the log line.
		final String folderPath = sourceLogFolder;
		if (sourceLogFolder == null || sourceLogFolder.trim().length() == 0) {
			throw new Exception("need sourceLogFolder. path:" + sourceLogFolder);
		}
		// A path that neither starts with "/" nor contains ":" counts as relative and is placed
		// under user.dir, for example "logs" becomes user.dir plus separator plus "logs".
		if (!sourceLogFolder.startsWith("/") && !sourceLogFolder.contains(":")) {
			sourceLogFolder = System.getProperty("user.dir") + File.separator + sourceLogFolder;
		}
		log.info("param sourceLogFolder:" + sourceLogFolder);
		File sourceLogFolderFile = new File(sourceLogFolder);
		if (!sourceLogFolderFile.exists()) {
			throw new Exception("param sourceLogFolder not exist." + sourceLogFolder);
		}
		LogFieldPos logFieldPos = new LogFieldPos();
		// errorLog layout is used for any entry type; listLog picks the Atmos or the OOS layout
		// from entryType; any other combination, including a missing type, fails before the thread
		// starts.
		if (LogFieldPos.LOG_TYPE_ERROR.equalsIgnoreCase(sourceLogFileType)) {
			logFieldPos = new ErrorLogFieldPos();
		} else if(entryType == EntryType.ATMOS && LogFieldPos.LOG_TYPE_LIST.equalsIgnoreCase(sourceLogFileType)) {
			logFieldPos = new AtmosListLogFieldPos();
		} else if((entryType == EntryType.OOS || entryType == EntryType.OOS_COPYPART) && LogFieldPos.LOG_TYPE_LIST.equalsIgnoreCase(sourceLogFileType)) {
			logFieldPos = new OOSListLogFieldPos();
		} else {
			throw new Exception("param sourceLogFileType error.sourceLogFileType:" + sourceLogFileType);
		}
		// Final copies so the anonymous Runnable can capture them.
		final EntryType fEntryType = this.entryType;
		final LogFieldPos fLogFieldPos = logFieldPos;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// readFolder receives the shared queue, key pairs, rename map and
					// scannedCount, and the duty command for the mode; once it returns no more
					// duties will be loaded.
					ReadAtmosLog.readFolder(folderPath, sourceEndpoint,targetEndpoint,threadCount,waitMigrateQueue,akSkInfos,ignoreLineLogger,scannedCount,bucketRenameMap,onExistIgnore,fileNameRegex,fEntryType,fLogFieldPos,createAtmosFolder,getDutyCommandByMode());
					loadFinish = true;
					log.info("all bucket scan finish.");
					checkFinish();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// Any failure while reading ends the whole process, Jetty included, with
					// status 0.
					System.exit(0);
				}
			}
		});
		thread.setName("scanner");
		thread.start();
	}

	/**
	 * Key pairs are handled one after another; each disposeAkComputLen call waits for all its
	 * bucket threads before the next pair starts.
	 */
	private void computLength(FileLogUtil ignoreKeyLogger,FileLogUtil computLenResultLogger,FileLogUtil notfoundKeyLogger) throws IOException {
		for (int i = currentAkskPos; i < akSkInfos.size(); i++) {
			final AkSkInfo akskInfo = akSkInfos.get(i).source;
			final AkSkInfo targetAkskInfo = akSkInfos.get(i).target;
			log.info("begin scan ak:" + akskInfo.getAk());
			disposeAkComputLen(akskInfo,targetAkskInfo,ignoreKeyLogger,computLenResultLogger,notfoundKeyLogger);
			currentAkskPos ++;
		}
		
		log.info("comput finish. ");
	}
	
	/**
	 * Starts one thread per source bucket with no upper limit, while optional target checks go
	 * through a BlockingExecutor sized by threadCount.
	 */
	private void disposeAkComputLen(final AkSkInfo sourceAkskInfo, final AkSkInfo targetAkskInfo, final FileLogUtil ignoreKeyLogger,final FileLogUtil computLenResultLogger,final FileLogUtil notfoundKeyLogger) throws IOException {
		BlockingExecutor exec = new BlockingExecutor(0, threadCount, 1, 10000, "mingrate-pool");
				
		AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(
				sourceEndpoint, sourceAkskInfo.getAk(),
				sourceAkskInfo.getSk());
		final AWSAuthConnection targetConnection = AWSAuthConnection.createNewConnection(
				targetEndpoint, targetAkskInfo.getAk(),
				targetAkskInfo.getSk());
		final List<Bucket> buckets = BucketOperateUtil.listBucket(sourceAkskInfo.getAk(), sourceConnection);
		log.info("ak:" + sourceAkskInfo.getAk() + " bucketCount:" + buckets.size());
		// With no buckets nothing is scanned and no result line is written for this key pair.
		if (buckets.isEmpty()) {
			return ;
		}
		final List<Thread> scanThreads = new ArrayList<Thread>();
		final AtomicLong akObjectTotalCount = new AtomicLong(0);
		final AtomicLong akObjectTotalLength = new AtomicLong(0);
		for (final Bucket bucket : buckets) {
			Thread scanThread = new Thread(new Runnable() {
				@Override
				public void run() {
					log.info("begin scan bucket:" + bucket.name);
					long bucketObjectCount = 0;
					long bucketObjectLength = 0;
					// An empty marker starts the listing at the first key.
					String marker="";
					ListBucketResponse listBucketResponse = null;
					int listFailTimes = 0;
					while(true) {
						listBucketResponse = null;
						try {
							// No prefix is passed here, so keyPrefix does not narrow this mode.
							listBucketResponse = sourceConnection.listBucket(bucket.name, null,marker, listKeyCount,null);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
						// Consecutive listing failures are counted and reset after any good page;
						// after objectCopyRetryTimes in a row the thread stops without writing a
						// result line or adding its counts to the totals.
						if (listBucketResponse == null || listBucketResponse.entries == null) {
							if (++listFailTimes >= MigrateConfig.objectCopyRetryTimes) {
								log.error("list fail. stop scan bucket:" + bucket.name + " marker:" + marker);
								return;
							}
							log.info("list fail. waiting 2000ms");
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
							continue;
						}
						listFailTimes = 0;
						// Counts every listed entry, including ones whose real size could not be
						// read.
						bucketObjectCount += listBucketResponse.entries.size();
						for (final ListEntry entry : listBucketResponse.entries) {
							long objSize = 0;
							// A non-zero listed size is taken as is; a zero size with a
							// 32-character etag (quotes stripped, so a 34-character quoted etag
							// qualifies) is treated as an empty object; anything else is fetched
							// to read its real length.
							if (entry.size != 0) {
								log.info(bucket.name + " " + entry.getKey() + " " + entry.size);
								bucketObjectLength += entry.size;
								objSize = entry.size;
							} else if(entry.eTag != null && entry.eTag.replaceAll("\"", "").length() == 32) {
								log.info( bucket.name + MigrateConfig.FIELD_SPLITER + entry.getKey() + MigrateConfig.FIELD_SPLITER + entry.size + " empty");
								objSize = 0;
							} else {
								//need ranged
								int code = -1;
								// Up to objectCopyRetryTimes GETs: a 200 ends the loop with the
								// Content-Length; an exception on the last attempt writes the key
								// to ignoreKeyLogger; if every attempt returns a non-200 without
								// an exception, nothing is logged and objSize stays 0.
								for (int i = 0; i < MigrateConfig.objectCopyRetryTimes; i++) {
									Response getResponse = null;
									try {
										getResponse = sourceConnection.get(bucket.name, entry.getKey(), null);
										code = getResponse.connection.getResponseCode();
										if (code == 200) {
											long realLen = getResponse.connection.getContentLengthLong();
											bucketObjectLength += realLen;
											log.info( bucket.name + " " + entry.getKey() + " " + realLen + " ranged");
											objSize = realLen;
											break;
										}
									} catch (final Exception e) {
										if (i == MigrateConfig.objectCopyRetryTimes - 1) {
											try {
												// Fields are ak, bucket, key, listed size, an empty
												// field from the doubled separator, etag, last
												// status code and the error message.
												ignoreKeyLogger.writeLine(sourceAkskInfo.getAk() + MigrateConfig.FIELD_SPLITER + bucket.name + MigrateConfig.FIELD_SPLITER + entry.getKey()+ MigrateConfig.FIELD_SPLITER + entry.size+ MigrateConfig.FIELD_SPLITER+ MigrateConfig.FIELD_SPLITER +entry.eTag+ MigrateConfig.FIELD_SPLITER + code+ MigrateConfig.FIELD_SPLITER + e.getMessage());
											} catch (IOException e1) {
												log.error(e1.getMessage(), e1);
												throw new RuntimeException(e1);
											}
											break;
										} 
									} finally {
										// Runs after every attempt, including the successful one,
										// so each GET's connection is released before the next
										// attempt or entry.
										if (getResponse != null) {
											getResponse.connection.disconnect();
										}
									}
								}
							}
							// Stored on the entry so the asynchronous target check below can
							// include the real size in its log lines.
							entry.realSize = objSize;
							
							//check target
							if (computlenchecktarget) {
								// The check is queued on exec, so the bucket thread keeps listing
								// while HEAD requests run; the target is queried with the source
								// bucket name and the entry's target key.
								exec.execute(new Runnable() {
									@Override
									public void run() {
										for (int i = 0; i < MigrateConfig.objectCopyRetryTimes; i++) {
											int code = -1;
											
											try {
												Response resp = targetConnection.head(bucket.name,entry.getTargetKey(),null);
												code = resp.connection.getResponseCode();
												// A non-200 answer is written to notfoundKeyLogger
												// and ends the check; exceptions are retried, and on
												// the last attempt the key goes to ignoreKeyLogger
												// tagged headTargetFail.
												if (resp.connection.getResponseCode() != 200) {
													try {
														notfoundKeyLogger.writeLine(sourceAkskInfo.getAk() + MigrateConfig.FIELD_SPLITER + bucket.name + MigrateConfig.FIELD_SPLITER + entry.getKey()+ MigrateConfig.FIELD_SPLITER + entry.size+ MigrateConfig.FIELD_SPLITER + entry.realSize+ MigrateConfig.FIELD_SPLITER +entry.eTag+ MigrateConfig.FIELD_SPLITER + code+ MigrateConfig.FIELD_SPLITER);
													} catch (IOException e1) {
														log.error(e1.getMessage(), e1);
														throw new RuntimeException(e1);
													}
													return;
												}
											} catch (final Exception e) {
												if (i == MigrateConfig.objectCopyRetryTimes - 1) {
													try {
														ignoreKeyLogger.writeLine(sourceAkskInfo.getAk() + MigrateConfig.FIELD_SPLITER + bucket.name + MigrateConfig.FIELD_SPLITER + entry.getKey()+ MigrateConfig.FIELD_SPLITER + entry.size + MigrateConfig.FIELD_SPLITER + entry.realSize+ MigrateConfig.FIELD_SPLITER + entry.eTag+ MigrateConfig.FIELD_SPLITER + code + " headTargetFail " + e.getMessage());
													} catch (IOException e1) {
														log.error(e1.getMessage(), e1);
														throw new RuntimeException(e1);
													}
													return;
												} 
											}
										}
									}
									
								});
							}
						}
						
						// Only a complete scan adds its count and length to the key pair totals
						// and writes the ak, bucket, count and length line.
						if (!listBucketResponse.isTruncated) {
							log.info("finish scan bucket:" + bucket.name + " objectCount:" + bucketObjectCount + " bucketObjectLength:" + bucketObjectLength);
							akObjectTotalCount.addAndGet(bucketObjectCount);
							akObjectTotalLength.addAndGet(bucketObjectLength);
							
							try {
								computLenResultLogger.writeLine(sourceAkskInfo.getAk() + MigrateConfig.FIELD_SPLITER + bucket.name + MigrateConfig.FIELD_SPLITER + bucketObjectCount + MigrateConfig.FIELD_SPLITER + bucketObjectLength);
							} catch (IOException e1) {
								log.error(e1.getMessage(), e1);
								throw new RuntimeException(e1);
							}
							return;
						}
						// Here the next page starts only from nextMarker; unlike the export and
						// copy scans there is no fallback to the page's last key.
						marker = listBucketResponse.nextMarker;
					}
				}
				
			});
			scanThread.start();
			scanThreads.add(scanThread);
		}
		waitFor(scanThreads, exec);
	}
	
	/**
	 * bin/oos ends the JVM when exec returns, so a mode that scans its buckets on threads waits for
	 * them, and for the target checks they handed to exec.
	 */
	private static void waitFor(List<Thread> threads, BlockingExecutor exec) throws IOException {
		try {
			for (Thread thread : threads) {
				// Bucket threads are joined first because they keep handing checks to exec until
				// they finish; only then is exec shut down and drained.
				thread.join();
			}
			if (exec != null) {
				exec.shutdown();
				exec.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			// Interruption is rethrown as IOException so it fits the throws clause of the callers.
			throw new IOException(e);
		}
	}

	/**
	 * Loads the key pairs and exports each one in turn, advancing currentAkskPos after each pair.
	 */
	private void startExportObjectListToFile() throws IOException {
		akSkInfos = ScanUtils.loadAksk(akskFilePath,akskSpliter);
		for (int i = currentAkskPos; i < akSkInfos.size(); i++) {
			final AkSkInfo akskInfo = akSkInfos.get(i).source;
			log.info("begin scan ak:" + akskInfo.getAk());
			disposeAkExportToFile(akskInfo);
			currentAkskPos ++;
		}
	}
	
	/**
	 * Writes one file per bucket, named objects_ plus ak, bucket and the scan start time, with one
	 * line per matching object: ak, bucket, key, modification time, size and etag ("-" when
	 * absent).
	 */
	private void disposeAkExportToFile(final AkSkInfo sourceAkskInfo) throws IOException {
		AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(
				sourceEndpoint, sourceAkskInfo.getAk(),
				sourceAkskInfo.getSk());
		final List<Bucket> buckets = BucketOperateUtil.listBucket(sourceAkskInfo.getAk(), sourceConnection);
		log.info("ak:" + sourceAkskInfo.getAk() + " bucketCount:" + buckets.size());
		if (buckets.isEmpty()) {
			return ;
		}
		final List<Thread> scanThreads = new ArrayList<Thread>();
		final AtomicLong akObjectTotalCount = new AtomicLong(0);
		final AtomicLong akObjectTotalLength = new AtomicLong(0);
		final String currentTime = DateUtil.getNow();
		for (final Bucket bucket : buckets) {
			//只处理用户指定的bucket
			if(sourceBucket != null && sourceBucket.trim().length() > 0) {
				if (!bucket.name.equals(sourceBucket)) {
					log.info("not user set bucket ignore." + bucket.name);
					continue;
				}
			}
			// Created on the caller thread before the bucket thread starts, so each thread owns
			// its own file.
			final FileLogUtil resultLogger=new FileLogUtil(logFolder,"objects_" + sourceAkskInfo.getAk() +"_"+  bucket.name + "_"+ currentTime + ".txt",true);
			Thread scanThread = new Thread(new Runnable() {
				@Override
				public void run() {
					log.info("begin scan bucket:" + bucket.name);
					long bucketObjectCount = 0;
					long bucketObjectLength = 0;
					String marker="";
					ListBucketResponse listBucketResponse = null;
					// A new formatter per thread because SimpleDateFormat is not safe to share
					// between threads.
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					int listFailTimes = 0;
					while(true) {
						listBucketResponse = null;
						try {
							listBucketResponse = sourceConnection.listBucket(bucket.name, keyPrefix,marker, listKeyCount,null);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
						if (listBucketResponse == null || listBucketResponse.entries == null) {
							if (++listFailTimes >= MigrateConfig.objectCopyRetryTimes) {
								log.error("list fail. stop scan bucket:" + bucket.name + " marker:" + marker);
								return;
							}
							log.info("list fail. waiting 2000ms");
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
							continue;
						}
						listFailTimes = 0;
						String lastKey = "";
						// The object count includes entries later dropped by keyRegex, while the
						// length only adds the entries that match.
						bucketObjectCount += listBucketResponse.entries.size();
						for (final ListEntry entry : listBucketResponse.entries) {
							String key = entry.getKey();
							if (keyRegex != null && !keyRegex.isEmpty()) {
								if (!key.matches(keyRegex)) {
									log.info("objectName not match regex,key=" + key + ",keyRegex=" + keyRegex);
									continue;
								}
							}
							bucketObjectLength += entry.size;
							String ctime = formater.format(entry.lastModified);
							String etag = entry.eTag;
							if (etag==null||etag.isEmpty()) {
								etag = "-";
							}
							String line = sourceAkskInfo.getAk() + MigrateConfig.FIELD_SPLITER + bucket.name + MigrateConfig.FIELD_SPLITER + key + MigrateConfig.FIELD_SPLITER + ctime + MigrateConfig.FIELD_SPLITER + entry.size + MigrateConfig.FIELD_SPLITER + etag;
							try {
								resultLogger.writeLine(line);
								// lastKey only moves after a line was written, so it names the
								// last key written on this page.
								lastKey = key;
							} catch (IOException e) {
								log.error(e.getMessage(), e);
								throw new RuntimeException(e);
							}
						}
						
						// The closing "finishscan." line is written only after a complete listing,
						// so a file without it belongs to a bucket whose scan stopped after
						// repeated listing failures.
						if (!listBucketResponse.isTruncated) {
							log.info("finish scan bucket:" + bucket.name + " objectCount:" + bucketObjectCount + " bucketObjectLength:" + bucketObjectLength);
							akObjectTotalCount.addAndGet(bucketObjectCount);
							akObjectTotalLength.addAndGet(bucketObjectLength);
							try {
								resultLogger.writeLine("finishscan.");
							} catch (IOException e) {
								log.error(e.getMessage(), e);
								throw new RuntimeException(e);
							}
							resultLogger.close();
							return;
						}
						marker = listBucketResponse.nextMarker;
						// When the server returns no NextMarker for a truncated page, the page's
						// last written key becomes the marker.
						if (marker==null||marker.length()==0) {
							marker = lastKey;
						}
					}
				}
			});
			scanThread.setName("mingrateScanThread");
			scanThread.start();
			scanThreads.add(scanThread);
		}
		waitFor(scanThreads, null);
	}

	/**
	 * Handles every key pair from currentAkskPos in order; this loop does not advance
	 * currentAkskPos.
	 */
	private void copyBuckets() throws IOException {
		for (int i = currentAkskPos; i < akSkInfos.size(); i++) {
			final AkSkInfo akskInfo = akSkInfos.get(i).source;
			final AkSkInfo targetAkskInfo = akSkInfos.get(i).target;
			log.info("begin copy ak:" + akskInfo.getAk());
			int bucketCount = disposeAkCopyBucket(akskInfo,targetAkskInfo);
			log.info("finish copy ak:" + akskInfo.getAk()+ " success copy " + bucketCount + " buckets.");
		}
		
		log.info("all bucket copy finish.");
	}
	
	/**
	 * Two passes: the first creates each selected source bucket on the target, the second copies
	 * policy, website, logging, lifecycle and cors, but only for buckets created in the first
	 * pass; the return value counts buckets that reached the second pass, whatever their
	 * configuration results.
	 */
	private int disposeAkCopyBucket(AkSkInfo akskInfo, AkSkInfo targetAkskInfo) throws IOException {
		AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(
				sourceEndpoint, akskInfo.getAk(),
				akskInfo.getSk());
		final AWSAuthConnection targetConnection = AWSAuthConnection.createNewConnection(
				targetEndpoint, targetAkskInfo.getAk(),
				targetAkskInfo.getSk());
		final List<Bucket> sourceBuckets = BucketOperateUtil.listBucket(akskInfo.getAk(), sourceConnection);
		
		if (sourceBuckets.isEmpty()) {
			log.info("ak:" + akskInfo.getAk() + " bucketCount:" + 0);
			return 0;
		}

		List<Bucket> targetBuckets = BucketOperateUtil.listBucket(akskInfo.getAk(), targetConnection);
		log.info("ak:" + akskInfo.getAk() + " sourceBucketCount:" + sourceBuckets.size() + " targetBucketCount:" + targetBuckets.size());
		
		// Target buckets indexed by name so the existence check per source bucket is a map lookup.
		HashMap<String,Bucket> targetBucketMap = new HashMap<>();
		for(Bucket bucket:targetBuckets) {
			targetBucketMap.put(bucket.name, bucket);
		}
		
		int copyCount = 0;//复制了配置的bucket数量
		HashSet<String> copySuccessBucketSet =new HashSet<>();
		//复制source bucket
		for (final Bucket bucket : sourceBuckets) {
			//只处理用户指定的bucket
			if(sourceBucket != null && sourceBucket.trim().length() > 0) {
				if (!bucket.name.equals(sourceBucket)) {
					log.info("not user set bucket ignore." + bucket.name);
					continue;
				}
			}
			String targetBucketName = getTargetBucketName(bucket.name);
			boolean existed = targetBucketMap.containsKey(targetBucketName);
			// An existing bucket with onExistIgnore is logged as success with the suffix "existed"
			// but is not added to copySuccessBucketSet, so its configuration is not copied in the
			// second pass.
			if (existed && onExistIgnore) {
				log.info("ak:" + akskInfo.getAk() + " bucket:" + bucket.name + " alreday exists on target oos and user setting to ignore existed. targetName:" + targetBucketName);
				successBucketFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " existed");
				continue;
			}
			
			try {
				BucketOperateUtil.copyBucket(sourceConnection,targetConnection,akskInfo.getAk(),bucket,targetBucketName,true,this.metaRegion,this.dataRegions);
				log.info("ak:" + akskInfo.getAk() + " copy bucket:" + bucket.name + " success.");
				successBucketFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name);
				
				// Keyed by source name, which is what the second pass looks up.
				copySuccessBucketSet.add(bucket.name);
			} catch (Exception e) {
				log.error("copy bucket fail. ak:"+akskInfo.getAk() + " bucket:" + bucket.name + " " + e.getMessage(), e);
				failBucketFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " " + e.getMessage());
			}
			
		}
		
		//复制bucket配置
		for (final Bucket bucket : sourceBuckets) {
			//只处理用户指定的bucket
			if(sourceBucket != null && sourceBucket.trim().length() > 0) {
				if (!bucket.name.equals(sourceBucket)) {
					log.info("not user set bucket ignore." + bucket.name);
					continue;
				}
			}
			String targetBucketName = getTargetBucketName(bucket.name);
			
			// A bucket whose creation failed or was skipped in the first pass gets no
			// configuration copy.
			if (!copySuccessBucketSet.contains(bucket.name)) {
				log.warn("ak:" + akskInfo.getAk() + " bucket:" + bucket.name + " bucket copy fail. not copy bucket settings");
				continue;
			}
			
			//已存在，且用户设置为不覆盖。
			boolean existed = targetBucketMap.containsKey(targetBucketName);
			if (existed && onExistIgnore) {
				log.info("ak:" + akskInfo.getAk() + " bucket:" + bucket.name + " alreday exists on target oos and user setting to ignore existed, not copy settings. targetName:" + targetBucketName);
				continue;
			}
			
			// Each configuration kind has its own try block, so one failure is logged to the
			// config error log and the remaining kinds are still attempted.
			try {
				BucketOperateUtil.copyBucketPolicy(sourceConnection, targetConnection, akskInfo.getAk(), bucket.name,targetBucketName,true);
				log.info("ak:" + akskInfo.getAk() + " bucket:" + bucket.name + " policy copy success.");
				successBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " " + "policy");
			} catch (Exception e) {
				log.error("put bucket policy fail. ak:"+akskInfo.getAk() + " bucket:" + bucket.name + " config: policy "+e.getMessage(), e);
				failBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " config: policy " + e.getMessage());
			}
			
			try {
				BucketOperateUtil.copyBucketWebSite(akskInfo, targetAkskInfo, sourceEndpoint,targetEndpoint, bucket.name,targetBucketName);
				log.info("ak:" + akskInfo.getAk() + " bucket:" + bucket.name + " website copy success.");
				successBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " " + "website");
			} catch (Exception e) {
				log.error("put bucket website fail. ak:"+akskInfo.getAk() + " bucket:" + bucket.name + " config: webiste "+e.getMessage(), e);
				failBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " config: website " + e.getMessage());
			}
			
			try {
				BucketOperateUtil.copyBucketLogging(sourceConnection, targetConnection, akskInfo.getAk(), bucket.name,targetBucketName,true);
				log.info("ak:" + akskInfo.getAk() + " bucket:" + bucket.name + " logging copy success.");
				successBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " " + "logging");
			} catch (IOException e) {
				log.error("put bucket logging fail. ak:"+akskInfo.getAk() + " bucket:" + bucket.name + " config: logging "+e.getMessage(), e);
				failBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " config: logging " + e.getMessage());
			}
			
			try {
				BucketOperateUtil.copyBucketLifecycle(sourceConnection, targetConnection, akskInfo.getAk(), bucket.name,targetBucketName,true);
				log.info("ak:" + akskInfo.getAk() + " bucket:" + bucket.name + " lifecycle copy success.");
				successBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " " + "lifecycle");
			} catch (Exception e) {
				log.error("put bucket lifecycle fail. ak:"+akskInfo.getAk() + " bucket:" + bucket.name + " config: lifecycle "+e.getMessage(), e);
				failBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " config: lifecycle " + e.getMessage());
			}
			
			try {
				BucketOperateUtil.copyBucketCors(sourceConnection, targetConnection, akskInfo.getAk(), bucket.name,targetBucketName,true);
				log.info("ak:" + akskInfo.getAk() + " bucket:" + bucket.name + " cors copy success.");
				successBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " " + "cors");
			} catch (Exception e) {
				log.error("put bucket lifecycle fail. ak:"+akskInfo.getAk() + " bucket:" + bucket.name + " config: cors "+e.getMessage(), e);
				failBucketConfigFileLogger.writeLine(akskInfo.getAk() + " " + bucket.name + " config: cors " + e.getMessage());
			}
			// Counts buckets whose configuration pass ran, even if some configuration copies
			// failed.
			copyCount ++;
		}
		return copyCount;
	}
	
	/**
	 * Looks the name up in bucketRenameMap and falls back to the source name, for example with a
	 * mapping a to b, a returns b and c returns c.
	 */
	public static String getTargetBucketName(String sourceBucketName) {
		String targetBucketName = bucketRenameMap.get(sourceBucketName);
		if (targetBucketName == null) {
			targetBucketName = sourceBucketName;
		}
		return targetBucketName;
	}
	
	/**
	 * Every 10 seconds logs totals and two speeds in KB/s: the average since startTime and the
	 * rate since the previous tick.
	 */
	public void startSpeed() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
					}
					long end = System.currentTimeMillis();
					long timeMillis = end - startTime;
					// Guards the divisions below against a zero elapsed time.
					if (timeMillis==0) {
						continue;
					}
					// Multiplies before dividing to keep precision, for example 10485760
					// successful bytes after 20000 ms gives 10485760*1000/20000/1024 = 512.
					long sp = successLength.get() * 1000 / timeMillis / 1024;
					long curSp = 0;
					
					long time = end - lastTime;
					// On the first tick lastTime is 0, so curSp stays 0 until a previous sample
					// exists.
					if (lastTime != 0 && time > 0) {
						curSp = (successLength.get() - lastSuccessLength) * 1000 / time / 1024;
					}
					// These two fields are also read by getStatus, whose recent speed therefore
					// covers the time since this thread's last tick.
					lastTime = end;
					lastSuccessLength = successLength.get();
					
					// totalLength is shown in whole MB through integer division, so any total
					// below 1048576 bytes prints as 0MB.
					log.info("totalLen:" + totalLength.get()/1024/1024 + "MB totalCount:" + totalCount.get()+ " successLen:" + successLength.get()+" successCount:"+successCount.get()+" failLen:"+failLength.get()+" failCount:"+failCount.get()+" avgSuccessSpeed:" + sp + "kb, curSp:" + curSp + "kb, threadcount:" + threadCount + " queue:" + waitMigrateQueue.size()+ " migrating:" + migratingDutyMap.size());
				}
			}
		});
		t.setName("printspeed");
		t.start();
	}
	//质量监控
	public void startGangLia() {
		// Does nothing unless Ganglia reporting is enabled in MigrateConfig.
		if (!MigrateConfig.enableGanglia) {
			log.info("ganglia not enabled.");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				long lastTimeFailObjectCount = 0;
				while (true) {
					try {
						// Every 60 seconds sends the number of failures since the last report and
						// an average speed based on totalLength, which counts failed objects as
						// well as successful ones.
						Thread.sleep(60000);
						long poroidFailCout =  failCount.get() - lastTimeFailObjectCount;
						lastTimeFailObjectCount = failCount.get();
						
						long end = System.currentTimeMillis();
						long timeMillis = end - startTime;
						long sp = totalLength.get() * 1000 / timeMillis / 1024;
						
						GangliaPlugin.sendToGanglia("PeroidMigrateFailObjectCount", String.valueOf(poroidFailCout), "int32", "num", "OOS_MIGRATE_SCANNER_STATICS", "\"peroid migrate fail object count\"");
						GangliaPlugin.sendToGanglia("CurrentMigrateSpeed", String.valueOf(sp), "int32", "num", "OOS_MIGRATE_SCANNER_STATICS", "\"current migrate speed kb\"");
					} catch (Throwable e) {
						log.error(e.getMessage(),e);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Runs the bucket listings on a "scanner" thread so startCopyObjects can go on to start Jetty;
	 * the thread ends by setting loadFinish and checking completion.
	 */
	private void loadDuty() throws IOException {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean isFindLastKey = false;
					// Without startAk every key pair is scanned; with it, pairs are skipped until
					// one whose ak equals startAk, and every pair after that is scanned.
					if (startAk == null) {
						isFindLastKey = true;
					}
					for (int i = currentAkskPos; i < akSkInfos.size(); i++) {
						final AkSkInfo akskInfo = akSkInfos.get(i).source;
						final AkSkInfo targetAkskInfo = akSkInfos.get(i).target;
						// Lets the stop file, which sets loadFinish, end scanning across key pairs
						// as well as buckets.
						if (loadFinish) {
							log.info("stop scan. next ak:" + akskInfo.getAk());
							break;
						}
						
						log.info("begin scan ak:" + akskInfo.getAk());
						if (!isFindLastKey) {
							if (!akskInfo.getAk().equals(startAk)) {
								log.info("not start key ignore. ak:" + akskInfo.getAk() + " startAk:" + startAk);
								// Skipped pairs leave through continue, so they do not advance
								// currentAkskPos.
								continue;
							}
							isFindLastKey = true;
							log.info("find start key. ak:" + akskInfo.getAk()+ " startAk:" + startAk);
						}
						int bucketCount = disposeAkCopyObject(akskInfo,targetAkskInfo,onExistIgnore, entryType);
						log.info("finish scan ak:" + akskInfo.getAk()+ " success scan " + bucketCount + " buckets.");
						currentAkskPos ++;
					}
					
					// If clients already drained every duty, checkFinish records endTime here;
					// otherwise the callback that empties migratingDutyMap does it.
					loadFinish = true;
					log.info("all bucket scan finish.");
					checkFinish();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// Any scanning failure ends the whole process, Jetty included, with status 0.
					System.exit(0);
				}
			}
		});
		thread.setName("scanner");
		thread.start();
	}
	
	/**
	 * Lists each selected bucket page by page, filters entries, wraps them into MigrateObjectEntry
	 * records and queues them in duties of dutyKeyCount entries; returns the number of buckets
	 * whose scan loop ended, including one ended by the stop file.
	 */
	private int disposeAkCopyObject(final AkSkInfo sourceAkskInfo, final AkSkInfo targetAkskInfo,final boolean onExistIgnore,final EntryType entryType) throws IOException {
		AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(
				sourceEndpoint, sourceAkskInfo.getAk(),
				sourceAkskInfo.getSk());

		final List<Bucket> buckets = BucketOperateUtil.listBucket(sourceAkskInfo.getAk(), sourceConnection);
		
		log.info("ak:" + sourceAkskInfo.getAk() + " bucketCount:" + buckets.size());
		if (buckets.isEmpty()) {
			return 0;
		}
		
		int copyBucketCount = 0;
		
		// Once the startBucket of the resumed key pair has been seen, every later bucket of that
		// pair is scanned, so resuming relies on buckets being listed in the same order as before.
		boolean isFindPreTimeBucket = false;

		for (final Bucket bucket : buckets) {
			if (loadFinish) {
				log.info("stop scan. next bucket:" + bucket.name);
				break;
			}
			long bucketObjectCount = 0;
			String marker = "";
			//只迁移指定bucket
			if (sourceBucket != null && sourceBucket.trim().length() > 0) {
				//过滤非指定bucket
				if (!bucket.name.equals(sourceBucket)) {
					log.info("not user set bucket ignore." + bucket.name);
					continue;
				}
				if (startKey != null) {
					marker = startKey;
				}
			} else if (startAk != null &&sourceAkskInfo.getAk().equals(startAk) && startBucket != null) {
				//从指定的bucket开始迁移
				if (!isFindPreTimeBucket&&!bucket.name.equals(startBucket)) {
					log.info("ignore scan ak:" + sourceAkskInfo.getAk() + " bucket:"+ bucket.name);
					continue;
				}
				isFindPreTimeBucket = true;
				// Only startBucket itself begins at startKey; buckets after it start from the
				// beginning.
				if (bucket.name.equals(startBucket) && startKey!=null) {
					marker = startKey;
				}
			} 
			
			log.info("begin scan bucket:" + bucket.name);
			int dutyEntryCount = 0;
			String targetBucketName = getTargetBucketName(bucket.name);
			// Each duty belongs to one bucket; it carries the endpoints, threadCount,
			// onExistIgnore and the command chosen by getDutyCommandByMode.
			DutyInfo dutyInfo = DutyInfo.createDutyInfo(sourceEndpoint, targetEndpoint,threadCount, onExistIgnore,getDutyCommandByMode());
			ListBucketResponse listBucketResponse = null;
			
			List<MigrateObjectEntry> migrateObjectEntries = new ArrayList<>();
			
			nextPage:
			while (true) {
				//发现停止文件后不再加载新的duty
				if (new File("stopBucketScanner").exists()) {
					loadFinish = true;
					log.info("Found stop file. Scanner will stop after duty copy finish. ak:" + sourceAkskInfo.getAk() + " bucket:"+ bucket.name + " nextMarker:" + marker);
					break nextPage;
				}
				//列举当前Bucket对象，失败则等待后重试
				while(true) {
					try {
						listBucketResponse = sourceConnection.listBucket(bucket.name, keyPrefix,marker, listKeyCount,null);
						if (listBucketResponse.entries!=null) {
							break;
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					log.info("list fail. waiting 2000ms");
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
				if (listBucketResponse.entries == null) {
					throw new BucketOperateUtil.BucketOperateException(sourceAkskInfo.getAk(), bucket.name, "listbucket", listBucketResponse.connection.getResponseCode(), listBucketResponse.getErrorMessage());
				}
				
				log.info("bucket listObject:"+listBucketResponse.entries.size());
				bucketObjectCount += listBucketResponse.entries.size();
				//marker应是上页最后一个key
				 String lastKey = ""; 
				 for (final ListEntry entry : listBucketResponse.entries) {
					//过滤marker
					if (marker.equals(startKey) && entry.getKey().equals(startKey)) {
						continue;
					}
					//判断是否满足keyRegex条件
					if (keyRegex != null && !keyRegex.isEmpty()) {
						if (!entry.getKey().matches(keyRegex)) {
							log.info("objectName not match regex,key=" + entry.getKey() + ",keyRegex=" + keyRegex);
							continue;
						}
					}
					//过滤时间
					long modefiedTime = entry.lastModified.getTime();
					// Entries modified before beginTime are dropped; with the default -1 nothing
					// is dropped here.
					if (modefiedTime < beginTime) {
						continue;
					}
					//更新marker
					lastKey = entry.getKey();
					//真实长度和etag取列举结果中的值
					entry.realSize = entry.size;
					entry.realEtag = entry.eTag;
					//构建Object 复制信息对象
					final MigrateObjectEntry migrateObjectEntry = new MigrateObjectEntry();
					migrateObjectEntry.entryType = entryType;
					migrateObjectEntry.setListEntry(entry);
					// Each entry carries both key pairs, the source bucket, the renamed target
					// bucket and the target pair's key prefix, so a duty holds everything needed
					// for its objects.
					entry.sourceAk = sourceAkskInfo.getAk();
					entry.sourceSk = sourceAkskInfo.getSk();
					entry.targetAk = targetAkskInfo.getAk();
					entry.targetSk = targetAkskInfo.getSk();
					entry.sourceBucket = bucket.name;
					entry.targetBucket = targetBucketName;
					entry.targetKeyPrefix = targetAkskInfo.getKeyPrefix();
					
					migrateObjectEntries.add(migrateObjectEntry);
					
					// scannedCount counts entries put into duties and is shown on the status page
					// as loaded objects.
					scannedCount.incrementAndGet();
				    
					dutyEntryCount ++;
					
					// For example with dutyKeyCount 1000, the 1000th accepted entry of a bucket
					// closes the batch: the list becomes the duty's objects, the duty is queued,
					// and a fresh list and DutyInfo start the next batch.
					if (dutyEntryCount >= dutyKeyCount) {
						dutyEntryCount = 0;
						// dutyEntryCount was reset just above, so a zero-length array is passed
						// and toArray allocates a new array of the list's size.
						MigrateObjectEntry[] migrateObjectArray = migrateObjectEntries.toArray(new MigrateObjectEntry[dutyEntryCount]);
						dutyInfo.setObjects(migrateObjectArray);
						log.info("new duty created. id:" + dutyInfo.getId() + " count:" + migrateObjectArray.length);
						try {
							// Blocks while 1000 duties are already waiting, which throttles the
							// scan to the speed of the clients.
							waitMigrateQueue.put(dutyInfo);
						} catch (InterruptedException e) {
							log.error(e.getMessage(),e);
							throw new IOException(e);
						}
						migrateObjectEntries = new ArrayList<>();
						dutyInfo = DutyInfo.createDutyInfo(sourceEndpoint, targetEndpoint,threadCount, onExistIgnore,getDutyCommandByMode());
					}
				 }
				// On the last page the remaining entries, fewer than dutyKeyCount, form a final
				// smaller duty; when there are none, no empty duty is queued.
				if (!listBucketResponse.isTruncated) {
					//完成一个Bucket扫描
					if (dutyEntryCount!=0) {
						MigrateObjectEntry[] migrateObjectArray = migrateObjectEntries.toArray(new MigrateObjectEntry[dutyEntryCount]);
						dutyInfo.setObjects(migrateObjectArray);
						log.info("new duty created. id:" + dutyInfo.getId() + " count:" + migrateObjectArray.length);
						try {
							waitMigrateQueue.put(dutyInfo);
						} catch (InterruptedException e) {
							log.error(e.getMessage(),e);
							throw new IOException(e);
						}
					}
					break nextPage;
				}
				marker = listBucketResponse.nextMarker;
				// When the server returns no NextMarker for a truncated page, the last accepted
				// key of the page becomes the marker.
				if (marker==null||marker.length()==0) {
					marker = lastKey;
				}
				log.info("listed object. ak:" + sourceAkskInfo.getAk() + " bucket:"+ bucket.name + " nextMarker:" + marker);
			}
			copyBucketCount ++;
			log.info("finish scan bucket:" + bucket.name + " objectCount:" + bucketObjectCount);
		}
		
		return copyBucketCount;
	}
	
	/**
	 * copy by default, DeleteSource for deleteSourceObject and DeleteTarget for
	 * deleteTargetObject; the command travels in every duty created for this run.
	 */
	public DutyCommand getDutyCommandByMode() {
		DutyInfo.DutyCommand command = DutyCommand.CopySource;
		if (mode.equals(MODE_DELETE_SOURCE_OBJECT)) {
			command = DutyCommand.DeleteSource;
		} else if(mode.equals(MODE_DELETE_TARGET_OBJECT)) {
			command = DutyCommand.DeleteTarget;
		}
		return command;
	}
	
	/**
	 * Starts the HTTP API on port with BucketScannerHandler, registers Jetty's components in the
	 * platform MBean server, then blocks in join; a start failure ends the process with -1.
	 */
	private void startJetty() throws Exception {
		int maxThreads = 1000;
		int acceptQueueSize = 1000;
		int socketlIdleTimeout = 30000;
		
		QueuedThreadPool pool = new QueuedThreadPool();
		pool.setMaxQueued(maxThreads);
		pool.setMaxThreads(maxThreads);

	    QueuedThreadPool sslPool = new QueuedThreadPool();
	    sslPool.setMaxQueued(maxThreads);
	    sslPool.setMaxThreads(maxThreads);
	    
	    SelectChannelConnector connector0 = new SelectChannelConnector();
		
	    connector0.setAcceptQueueSize(acceptQueueSize);
	    connector0.setThreadPool(pool);
	    connector0.setPort(port);
	    connector0.setMaxIdleTime(socketlIdleTimeout);
	    connector0.setRequestHeaderSize(8192);
	    
		
		Server server = new Server();
		// The server's own pool is capped at maxThreads, like the connector's pool.
		server.setThreadPool(new QueuedThreadPool(maxThreads));
	    server.setConnectors(new Connector[] { connector0 });
	
	    server.setHandler(new BucketScannerHandler());
	    
	    final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        final MBeanContainer mBeanContainer = new MBeanContainer(mBeanServer);
        server.getContainer().addEventListener(mBeanContainer);
        mBeanContainer.start();
	    
	    try {
	    	server.start();
	    	server.join();
	    } catch (final Throwable e) {
	    	log.error(e.getMessage(), e);
	    	System.exit(-1);
	    }
	}
	
	/**
	 * Defaults that checkArgs replaces according to sourcePoolType.
	 */
	EntryType entryType = EntryType.OOS;
	boolean createAtmosFolder = false;
	/**
	 * Reads every option from the command line, logs the values and validates them through
	 * checkArgs; exec turns any exception here into exit code -1.
	 */
	private void decodeArgs(final String[] args) throws Exception {
		GetOpt opts = new GetOpt("[mode]:[sourceEndPoint]:[targetEndPoint]:[akskFile]:[computlenchecktarget]:[bucketRenameFile]:[akskSpliter]:[port]:[logFolder]:[threadCount]:[onExistIgnore]:[sourceLogFolder]:[sourcePoolType]:[sourceLogFileType]:[sourceLogFileRegex]:[bucket]:[startAk]:[startBucket]:[startKey]:[spliter]:[keyPrefix]:[keyRegex]:[beginTime]:[metaRegion]:[dataRegions]:",args);
		mode = opts.getOpt("mode");
		sourceEndpoint = opts.getOpt("sourceEndPoint");
		targetEndpoint = opts.getOpt("targetEndPoint");
		akskFilePath = opts.getOpt("akskFile");
		bucketRenameFilePath = opts.getOpt("bucketRenameFile");
		sourceBucket = opts.getOpt("bucket");
		metaRegion = opts.getOpt("metaRegion",null);
		dataRegions = opts.getOpt("dataRegions",null);
		akskSpliter = opts.getOpt("akskSpliter", ":");
		port = opts.getInt("port",MigrateConfig.DEFAULT_LISTEN_PORT);
		threadCount= opts.getInt("threadCount", MigrateConfig.defaultThreadCount);
		logFolder = opts.getOpt("logFolder");
		// Only the value 1 enables these flags; 0, 2 or any other number leaves them off.
		onExistIgnore = opts.getInt("onExistIgnore", 0) == 1;
		computlenchecktarget = opts.getInt("computlenchecktarget", 0) == 1;
		sourceLogFolder = opts.getOpt("sourceLogFolder");
		sourcePoolType = opts.getOpt("sourcePoolType");
		sourceLogFileType = opts.getOpt("sourceLogFileType");
		sourceLogFileRegex = opts.getOpt("sourceLogFileRegex",".*");
		this.keyPrefix = opts.getOpt("keyPrefix");
		this.keyRegex = opts.getOpt("keyRegex");
		String beginTimeStr = opts.getOpt("beginTime");
		if (beginTimeStr != null && !beginTimeStr.isEmpty()) {
			// beginTime uses the yyyy-MM-dd pattern and so starts at midnight in the JVM's default
			// time zone; a value in another format throws ParseException.
			beginTime = formater2.parse(beginTimeStr).getTime();
		}
		BucketScanner.startAk = opts.getOpt("startAk");
		startBucket = opts.getOpt("startBucket");
		BucketScanner.startKey = opts.getOpt("startKey");
		// FIELD_SPLITER is a shared static used by every line this class writes and by the log
		// reader, so it is replaced here before any file is read or written.
		MigrateConfig.FIELD_SPLITER = opts.getOpt("spliter", MigrateConfig.FIELD_SPLITER);
		
		log.info("param mode:" + mode);
		log.info("param sourceEndpoint:" + sourceEndpoint);
		log.info("param targetEndpoint:" + targetEndpoint);
		log.info("param akskFilePath:" + akskFilePath);
		log.info("param akskSpliter:" + akskSpliter);
		log.info("param bucketRenameFilePath:" + bucketRenameFilePath);
		log.info("param sourceBucket:" + sourceBucket);
		log.info("param port:" + port);
		log.info("param threadCount:" + threadCount);
		log.info("param onExistIgnore:" + onExistIgnore);
		log.info("param sourceLogFolder:" + sourceLogFolder);
		log.info("param sourcePoolType:" + sourcePoolType);
		log.info("param sourceLogFileType:" + sourceLogFileType);
		log.info("param sourceLogFileRegex:" + sourceLogFileRegex);
		log.info("param startAk:" + startAk);
		log.info("param startBucket:" + startBucket);
		log.info("param startKey:" + startKey);
		log.info("param FIELD_SPLITER:" + MigrateConfig.FIELD_SPLITER);
		
		checkArgs();
	}
	
	/**
	 * Rejects missing or invalid arguments and normalises akskFilePath and logFolder; it also
	 * derives entryType, so every mode needs a valid sourcePoolType.
	 */
	private void checkArgs() throws Exception {
		if (mode == null || mode.trim().length() == 0) {
			throw new Exception("parameter mode cannot empty.");
		}
		
		// Only the modes named here pass validation; the error message lists the accepted values.
		if (!MODE_COPY_BUCKET.equals(mode) && !MODE_COPY_OBJECT.equals(mode) && !MODE_COMPUT_TOTAL_LENGTH.equals(mode) && !MODE_COPY_OBJECT_FROM_FILE_LOG.equals(mode) && !MODE_LIST_OBJECT.equals(mode) && !MODE_DELETE_SOURCE_OBJECT.equals(mode)) {
			throw new Exception("parameter mode error. only support:"+MODE_COPY_BUCKET+", "+MODE_COPY_OBJECT+","+MODE_COMPUT_TOTAL_LENGTH+"," +MODE_COPY_OBJECT_FROM_FILE_LOG+","+MODE_DELETE_SOURCE_OBJECT);
		}
		
		if (akskFilePath == null || akskFilePath.trim().length() == 0) {
			throw new Exception("parameter akskFile cannot empty.");
		}
		
		akskFilePath = akskFilePath.trim();
		File akskFile = new File(akskFilePath);
		if (!akskFile.exists()) {
			throw new Exception("aksk file not found. path:"+akskFilePath);
		}
		if (logFolder == null || logFolder.trim().length() == 0) {
			throw new Exception("need logFolder. path:" + logFolder);
		}
		// Same rule as for sourceLogFolder: without a leading "/" or a ":" the folder is placed
		// under user.dir.
		if (!logFolder.startsWith("/") && !logFolder.contains(":")) {
			logFolder = System.getProperty("user.dir") + File.separator + logFolder;
		}
		log.info("param logFolder:" + logFolder);
		
		if (sourceEndpoint == null || sourceEndpoint.trim().length() == 0) {
			throw new Exception("parameter sourceEndPoint cannot empty.");
		}
		
		if (targetEndpoint == null || targetEndpoint.trim().length() == 0) {
			throw new Exception("parameter targetEndPoint cannot empty.");
		}
		
		if (threadCount <= 0) {
			throw new Exception("parameter threadCount must big than 0.");
		}
		
		if (port <= 0) {
			throw new Exception("parameter port must big than 0.");
		}
		
		// equalsIgnoreCase on a null argument returns false, so a missing sourcePoolType reaches
		// the final else and fails validation.
		if ("atmos".equalsIgnoreCase(sourcePoolType)) {
			entryType = EntryType.ATMOS;
		} else if("atmoslog".equalsIgnoreCase(sourcePoolType)) {
			entryType = EntryType.ATMOS;
			createAtmosFolder = true;
		} else if("oos".equalsIgnoreCase(sourcePoolType)) {
			entryType = EntryType.OOS;
		} else if ("oos_copypart".equalsIgnoreCase(sourcePoolType)) {
			entryType = EntryType.OOS_COPYPART;
		} else {
			throw new Exception("param sourcePoolType error.sourcePoolType:" + sourcePoolType);
		}
	}
	
	/**
	 * True only when loading has stopped and no duty is queued or in flight; for example an empty
	 * queue with one duty still out for a client is not finished.
	 */
	public boolean isMigrateFinish() {
		if (loadFinish && this.waitMigrateQueue.isEmpty() && this.migratingDutyMap.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Called by the scanner thread after loading and by every callback; the first call that finds
	 * everything done records endTime.
	 */
	private void checkFinish() throws InterruptedException {
		if(isMigrateFinish()) {
			BucketScanner.endTime = System.currentTimeMillis();
			log.info("all duty finish");
		}
	}
	
	/**
	 * Routes requests by URI: setThreadCount matches as a prefix, the other endpoints must equal
	 * their path ignoring case, and unknown paths get no body.
	 */
	class BucketScannerHandler extends AbstractHandler {
		@Override
		public void handle(String target, final Request baseRequest, HttpServletRequest request, final HttpServletResponse response)
				throws IOException, ServletException {
			String uri = request.getRequestURI();
			
			try {
				if (uri.startsWith("/migrate/api/v1/setThreadCount")) {
					PrintWriter out = null;
	
					try {
						out = response.getWriter();
						// A missing or non-numeric parameter throws NumberFormatException, which
						// like a value of 0 or less is answered with 400 and the message.
						int count = Integer.parseInt(request.getParameter("threadCount"));
						if (count <= 0) {
							throw new Exception("threadCount must big than 0");
						}
						threadCount = count;
						
						response.setStatus(200);
						out.write("success set thread limit to:"+threadCount);
					} catch (Exception e) {
						log.error("Set thread count fail." + e.getMessage(), e);
						response.setStatus(400);
						out.write(e.getMessage());
					} finally {
						if (out != null) {
							out.close();
						}
					}
				} else if("/migrate/api/v1/resendMigrating".equalsIgnoreCase(uri)) {
					// Puts every in-flight duty back on the queue with one more retry and a new
					// create time; they stay in migratingDutyMap, and when resent the same id
					// replaces the old entry.
					int count = 0;
					if (!migratingDutyMap.isEmpty()) {
						synchronized (migratingDutyMap) {
							Iterator<DutyInfo> it = migratingDutyMap.values().iterator();
							while (it.hasNext()) {
								DutyInfo dutyInfo = it.next();
								//add retry times.
								dutyInfo.setRetryTimes(dutyInfo.getRetryTimes() + 1);
								//reset create time
								dutyInfo.setCreateTime(System.currentTimeMillis());
								
								// May block while the queue is full, holding this request until
								// the scanner's duties are taken.
								waitMigrateQueue.put(dutyInfo);
								
								count++;
							}
						}
					}
					
					PrintWriter out = response.getWriter();
					try {
						response.setStatus(200);
						out.write("success resend duty. count:"+ count);
					} catch (Exception e) {
						log.error("Set thread count fail." + e.getMessage(), e);
						response.setStatus(400);
						out.write(e.getMessage());
					} finally {
						if (out != null) {
							out.close();
						}
					}
				} else if("/migrate/api/v1/getDuty".equalsIgnoreCase(uri)) {
					// Never waits: when the queue is empty the client gets a placeholder duty with
					// a random id and the current loadFinish flag, which tells it whether more
					// work may still come.
					String clientId = request.getHeader("clientId");
					log.info("get new duty request. client:" + clientId);
					DutyInfo dutyInfo = null;
					OutputStream out=null;
					byte[] dutyBytes = null;
					try {
						dutyInfo = waitMigrateQueue.poll();
						if(dutyInfo == null) {
							dutyInfo = new DutyInfo();
							dutyInfo.setId(UUID.randomUUID().toString());
							dutyInfo.setLoadFinish(loadFinish);
						}
						dutyInfo.setThreadCount(threadCount);
						// Only a duty with objects is recorded as in flight and against the client
						// id, so placeholders never keep isMigrateFinish false.
						if (dutyInfo.getObjects() != null) {
							migratingDutyMap.put(dutyInfo.getId(), dutyInfo);
							if (clientId != null) {
								synchronized (clientIds) {
									clientIds.put(clientId, dutyInfo);
								}
							}
						}
						
						// The JSON body is sent with its exact length and its CRC32 as a decimal
						// Content-CRC header.
						dutyBytes = dutyInfo.toJsonBytes();
						CRC32 crc = new CRC32();
						crc.update(dutyBytes);
						response.setStatus(200);
						response.setCharacterEncoding(Consts.STR_UTF8);
						response.setContentType("text/json");
						response.setContentLength(dutyBytes.length);
						response.setHeader("Content-CRC", "" + crc.getValue());
						
						out =response.getOutputStream();
						out.write(dutyBytes);
						log.info("duty send success. clientId:" + clientId + " dutyId:" + dutyInfo.getId());
					} catch (Exception e) {
						// A duty that had objects is already in migratingDutyMap when sending
						// fails, so it stays in flight until resendMigrating puts it back on the
						// queue.
						log.error("duty send fail." + e.getMessage(), e);
						if (dutyInfo != null) {
							log.info("duty send fail. duty:" + new String(dutyInfo.toJsonBytes(),Consts.STR_UTF8));
						}
					} finally {
						if (out != null) {
							out.close();
						}
					}
				} else if("/migrate/api/v1/callback".equalsIgnoreCase(uri)) {
					// Reads the duty a client sends back and books each entry; a missing or
					// non-numeric Content-CRC header is rejected before the body is read.
					String clientId = request.getHeader("clientId");
					log.info("new Callback request.clientId:" + clientId);
					try {
						int len = request.getContentLength();
						long crc = -1;
						try {
							String crcStr = request.getHeader("Content-CRC");
							crc = Long.parseLong(crcStr);
						} catch (Exception e) {
							log.error("invalid header field:Content-CRC",e);
							throw new BaseException(400, "invalid header field:Content-CRC");
						}
						InputStream inputStream = request.getInputStream();
						// The body is read with the CRC value and the declared length from the
						// request.
						DutyInfo dutyInfo = DutyInfo.readDutyInfo(inputStream, crc,len);
						
						MigrateObjectEntry[] entrys = dutyInfo.getObjects();
						
						int successObjectCount = 0;
						int failObjectCount = 0;
						
						// Built per request because SimpleDateFormat is not safe to share between
						// handler threads.
						SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						String line ;
						for (int i = 0; i < entrys.length; i++) {
							MigrateObjectEntry entry = entrys[i];
							ListEntry record = entry.getListEntry();
							String date=null;
							try{
								// An entry without a usable lastModified stops the callback with
								// an error, so the duty is not removed from migratingDutyMap.
								date = formater.format(record.lastModified);
							}catch(Exception e) {
								log.error("record:"+record + " " + e.getMessage(), e);
								throw new BaseException(400, "invalid field lastModified.");
							}
							
							long realSize = record.realSize;
							// Only the FAIL status counts as a failure; every other status is
							// booked as success.
							if (entry.getMigrateStatus() == MigrateObjectEntry.FAIL) {
								failCount.incrementAndGet();
 								failLength.addAndGet(realSize);
 								
 								log.info("object migrate fail.entry:"+entry.getListEntry()+" bucket:" + record.sourceBucket + " ak:" + record.sourceAk);
 								
								line = getLogLine(dutyInfo, entry, record,date);
								
								// Line breaks are removed so each failure stays on one log line; a
								// null message is appended as the text "null".
								if (entry.getMessage() != null) {
									line+= entry.getMessage().replaceAll("\n", "").replaceAll("\r", "");
								} else {
									line+= entry.getMessage();
								}
								failObjectsFileLogger.writeLine(line);
								failObjectCount++;
								if (dutyInfo.getRetryTimes() != 0) {
									retryFailCount.incrementAndGet();
									retryFailLength.addAndGet(realSize);
								}
							} else {
								successCount.incrementAndGet();
								successLength.addAndGet(realSize);
								
								line = getLogLine(dutyInfo, entry, record,date);
								successObjectsFileLogger.writeLine(line);
								successObjectCount++;
								
								if (dutyInfo.getRetryTimes() != 0) {
									retrySuccessCount.incrementAndGet();
									retrySuccessLength.addAndGet(realSize);
								}
							}
							totalCount.incrementAndGet();
							totalLength.addAndGet(realSize);
						}
						// Removal by id ends the duty's in-flight state; the client id stays in
						// clientIds with a null value so it is still counted.
						migratingDutyMap.remove(dutyInfo.getId());
						if (clientId != null) {
							synchronized (clientIds) {
								clientIds.put(clientId, null);
							}
						}
						log.info("duty Callback success. clientId:" + clientId + " dutyId:" + dutyInfo.getId() + " total:"+dutyInfo.getObjects().length+" success:"+successObjectCount+" fail:"+failObjectCount);
						response.setStatus(200);
					} finally {
						// In finally, so the completion check runs even when the callback itself
						// failed.
						checkFinish();
					}
				} else if("/migrate/api/v1/getStatus".equalsIgnoreCase(uri)) {
					
					// Builds an HTML status page from the shared counters; finished users is
					// currentAkskPos, so key pairs skipped while resuming are not counted.
					long totalUserCount = BucketScanner.akSkInfos.size();
					long finishUserCount = BucketScanner.currentAkskPos;
					
					response.setContentType("text/html; charset=utf-8");
					PrintWriter printWriter=null;
					try {
						printWriter = response.getWriter();
						printWriter.println("<html>");
						printWriter.println("<body>");
						printWriter.println("<div>"+"总用户数/已完成用户数: "+totalUserCount +"/"+finishUserCount+"<div>");
						printWriter.println("<div>"+"已加载object数/已完成Object数/成功Ojbect数/失败object数: "+ scannedCount +"/"+ (totalCount.get()+metaTotalCount.get())+"/"+(successCount.get()+metaSuccessCount.get())+"/"+(failCount.get()+metaFailCount.get())+"<div>");
						printWriter.println("<div>"+"已加载object量/已完成Object量/成功Ojbect量/失败object量: "+ sizeFormat(scannedLength.get()) +"/"+ sizeFormat(totalLength.get())+"/"+sizeFormat(successLength.get())+"/"+sizeFormat(failLength.get())+"<div>");
						// Each ratio is guarded against a zero divisor, for example 750 successes
						// out of 1000 completed objects prints 75.00%.
						printWriter.println("<div>"+"成功数占完成比/成功量占完成比/单位成功量: "+(totalCount.get()==0?0:df.format(successCount.get()*100.0/totalCount.get()))+"%"+"/"+(totalLength.get()==0?0:df.format(successLength.get()*100.0/totalLength.get()))+"%"+"/"+(successCount.get()==0?0:sizeFormat((successLength.get()/successCount.get())))+"<div>");
						printWriter.println("<div>"+"失败数占完成比/失败量占完成比/单位失败量: "+(totalCount.get()==0?0:df.format(failCount.get()*100.0/totalCount.get()))+"%"+"/"+(totalLength.get()==0?0:df.format(failLength.get()*100.0/totalLength.get()))+"%"+"/"+(failCount.get()==0?0:sizeFormat((failLength.get()/failCount.get())))+"<div>");
						printWriter.println("<div>"+"重试成功object数/重试失败object数: "+retrySuccessCount.get()+"/"+retryFailCount.get()+"<div>");
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String endTimeStr = "-";
						if (endTime > 0) {
							endTimeStr = dateFormat.format(new Date(endTime));
						}
						printWriter.println("<div>"+"启动时间/完成时间: "+dateFormat.format(new Date(startTime))+"/"+endTimeStr+"<div>");
						
						printWriter.println("<div>"+"客户端数量: "+clientIds.size()+"<div>");
						printWriter.println("<div>"+"Scan状态: "+(loadFinish?"已停止":"扫描中")+"<div>");
						
						StringBuilder clientIdSb = new StringBuilder();
						synchronized (clientIds) {
							for (String clientId : clientIds.keySet()) {
								clientIdSb.append(clientId).append(", ");
							}
						}
						printWriter.println("<div>"+"客户端编号: "+clientIdSb+"<div>");
						
						// Same formulas as startSpeed; the recent speed covers the time since the
						// printer's last tick.
						long end = System.currentTimeMillis();
						long timeMillis = end - startTime;
						long sp =0;
						if (timeMillis != 0) {
							sp = successLength.get() * 1000 / timeMillis / 1024;
						}
						long curSp = 0;
						
						long time = end - lastTime;
						if (lastTime != 0 && time > 0) {
							curSp = (successLength.get() - lastSuccessLength) * 1000 / time / 1024;
						}
						
						printWriter.println("<div>"+"线程数限制: "+threadCount+" 平均速度(KB)："+sp+" 最近速度(KB)："+curSp+"<div>");
						printWriter.println("<div>"+"待迁移队列长度: "+waitMigrateQueue.size()+" 正在迁移队列长度："+migratingDutyMap.size()+"<div>");
						
						StringBuilder dutys = new StringBuilder();
						for (String dutyId : migratingDutyMap.keySet()) {
							dutys.append(dutyId).append(", ");
						}
						printWriter.println("<div>"+"正在迁移任务编号: "+dutys+"<div>");
						
						printWriter.println("</body>");
						printWriter.println("</html>");
						
						log.info("new get status request.");
						response.setStatus(200);
					} finally {
						if (printWriter != null) {
							printWriter.close();
						}
					}
				}
			} catch(Exception e) {
				// Any exception on any route is answered with 500 and its message; a null message
				// makes getBytes throw, which the inner catch logs.
				log.error(e.getMessage(), e);
				response.setStatus(500);
				OutputStream out = null;
				try {
					out = response.getOutputStream();
					out.write(e.getMessage().getBytes());
				} catch (Exception e1) {
					log.error(e1.getMessage(), e1);
				} finally {
					if (out != null) {
						out.close();
					}
				}
			} finally {
				// Marks the request handled on every path, unknown URIs included.
				baseRequest.setHandled(true);
			}
		}

		/**
		 * Produces twelve fields, each followed by the separator, so a failure message can be
		 * appended directly; the first nine columns match the ErrorLogFieldPos layout, which lets
		 * an error log be read back with sourceLogFileType errorLog.
		 */
		public String getLogLine(DutyInfo dutyInfo,MigrateObjectEntry entry, ListEntry record, String date) {
			String etag = record.eTag;
			if (etag == null||etag.isEmpty()) {
				etag = "-";
			}
			String line=
			record.sourceAk + MigrateConfig.FIELD_SPLITER //源ak
			+ record.sourceBucket + MigrateConfig.FIELD_SPLITER //源bucket
			+ record.folder + MigrateConfig.FIELD_SPLITER //源object前缀
			+ record.getKey() + MigrateConfig.FIELD_SPLITER //源object key
			+ date + MigrateConfig.FIELD_SPLITER //源object日期
			+ record.size + MigrateConfig.FIELD_SPLITER//源object长度（理论长度）
			+ record.realSize + MigrateConfig.FIELD_SPLITER//源object长度（真实长度）
			+ etag + MigrateConfig.FIELD_SPLITER//源object etag
			+ record.realEtag + MigrateConfig.FIELD_SPLITER//源object etag2
			+ dutyInfo.getRetryTimes() + MigrateConfig.FIELD_SPLITER //迁移重试次数
			+ entry.existOnTarget + MigrateConfig.FIELD_SPLITER//对象是否在目标端已存在 
			+ entry.getListEntry().atmosId + MigrateConfig.FIELD_SPLITER//对象atmosId
			;
			return line;
		}
		
	    /**
	     * SIZE_GB still fits in an int at 1073741824, while SIZE_TB needs long arithmetic because
	     * 1024 to the fourth power exceeds the int range.
	     */
	    public final int SIZE_KB = 1024;
	    public final int SIZE_MB = 1024*1024;
	    public final int SIZE_GB = 1024*1024*1024;
	    public final long SIZE_TB = 1024L*1024L*1024L*1024L;

		/**
		 * Picks the largest unit whose value is strictly above 1, for example 1572864 bytes gives
		 * 1.50(MB); exactly 1024 bytes gives KB equal to 1, which is not above 1, so it prints
		 * 1024.00(B).
		 */
		public String sizeFormat(long size){
			double TB = size / (double)SIZE_TB;
	        if(TB > 1){
	            return df.format(TB) + "(TB)";
	        }
	        double GB = size / (double)SIZE_GB;
	        if(GB > 1){
	            return df.format(GB) + "(GB)";
	        }
	        double MB = size / (double)SIZE_MB;
	        if(MB > 1){
	            return df.format(MB) + "(MB)";
	        }
	        double KB = size / (double)SIZE_KB;
	        if(KB > 1){
	            return df.format(KB) + "(KB)";
	        }
	        return df.format(size) + "(B)";
		}
	}
	
	/**
	 * Zero-based column indexes into a split log line, passed to ReadAtmosLog.readFolder; -1 marks
	 * a column the layout does not have.
	 */
	public static class LogFieldPos {
		public static final String LOG_TYPE_LIST = "listLog";
		public static final String LOG_TYPE_ERROR = "errorLog";
		public int akPos = 0;
		public int bucketPos = 1;
		public int folderPos = 2;
		public int keyPos = 3;
		public int datePos = 4;
		public int lengthPos = 5;
		public int realLengthPos = 6;
		public int etagPos = -1;
		public int realEtagPos = -1;
		public int atmosIdPos = -1;
	}
	
	/**
	 * Matches the lines written by disposeAkExportToFile: ak, bucket, key, modification time, size
	 * and etag in columns 0 to 5, with no folder or real length.
	 */
	public static class OOSListLogFieldPos extends LogFieldPos{
		public OOSListLogFieldPos() {
			this.akPos = 0 ;
			this.bucketPos = 1;
			this.folderPos = -1;
			this.keyPos= 2;
			this.datePos= 3;
			this.lengthPos=4;
			this.realLengthPos=-1;
			this.etagPos = 5;
			this.realEtagPos = -1;
			this.atmosIdPos = -1;
		}
	}
	
	/**
	 * Atmos list lines have a folder column between bucket and key and no etag, real length or
	 * real etag column.
	 */
	public static class AtmosListLogFieldPos extends LogFieldPos{
		public AtmosListLogFieldPos() {
			this.akPos = 0 ;
			this.bucketPos = 1;
			this.folderPos = 2;
			this.keyPos= 3;
			this.datePos= 4;
			this.lengthPos=5;
			this.realLengthPos=-1;
			this.etagPos = -1;
			this.realEtagPos = -1;
			this.atmosIdPos = -1;
		}
	}
	/**
	 * Matches the first nine columns written by getLogLine, so the success and error logs of a
	 * copy run can be read back as input.
	 */
	public static class ErrorLogFieldPos extends LogFieldPos{
		public ErrorLogFieldPos() {
			this.akPos = 0 ;
			this.bucketPos = 1;
			this.folderPos = 2;
			this.keyPos= 3;
			this.datePos= 4;
			this.lengthPos=5;
			this.realLengthPos=6;
			this.etagPos = 7;
			this.realEtagPos = 8;
			this.atmosIdPos = -1;
		}
	}
}
