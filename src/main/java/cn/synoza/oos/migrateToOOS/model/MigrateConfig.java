/*
 * Holds the migration settings as static fields that a static initializer fills once, when the
 * class is first loaded, by parsing the JSON file at Consts.MIGRATE_CONFIG_PATH in initAndCheck.
 * Any failure while loading or checking it is logged, printed, and ends the process with exit code
 * -1. Which source fields are required depends on srcType, and several options are checked against
 * each other. Callers reach the values through the singleton from getInstance, whose getters all
 * read the shared static state. The nested MaxVersions class holds the optional per-key version
 * limits that getObjectMaxVersion answers from.
 */
package cn.synoza.oos.migrateToOOS.model;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.common.OOSEndpoints;
import cn.synoza.oos.migrateToOOS.utils.DateUtil;

import com.amazonaws.regions.RegionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 迁移配置
 */
public class MigrateConfig {

	private final static Log log = LogFactory.getLog(MigrateConfig.class);


	private static String srcType;// 迁移类型：OSS或OOS或COS或OBS或S3或LOCAL
	private static String srcEndpoint;
	private static String srcAccessKey;
	private static String srcSecretKey;
	private static String srcBucket;
	private static String srcRegionName;
	private static String localFolderPath;

	private static String destEndpoint;
	private static String destAccessKey;
	private static String destSecretKey;
	private static String destBucket;
	private static String srcPrefix;
	private static String srcMarker;
	private static String srcStopObject;
	/**
	 * Fields with initial values keep them when their key is absent from the file; initAndCheck
	 * only overwrites them when the key is present.
	 */
	private static boolean isSkipExistFile = false;
	private static boolean restoreObject = true;
	/**
	 * 0 means no import time was configured; the srcMaxVersions conflict check only treats values
	 * above 0 as set.
	 */
	private static long importSince = 0;
	private static String objectSize;
	/**
	 * -1 in minSize and maxSize means no size filter; both are set together only when objectSize
	 * is parsed.
	 */
	private static long minSize = -1;
	private static long maxSize = -1;
	private static boolean migrateLogFile = false;
	private static String logFile;
	private static String destPrefix;
	/**
	 * Stays null unless the file has a srcMaxVersions object, which is what isMigrateMultiVersion
	 * tests.
	 */
	private static MaxVersions srcMaxVersions = null;
	private static String contentType;
	private static String storageClass;
	private static boolean isAcceleratedMigration;

	/**
	 * The instance itself holds no state; every getter reads the static fields, so all callers
	 * share one configuration.
	 */
	private static final MigrateConfig instance = new MigrateConfig();

	public static MigrateConfig getInstance(){
		return instance;
	}

	private MigrateConfig(){

	}

	static {
		// This block runs after the static field initializers above because it comes later in the
		// source. Moved above them, their defaults (e.g. restoreObject = true) would overwrite the
		// values just loaded.
		try {
			initAndCheck();
		} catch (Exception e) {
			String errorMessage = "Invalid config file: migrate.conf. " + e.getMessage();
			log.error(errorMessage, e);
			System.out.println(errorMessage);
			// Exiting here means no caller ever receives the singleton with a config that failed
			// validation.
			System.exit(-1);
		}
	}

