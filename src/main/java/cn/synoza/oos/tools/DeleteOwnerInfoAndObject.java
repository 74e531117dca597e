/*
 * Reads a file of owner names, one per line, and for each owner found in HBase removes its
 * metadata rows, buckets, stored object data and rows in several MySQL tables, writing each
 * removed record to backup files first. exec checks the options, optionally preloads bucket names
 * per owner id from bucket backup files, then submits one delete task per line to a
 * BlockingExecutor. The -op value picks the groups of steps delete runs: base, mysql, baseMysql,
 * or all, which also removes bucket-owner consistency rows. FileLog sends each backup line to a
 * Writer thread per key, which appends to a file of that name in the output folder.
 * ownerIdBucketNamesMap is shared by all tasks: deleteBucketAndObject adds to it, and the
 * consistency step in delete reads it afterwards.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.ReplicaMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.metadata.UsageCurrentMeta;
import cn.synoza.oos.metadata.UserToRoleMeta;
import cn.synoza.oos.server.log.BucketLog;
import cn.synoza.oos.server.storage.Storage;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteOwnerInfoAndObject implements Program {
	// must be set before the logger is created
	static {
		// Static initializers run in textual order, so this block runs before the log field below
		// is initialized.
		System.setProperty("log4j.log.app", "tools");
	}
	private static final Log log = LogFactory.getLog(DeleteOwnerInfoAndObject.class);
	private static final String SEPARATOR = System.getProperty("file.separator");
	/**
	 * Passed as the second constructor argument of the BlockingExecutor built in exec.
	 */
	private static int MAX_NUM = 100;
	/**
	 * One client instance is shared by every worker task.
	 */
	private static HBaseClient hbaseClient = HBaseClient.getInstance();
	private BlockingExecutor executor = null;
	private FileLog fileLog = null;
	/**
	 * Maps owner id to bucket names. It is filled from -bucketBackupFile lines in exec and, when
	 * op is all, by deleteBucketAndObject. delete reads it to remove BUCKET-type consistency rows.
	 * It is a concurrent map because worker tasks write to it.
	 */
	private ConcurrentHashMap<Long, Set<String>> ownerIdBucketNamesMap = new ConcurrentHashMap<Long, Set<String>>();
	
	private String op;
	private String filePath;
	private static final String USERPACKAGE_TABLE_NAME = "userPackage";
	private static final String USAGEHISTORY_TABLE_NAME = "usageHistory";
	private static final String ORDER_TABLE_NAME = "order";
	private static final String INITIALACCOUNT_TABLE_NAME = "initialaccount";
	private static final String ACCOUNT_TABLE_NAME = "account";
	private static final String USERTIEREDDISCOUNT_TABLE_NAME = "userTieredDiscount";
	private static final String CRMBILL_TABLE_NAME = "crmBill";
	private static final String USRID_COLUMN_NAME = "usrId";
	private static final String OWNERID_COLUMN_NAME = "ownerId";
	/**
	 * Holds the last progress text printed. printProgress uses its length as the number of
	 * backspaces to emit before the next text.
	 */
	private static String BACKSPACES = "";
	
	/**
	 * The exit status is -1 when exec throws and 0 otherwise, including when only the usage text
	 * was printed.
	 */
	public static void main(String[] args) {
		try {
			new DeleteOwnerInfoAndObject().exec(args);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			log.error(e.getMessage(), e);
			System.exit(-1);
		}
		System.exit(0);
	}

	@Override
	public String usage() {
		return "bin/oos 100m deleteOwnerInfoAndObject \n"
				+ "-filePath xx -outFold xx [-op all|base|mysql|baseMysql|help] [-bucketBackupFile a,b,c] \n";
	}

	@Override
	public void exec(String[] args) throws Exception {
		GetOpt opt = new GetOpt("[filePath]:[op]:[bucketBackupFile]:[outFold]:",
				args);
		// op defaults to help, so running without -op only prints the usage text.
		op = opt.getOpt("op", "help");
		// Any op value other than the four listed, including the default help, prints usage and
		// returns before anything is read or deleted.
		if (!op.equals("all") && !op.equals("base") && !op.equals("baseMysql")
				&& !op.equals("mysql") || op.equals("help")) {
			System.out.println(usage());
			return;
		}

		filePath = opt.getOpt("filePath");
		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("error arguments");
		}
		File file = new File(filePath);
		if (!file.exists() || !file.isFile()) {
			throw new IllegalArgumentException("error arguments");
		}

		// outFold defaults to "out" and is created when missing. It must end up as a directory,
		// because FileLog puts every backup and failure file inside it.
		String outFold = opt.getOpt("outFold", "out");
		if (outFold == null || outFold.isEmpty()) {
			throw new IllegalArgumentException("error arguments");
		}
		File outFoldFile = new File(outFold);
		if (!outFoldFile.exists()) {
			outFoldFile.mkdirs();
		}
		if (!outFoldFile.isDirectory()) {
			throw new IllegalArgumentException("error arguments");
		}

		// Created before the bucket files are read and before any task runs, since every task
		// writes its backups through it.
		fileLog = new FileLog(outFold);

		// Bucket backup files are read only for op all, because only that mode uses the map.
		// Several files may be given, separated by commas.
		if (op.equals("all") && opt.hasOpt("bucketBackupFile")) {
			String[] bucketFiles = opt.getOpt("bucketBackupFile").split(",");
			for (String bucketFile : bucketFiles) {
				try(BufferedReader bucketReader = new BufferedReader(new FileReader(new File(bucketFile)));) {
					String line = null;
					while ((line = bucketReader.readLine()) != null) {
						// Takes the text after the first "value=" as a JSON bucket record with
						// name and ownerId fields. If "value=" is absent, indexOf gives -1, so the
						// start index is -1 + 6 = 5 and only the first five characters are
						// dropped.
						String jsonStr = line.substring(line.indexOf("value=")
								+ "value=".length());
						try {
							JSONObject json = new JSONObject(jsonStr);
							String bucket = json.getString("name");
							long ownerId = Long.parseLong(json
									.getString("ownerId"));

							// Records for the same owner id, from one file or several, are merged
							// into one set, so a repeated bucket name is kept once.
							if (ownerIdBucketNamesMap.containsKey(ownerId)) {
								ownerIdBucketNamesMap.get(ownerId).add(bucket);
							} else {
								Set<String> buckets = new HashSet<String>();
								buckets.add(bucket);
								ownerIdBucketNamesMap.put(ownerId, buckets);
							}
						} catch (JSONException e) {
							// A line that is not valid JSON is logged together with its text and
							// skipped.
							log.error(e.getMessage() + "\n" + line, e);
						}
					}
				}
			}
		}

		// 5 * 60 * 1000L is 300000 milliseconds, that is, five minutes.
		executor = new BlockingExecutor(10, MAX_NUM, 0, 5 * 60 * 1000L,
				"DeleteOwnerInfoAndObject");
		int curCount = 1;
		// Reads the whole input once just to get the total shown in the progress line.
		final int totalRowCount = getRowCount(filePath);
		
		try(BufferedReader reader = new BufferedReader(new FileReader(file));) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				final String innerLine = line;
				// The counter advances when a line is submitted, not when its task finishes, so it
				// reaches the total once everything is queued.
				printProgress("delete owner progress: " + curCount++ + "/" + totalRowCount);
				// Each input line becomes its own task. innerLine exists because the anonymous
				// class can only capture an effectively final variable.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							delete(innerLine);
						} catch (Exception e) {
							// Any exception from delete counts as one failure, and the owner name
							// is appended to the "fail" file, one name per line like the input
							// file.
							nFaildCount.incrementAndGet();
							fileLog.put("fail", innerLine);
							log.error(innerLine + ", " + e.getMessage(), e);
						}
					}
				});
			}
			
			// shutdown stops new submissions while queued tasks still run. The wait below blocks
			// until every task has ended.
			executor.shutdown();
			while (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS)) {
				log.info("active thread count: " + executor.getActiveCount());
				Thread.sleep(1000);
			}
		}

		// Blocks until every writer's queue has drained and its thread has ended, so all backups
		// are on disk before the summary prints.
		fileLog.toStop();
		System.out.println();
		System.out.println("end delete owner,  " + nFaildCount.get()
				+ " failed, failed file and backup file in " + outFold);
		System.out.println("done");
	}

	/**
	 * ownerName is the raw input line with no trimming. An owner not found in HBase is logged and
	 * skipped without counting as a failure.
	 */
	private void delete(String ownerName) throws Exception {

		OwnerMeta ownerMeta = new OwnerMeta(ownerName);
		if (!hbaseClient.ownerSelect(ownerMeta)) {
			log.info("not find owner, ownerName=" + ownerName);
			return;
		}
		long ownerId = ownerMeta.getId();
		log.info("begin delete, ownerName=" + ownerName + ", ownerId="
				+ ownerId);

		// The owner row is deleted last among the HBase steps. If an earlier step throws, the
		// owner row is left in place, and a later run can still look the owner up by name and
		// retry.
		if (op.equals("all") || op.equals("baseMysql") || op.equals("base")) {
			// delete oos_usage_current
			deleteUsageCurrentMeta(ownerId);
			// delete oos_aksk, 查询数据库aksk,将aksk JSON内容写入日志
			deleteAkSk(ownerId);
			// 删除bucket与object
			deleteBucketAndObject(ownerId);
			// delete oos_usertorole
			deleteUserToRole(ownerId);
			// delete owner record
			log.info("delete ownerMeta ownerId=" + ownerId);
			// Each record is written to its backup file before it is deleted. The same pattern
			// holds in every delete step below.
			fileLog.put("owner", "rowKey=" + ownerMeta.name + ";value="
					+ new String(ownerMeta.getJsonRow()));
			hbaseClient.ownerDelete(ownerMeta);
		}

		// The OWNER-type consistency row is keyed by owner name. The BUCKET-type rows use every
		// name in the map for this owner, which by now includes buckets just removed by
		// deleteBucketAndObject in this same call.
		if (op.equals("all")) {
			// delete oos_bucketowerconsistency
			BucketOwnerConsistencyMeta bucketOwnerConsistency = new BucketOwnerConsistencyMeta(
					ownerName,
					BucketOwnerConsistencyMeta.BucketOwnerConsistencyType.OWNER);
			if (hbaseClient.bucketOwnerConsistencySelect(bucketOwnerConsistency)) {
				String bucketOwnerConsistencyValue = "rowKey="
						+ new String(bucketOwnerConsistency.getRow()) + ";value="
						+ bucketOwnerConsistency.poolName;
				// Owner and bucket consistency rows share one backup file, named by this key.
				fileLog.put("bucketOnerConsisytency",
						bucketOwnerConsistencyValue);
				hbaseClient.bucketOwnerConsistencyDelete(bucketOwnerConsistency);
			}

			if (ownerIdBucketNamesMap.containsKey(ownerId)) {
				for (String bucket : ownerIdBucketNamesMap.get(ownerId)) {
					BucketOwnerConsistencyMeta bucketOwnerConsistency_bucket = new BucketOwnerConsistencyMeta(
							bucket,
							BucketOwnerConsistencyMeta.BucketOwnerConsistencyType.BUCKET);
					if (hbaseClient
							.bucketOwnerConsistencySelect(bucketOwnerConsistency_bucket)) {
						String bucketOwnerConsistencyValue_bucket = "rowKey="
								+ new String(bucketOwnerConsistency_bucket.getRow())
								+ ";value="
								+ bucketOwnerConsistency_bucket.poolName;
						fileLog.put("bucketOnerConsisytency",
								bucketOwnerConsistencyValue_bucket);
						hbaseClient
								.bucketOwnerConsistencyDelete(bucketOwnerConsistency_bucket);
					}
				}
			}
		}

		// The MySQL step runs after the HBase steps. Because ownerSelect runs first, op mysql on
		// its own only reaches this step while the owner row still exists in HBase.
		if (op.equals("all") || op.equals("baseMysql") || op.equals("mysql")) {
			// delete mysql table data
			deleteMysqlData(ownerId);
		}
	}

	/**
	 * Uses one connection for all seven tables of one owner. Some tables match on usrId and others
	 * on ownerId. A failure closing the connection is logged, not thrown.
	 */
	private void deleteMysqlData(long id) throws SQLException, IOException {
		Connection conn = null;
		try {
			conn = DbSource.getConnection();
			processMysqlTable(conn, USERPACKAGE_TABLE_NAME, USRID_COLUMN_NAME,
					id);
			processMysqlTable(conn, USAGEHISTORY_TABLE_NAME, USRID_COLUMN_NAME,
					id);
			processMysqlTable(conn, ORDER_TABLE_NAME, OWNERID_COLUMN_NAME, id);
			processMysqlTable(conn, INITIALACCOUNT_TABLE_NAME,
					OWNERID_COLUMN_NAME, id);
			processMysqlTable(conn, ACCOUNT_TABLE_NAME, OWNERID_COLUMN_NAME, id);
			processMysqlTable(conn, USERTIEREDDISCOUNT_TABLE_NAME,
					USRID_COLUMN_NAME, id);
			processMysqlTable(conn, CRMBILL_TABLE_NAME, OWNERID_COLUMN_NAME, id);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Rows are backed up first. DELETE runs only when the backup found at least one row, so a
	 * table with no rows for the owner is never modified.
	 */
	private void processMysqlTable(Connection conn, String table,
			String column, long ownerId) throws SQLException, IOException {
		int count = backupMysqlRecord(conn, table, column, ownerId);
		if (count > 0) {
			deleteMysqlRecord(conn, table, column, ownerId);
		}
	}

	private int backupMysqlRecord(Connection conn, String table,
			String column, long ownerId) throws SQLException, IOException {
		log.info("backupMysqlRecord, " + table + ", " + ownerId);
		// The table and column come from this class's constants and are wrapped in backquotes. The
		// id is a long, so it is formatted as plain digits.
		String sql = String.format("SELECT * FROM `%s` WHERE `%s`=%s", table,
				column, ownerId);
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(sql);
			ResultSet result = st.executeQuery();

			try {
				// The column names and types are read once per result and then reused for every
				// row.
				LinkedHashMap<String, Integer> columnsMap = getColumnsMap(result);
				return writeRowData(table, result, columnsMap);
			} finally {
				result.close();
			}
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * JDBC column indexes start at 1, hence i + 1. The LinkedHashMap keeps the result's column
	 * order.
	 */
	public LinkedHashMap<String, Integer> getColumnsMap(ResultSet rs)
			throws SQLException {
		ResultSetMetaData rsMetaData = rs.getMetaData();
		int count = rsMetaData.getColumnCount();
		LinkedHashMap<String, Integer> columnsMap = new LinkedHashMap<String, Integer>();

		for (int i = 0; i < count; i++) {
			columnsMap.put(rsMetaData.getColumnName(i + 1),
					rsMetaData.getColumnType(i + 1));
		}

		return columnsMap;
	}

	/**
	 * Writes each row as one JSON line to the backup file named after the table, and returns the
	 * row count that processMysqlTable uses to decide whether to delete.
	 */
	private int writeRowData(String table, ResultSet rs,
			LinkedHashMap<String, Integer> columnsMap) throws SQLException,
			IOException {
		int count = 0;
		while (rs.next()) {
			count ++;
			LinkedHashMap<String, Object> rowDataMap = fetchRowValue(columnsMap, rs);
			JSONObject jo = new JSONObject(rowDataMap);
			fileLog.put(table, jo.toString());
		}
		
		return count;
	}

	private LinkedHashMap<String, Object> fetchRowValue(
			LinkedHashMap<String, Integer> columnsMap, ResultSet rs)
			throws SQLException {
		LinkedHashMap<String, Object> rowDataMap = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> nameTypeMap : columnsMap.entrySet()) {
			fitValue(nameTypeMap.getKey(), nameTypeMap.getValue(), rs,
					rowDataMap);
		}

		return rowDataMap;
	}

	private void fitValue(String columnName, int type, ResultSet rs,
			LinkedHashMap<String, Object> resultRowDataMap) throws SQLException {
		if (type == Types.BIT) {
			// BIT columns are read with getInt
			resultRowDataMap.put(columnName, rs.getInt(columnName));
		} else {
			// Every non-BIT column is stored as whatever getObject returns for it.
			resultRowDataMap.put(columnName, rs.getObject(columnName));
		}
	}

	private void deleteMysqlRecord(Connection conn, String table,
			String column, long ownerId) throws SQLException {
		log.info("deleteMysqlRecord, " + table + ", " + ownerId);
		// Uses the same WHERE condition as the backup query, so it deletes the rows that were just
		// written out.
		String sql = String.format("DELETE FROM `%s` WHERE `%s`=%s", table,
				column, ownerId);
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(sql);
			int result = st.executeUpdate();
			log.info("delete " + table + " " + result + " record");
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * delete userToRole relationship
	 * 
	 * @param ownerId
	 * @throws Exception
	 */
	private void deleteUserToRole(long ownerId) throws Exception{
		// The backup holds the row key and role ids. A missing row is only logged.
		log.info("delete UserToRoleMeta ownerId=" + ownerId);
		UserToRoleMeta userToRoleMeta = new UserToRoleMeta(ownerId);
		if (hbaseClient.userToRoleSelect(userToRoleMeta)) {
			String userToRoleValue = "rowKey="
					+ new String(userToRoleMeta.getRow()) + ";roleIds="
					+ userToRoleMeta.getRoleID().toString();
			fileLog.put("userToRole", userToRoleValue);
			hbaseClient.userToRoleDelete(userToRoleMeta);
		} else {
			log.info("userToRole not found," + ownerId);
		}
	}

	/**
	 * Flattens every usage field into semicolon-separated key=value pairs on one backup line. A
	 * missing row is only logged.
	 */
	private void deleteUsageCurrentMeta(long ownerId) throws Exception {
		log.info("delete usageCurrent ownerId=" + ownerId);
		UsageCurrentMeta usageCurrentMeta = new UsageCurrentMeta(ownerId);
		if (hbaseClient.usageCurrentSelect(usageCurrentMeta)) {
			String usageCurrentValue = "rowKey=" + ownerId + ";col_totalSize="
					+ usageCurrentMeta.totalSize + ";col_peakSize="
					+ usageCurrentMeta.peakSize + ";col_ghRequest="
					+ usageCurrentMeta.ghRequest + ";col_otherRequest="
					+ usageCurrentMeta.otherRequest + ";col_transfer="
					+ usageCurrentMeta.transfer + ";col_upload="
					+ usageCurrentMeta.upload + ";col_triggerTotalSize="
					+ usageCurrentMeta.triggerTotalSize + ";col_triggerPeakSize="
					+ usageCurrentMeta.triggerPeakSize + ";col_triggerUpload="
					+ usageCurrentMeta.triggerUpload
					+ ";col_triggerOtherRequest="
					+ usageCurrentMeta.triggerOtherRequest + ";col_spamRequest="
					+ usageCurrentMeta.spamRequest + ";col_pornReviewFalse="
					+ usageCurrentMeta.pornReviewFalse + ";col_pornReviewTrue="
					+ usageCurrentMeta.pornReviewTrue + ";col_date="
					+ usageCurrentMeta.date;
			fileLog.put("usageCurrent", usageCurrentValue);
			hbaseClient.usageCurrentDelete(usageCurrentMeta);
		} else {
			log.info("usageCurrentMeta not found, " + ownerId);
		}
	}
	
	/**
	 * Each pass selects up to 1000 keys for the owner, backs each one up and deletes it, then
	 * selects again. The loop ends only when a select returns an empty list, so each pass relies
	 * on the previous deletes having removed those rows.
	 */
	private void deleteAkSk(long ownerId) throws Exception {
		log.info("delete aksk, ownerId=" + ownerId);
		//find akskMeta by ownerId
		AkSkMeta akskMeta = new AkSkMeta(ownerId);
		List<AkSkMeta> akskMetas = hbaseClient.akskSelectAll(akskMeta, null, 1000);
		while(!akskMetas.isEmpty()) {
			for (AkSkMeta aksk : akskMetas) {
				String akValue = "rowKey=" + aksk.accessKey + ";value="
						+ new String(aksk.write());
				fileLog.put("aksk", akValue);
				hbaseClient.akskDelete(aksk);
			}
			akskMetas = hbaseClient.akskSelectAll(akskMeta, null, 1000);
		}
	}

	/**
	 * For each bucket, its objects are removed before the bucket row itself. In all mode the name
	 * is also added to the shared map so that delete later removes its BUCKET consistency row.
	 */
	private void deleteBucketAndObject(long ownerId) throws Exception {
		log.info("delete bucket, ownerId=" + ownerId);
		List<BucketMeta> bucketMetas = hbaseClient.bucketList(ownerId, null);
		for (BucketMeta bucketMeta : bucketMetas) {
			deleteObject(bucketMeta.getName());
			String bucketValue = "rowKey=" + new String(bucketMeta.getRow())
					+ ";value=" + new String(bucketMeta.write());
			fileLog.put("bucket", bucketValue);
			hbaseClient.bucketDelete(bucketMeta);
			
			if (op.equals("all")) {
				if (ownerIdBucketNamesMap.containsKey(ownerId)) {
					ownerIdBucketNamesMap.get(ownerId).add(bucketMeta.getName());
				} else {
					Set<String> buckets = new HashSet<String>();
					buckets.add(bucketMeta.getName());
					ownerIdBucketNamesMap.put(ownerId, buckets);
				}
			}
		}
	}

	/**
	 * Lists keys in pages of up to 1000. The loop ends on the first listing that is not truncated.
	 */
	private void deleteObject(String bucketName) throws Exception {
		log.info("delete object, bucketName=" + bucketName);
		String marker = "";
		while (true) {
			ObjectListing objectListing = hbaseClient.objectList(bucketName,
					null, marker, null, 1000);
			List<S3ObjectSummary> objects = objectListing.getObjectSummaries();
			for (S3ObjectSummary object : objects) {
				String name = object.getKey();

				ObjectMeta objectMeta = new ObjectMeta(name, bucketName);
				// A key that is listed but has no object row is logged and skipped.
				if (hbaseClient.objectSelect(objectMeta)) {
					String objectValue = "rowKey="
							+ bucketName
							+ "/"
							+ name
							+ ";value="
							+ new String(objectMeta.getValue())
							+ ";versionValue="
							+ (objectMeta.getVersionValue() == null ? "" : new String(objectMeta.getVersionValue()));
					// The versionValue part is left blank when the object has no version value.
					fileLog.put("objects", objectValue);

					// delete_object
					List<ObjectMeta> metas = hbaseClient
							.objectSelectAllVersion(objectMeta);
					for (ObjectMeta meta : metas) {
						hbaseClient.objectDelete(meta);
					}

					// An object with a non-blank storageId has its data removed in one storage
					// call, and continue skips the multipart cleanup. Storage errors are logged
					// and do not fail the owner.
					if(objectMeta.storageId != null && objectMeta.storageId.trim().length() > 0) {
						try {
							Storage storage = new Storage(new BucketLog(0), objectMeta.ostorId);
							String storageId = Storage.getStorageId(objectMeta.storageId);
							String version = Storage.getVersion(objectMeta.storageId) ;
							storage.delete(storageId, version, objectMeta.size, name, objectMeta.ostorPageSize, objectMeta.storageClass, true);
						} catch (Exception e) {
							// 无法删除文件，记录到日志，继续
							log.error("catche delete object storage error:"
									+ name);
							log.error(e.getMessage(), e);
						}
						continue;
					}

					// Otherwise the object is handled as multipart: each initial upload and its
					// part rows are deleted, then each part's stored data.
					InitialUploadMeta initialUpload = new InitialUploadMeta(bucketName, name, null);
					List<InitialUploadMeta> initialUploads = hbaseClient
							.initialSelectAllByObjectId(initialUpload);
					for (InitialUploadMeta initial : initialUploads) {
						UploadMeta upload = new UploadMeta(
								initial.uploadId, true);
						// Parts are selected before their rows are deleted, because the list is
						// still needed for the storage deletes below.
						List<UploadMeta> uploads = hbaseClient
								.uploadSelectByUploadId(upload);

						// delete_multipart
						hbaseClient.initialUploadDelete(initial);
						hbaseClient.uploadDeleteByUploadId(upload);

						for (UploadMeta u : uploads) {
							// Which ostorId, page size and mode apply to a part is decided by
							// getMultipartReplicaMeta.
							ReplicaMeta replicaMeta = getMultipartReplicaMeta(objectMeta, u);
							Storage storage = new Storage(new BucketLog(0), replicaMeta.getOstorId());
							try {
								String storageId = Storage.getStorageId(u.storageId);
								String version = Storage.getVersion(u.storageId) ;
								storage.delete(storageId, version, u.size, u.initialUploadId, replicaMeta.getPageSize(), replicaMeta.getReplicaMode() ,true);
							} catch (Exception e) {
								// 无法删除文件，记录到日志，继续
								log.error("catch delete object storage error:"
										+ bucketName + "/" + name + ";"
										+ u.initialUploadId + "_" + u.partNum);
								log.error(e.getMessage(), e);
							}
						}
					}
				} else {
					log.error("object not found," + bucketName + "/" + name);
				}
			}
			if (!objectListing.isTruncated()) {
				break;
			} else {
				marker = objectListing.getMarker();
			}
		}
	}

	static ReplicaMeta getMultipartReplicaMeta(ObjectMeta object,
			UploadMeta upload) {
		// When true, the parts reuse the object's ostorId, storageClass and page size. When false,
		// each part supplies its own values.
		if (isMultipartOldVersion(object)) {
			// 如果是老版本，则multipart的附加信息也应该是继承自object
			return new ReplicaMeta(object.ostorId, object.storageClass,
					object.ostorPageSize);
		} else {
			// 如果是新版本，则multipart有自己特定的replicaMeta
			return new ReplicaMeta(upload.ostorId, upload.replicaMode, upload.pageSize);
		}
	}
	
	static boolean isMultipartOldVersion(ObjectMeta object) {
		// A non-empty storageId always gives false. When storageId is null or empty, a non-empty
		// ostorId gives true, and otherwise the result is false.
		if (object.storageId != null && object.storageId.length() != 0) {
			return false;
		} else if (object.ostorId != null && object.ostorId.length() != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds a string of count backspace characters. A count of zero gives an empty string.
	 */
	private static String getBackspaces(int count) {
		char[] chs = new char[count];
		for (int i = 0; i < count; i ++) {
			chs[i] = '\b';
		}
		return new String(chs);
	}
	
	/**
	 * Moves the cursor back over the previous text and then prints the new text over it. Example:
	 * after "delete owner progress: 9/20" (27 characters), the next call prints 27 backspaces and
	 * then "delete owner progress: 10/20".
	 */
	private static void printProgress(String lineStr) {
		System.out.print(getBackspaces(BACKSPACES.length()));
		System.out.print(lineStr);
		BACKSPACES = lineStr;
	}
	
	private static int getRowCount(String file) throws Exception{
		FileReader fr = null;
		LineNumberReader lnr = null;
		try {
			fr = new FileReader(file);
			lnr = new LineNumberReader(fr);
			while (lnr.readLine() != null) {
			}
			// Each line read is counted once, whether or not it ends with a line terminator.
			return lnr.getLineNumber();
		} finally {
			// Both readers are closed in finally, and close errors are only logged.
			try {
				if (lnr != null) {
					lnr.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Atomic because worker threads increment it concurrently while the main thread reads it at
	 * the end.
	 */
	private AtomicLong nFaildCount = new AtomicLong(0);
	/**
	 * Keeps one Writer thread per key. Each key's lines go to a file of that name under the output
	 * directory.
	 */
	class FileLog {
		private Map<String, Writer> map = new ConcurrentHashMap<String, Writer>();
		private String directory;

		FileLog(String directory) {
			if (directory.endsWith(SEPARATOR)) {
				this.directory = directory;
			} else {
				this.directory = directory + SEPARATOR;
			}
		}

		public void put(String key, String content) {
			// Locking makes the check and the creation one step, so two tasks using a new key at
			// once cannot start two writers on the same file.
			synchronized (map) {
				if (map.containsKey(key)) {
					map.get(key).put(content);
				} else {
					Writer writer = new Writer(directory + key);
					map.put(key, writer);
					writer.start();
					writer.put(content);
				}
			}
		}

		/**
		 * Polls every 5 seconds. A writer counts once it is stopped, and a writer whose queue is
		 * empty is stopped here. The loop ends when all writers are stopped. It is called after
		 * all tasks have ended, so no puts arrive after a writer stops.
		 */
		public void toStop() {
			while (true) {
				int count = 0;
				for (String key : map.keySet()) {
					Writer writer = map.get(key);
					if (writer.stoped()) {
						count++;
					} else if (writer.finished()) {
						writer.toStop();
						count++;
					}
				}
				if (count == map.size()) {
					break;
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
			// The interrupt cuts short a writer's 60-second sleep, so each join returns promptly.
			for (Writer writer : map.values()) {
				writer.interrupt();
				try {
					writer.join();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * A thread that appends the lines queued for one backup file.
	 */
	class Writer extends Thread {
		private Queue<String> queue = new ConcurrentLinkedQueue<String>();
		private boolean stop = false;
		private String filePath;

		Writer(String filePath) {
			this.filePath = filePath;

			File file = new File(filePath);
			// Creates the parent directory if it does not exist yet.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		}

		/**
		 * Content given after toStop is silently dropped.
		 */
		public void put(String content) {
			if (!stop) {
				queue.add(content);
			}
		}

		public void toStop() {
			this.stop = true;
		}

		public boolean stoped() {
			return stop;
		}

		/**
		 * True when the writer is stopped or nothing is queued. FileLog.toStop relies on this to
		 * decide when a writer may be stopped.
		 */
		public boolean finished() {
			if (stop || queue.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}

		public void run() {
			// When the queue is empty the thread sleeps for up to 60 seconds per check, so a
			// stopped writer may take that long to exit unless it is interrupted.
			while (!stop) {
				while (queue.isEmpty()) {
					// When stop breaks this wait, the drain below still runs once before the outer
					// loop exits, so anything still queued gets written.
					if (stop) {
						break;
					} else {
						try {
							Thread.sleep(60 * 1000);
						} catch (InterruptedException e) {
						}
					}
				}

				// The file is opened in append mode for each batch, so later batches and later
				// runs add to earlier backups instead of overwriting them. IO errors are logged
				// and the loop continues.
				File file = new File(filePath);
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(
						file, true));) {
					String content = null;
					while ((content = queue.poll()) != null) {
						bw.write(content);
						bw.newLine();
					}
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}
}
