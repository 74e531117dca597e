/*
 * Exports storage owner names, and owner-to-account pairs, to CSV files in an output folder. exec
 * parses the options, creates the folder and picks one operation by -op. collectOwner pages
 * through the HBase owner table. collectOwnerGlobal pages through the owner rows of the
 * bucket-owner-consistency table. collectAccount and collectOwnerAndAccount pair owners with
 * account ids from the MySQL initialaccount table, and merge folds earlier CSV outputs into one
 * deduplicated file. The scanEndRow field is written by each ownerList call and read by
 * collecOwnerFromHbase straight after, so nothing else may scan in between.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;
import cn.synoza.oos.metadata.OwnerMeta;

import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Runs as a Program through exec; main wraps it and turns any exception into a printed message and
 * exit code -1.
 */
public class ExportOwnerAndAccountListTool implements Program {

	static {
		// Static initializers run in textual order, so this property is set before the Log below
		// is created.
		System.setProperty("log4j.log.app", "tools");
	}

	private static final Log log = LogFactory.getLog(ExportOwnerAndAccountListTool.class);

	/**
	 * A relative path, resolved against the working directory of the process.
	 */
	private static final String DEFAULT_OUT_FOLDER = "collect/";
	private static final String MERGE_PREFIX = "merge_";
	private static final String COLLECT_OWNER_PREFIX = "collectOwner_";
	private static final String COLLECT_ACCOUNT_PREFIX = "collectAccount_";
	private static final String COLLECT_OWNER_ACCOUNT_PREFIX = "collectOwnerAccount_";
	private static final String COLLECT_OWNER_GLOBAL_PREFIX = "collectOwnerGlobal_";
	/**
	 * Header written at the top of account CSVs; merge skips any line that starts with it.
	 */
	private static final String FILE_TITLE = "ownerName,accountId";

	private static final String MYSQL_TABLE_NAME_INITIALACCOUNT = "initialaccount";
	private static final String HBASE_TABLE_NAME_OWNER = "oos-owner";
	private static final String HBASE_TABLE_NAME_HBASEBUCKETOWNERCONSISTENCY = "oos-bucketOwnerConsistency";
	private static final String MYSQL_TABLE_NAME_OWNER = "owner";
	private static final String COLUMN_ACCOUNT_ID = "accountId";
	private static final String COLUMN_OWNER_ID = "ownerId";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_ID = "id";
	/**
	 * Column family read by both the owner scan and the bucket-owner-consistency scan.
	 */
	private static byte[] familyName = Bytes.toBytes("sk");
	// row keys with this prefix are not owner rows
	private static String DATE = "date-";
	/**
	 * A row holding this column is skipped by ownerList even if it also has a name.
	 */
	private static byte[] col_json = Bytes.toBytes("json");
	private static byte[] col_name = Bytes.toBytes("name");

	/**
	 * Scans ask for one row more than the 1000 owners a page keeps, so a full page shows there may
	 * be more rows.
	 */
	private static final int MAX_NUM = 1001;
	// the last row of ownerList's latest scan when it filled its page, else null
	private byte[] scanEndRow;