	/**
	 * 从文件中读取配置
	 */
	private static void initAndCheck() throws IOException {
		File file = new File(Consts.MIGRATE_CONFIG_PATH);
		if (!file.exists()) {
			throw new IllegalArgumentException(
					"migrateConfig not found.");
		}

		try {
			byte[] data = Files.readAllBytes(file.toPath());
			// A JSONException from parsing, or from getString/getBoolean on a missing or mistyped
			// required key, ends in the outer catch as "Invalid config file." rather than the
			// field-specific message.
			JSONObject json = new JSONObject(new String(data, Consts.CS_UTF8));

			srcType = json.getString("srcType");
			// srcType keeps the case used in the file, e.g. "oss", which is why every later test
			// on it uses equalsIgnoreCase.
			if (StringUtils.isBlank(srcType)
					|| (!srcType.equalsIgnoreCase("OSS")
					&& !srcType.equalsIgnoreCase("OOS")
					&& !srcType.equalsIgnoreCase("COS")
					&& !srcType.equalsIgnoreCase("OBS")
					&& !srcType.equalsIgnoreCase("LOCAL")
					&& !srcType.equalsIgnoreCase("S3"))) {
				throw new IllegalArgumentException(
						"srcType is invalid.");
			}

			// Read before the source fields because the LOCAL branch below only validates
			// localFolderPath when migrateLogFile is false. When enabled, logFile must name an
			// existing regular file, not a directory.
			if (json.has("migrateLogFile")) {
				migrateLogFile = json.getBoolean("migrateLogFile");
				if (migrateLogFile) {
					logFile = json.getString("logFile");
					if (StringUtils.isBlank(logFile)) {
						throw new IllegalArgumentException(
								"logFile is invalid.");
					}
					File logFileTemp = new File(logFile);
					if (!logFileTemp.exists() || !logFileTemp.isFile()) {
						throw new IllegalArgumentException(
								"logFile is invalid.");
					}
				}
			}

			// The endpoint is required for OSS, OOS, OBS and S3; COS and LOCAL leave srcEndpoint
			// null.
			if(!srcType.equalsIgnoreCase("COS")
					&& !srcType.equalsIgnoreCase("LOCAL")) {
				srcEndpoint = json.getString("srcEndpoint");
				if (StringUtils.isBlank(srcEndpoint)) {
					throw new IllegalArgumentException(
							"srcEndpoint is invalid.");
				}
			}

			// LOCAL sources need no access key, secret key or bucket, so those fields stay null
			// for LOCAL.
			if(!srcType.equalsIgnoreCase("LOCAL")){
				srcAccessKey = json.getString("srcAccessKey");
				if (StringUtils.isBlank(srcAccessKey)) {
					throw new IllegalArgumentException(
							"srcAccessKey is invalid.");
				}
			}

			if(!srcType.equalsIgnoreCase("LOCAL")){
				srcSecretKey = json.getString("srcSecretKey");
				if (StringUtils.isBlank(srcSecretKey)) {
					throw new IllegalArgumentException(
							"srcSecretKey is invalid.");
				}
			}

			if(!srcType.equalsIgnoreCase("LOCAL")){
				srcBucket = json.getString("srcBucket");
				if (StringUtils.isBlank(srcBucket)) {
					throw new IllegalArgumentException(
							"srcBucket is invalid.");
				}
			}

			if(srcType.equalsIgnoreCase("COS") || srcType.equalsIgnoreCase("S3")){
				srcRegionName = json.getString("srcRegionName");
				if(StringUtils.isBlank(srcRegionName)){
					throw new IllegalArgumentException("srcRegionName is invalid.");
				}
			}
			// Runs after the check above, so for S3 srcRegionName is already non-blank;
			// RegionUtils.getRegion returns null for a name the AWS SDK does not know.
			if(srcType.equalsIgnoreCase("S3") && RegionUtils.getRegion(srcRegionName) == null){
				throw new IllegalArgumentException("srcRegionName is invalid.");
			}

			if(srcType.equalsIgnoreCase("LOCAL")){
				// The key must exist even when migrateLogFile is true, but its value is only
				// checked otherwise. For example "/data/src/" passes if it is an existing
				// directory, while "/data/src" (no trailing slash) and any path with a backslash
				// are rejected.
				localFolderPath = json.getString("localFolderPath");
				if(migrateLogFile == false){
					if(StringUtils.isBlank(localFolderPath)){
						throw new IllegalArgumentException("localFolderPath is invalid.");
					}else if(!localFolderPath.endsWith("/") || localFolderPath.contains("\\") || localFolderPath.contains("\\\\")){
						throw new IllegalArgumentException("localFolderPath is invalid.");
					}
					File localFolderFile = new File(localFolderPath);
					if(!localFolderFile.exists() || !localFolderFile.isDirectory()){
						throw new IllegalArgumentException("localFolderPath is invalid.");
					}
				}
			}

			// Destination endpoint, keys and bucket are required for every srcType.
			destEndpoint = json.getString("destEndpoint");
			if (StringUtils.isBlank(destEndpoint)) {
				throw new IllegalArgumentException(
						"destEndpoint is invalid.");
			}

			destAccessKey = json.getString("destAccessKey");
			if (StringUtils.isBlank(destAccessKey)) {
				throw new IllegalArgumentException(
						"destAccessKey is invalid.");
			}

			destSecretKey = json.getString("destSecretKey");
			if (StringUtils.isBlank(destSecretKey)) {
				throw new IllegalArgumentException(
						"destSecretKey is invalid.");
			}

			destBucket = json.getString("destBucket");
			if (StringUtils.isBlank(destBucket)) {
				throw new IllegalArgumentException("destBucket is invalid.");
			}

			// srcPrefix must be read before srcMaxVersions below, because MaxVersions.init
			// prepends it to each special key.
			if (json.has("srcPrefix")) {
				srcPrefix = json.getString("srcPrefix");
			}

			if (json.has("srcMarker")) {
				srcMarker = json.getString("srcMarker");
			}

			if (json.has("srcStopObject")) {
				srcStopObject = json.getString("srcStopObject");
			}

			if (json.has("isSkipExistFile")) {
				isSkipExistFile = json.getBoolean("isSkipExistFile");
			}

			if (json.has("restoreObject")) {
				restoreObject = json.getBoolean("restoreObject");
			}

			// Rejected if negative or greater than DateUtil.getTime(new Date()); the value is
			// compared only against that result, so it must use the same units.
			if (json.has("importSince")) {
				importSince = json.getLong("importSince");
				if(importSince < 0){
					throw new IllegalArgumentException("importSince is invalid.");
				}
				// 可配置的importSince不能比当前时间的大
				long curSince = DateUtil.getTime(new Date());
				if(curSince < importSince){
					throw new IllegalArgumentException("importSince is invalid.");
				}
			}

			if (json.has("objectSize")) {
				objectSize = json.getString("objectSize");
				// The value must be "min-max" in plain digits. "100-2048" gives minSize 100 and
				// maxSize 2048. "5-" splits to one part (trailing empty strings are dropped) and
				// "-5-10" to three, so both fail. "10-5" fails the min > max test.
				String[] array = objectSize.split("-");
				if ((array.length != 2)) {
					throw new IllegalArgumentException("objectSize is invalid.");
				}

				try{
					minSize = Long.parseLong(array[0]);
					maxSize = Long.parseLong(array[1]);
				}catch (NumberFormatException e) {
					throw new IllegalArgumentException("objectSize is invalid.");
				}

				if((minSize < 0 || maxSize < 0) || minSize > maxSize){
					throw new IllegalArgumentException("objectSize is invalid.");
				}
			}

			if (json.has("destPrefix")) {
				// Trimmed first, then must end with "/" and not start with "/". For example
				// "backup/" passes, while "/backup/", "backup", "a//b/" and any value with a quote
				// are rejected.
				destPrefix = json.getString("destPrefix").trim();
				if(StringUtils.isBlank(destPrefix)){
					throw new IllegalArgumentException("destPrefix is invalid.");
				}else{
					if(destPrefix.contains("'") || destPrefix.contains("\"")
						|| destPrefix.contains("//")){
						throw new IllegalArgumentException("destPrefix is invalid.");
					}
					if(!destPrefix.endsWith("/") || destPrefix.startsWith("/")){
						throw new IllegalArgumentException("destPrefix is invalid.");
					}
				}
			}

			// MaxVersions.init runs before the conflict checks, so a malformed srcMaxVersions
			// object is reported first. An importSince of exactly 0 does not count as configured
			// here.
			if (json.has("srcMaxVersions")) {
				srcMaxVersions = new MaxVersions();
				srcMaxVersions.init(srcPrefix, json.getJSONObject("srcMaxVersions"));

				if(importSince > 0){
					throw new IllegalArgumentException("srcMaxVersions and importSince cannot be configured at the same time.");
				}
				if(objectSize != null){
					throw new IllegalArgumentException("srcMaxVersions and objectSize cannot be configured at the same time.");
				}
			}

			if (json.has("contentType")) {
				contentType = json.getString("contentType");
			}
			if (json.has("storageClass")) {
				storageClass = json.getString("storageClass");
				// The comparison is case-sensitive, so "standard" is rejected.
				if (!storageClass.equals("STANDARD") && !storageClass.equals("REDUCED_REDUNDANCY") && !storageClass.equals("STANDARD_IA")) {
					throw new IllegalArgumentException("storageClass is invalid.");
				}
				// For a v5 destination, STANDARD_IA is dropped by setting storageClass to null, so
				// getStorageClass returns null rather than any class string.
				if (isV5Endpoint(destEndpoint) && storageClass.equals("STANDARD_IA")) {
					log.warn("destEndpoint is v5 domain, storageClass can not be STANDARD_IA. put as STANDARD.");
					storageClass = null;
				}
			}
		if (json.has("isAcceleratedMigration")) {
			// Caught here so a non-boolean value gets its own message instead of the generic one
			// from the outer JSONException handler.
			try {
				isAcceleratedMigration = json.getBoolean("isAcceleratedMigration");
			} catch (JSONException e) {
				throw new IllegalArgumentException("The isAcceleratedMigration is not a Boolean.", e);
			}
		}
		} catch (IOException e) {
			// Any read failure is rewrapped with a fixed message; the static initializer then
			// reports it and exits.
			throw new IOException("Load config file fail.", e);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Invalid config file.", e);
		}
	}

