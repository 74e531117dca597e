/*
 * Exports bill records for a date range into files, one file set per date and region, choosing the
 * data source by comparing the range with a fixed cutover date. Before the cutover, one task per
 * database page reads rows; from the cutover on, row keys built per day, account and pool are
 * split into batches for LoadGlobalTask. Both paths submit Callable tasks to one ten-thread pool
 * and keep their futures. exec waits on every future, then closes each UserCustomerFile in
 * finalResult, the map all tasks share. Accounts come from the initial account table minus the
 * package whitelist, and database rows are deduplicated through one shared set.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Consts;
import cn.synoza.common.Program;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.bssAdapter.orderbill.collector.GlobalOrderMessage;
import cn.synoza.oos.bssAdapter.orderbill.collector.LoadGlobalTask;
import cn.synoza.oos.bssAdapter.userpackage.UserCustomerFile;
import cn.synoza.oos.server.conf.BssConfig;
import cn.synoza.oos.server.db.DB;
import cn.synoza.oos.server.db.DbGlobalOrderBill;
import cn.synoza.oos.server.db.DbInitialAccount;
import cn.synoza.oos.server.util.Misc;

import common.util.GetOpt;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportBSSBill implements Program {
	// 必须在日志初始化之前设置
	static {
		// Static initializers run in textual order, so this property is set before the logger
		// field below is created.
		System.setProperty("log4j.log.app", "tools");
	}
	private static final Log log = LogFactory.getLog(ExportBSSBill.class);
	/**
	 * 生成的文件名前缀
	 */
	private static final String FILE_NAME_PRIFIX = "CT_OOS_OOS_";

	private static final String HK_FILE_NAME_PRIFIX = "CT_OOS_OOS_CNHK_";
	/**
	 * Ten MiB, 10485760 bytes; passed to every task with MAX_FILE_ROW as the per-file limits
	 * handed to UserCustomerFile.init.
	 */
	private static final int MAX_FILE_SIZE = 10 * 1024 * 1024;
	private static final int MAX_FILE_ROW = 10000;

	private final String delimiter = "|";
	/**
	 * Appended only from the calling thread by both makeFile methods; exec blocks on each entry
	 * before closing files.
	 */
	private final List<Future<Boolean>> readerFutures = new ArrayList<Future<Boolean>>();
	/**
	 * Shared by both loading paths; tasks beyond ten wait in the pool's queue.
	 */
	private final ExecutorService readerExecutor = Executors.newFixedThreadPool(10);
	/**
	 * Keyed by date plus "other" or "hk"; every task writes into the same map, so one file set
	 * exists per key.
	 */
	private final ConcurrentHashMap<String, UserCustomerFile> finalResult = new ConcurrentHashMap<>();
	private static final DB db = DB.getInstance();
	private String upgrateDate = null;
	private String beginDate = null;
	private String endDate = null;
	private String tempFilePath = null;
	private String tempFilePathHk = null;

	/**
	 * Values are used as pool names when building row keys.
	 */
	private static Properties mappingProperty = new Properties();

	static {
		InputStream is = null;
		// Any failure to open, read or close the mapping file becomes a RuntimeException, so the
		// class fails to initialize and the tool cannot run.
		try {
			is = new FileInputStream(Consts.SYSTEM_ENV_OOS_HOME + "/conf/bssRegionOosMap.conf");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}

		try {
			mappingProperty.load(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void main(String[] args) {
		try {
			new ExportBSSBill().exec(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			System.exit(-1);
		}
		// System.exit is needed because the pool is never shut down and its worker threads are not
		// daemon threads.
		System.exit(0);
	}

	@Override
	public String usage() {
		return "bin/oos 500m exportBSSBill \n"
				+ "-beginDate 2018-07-01 -endDate 2019-02-28 -filePath /home/appuser/tmp/ExportBSSBill/ -filePathHk /home/appuser/tmp/ExportBSSBillHk/\n";
	}

	@Override
	public void exec(String[] args) throws Exception {
		// All four options are required; usage shows the yyyy-MM-dd date form.
		GetOpt opt = new GetOpt("[beginDate]:[endDate]:[filePath]:[filePathHk]:", args);
		// Cutover date between database reads and row-key reads.
		upgrateDate = "2022-05-05";
		beginDate = opt.getOpt("beginDate", null);
		endDate = opt.getOpt("endDate", null);
		tempFilePath = opt.getOpt("filePath", null);
		tempFilePathHk = opt.getOpt("filePathHk", null);

		if (beginDate == null || beginDate.isEmpty() || endDate == null || endDate.isEmpty() || tempFilePath == null
				|| tempFilePath.isEmpty() || tempFilePathHk == null || tempFilePathHk.isEmpty()) {
			System.out.println("invalid args");
			System.out.println(usage());
			// Returns normally, so main still exits with status 0.
			return;
		}

		System.out.println("param upgrateDate: " + upgrateDate);
		System.out.println("param beginDate: " + beginDate);
		System.out.println("param endDate: " + endDate);
		System.out.println("param filePath: " + tempFilePath);
		System.out.println("param filePathHk: " + tempFilePathHk);

		//获取所有内网账户 key是内网AccountId value是ownerId
		DbInitialAccount dbInitialAccount = new DbInitialAccount();
		// Key is the internal accountId, value the ownerId; the map is shared read-only with every
		// task.
		HashMap<String, Long> accountIdOwnerIdMap = db.initialAccountSelectAll(dbInitialAccount);
		//全局白名单,
		List<String> whiteNameList = BssConfig.getPackageAccountIds();
		accountIdOwnerIdMap.keySet().removeIf(accountId -> whiteNameList.contains(accountId));

		// Only the database tasks receive this set; makeFile takes it but does not pass it on.
		CopyOnWriteArraySet<String> deduplication = new CopyOnWriteArraySet<String>();
		// Example: begin 2022-04-01, end 2022-06-30; the end is not before 2022-05-05 and the
		// begin is before it, so the last branch runs, reading the database up to 2022-05-05 and
		// row keys from 2022-05-05 to 2022-06-30.
		if (Misc.formatyyyymmdd(endDate).before(Misc.formatyyyymmdd(upgrateDate))) {//全部读取mysql
			makeFile4MySql(beginDate, endDate,deduplication,accountIdOwnerIdMap);
		} else if (Misc.formatyyyymmdd(beginDate).after(Misc.formatyyyymmdd(upgrateDate)) || Misc.formatyyyymmdd(beginDate).equals(Misc.formatyyyymmdd(upgrateDate)) ) {//全部按rowKey读取
			makeFile(beginDate, endDate,accountIdOwnerIdMap,deduplication);
		}else {//读mysql + 按rowKey读取
			makeFile4MySql(beginDate, upgrateDate,deduplication,accountIdOwnerIdMap);
			makeFile(upgrateDate, endDate,accountIdOwnerIdMap,deduplication);
		}

		// Blocks until every task finishes; the Boolean result is ignored, so a task returning
		// false does not stop the export.
		for (Future<Boolean> feture : readerFutures) {
			feture.get();
		}

		// Closing happens only after all futures complete, so no task is still appending to a
		// file.
		for (String key: finalResult.keySet()) {
			finalResult.get(key).close();
		}
		// Counts files (date and region keys), not records.
		System.out.println("count:" + finalResult.size());
		System.out.println("done");
	}

	/**
	 * Splits the row keys into batches of 5000 and submits one LoadGlobalTask per batch. Example:
	 * 12001 keys give three tasks covering 0–5000, 5000–10000 and 10000–12001, the last batch
	 * taking the remainder.
	 */
	private void makeFile(String beginDate, String endDate, HashMap<String, Long> accountIdOwnerIdMap, CopyOnWriteArraySet<String> deduplication) throws Exception {
		Set<String> accountIds = accountIdOwnerIdMap.keySet();
		List<String> poolNames = new ArrayList<>();
		// Every mapping value becomes a pool name; duplicate values produce duplicate keys.
		for (Map.Entry<Object, Object> entry: mappingProperty.entrySet()) {
			poolNames.add(String.valueOf(entry.getValue()));
		}

		List<String> rowKeys = buildRowKeys(accountIds, beginDate, endDate,poolNames);
		// With no row keys this is zero and nothing is submitted.
		int threadNum = getThreadCount(rowKeys);
		LoadGlobalTask job;
		for (int i = 0; i < threadNum; i++) {
			job = new LoadGlobalTask(i, rowKeys.subList(i * 5000,
					(i == threadNum - 1) ? rowKeys.size() : (i + 1) * 5000),
					this.tempFilePath, this.tempFilePathHk,MAX_FILE_ROW, MAX_FILE_SIZE, FILE_NAME_PRIFIX
					, HK_FILE_NAME_PRIFIX, finalResult, accountIdOwnerIdMap);
			Future<Boolean> feture = readerExecutor.submit(job);
			readerFutures.add(feture);
		}

	}

	/**
	 * Ceiling division by 5000: 10000 keys give 2, 10001 give 3.
	 */
	private int getThreadCount(List<String> rowKeys) throws Exception {
		return (rowKeys.size() % 5000 == 0) ?
				rowKeys.size() / 5000 : rowKeys.size() / 5000 + 1;
	}

	/**
	 * Both dates are inclusive, and each day, account and pool give two keys, plain and
	 * "|STANDARD_IA". Example: 3 days, 100 accounts and 4 pools give 2400 keys shaped
	 * "2022-05-05|accountId|pool".
	 */
	private List<String> buildRowKeys(Set<String> accountIds, String beginDate, String endDate, List<String> poolNames) throws ParseException {
		List<String> result = new ArrayList<String>();
		Date begin = DateUtils.parseDate(beginDate, new String[]{"yyyy-MM-dd"});
		Date end = DateUtils.parseDate(endDate, new String[]{"yyyy-MM-dd"});
		while (!begin.after(end)) {
			String dateTime = DateFormatUtils.format(begin, "yyyy-MM-dd");
			for (String accountId : accountIds) {
				poolNames.forEach(poolName -> {
					//内网标准存储
					result.add(dateTime + "|" + accountId + "|" + poolName);
					//内网低频存储
					result.add(dateTime + "|" + accountId + "|" + poolName + "|" + "STANDARD_IA");
				});
			}
			begin = DateUtils.addDays(begin, 1);
		}
		return result;
	}

	private void makeFile4MySql(String beginDate, String endDate, CopyOnWriteArraySet<String> deduplication, HashMap<String, Long> accountIdOwnerIdMap) throws Exception {
		// One task per database page, each given its page index i.
		int threadNum = getThreadCount();
		for (int i = 0; i < threadNum; i++) {
			LoadGlobalTask4MySql job = new LoadGlobalTask4MySql(i,beginDate, endDate, this.tempFilePath, this.tempFilePathHk,MAX_FILE_ROW, MAX_FILE_SIZE, FILE_NAME_PRIFIX
					, HK_FILE_NAME_PRIFIX, finalResult, accountIdOwnerIdMap, deduplication);
			Future<Boolean> feture = readerExecutor.submit(job);
			readerFutures.add(feture);
		}
	}

	/**
	 * The connection is closed in finally even if the page count query throws.
	 */
	private int getThreadCount() throws Exception {
		int pageCount = 0;
		Connection conn = null;
		try {
			conn = DbSource.getConnection();
			pageCount = DbGlobalOrderBill.getGlobalTotalPageCount(conn,beginDate,endDate);
		} finally {
			if (conn != null)
				conn.close();
		}
		log.info("get " + pageCount + " pages from DB.");
		System.out.println("get " + pageCount + " pages from DB.");
		return pageCount;
	}


	/**
	 * Loads one database page of bill messages and appends each new message to the file for its
	 * date and region, creating the file on first use.
	 */
	public class LoadGlobalTask4MySql implements Callable<Boolean> {
		private int pageIndex = -1;
		private String beginDate;
		private String endDate;
		//key 日期+other/hk
		private ConcurrentHashMap<String, UserCustomerFile> totalFiles;
		private HashMap<String, Long> accountIdOwnerIdMap;
		private String tmpDir;
		private String tmpDirHk;
		private int max_row;
		private int max_size;
		private String fileNamePrefix;
		String hkfileNamePrefix;
		private CopyOnWriteArraySet<String> deduplication;

		public LoadGlobalTask4MySql(int pageIndex, String beginDate, String endDate, String tmpDir, String tmpDirHk, int max_row, int max_size, String fileNamePrefix, String hkfileNamePrefix, ConcurrentHashMap<String, UserCustomerFile> totalFiles, HashMap<String, Long> map,  CopyOnWriteArraySet<String> deduplication) {
			this.pageIndex = pageIndex;
			this.beginDate = beginDate;
			this.endDate = endDate;
			this.tmpDir = tmpDir;
			this.tmpDirHk = tmpDirHk;
			this.max_row = max_row;
			this.max_size = max_size;
			this.fileNamePrefix = fileNamePrefix;
			this.hkfileNamePrefix = hkfileNamePrefix;
			this.totalFiles = totalFiles;
			this.accountIdOwnerIdMap = map;
			this.deduplication = deduplication;
		}

		@Override
		public Boolean call() throws Exception {
			try {
				// The result maps a region key to its messages; "OTHER" selects the main directory
				// and any other key the hk directory.
				DbGlobalOrderBill orderBillData = new DbGlobalOrderBill(pageIndex, beginDate, endDate, accountIdOwnerIdMap);
				Connection conn = null;
				HashMap<String, List<GlobalOrderMessage>> result = null;
				try {
					conn = DbSource.getConnection();
					result = orderBillData.selectGlobalMsg(conn);
				} finally {
					if (conn != null)
						conn.close();
				}

				// Yesterday in yyyyMMdd form; a message whose date equals it gets an empty date
				// argument at file init, every other date is passed as is.
				String lastDay = LocalDate.now()
						.plusDays(-1)
						.format(DateTimeFormatter.ofPattern("yyyyMMdd"));

				for (Map.Entry<String, List<GlobalOrderMessage>> entry : result.entrySet()) {
					for (GlobalOrderMessage msg : entry.getValue()) {
						UserCustomerFile aFile = null;
						if (entry.getKey().equals("OTHER")) {
							// Locking makes the get-then-put one step, so two tasks never create
							// two files for the same key.
							synchronized (totalFiles) {
								aFile = totalFiles.get(msg.getDate() + "other");
								if (aFile == null) {
									aFile = new UserCustomerFile()
											.init(this.tmpDir, true, this.max_row, this.max_size, this.fileNamePrefix, lastDay.equals(msg.getDate()) ? "" : msg.getDate());
									totalFiles.put(msg.getDate() + "other", aFile);
								}
							}
						} else {
							synchronized (totalFiles) {
								aFile = totalFiles.get(msg.getDate() + "hk");
								if (aFile == null) {
									aFile = new UserCustomerFile()
											.init(this.tmpDirHk, true, this.max_row, this.max_size, this.hkfileNamePrefix, lastDay.equals(msg.getDate()) ? "" : msg.getDate());
									totalFiles.put(msg.getDate() + "hk", aFile);
								}
							}
						}
						//去重操作
						if (deduplication.add(msg.getOrderMessage()))
							aFile.addMsgWhitFileName(msg.getOrderMessage());

					}
				}

				// The page number is logged one-based.
				log.info(new StringBuffer().append("load page:").append(pageIndex + 1)
						.append(" into file").toString());
				return true;
			} catch (Exception e) {
				// Any failure is logged and reported as false, so exec's get does not throw for
				// these tasks.
				log.error(e.getMessage(), e);
				return false;
			}
		}
	}

}