	public static void main(String[] args) {
		try {
			new ExportOwnerAndAccountListTool().exec(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			System.exit(-1);
		}
		// Reached only when exec returned normally.
		System.exit(0);

	}

	@Override
	public String usage() {
		return "bin/oos 100m exportOwnerAndAccountListTool \n"
				+ "-op collectOwner [-outFolder xx] [-prefix xx] [-ignoreFile xx] \n"
				+ "-op collectAccount -ownerFile xx [-outFolder xx] [-prefix xx] \n"
				+ "-op collectOwnerAndAccount [-outFolder xx] [-prefix xx] [-ignoreFile xx] \n"
				+ "-op collectOwnerGlobal [-outFolder xx] [-prefix xx] [-ignoreFile xx] \n"
				+ "-op merge -inFolder xx [-outFolder xx] [-prefix xx] \n";
	}

	@Override
	public void exec(String[] args) throws Exception {
		GetOpt opt = new GetOpt("[op]:[ownerFile]:[outFolder]:[prefix]:[inFolder]:[ignoreFile]:", args);

		String op = opt.getOpt("op");
		String ownerFile = opt.getOpt("ownerFile");
		String outFolder = opt.getOpt("outFolder");
		// Defaults to empty, so with no -prefix the owner export is named collectOwner_.csv.
		String prefix = opt.getOpt("prefix", "");
		String inFolder = opt.getOpt("inFolder");
		String ignoreFile = opt.getOpt("ignoreFile");

		// With no op, usage is printed and nothing is created, not even the output folder.
		if (op == null) {
			System.out.println(usage());
			return;
		}

		if (outFolder == null) {
			outFolder = DEFAULT_OUT_FOLDER;
		}
		// The folder is made before op is checked, so an unknown op still leaves it behind; a
		// failed mkdirs surfaces later when FileWriter opens the file.
		File out = new File(outFolder);
		if (!out.exists()) {
			out.mkdirs();
		}

		if (op.equals("collectOwner")) {
			collecOwner(outFolder, prefix, ignoreFile);
		} else if (op.equals("collectAccount")) {
			// ownerFile must name an existing regular file; a directory is rejected the same as a
			// missing path.
			if (ownerFile == null) {
				throw new IllegalArgumentException("ownerFile is invalid.");
			}
			File file = new File(ownerFile);
			if (!file.exists() || !file.isFile()) {
				throw new IllegalArgumentException("ownerFile is invalid.");
			}
			collectAccount(ownerFile, outFolder, prefix);
		} else if (op.equals("merge")) {
			if (inFolder == null) {
				throw new IllegalArgumentException("inFolder is invalid.");
			}
			File file = new File(inFolder);
			// Checked here so merge's listFiles call gets a real directory.
			if (!file.exists() || !file.isDirectory()) {
				throw new IllegalArgumentException("inFolder is invalid.");
			}
			merge(inFolder, outFolder, prefix);
		} else if (op.equals("collectOwnerAndAccount")) {
			collectOwnerAndAccount(outFolder, prefix, ignoreFile);
		} else if (op.equals("collectOwnerGlobal")) {
			collectOwnerGlobal(outFolder, prefix, ignoreFile);
		} else {
			// main catches this, prints the message and exits with -1.
			throw new IllegalArgumentException("op is invalid.");
		}
		System.out.println("done");
	}

	/**
	 * Writes one owner name per line with no header; the ignore file is read first, so a missing
	 * ignore file fails before any HBase scan.
	 */
	private void collectOwnerGlobal(String outFolder, String prefix, String ignoreFile) throws IOException {
		// fetch ignore owner list
		List<String> ignoreOwnerList = readIgnoreFile(ignoreFile);

		// fetch owner name list
		List<String> ownerNameList = collectOwnerGlobalFromHbase();

		// write file
		File file = new File(outFolder, COLLECT_OWNER_GLOBAL_PREFIX + prefix + ".csv");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			for (String ownerName : ownerNameList) {
				// contains is a linear search, so each name costs one pass over the ignore list.
				if (ignoreOwnerList != null && ignoreOwnerList.contains(ownerName)) {
					continue;
				}
				writer.write(ownerName);
				writer.newLine();
			}
		}
	}

	/**
	 * Pages by name: a page shorter than MAX_NUM is the last and is added whole. On a full page
	 * the first 1000 names are added and the 1001st is held back as startName, so it is collected
	 * only if the next scan returns it. An empty first page gives an empty list.
	 */
	private List<String> collectOwnerGlobalFromHbase() {
		List<String> ownerNameList = new ArrayList<>();
		String startName = null;

		List<String> owners = bucketOwnerConsistencyList(startName, MAX_NUM);
		while (!owners.isEmpty()) {
			if (owners.size() < MAX_NUM) {
				ownerNameList.addAll(owners);
				break;
			}

			// the last entry of a full page is the start of the next page
			for (int i = 0; i < owners.size() - 1; i++) {
				String ownerName = owners.get(i);
				ownerNameList.add(ownerName);
			}
			startName = owners.get(owners.size() - 1);
			owners = bucketOwnerConsistencyList(startName, MAX_NUM);
		}
		return ownerNameList;
	}

