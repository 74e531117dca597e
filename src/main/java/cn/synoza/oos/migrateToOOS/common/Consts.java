/*
 * Shared constants of the migration tool. They cover file locations under the working directory,
 * fetch result labels and the accepted source type names. They also cover size units and default,
 * minimum and maximum limits for threads, part sizes, rates, retries and versions. Every value is
 * fixed when the class first loads, so the working directory is read only once.
 */
package cn.synoza.oos.migrateToOOS.common;

import java.io.File;
import java.nio.charset.Charset;

public class Consts {

    /**
     * Taken from the user.dir system property, so every path below depends on the directory the
     * process was started from.
     */
    public static final String USER_DIR = System.getProperty("user.dir");
    public static final String CONFIG_DIRECTORY = USER_DIR + File.separator + "config";
    public static final String MIGRATE_CONFIG_NAME = "migrate.conf";
    /**
     * Equals CONFIG_DIRECTORY joined with MIGRATE_CONFIG_NAME, but the file name is written out
     * again rather than taken from that constant, so both must change together. The same holds for
     * SYSTEM_CONFIG_PATH.
     */
    public static final String MIGRATE_CONFIG_PATH = CONFIG_DIRECTORY + File.separator + "migrate.conf";
    public static final String SYSTEM_CONNFIG_NAME = "system.conf";
    public static final String ENDPOINTS_CONFIG_FILE_NAME = "newEndpoint.conf";
    public static final String ENDPOINTS_CONFIG_PATH = CONFIG_DIRECTORY + File.separator + ENDPOINTS_CONFIG_FILE_NAME;
    public static final String CONNFIG_SUFFIX = ".conf";
    public static final String SYSTEM_CONFIG_PATH = CONFIG_DIRECTORY + File.separator + "system.conf";
    public static final String DEFAULT_MIGRATE_LOG_PATH = USER_DIR + File.separator + "migratelog";
    public static final String DEFAULT_SUCCESS_OBJECT_LOG_NAME = "successObjectLog";
    public static final String DEFAULT_FAIL_OBJECT_LOG_NAME = "errorObjectLog";
    public static final String DEFAULT_SKIP_OBJECT_LOG_NAME = "skipObjectLog";
    public static final String DEFAULT_OTHER_OBJECT_LOG_NAME = "otherObjectLog";
    public static final String BACKUP_PATH = USER_DIR + File.separator + "backup";
    public static final String NEXT_MARKER_FILE_PATH = USER_DIR + File.separator + "nextMarker.txt";
    public static final String STATISTICS_FILE_PATH = USER_DIR + File.separator + "statistics.txt";

    /**
     * Plain strings rather than an enum, so comparisons must use equals.
     */
    public static final String GET_OBJECT_SUCCESS = "success";
    public static final String GET_OBJECT_ABORT = "abort";
    public static final String GET_OBJECT_NO_FOUND = "nofound";
    public static final String GET_OBJECT_ERROR = "error";

    /**
     * Migrater compares the configured srcType against these with equalsIgnoreCase.
     */
    public static final String SRC_TYPE_OSS = "OSS";
    public static final String SRC_TYPE_OOS = "OOS";
    public static final String SRC_TYPE_COS = "COS";
    public static final String SRC_TYPE_OBS = "OBS";
    public static final String SRC_TYPE_LOCAL = "LOCAL";
    public static final String SRC_TYPE_S3 = "S3";

    public static final char SPOT = '.';
    public static final Charset CS_UTF8 = Charset.forName("UTF-8");

    /**
     * Eight times KB, giving 8192, whereas KB itself is 1024.
     */
    public static final int BIT_KB = 1024 * 8;
    public static final int KB = 1024;
    public static final int MB = 1024 * 1024;
    /**
     * 1073741824 still fits in an int. TB appends 1024L so its last multiply is done in long,
     * giving 1099511627776 rather than an int overflow.
     */
    public static final int GB = 1024 * 1024 * 1024;
    public static final long TB = 1024 * 1024 * 1024 * 1024L;

    public static final int DEFAULT_THREAD_NUM = 1;
    public static final int MAX_THREAD_NUM = 10000;
    public static final int DEFAULT_MAX_SIMPLE_OBJECT_SIZE_M = 100;
    public static final int MIN_MAX_SIMPLE_OBJECT_SIZE_M = 5;
    public static final int DEFAULT_PART_SIZE_M = 50;
    public static final int MIN_PART_SIZE_M = 5;
    public static final int UPLOAD_PART_MAXNUM = 10000;

    /**
     * The 5L forces long arithmetic: 5 * GB in int would exceed the int range, while this yields
     * 5368709120.
     */
    public static final long MIN_COPY_PART_SIZE = 5L * GB;

    public static final int DEFAULT_SOURCE_LIMIT_RATE_K = -1;
    public static final int MIN_SOURCE_LIMIT_RATE_K = 100;
    /**
     * 1024 * 100 gives 102400, in the same K unit as the minimum above.
     */
    public static final int MAX_SOURCE_LIMIT_RATE_K = 1024 * 100;
    public static final int DEFAULT_DEST_LIMIT_RATE_K = -1;
    public static final int MIN_DEST_LIMIT_RATE_K = 128;

    public static final int MAX_LOG_LINES = 100000;

    public static final int MAX_SCAN_OBJECT_KEY = 1000;
    public static final int DEFAULT_DUTY_KEY_COUNT = 1000;
    public static final int DEFAULT_DUTY_QUEUE_SIZE = 10;
    public static final int DEFAULT_OBJECT_MIGRATE_RETRY_TIMES = 3;
    public static final int DUTY_STATUS_LOADED = 1;
    public static final int DUTY_STATUS_FINISH = 2;

    public static final int COPY_PART_RETRY_TIMES = 30;

    public static final long MIN_VERSION = 0;
    /**
     * One below Long.MAX_VALUE, so the range from MIN_VERSION to MAX_VERSION is 0 to
     * 9223372036854775806.
     */
    public static final long MAX_VERSION = Long.MAX_VALUE - 1;

    public static final String RESPONSE_HEADER_DATA_LOCATION = "x-synoza-data-location";

    public static final int DEFAULT_CONTINUE_DOWN_WAIT_MS = 1000;
    public static final long MAX_CONTINUE_DOWN_RETRY_TIMES = Integer.MAX_VALUE;
    public static final int DEFAULT_CONTINUE_DOWN_RETRY_TIMES = -1;

    // 2 ^ 31 - 1
    public static final long MAX_MOVE_FAIL_RETRY_TIMES = Integer.MAX_VALUE;
    public static final long DEFAULT_MOVE_FAIL_RETRY_TIMES = -1;

    public static final long MAX_RETRY_INTERVAL_TIME = Integer.MAX_VALUE;
    public static final long DEFAULT_RETRY_INTERVAL_TIME = 10;

}
