/*
 * Holds migration settings as public static fields that are not final, so any code can change them
 * at runtime. These include an 8 MiB range size (8 × 1024 × 1024 = 8,388,608 bytes), retry counts,
 * and HTTP timeouts of 300,000 ms. The final fields fix the listen port, log file prefixes,
 * stop-file names and scan marker strings.
 */
package cn.synoza.oos.migrate;

/**
 * 迁移参数配置
 */
public class MigrateConfig {
	//MULTI-PART GET 的上传分块大小
	public static long rangeSize = 8 * 1024 * 1024;

	//scan线程池大小
	public static int defaultThreadCount = 1;
	
	//开启ganglia
	public static boolean enableGanglia = false;

	//SCAN一个BUCKET失败重试次数
	public static int bucketCopyRetryTimes = 5;

	//迁移一个OBJECT失败重试次数
	public static int objectCopyRetryTimes = 3;

	//HTTP 操作阻塞时间
	public static int httpReadTimeOutMs = 1000 * 60 * 5;

	//HTTP 连接超时
	public static int httpConnectTimeOutMs = 1000 * 60 * 5;

	//支持copy-part，无此功能不应开启
	public static boolean supportCopyPart = true;

	//允许多key共用1个uploadId
	public static boolean supportSameUploadId = true;

	//校验contentMD5
	public static boolean checkContentMD5 = true;

	//目标bucketName与bucket name相同时，覆盖该bucket
	public static boolean overideTargetSameNameBucket = true;

	//退出程序，一般用于单例部署时
	public static boolean exitOnFinish = true;

	/**
	 * Not final, so the field separator of a single space can be changed by any caller.
	 */
	public static String FIELD_SPLITER = " ";

	public static int DEFAULT_MAX_LIST_KEY_COUNT = 997;

	public static int DEFAULT_MAX_DUTY_KEY_COUNT = 30;

	/**
	 * Unlike the fields above, this port and the names below are final and cannot be changed at
	 * runtime.
	 */
	public static final int DEFAULT_LISTEN_PORT = 9803;
	public static final String DEFAULT_AKSK_SPLITER = ":";
	public static final String DEFAULT_META_LOG_PREFIX = "metaLog";
	public static final String DEFAULT_SUCCESS_OBJECT_LOG_PREFIX = "successObjectLog";
	public static final String DEFAULT_FAIL_OBJECT_LOG_PREFIX = "errorObjectLog";
	public static final String DEFAULT_SUCCESS_BUCKET_LOG_PREFIX = "successBucketLog";
	public static final String DEFAULT_FAIL_BUCKET_LOG_PREFIX = "errorBucketLog";
	public static final String DEFAULT_SUCCESS_BUCKET_CONFIG_LOG_PREFIX = "successBucketConfigLog";
	public static final String DEFAULT_FAIL_BUCKET_CONFIG_LOG_PREFIX = "errorBucketConfigLog";
	public static final String DEFAULT_DISPOSED_SERVERLOG_PREFIX = "disposedListLogFiles";
	public static final String DEFAULT_IGNORE_LOG_PREFIX = "ignoreRecords";
	public static final String MINI_BUCKET_ACL = "private";

	/**
	 * These are file names; no code shown here reads or checks them.
	 */
	public static final String STOP_SCANNER_FILE_NAME = "stopBucketScanner";
	public static final String STOP_OBJECT_MOVER_FILE_NAME = "stopObjectMover";

	/**
	 * Both marker strings end with a period, so text that matches them must include it.
	 */
	public static final String SCAN_FAIL_LINE = "listfail.";
	public static final String SCAN_FINISH_LINE = "finishscan.";
}