	/**
	 * Opens a connection for each page and closes it with the table. An IOException is rethrown
	 * unchecked, so the caller gets no checked error.
	 */
	private List<String> bucketOwnerConsistencyList(String startName, int num) {
		try {
			HConnection hconn = HConnectionManager.createConnection(OosHHZConfig.getConfig());
			HTableInterface hbTable = hconn.getTable(HBASE_TABLE_NAME_HBASEBUCKETOWNERCONSISTENCY);
			try {
				return bucketOwnerConsistencyList(hbTable, startName, num);
			} finally {
				try {
					hbTable.close();
				} finally {
					hconn.close();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Create connection to hbase failed.", e);
		}
	}

	/**
	 * Row keys have the form owner-type + "|" + name; the prefix limits the scan to those rows and
	 * is stripped to leave the name.
	 */
	private List<String> bucketOwnerConsistencyList(HTableInterface hbTable, String startName, int num)
			throws IOException {
		List<String> ownerMetaList = new ArrayList<>();
		String rowKeyRefix = BucketOwnerConsistencyMeta.BucketOwnerConsistencyType.OWNER + "|";
		byte[] startRow = null;
		// With no startName the scan begins at the first row matching the prefix.
		if (startName != null) {
			String startKey = rowKeyRefix + startName;
			startRow = startKey.getBytes();
		}
		Result[] results = HBaseUtil.scan(hbTable, rowKeyRefix.getBytes(), startRow, null, familyName, num, num, 1);
		for (Result result : results) {
			String rowKey = Bytes.toString(result.getRow());
			String name = rowKey.replace(rowKeyRefix, "");
			ownerMetaList.add(name);
		}
		return ownerMetaList;
	}

	/**
	 * Same output shape as collectOwnerGlobal, but names come from the oos-owner table.
	 */
	private void collecOwner(String outFolder, String prefix, String ignoreFile) throws Exception {
		// fetch ignore owner list
		List<String> ignoreOwnerList = readIgnoreFile(ignoreFile);

		// fetch owner name list
		List<String> ownerNameList = collecOwnerFromHbase();

		// write file
		File file = new File(outFolder, COLLECT_OWNER_PREFIX + prefix + ".csv");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			for (String ownerName : ownerNameList) {
				if (ignoreOwnerList != null && ignoreOwnerList.contains(ownerName)) {
					continue;
				}
				writer.write(ownerName);
				writer.newLine();
			}
		}
	}

	/**
	 * Each page adds at most MAX_NUM - 1 (1000) owners. Its 1001st entry is only used as the start
	 * row of the next scan. A page of fewer owners may still be a full scan, since ownerList drops
	 * some rows: the next scan then starts just past the last row scanned. Paging stops once all of
	 * a page's owners are taken and its scan came back short.
	 */
	private List<String> collecOwnerFromHbase() throws Exception {
		List<String> ownerNameList = new ArrayList<>();
		byte[] startRow = null;
		List<OwnerMeta> owners = ownerList(startRow, MAX_NUM);
		// A full scan whose rows were all dropped yields no owners but a non-null scanEndRow, so
		// the loop still moves on.
		while (!owners.isEmpty() || scanEndRow != null) {
			int curNum = 0;
			for (OwnerMeta ownerMeta : owners) {
				String ownerName = ownerMeta.getName();
				if (ownerName.isEmpty()) {
					log.info("empty owner name of ownerId=" + ownerMeta.getId());
				} else {
					ownerNameList.add(ownerMeta.getName());
				}
				curNum++;
				// Stops at 1000 counted owners; the only owner left is the 1001st, which starts
				// the next page.
				if (curNum == MAX_NUM - 1) {
					break;
				}
			}
			
			// Every owner was taken and the scan came back short, so the table is exhausted.
			if (owners.size() == curNum && scanEndRow == null) {
				break;
			}
			// When all owners were taken, appending a zero byte gives the smallest key after
			// scanEndRow, e.g. "abc" becomes "abc\0". Otherwise the leftover 1001st owner's row is
			// the start.
			startRow = owners.size() == curNum ? Bytes.add(scanEndRow, new byte[1]) : owners.get(owners.size() - 1).getRow();
			owners = ownerList(startRow, MAX_NUM);
		}
		return ownerNameList;
	}

	private List<OwnerMeta> ownerList(byte[] startRow, int num) {
		try {
			HConnection hconn = HConnectionManager.createConnection(OosHHZConfig.getConfig());
			HTableInterface hbTable = hconn.getTable(HBASE_TABLE_NAME_OWNER);
			try {
				return ownerList(hbTable, startRow, num);
			} finally {
				try {
					hbTable.close();
				} finally {
					hconn.close();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Create connection to hbase failed.", e);
		}
	}

	private List<OwnerMeta> ownerList(HTableInterface hbTable, byte[] startRow, int num) throws IOException {
		List<OwnerMeta> ownerMetaList = new ArrayList<>();
		Result[] results = HBaseUtil.scan(hbTable, null, startRow, null, familyName, num, num, 1);
		// Set from the raw result count, before any row is filtered: 1001 rows with 5 "date-" keys
		// give 996 owners but a non-null scanEndRow.
		scanEndRow = results.length == num ? results[num - 1].getRow() : null;
		for (Result result : results) {
			if (Bytes.toString(result.getRow()).startsWith(DATE)) {
				continue;
			}
			byte[] jsonByte = result.getValue(familyName, col_json);
			if (jsonByte != null) {
				continue;
			}
			String ownerName = Bytes.toString(result.getValue(familyName, col_name));
			OwnerMeta ownerMeta = null;
			if (!ownerName.isEmpty()) {
				ownerMeta = new OwnerMeta(ownerName);
				ownerMetaList.add(ownerMeta);
			} else {
				// An empty name makes the row key be parsed as a numeric id, which throws
				// NumberFormatException if it is not one. That OwnerMeta is never added, so such
				// rows are left out of the result.
				long id = Long.parseLong(new String(result.getRow()));
				ownerMeta = new OwnerMeta();
				ownerMeta.setId(id);
			}

		}
		return ownerMetaList;
	}

	/**
	 * Writes ownerName,accountId rows, one per account, or ownerName,- when an owner has none; the
	 * order follows HashMap iteration and is unspecified.
	 */
	private void collectAccount(String ownerFile, String outFolder, String prefix) throws Exception {
		Map<Long, String> ownerMap = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(ownerFile)))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				OwnerMeta ownerMeta = new OwnerMeta(line);
				// Keyed by the id OwnerMeta gives for the line, so two lines with the same id keep
				// only the later line.
				ownerMap.put(ownerMeta.getId(), line);
			}
		}