	/**
	 * Returns false for null without consulting OOSEndpoints; otherwise true only when the pool
	 * type is POOL_V5.
	 */
	private static boolean isV5Endpoint(String endpoint) {
		if (endpoint == null) {
			return false;
		}
		OOSEndpoints.OOSPoolType poolType = OOSEndpoints.getPoolType(endpoint);
		return OOSEndpoints.OOSPoolType.POOL_V5 == poolType;
	}

		public boolean isAcceleratedMigration() {
			return isAcceleratedMigration;
		}


	public String getSrcType() {
		return srcType;
	}

	public String getSrcEndpoint() {
		return srcEndpoint;
	}

	public String getSrcAccessKey() {
		return srcAccessKey;
	}

	public String getSrcSecretKey() {
		return srcSecretKey;
	}

	public String getSrcBucket() {
		return srcBucket;
	}

	public String getSrcRegionName() {
		return srcRegionName;
	}

	public static String getLocalFolderPath() {
		return localFolderPath;
	}

	public String getDestEndpoint() {
		return destEndpoint;
	}

	public String getDestAccessKey() {
		return destAccessKey;
	}

	public String getDestSecretKey() {
		return destSecretKey;
	}

	public String getDestBucket() {
		return destBucket;
	}

	public String getSrcPrefix() {
		return srcPrefix;
	}

