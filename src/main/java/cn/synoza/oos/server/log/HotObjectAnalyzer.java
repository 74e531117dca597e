/*
 * Counts successful PUT Object requests per bucket/object key from parsed bucket log records over
 * one processing run, then reports the keys whose count exceeds a threshold scaled to that run. A
 * run goes startProcess with the batch of log files, parseLogLine for each record, endProcess,
 * then clear; startProcess must come first because it builds the status-code set and the counting
 * cache that parseLogLine uses, and clear drops that cache again. The outer class filters records
 * and remembers each bucket's owner, while the nested handler keeps counts in a size-bounded cache
 * that keeps high-count keys when they would be evicted. At the end, hot keys go to the hot-object
 * log and two counts go to Ganglia.
 */
package cn.synoza.oos.server.log;

import cn.synoza.common.utils.HostUtils;
import cn.synoza.oos.server.conf.LogConfig;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import common.tuple.Pair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HotObjectAnalyzer {

	private static final Log log = LogFactory.getLog(HotObjectAnalyzer.class);

	/**
	 * 统计周期，计算PUT Object命中列表的时候，根据这个周期的时间，
	 * 来计算比较合理的阀值
	 */
	private static final int LOG_TIME_MINUTE = 5;


	/**
	 * Only records whose operation equals this exact string are counted by the handler.
	 */
	private static final String OPERATION_PUT = "REST.PUT.OBJECT";
	/**
	 * Value of BucketLog.exception that marks an upload-part record; such records are dropped
	 * before any counting or owner tracking.
	 */
	private static final int ACTION_UPLOAD_PART = 3;
	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance is the only
	 * way in.
	 */
	private static HotObjectAnalyzer INSTANCE = new HotObjectAnalyzer();
	public static HotObjectAnalyzer getInstance() {
		return INSTANCE;
	}

	final private String hostName;

	/**
	 * PUT Object 命中列表处理类
	 */
	private final PutHotObjectHandler hotHandler; 

	/**
	 * 保存 bucketName 和 bucketOwnerName 的对应关系，
	 * 打印热点Object的时候用来取到 bucketOwnerName
	 */
	private final ConcurrentHashMap<String, String> bucketOwnerMap = new 
			ConcurrentHashMap<String, String>();

	/**
	 * Set by startProcess and used by getThreadHold, so with zero files the computed threshold is
	 * 0.
	 */
	private int fileCount = 0;
	/**
	 * Latest creation time parsed from the current batch's file names, printed as the start time
	 * of every hot-object line.
	 */
	private long fileMaxCreateTime;
	private HotObjectAnalyzer() {
		// Twice the CPU count; startProcess uses it as the upper bound for the cache concurrency
		// level.
		int concurrencyLevel = Runtime.getRuntime().availableProcessors() * 2;
		log.info("Concurrency level: " + concurrencyLevel);
		this.hotHandler = new PutHotObjectHandler(this, concurrencyLevel);
		this.hostName = HostUtils.getHostName();
		log.info("Host name: " + this.hostName);
	}

	/**
	 * 根据主机名，取到配置中的 Adapter 条目个数，作为日志服务器个数
	 * @param hostName 本机名
	 * @return 日志服务器个数，取不到时为 1
	 */
	private int getLogServerNum(String hostName) {
		LogConfig.AdapterEntry[] entries = LogConfig.getAdapterEntries(hostName);
		int serverNum = 1;
		// A null or empty entry list falls back to 1, so the divisor in getThreadHold is never
		// zero.
		if (entries == null || entries.length == 0) {
			log.error("Adapter entries is empty. hostName: " + hostName);
		} else {
			serverNum = entries.length;
		}
		log.info("server num: " + serverNum);
		return serverNum;
	}

	public void startProcess(List<File> unprocessedFiles) {
		this.fileCount = unprocessedFiles.size();
		this.fileMaxCreateTime = getMaxCreateTime(unprocessedFiles);
		this.hotHandler.startProcess(this.fileCount);
	}

	public void parseLogLine(BucketLog log) {
		// Records without a bucket or object name are skipped before the owner map is touched.
		if (log.bucketName == null || log.objectName == null) return;
		if (this.isUploadPart(log)) return;
		//添加到bucketOwnerMap 里面
		bucketOwnerMap.put(log.bucketName, log.bucketOwnerName);
		this.hotHandler.parseLogLine(log);
	}

	public void endProcess() {
		// When hot-object analysis is off, no report or Ganglia metric is produced, though
		// parseLogLine still counted during the run.
		if (LogConfig.isAnalyseHotObject()) {
			this.hotHandler.endProcess();
		}
	}

	public void clear() {
		// fileCount and fileMaxCreateTime are not reset here; the next startProcess overwrites
		// them.
		this.hotHandler.clear();
		this.bucketOwnerMap.clear();
	}

	/**
	 * 判断是否是 UploadPart 请求
	 */
	private boolean isUploadPart(BucketLog log) {
		return (log.exception == ACTION_UPLOAD_PART);
	}

	/**
	 * 取到当前日志文件中的最大创建时间
	 * @param unprocessedFiles 待处理的日志文件
	 * @return 最大创建时间的毫秒数，没有时为 0
	 */
	private static long getMaxCreateTime(List<File> unprocessedFiles) {
		long startTime = 0;
		for (File logFile : unprocessedFiles) {
			String fileName = logFile.getName();
			Date date = getFileCreateDate(fileName);
			// Names that do not parse give null and are skipped; if none parse the result stays 0.
			if (date != null && date.getTime() > startTime) {
				startTime = date.getTime();
			}
		}
		return startTime;
	}

	/**
	 * 从文件名中，获取创建时间
	 */
	private static Date getFileCreateDate(String fileName) {
		String[] fields = fileName.split("-");
		if (fields.length < 2) {
			log.error("Invalid file name: " + fileName);
			return null;
		}
		try {
			// The first dash-separated field minus its first three characters, joined with the
			// second field, must form yyyyMMddHHmmss in UTC; a first field shorter than three
			// characters throws inside the try and gives null.
			String timeStamp = fields[0].substring(3) + fields[1];
			// A new formatter per call, as SimpleDateFormat is not thread-safe.
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
			formater.setTimeZone(TimeZone.getTimeZone("UTC"));
			return formater.parse(timeStamp);
		} catch (Exception e) {
			log.error("Invalid file name: " + fileName, e);
			return null;
		}
	}

	public int getThreadHold(int threshold) {
		int serverNum = getLogServerNum(this.hostName);
		// The configured threshold is multiplied by the period length and file count, then divided
		// by the server count and truncated: threshold 10, 4 files, 2 servers gives 10 * 5 * 4 / 2
		// = 100.
		return (int)(threshold * (double) LOG_TIME_MINUTE  * this.fileCount / serverNum);
	}
	public long getFileMaxCreateTime() {
		return this.fileMaxCreateTime;
	}

	public String getOwnerName(String bucketName) {
		return bucketOwnerMap.get(bucketName);
	}

	/**
	 * PUT Object 命中列表处理类
	 */
	public static class PutHotObjectHandler {

		private static final Log log = LogFactory.getLog(PutHotObjectHandler.class);
		private static final Log hotObjectsLog = LogFactory.getLog("hotObjectsLog");

		/**
		 * Back-reference used for the threshold, bucket owners and the start time.
		 */
		private HotObjectAnalyzer hotObjectAnalyzer;
		private int concurrencyLevel;
		/**
		 * Rebuilt from config by each startProcess.
		 */
		private HashSet<Integer> statusCodes;

		/**
		 * 此缓存用于保存每个 BucketName/ObjectName 被PUT的次数
		 */
		private LoadingCache<String/* BucketName/ObjectName*/, AtomicInteger> cache = null;

		/**
		 * 1. 缓存总共PUT了多少次
		 * 2. 在回收器中，取cache中的平均PUT次数的时候，
		 * 通过总共PUT的次数和被回收的次数，用
		 * 公式：总的PUT 次数 - 总的被回收
		 *      ------------------------
		 *      Cache中现有 key 的个数
		 * 计算出来平均的PUT 次数
		 */
		private LongAdder periodPutTimes = new LongAdder();
		/**
		 * Sum of the counts of entries actually evicted; together with periodPutTimes it gives the
		 * average count of live keys.
		 */
		private LongAdder periodEvictTimes = new LongAdder();

		public PutHotObjectHandler(HotObjectAnalyzer hotObjectAnalyzer, int concurrencyLevel) {
			this.hotObjectAnalyzer = hotObjectAnalyzer;
			this.concurrencyLevel = concurrencyLevel;
		}

		/**
		 * An empty configured list falls back to status 200 alone, so some PUTs can still be
		 * counted.
		 */
		private void initStatusCodes() {
			this.statusCodes = new HashSet<Integer>();
			int[] codes = LogConfig.getHotObjectPutStatusCodes();
			for(int code : codes) {
				this.statusCodes.add(code);
			}
			if (statusCodes.isEmpty()) {
				statusCodes.add(200);
				log.warn("Invalid config for hotObjectStatusCodes. Cannot Empty. Default add 200 status.");
			}
			log.info("Status codes are: " + this.statusCodes);
		}

		/**
		 * maxEvictTimes caps the limit the removal listener compares each removed count against.
		 */
		private void initCache(int maxSize, int concurrencyLevel, final int maxEvictTimes) {
			log.info("Init cache. Capacity: " + maxSize + ", concurrency level: " + concurrencyLevel
					+ ", max evict times: " + maxEvictTimes);
			this.cache = CacheBuilder.newBuilder()
					.initialCapacity(maxSize)
					.concurrencyLevel(concurrencyLevel)
					.maximumSize(maxSize)    //设置缓存最大容量，超过之后回收不活跃的条目
					.removalListener(new RemovalListener<String, AtomicInteger>() {
						public void onRemoval(RemovalNotification<String, AtomicInteger> notification) {
							String key = notification.getKey();
							AtomicInteger value = notification.getValue();
							long avgTimes = getCacheKeyAvgPutTimes();
							// The limit is the smaller of the live average and maxEvictTimes: 1000
							// puts, 200 evicted, 100 keys gives an average of 8, and with
							// maxEvictTimes 5 the limit is 5, so a removed count of 6 is kept and
							// 5 is evicted.
							long times = Math.min(avgTimes, maxEvictTimes);
							if (value.get() > times) {
								//次数超过限制，把次数加回缓存，保留这个高频 key
								updateCount(key, value.get());
								if (log.isDebugEnabled()) {
									log.debug("Key: " + key + " version count: " + value.get()
									+ " not remove. Avg times: " + avgTimes + ", limit times: " + times);
								}
							} else {
								//累计被回收的总次数
								periodEvictTimes.add(value.get());
								if (log.isDebugEnabled()) {
									log.debug("Key: " + key + " version count: " + value.get()
									+ " removed. Avg times: " + avgTimes + ", limit times: " + times);
								}
							}
						}
					})
					.build(new CacheLoader<String/* BucketName/ObjectName*/, AtomicInteger>(){
						@Override  
						public AtomicInteger load(String key) throws Exception {  
							// New keys start at 0; updateCount adds the increment right after
							// loading.
							return new AtomicInteger(0);  
						}  
					});
		}

		/**
		 * 计算缓存中的平均PUT 次数
		 */
		private long getCacheKeyAvgPutTimes() {
			long count  = this.cache.size();
			if (count == 0) {
				return 0;
			}
			// The average is (total puts minus evicted counts) / live keys, e.g. (1000 - 200) /
			// 100 = 8; an empty cache returns 0 to avoid dividing by zero.
			return (this.periodPutTimes.longValue() - this.periodEvictTimes.longValue()) / count;
		}

		/**
		 * 更新缓存数据
		 */
		private void updateCount(String key, int count) {
			try {
				// get loads a counter for an absent key and addAndGet makes concurrent increments
				// atomic; on failure the count is logged and dropped.
				AtomicInteger obj = this.cache.get(key);
				int newCount = obj.addAndGet(count);
				if (log.isDebugEnabled()) {
					log.debug("key: " + key + " add " + count + " new: " + newCount);
				}
			} catch (Exception e) {
				log.error("Update cache fail.", e);
			}
		}

		/**
		 * 判断是否符合条件，并做计算
		 * 1. 判断是否是 PUT Object 请求
		 * 2. 判断http 状态码是否符合
		 */
		public void parseLogLine(BucketLog log) {
			if (!this.isPUT(log.operation)) return;
			if (!this.statusCodes.contains(log.status)) return;
			//统计计数
			String key = this.encodeKey(log.bucketName, log.objectName);
			// periodPutTimes is incremented after the count is added, so the average can briefly
			// lag.
			this.updateCount(key, 1);
			//增加 period 的请求次数
			this.periodPutTimes.increment();
		}

		private String encodeKey(String bucketName, String objectName) {
			return bucketName + "/" + objectName;
		}

		private Pair<String, String> decodeKey(String key) {
			int pos = key.indexOf("/");
			// A position of 0 or -1 rejects keys with an empty bucket or no slash; splitting at
			// the first slash keeps object names that contain slashes whole.
			if (pos <= 0) throw new IllegalArgumentException("Invalid key: " + key);
			String bucket = key.substring(0, pos);
			String object = key.substring(pos+1);
			return new Pair<String, String>(bucket, object);
		}

		// 初始化缓存
		public void startProcess(int fileCount) {
			this.initStatusCodes();
			int concurrency = 1;
			// Two per file, capped at the default: 3 files with a default of 16 gives 6, while 0
			// or 1 file gives 1.
			if (fileCount > 1) {
				//并发度取文件数的两倍，但不超过默认并发度
				concurrency = Math.min(fileCount * 2, this.concurrencyLevel);
			}
			log.info("Concurrency level is: " + concurrency + ", default: " + this.concurrencyLevel
					+ ", fileCount: " + fileCount);
			this.initCache(LogConfig.getHotObjectPutCacheSize(),
					concurrency, LogConfig.getHotObjectEvictMaxTimes());
		}

		/**
		 * 统计热点Object，上报到 Ganglia，并打印到热点日志
		 */
		public void endProcess() {
			// The threshold is recomputed on each call from config and the current file and server
			// counts.
			TreeMap<String, Integer> hotObjects = this.getHotObjects();
			log.info("Put times: " + this.periodPutTimes.longValue() + " evictTimes: "
					+ this.periodEvictTimes.longValue() + " cache size: " + this.cache.size()
					+ " hot object count: " + hotObjects.size());
			//计算最高频次
			this.sendMaxPutTimes(hotObjects);
			//0个热点Object也上报到 Ganglia
			HotObjectUtils.sendToGangliaPutHotObjectCount(hotObjects.size() + 1);
			if (hotObjects.size() == 0) {
				log.info("No hot object was found.");
				return;
			}
			this.logHotObjects(hotObjects);
		}

		/**
		 * 把热点Object按格式打印到 hotObjectsLog
		 */
		private void logHotObjects(TreeMap<String, Integer> hotObjects) {
			if (hotObjects.isEmpty()) {
				log.info("No hot objects, not log to file.");
				return;
			}
			// Every line of this run shares one start time, the latest file creation time
			// formatted in UTC.
			String startTime = HotObjectUtils.formatTime(this.hotObjectAnalyzer.getFileMaxCreateTime());
			for (Map.Entry<String, Integer> entry : hotObjects.entrySet()) {
				Pair<String, String> pair = this.decodeKey(entry.getKey());
				String bucket = pair.first();
				String object = pair.second();
				// A bucket absent from the owner map gives null, which String.format prints as
				// "null".
				String ownerName =  this.hotObjectAnalyzer.getOwnerName(bucket);
				int putTimes = entry.getValue().intValue();
				log.info("startTime: " + startTime + " ownerName: " + ownerName
						+ " bucket: " + bucket + " object: " + object
						+ " putTimes(5Min): " + putTimes);
				//记录PUT请求的热点OBJECT日志，格式：
				//${startTime} ${ownerName} ${bucketName} ${objectName} ${hotness}
				String message = String.format("%s %s %s %s %d", startTime, ownerName,
						bucket, object, putTimes);
				hotObjectsLog.info(message);
			}
		}

		/**
		 * 同一分析周期中，哪一个object被PUT次数最多，并上报到 Ganglia
		 */
		private void sendMaxPutTimes(TreeMap<String, Integer> hotObjects) {
			String maxKey = null;
			int maxTimes = 0;
			for (Map.Entry<String, Integer> entry : hotObjects.entrySet()) {
				// The first entry is always taken, and later ones only replace it when strictly
				// greater, so ties keep the first key in TreeMap key order.
				if (maxTimes == 0 || entry.getValue() > maxTimes) {
					maxKey = entry.getKey();
					maxTimes = entry.getValue();
				}
			}
			if (maxKey != null) {
				//打印被上传最多的 key 及其 owner
				Pair<String, String> pair = this.decodeKey(maxKey);
				log.info("Put hot object max put times: " + maxTimes
						+ ", key: " + maxKey
						+ ", owner:" + this.hotObjectAnalyzer.getOwnerName(pair.first()));
			} else {
				log.info("No put hot object, max times is 0.");
			}
			// Like the count metric, the value sent is one more than the maximum, so an empty map
			// reports 1.
			HotObjectUtils.sendToGangliaPutHotMaxTimes(maxTimes + 1);
		}

		public TreeMap<String, Integer> getHotObjects() {
			int threshold = this.hotObjectAnalyzer.getThreadHold(LogConfig.getHotObjectPutThreshold());
			log.info("Hot objects put threshold: " + threshold);
			TreeMap<String, Integer> hotObjects = new TreeMap<String, Integer>();
			Map<String, AtomicInteger> map = this.cache.asMap();
			log.info("Hot objects cache size: " + map.size());
			String maxKey = null;
			int maxValue = 0;
			for (Map.Entry<String, AtomicInteger> entry : map.entrySet()) {
				String key =  entry.getKey();
				int value = entry.getValue().get();
				// Only counts strictly above the threshold qualify; the TreeMap keeps hot keys
				// sorted by bucket/object for logging.
				if (value > threshold) {
					hotObjects.put(key, Integer.valueOf(value));
					
				}
				if (log.isDebugEnabled()) {
					log.debug("key: " + key + " times: " + value);
				}
				// The maximum is tracked over every cached key, not just the hot ones.
				if (value > maxValue) {
					maxKey = key;
					maxValue = value;
				}
			}
			/**
			 * 打印缓存中次数最多的 key 和次数
			 */
			log.info("Hot object max times key: " + maxKey + ", times: " + maxValue);
			return hotObjects;
		}

		public void clear() {
			// With the cache gone, startProcess must run again before the next parseLogLine or
			// endProcess.
			this.cache = null;
			this.periodPutTimes = new LongAdder();
			this.periodEvictTimes = new LongAdder();
		}

		private boolean isPUT(String operation) {
			return (operation.equals(OPERATION_PUT));
		}
	}

}