		// Loads the whole initialaccount table into memory before writing.
		Map<Long, List<String>> ownerIdAccountIdsMap = collectAccountFromMysql();

		File file = new File(outFolder, COLLECT_ACCOUNT_PREFIX + prefix + ".csv");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			writer.write(FILE_TITLE);
			writer.newLine();
			Iterator<Map.Entry<Long, String>> it = ownerMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, String> entry = it.next();
				Long ownerId = entry.getKey();
				String ownerName = entry.getValue();
				if (ownerIdAccountIdsMap.containsKey(ownerId)) {
					for (String accountId : ownerIdAccountIdsMap.get(ownerId)) {
						writer.write(ownerName + "," + accountId);
						writer.newLine();
					}
				} else {
					writer.write(ownerName + ",-");
					writer.newLine();
				}
			}
		}
	}

	/**
	 * Groups every account id of initialaccount by ownerId, keeping duplicates and row order
	 * within each list.
	 */
	private Map<Long, List<String>> collectAccountFromMysql() throws SQLException {
		Map<Long, List<String>> ownerIdAccountIdsMap = new HashMap<>();
		String sql = String.format("SELECT %s, %s FROM `%s`", COLUMN_ACCOUNT_ID, COLUMN_OWNER_ID,
				MYSQL_TABLE_NAME_INITIALACCOUNT);

		Connection conn = null;
		PreparedStatement st = null;

		try {
			conn = DbSource.getConnection();
			st = conn.prepareStatement(sql);
			ResultSet rs = st.executeQuery();
			try {
				while (rs.next()) {

					String accountId = rs.getString(COLUMN_ACCOUNT_ID);
					// getLong returns 0 for SQL NULL, so rows without an owner are grouped under
					// id 0.
					Long ownerId = rs.getLong(COLUMN_OWNER_ID);

					if (ownerIdAccountIdsMap.containsKey(ownerId)) {
						ownerIdAccountIdsMap.get(ownerId).add(accountId);
					} else {
						List<String> accountIdList = new ArrayList<>();
						accountIdList.add(accountId);
						ownerIdAccountIdsMap.put(ownerId, accountIdList);
					}
				}

			} finally {
				rs.close();
			}
		} finally {
			// Close failures are logged and swallowed so they do not hide the query's result or
			// exception.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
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
		return ownerIdAccountIdsMap;
	}

	/**
	 * Reads every regular file in inFolder, drops headers and malformed lines, and writes each
	 * distinct remaining line once, in HashSet order.
	 */
	private void merge(String inFolder, String outFolder, String prefix) throws FileNotFoundException, IOException {
		Set<String> ownerNameAccountIdSet = new HashSet<>();
		File[] fileList = new File(inFolder).listFiles();
		for (File file : fileList) {
			if (file.isFile()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith(FILE_TITLE)) {
							continue;
						}
						String[] ownerNameAccountId = line.split(",");
						// split drops trailing empty fields, so "alice,12" is kept while "alice"
						// and "alice," both give one field and are logged and dropped.
						if (ownerNameAccountId.length != 2) {
							log.info("invalid line, file=" + file.getName() + ", line=" + line);
						} else {
							// The whole line is stored, so duplicates are removed only on an exact
							// text match.
							ownerNameAccountIdSet.add(line);
						}
					}
				}
			}
		}
		File file = new File(outFolder, MERGE_PREFIX + prefix + ".csv");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			writer.write(FILE_TITLE);
			writer.newLine();
			for (String ownerNameAccountId : ownerNameAccountIdSet) {
				writer.write(ownerNameAccountId);
				writer.newLine();
			}
		}
	}

	/**
	 * Unlike collectAccount, owners come straight from the MySQL owner table, and ignored names
	 * are skipped with all their accounts.
	 */
	private void collectOwnerAndAccount(String outFolder, String prefix, String ignoreFile) throws Exception {
		// fetch ignore owner list
		List<String> ignoreOwnerList = readIgnoreFile(ignoreFile);

		Map<String, List<String>> ownerNameAccountIdsMap = collectOwnerAndAccountFromMysql();

		File file = new File(outFolder, COLLECT_OWNER_ACCOUNT_PREFIX + prefix + ".csv");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			writer.write(FILE_TITLE);
			writer.newLine();
			Iterator<Map.Entry<String, List<String>>> it = ownerNameAccountIdsMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<String>> entry = it.next();
				String ownerName = entry.getKey();
				if (ignoreOwnerList != null && ignoreOwnerList.contains(ownerName)) {
					continue;
				}
				List<String> accountIdList = entry.getValue();
				for (String accountId : accountIdList) {
					writer.write(ownerName + "," + accountId);
					writer.newLine();
				}
			}
		}
	}

	private Map<String, List<String>> collectOwnerAndAccountFromMysql() throws SQLException {
		Map<String, List<String>> ownerNameAccountIdsMap = new HashMap<>();
		// The left join keeps owners with no initialaccount row; their account column comes back
		// NULL.
		String sql = String.format("SELECT `%s`, `%s` FROM `%s` LEFT JOIN `%s` ON `%s`=`%s`", COLUMN_NAME,
				COLUMN_ACCOUNT_ID, MYSQL_TABLE_NAME_OWNER, MYSQL_TABLE_NAME_INITIALACCOUNT, COLUMN_ID, COLUMN_OWNER_ID);

		Connection conn = null;
		PreparedStatement st = null;

		try {
			conn = DbSource.getConnection();
			st = conn.prepareStatement(sql);
			ResultSet rs = st.executeQuery();
			try {
				while (rs.next()) {
					String ownerName = rs.getString(COLUMN_NAME);
					String accountId = rs.getString(COLUMN_ACCOUNT_ID);

					if (accountId == null) {
						// Lets owners without accounts still appear, as ownerName,-, in the
						// output.
						accountId = "-";
					}

					// Owners sharing a name merge into one list, and a NULL name is its own key.
					if (ownerNameAccountIdsMap.containsKey(ownerName)) {
						ownerNameAccountIdsMap.get(ownerName).add(accountId);
					} else {
						List<String> accountIdList = new ArrayList<>();
						accountIdList.add(accountId);
						ownerNameAccountIdsMap.put(ownerName, accountIdList);
					}
				}

			} finally {
				rs.close();
			}
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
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
		return ownerNameAccountIdsMap;
	}

	/**
	 * Returns null when no -ignoreFile was given, which is why callers test for null. Lines are
	 * taken verbatim, with no trimming, so each must match an owner name exactly.
	 */
	private List<String> readIgnoreFile(String ignoreFile) throws IOException {
		List<String> ignoreOwnerList = null;
		if (ignoreFile != null) {
			File file = new File(ignoreFile);
			if (!file.exists()) {
				throw new IOException("ignoreFile not exist");
			}
			ignoreOwnerList = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					ignoreOwnerList.add(line);
				}
			}
		}
		return ignoreOwnerList;
	}
}