	public String getSrcMarker() {
		return srcMarker;
	}

	public String getSrcStopObject() {
		return srcStopObject;
	}

	public boolean isSkipExistFile() {
		return isSkipExistFile;
	}

	public static boolean isRestoreObject() { return restoreObject; }

	public long getImportSince() {
		return importSince;
	}

	public long getMinSize() {
		return minSize;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public boolean getMigrateLogFile() {
		return migrateLogFile;
	}

	public String getLogFile() {
		return logFile;
	}

	public String getDestPrefix() {
		return destPrefix;
	}

	/**
	 * True exactly when the config file contained a srcMaxVersions object.
	 */
	public boolean isMigrateMultiVersion(){
		return srcMaxVersions != null;
	}

	public MaxVersions getSrcMaxVersions() {
		return srcMaxVersions;
	}

	/**
	 * Throws unless multi-version migration is configured. The key must be the full source key
	 * including srcPrefix, since special keys are stored with the prefix prepended.
	 */
	public long getObjectMaxVersion(String key){
		if(srcMaxVersions == null){
			throw new RuntimeException("Not migrate muti versions object.");
		}

		return srcMaxVersions.getVersion(key);
	}

	public String getStorageClass() {
		return storageClass;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public String toString(){
		return "srcType=" + srcType + ";srcEndpoint=" + srcEndpoint
				+ ";srcAccessKey=" + srcAccessKey + ";srcSecretKey="
				+ srcSecretKey + ";srcBucket=" + srcBucket + ";srcRegionName=" + srcRegionName
				+ ";localFolderPath=" + localFolderPath
				+ ";destEndpoint=" + destEndpoint + ";destAccessKey="
				+ destAccessKey + ";destSecretKey=" + destSecretKey
				+ ";destBucket=" + destBucket + ";srcPrefix=" + srcPrefix
				+ ";srcMarker=" + srcMarker + ";srcStopObject=" + srcStopObject
				+ ";isSkipExistFile=" + isSkipExistFile + ";importSince="
				+ importSince + ";objectSize=" + objectSize + ";migrateLogFile=" + migrateLogFile
				+ ";logFile=" + logFile + ";destPrefix=" + destPrefix + ";srcMaxVersions=" + srcMaxVersions
				+ ";contentType=" + contentType + ";storageClass=" + storageClass;
	}

	/**
	 * Per-object limits for multi-version migration: a default limit plus optional exact-key
	 * overrides, read from the "default" and "special" fields.
	 */
	public static class MaxVersions{
		private static final String FIELD_DEFAULT_VERSION = "default";
		private static final String FIELD_SPECIAL = "special";
		private static final String FIELD_KEY = "key";
		private static final String FIELD_VERSION = "version";

		private long defaultVersion;

		/**
		 * Keys are stored with the source prefix already prepended, so lookups must use full
		 * object keys.
		 */
		private HashMap<String, Long> specialVersions = new HashMap<String, Long>();

		/**
		 * "default" is required and must lie in [Consts.MIN_VERSION, Consts.MAX_VERSION]. Each
		 * entry of the optional "special" array needs a "key" and may give a "version". Every
		 * JSONException is rethrown as IllegalArgumentException.
		 */
		public void init(String prefix, JSONObject obj){
			if(!obj.has(FIELD_DEFAULT_VERSION)){
				throw new IllegalArgumentException("srcMaxVersions is invalid. Missing field: " + FIELD_DEFAULT_VERSION);
			}

			try{
				defaultVersion = obj.getLong(FIELD_DEFAULT_VERSION);
				log.info("Default max version: " + defaultVersion);
				if(defaultVersion < Consts.MIN_VERSION || defaultVersion > Consts.MAX_VERSION){
					throw new IllegalArgumentException("srcMaxVersions is invalid. Field " + FIELD_DEFAULT_VERSION +
							" value must in range: [0, " + (Long.MAX_VALUE - 1) +"], " + "current: " + defaultVersion);
				}
			}catch (JSONException e){
				throw new IllegalArgumentException("srcMaxVersions is invalid.", e);
			}

			if(obj.has(FIELD_SPECIAL)){
				try{
					JSONArray arr = obj.getJSONArray(FIELD_SPECIAL);

					for(int i = 0; i < arr.length(); ++i){
						JSONObject specialObj = arr.getJSONObject(i);

						if(!specialObj.has(FIELD_KEY)){
							throw new IllegalArgumentException("srcMaxVersions is invalid. Missing: " + FIELD_SPECIAL + "." + FIELD_KEY);
						}
						String key = specialObj.getString(FIELD_KEY);
						// With srcPrefix "logs/" and key "a.txt", the stored key is "logs/a.txt";
						// a null prefix leaves the key unchanged.
						if(prefix != null){
							key = prefix + key;
						}

						// An entry without "version" gets Consts.MAX_VERSION, the upper end of the
						// allowed range.
						long version = Consts.MAX_VERSION;

						// 若配置了version 则需合法
						if(specialObj.has(FIELD_VERSION)){
							try{
								version = specialObj.getLong(FIELD_VERSION);
							}catch (JSONException e){
								throw new IllegalArgumentException("srcMaxVersions is invalid. Field " + FIELD_SPECIAL + "." + FIELD_VERSION +
										" value must in range: [0, " + (Long.MAX_VALUE - 1) +"], " + "current: " + specialObj.get(FIELD_VERSION), e);
							}
						}

						if(version < Consts.MIN_VERSION || version > Consts.MAX_VERSION){
							throw new IllegalArgumentException("srcMaxVersions is invalid. Field " + FIELD_SPECIAL + "." + FIELD_VERSION +
									" value must in range: [0, " + (Long.MAX_VALUE - 1) +"], " + "current: " + version);
						}

						log.info("Special max version. key: " + key + ", " + FIELD_VERSION + ": " + version);
						// A repeated key replaces the earlier entry, so the last occurrence in the
						// array wins.
						specialVersions.put(key, version);
					}
				}catch (JSONException e){
					throw new IllegalArgumentException("srcMaxVersions is invalid.", e);
				}
			}
		}

		/**
		 * Only an exact key match uses a special value; every other key, including ones that
		 * merely share a prefix with a special key, gets defaultVersion.
		 */
		public long getVersion(String key){
			Long version = specialVersions.get(key);
			if(version != null){
				return version;
			}
			return defaultVersion;
		}

		/**
		 * A read-only view, so callers cannot change the limits after init.
		 */
		public Map<String, Long> getSpecialVersions(){
			return Collections.unmodifiableMap(specialVersions);
		}

		public String toString(){
			StringBuilder sb = new StringBuilder("defaultVersion=" + defaultVersion);

			sb.append(", specialVersions=[");
			// HashMap iteration order is unspecified, so entries may print in any order.
			for(Map.Entry<String, Long> entry : specialVersions.entrySet()){
				sb.append("{" + entry.getKey() + "=" + entry.getValue() + "}");
			}
			sb.append("]");

			return sb.toString();
		}
	}
}
