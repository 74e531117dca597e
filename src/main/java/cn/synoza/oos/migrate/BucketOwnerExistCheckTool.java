/*
 * Reads a delimited owner dump into a map keyed by owner id. For each owner, and if asked for each
 * bucket from a bucket dump, it calls HBaseClient.bucketOwnerConsistencySelect with that name.
 * Each hit is written as a CSV row to a file under conflictOwnersAndBuckets whose name carries the
 * run time. The type option (all, owner or bucket, any case) chooses which checks run. The owner
 * file is read in every case, because bucket rows are joined to owners through ownerId.
 */
package cn.synoza.oos.migrate;

import cn.synoza.common.Consts;
import cn.synoza.common.Program;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.migrate.utils.FileLogUtil;

import common.util.GetOpt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件整理，检查dump出的User文件和Bucket文件是否存在重复配置
 * 首先将User文件读入一个Map
 * 逐个检查User配置是否存在重复（公有云hash表记录）
 * 遍历Bucket，检查Bucket配置是否存在重复（公有云hash表记录）
 */
public class BucketOwnerExistCheckTool implements Program {
	private static final Log log = LogFactory.getLog(BucketOwnerExistCheckTool.class);
	/**
	 * A single client instance is fetched when the class loads and is shared by both checks.
	 */
	private static HBaseClient hClient= HBaseClient.getInstance();
	private static final String LOG_FOLDER = "conflictOwnersAndBuckets";
	private static final String TYPE_ALL = "all";
	private static final String TYPE_BUCKET = "bucket";
	private static final String TYPE_OWNER = "owner";

	public static void main(String[] args) throws Exception {
		new BucketOwnerExistCheckTool().exec(args);
	}

	@Override
	public String usage() {
		return null;
	}

	@Override
	public void exec(String[] args) throws Exception {
		GetOpt opts = new GetOpt(
				"[ownerfilepath]:[bucketfilepath]:[split]:[type]:",
				args);
		String ownerfilepath = opts.getOpt("ownerfilepath", null);
		String bucketfilepath = opts.getOpt("bucketfilepath", null);
		// The separator defaults to a tab. String.split treats it as a regular expression, so
		// characters such as "|" or "." must be escaped.
		String split = opts.getOpt("split", "\t");
		// Any type other than all, owner or bucket runs neither check, but the owner file is still
		// read and parsed.
		String type = opts.getOpt("type", TYPE_ALL);

		log.info("parm ownerfilepath:" + ownerfilepath);
		log.info("parm bucketfilepath:" + bucketfilepath);
		log.info("parm split:" + split);
		log.info("parm type:" + type);
		// Only the owner path is required here. The bucket path is checked later, and only if the
		// bucket check runs.
		if (ownerfilepath == null) {
			log.error("ownerfilepath can not null!");
			return;
		}
		doBucketOwnerExistCheck(ownerfilepath, bucketfilepath, split, type);
	}

	/**
	 * 检查User和bucket配置的合理性，将冲突的配置放入log文件
	 *
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void doBucketOwnerExistCheck(String ownerfilepath, String bucketfilepath, String split,
			String type) throws FileNotFoundException, IOException {

		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
		// One timestamp is used for both output files, so the owner and bucket results of one run
		// share the same suffix.
		String dateStr = formater.format(new Date());
		File ownerFile = new File(ownerfilepath);
		// 遍历所有user
		TreeMap<Long, OwnerMeta> allOwners = readAllOwners(ownerFile, split);

		if (type.equalsIgnoreCase(TYPE_ALL) || type.equalsIgnoreCase(TYPE_OWNER)) {
			// 检查user的合理性
			String fileName = "conflictOwner_" + dateStr + ".csv";
			FileLogUtil fileLog = new FileLogUtil(LOG_FOLDER, fileName, false);
			int count = checkDumpUsers(allOwners, fileLog);
			log.info("ownerCheckFinish.conflictCount:" + count);

			// The total is appended after the data rows and becomes the last line of the CSV.
			fileLog.writeLine("ownerCheckFinish.conflictCount:" + count);
			log.info("owner conflict log to:" + fileLog.getSpeedLogFile().getAbsolutePath());
			System.out.println("owner conflict log to:"
					+ fileLog.getSpeedLogFile().getAbsolutePath());
			fileLog.close();
		}

		if (type.equalsIgnoreCase(TYPE_ALL) || type.equalsIgnoreCase(TYPE_BUCKET)) {
			// With type all, a missing bucket path returns only after the owner result file has
			// already been written and closed.
			if (bucketfilepath == null) {
				log.error("bucketfilepath is null, not check!");
				System.out.println("bucketfilepath is null, not check!");
				return;
			}
			File bucketFile = new File(bucketfilepath);
			TreeMap<Long, BucketMeta> allBuckets = readAllBuckets(bucketFile, split);
			// 检查bucket是否存在冲突，输出冲突的bucket
			String fileName = "conflictBucket_" + dateStr + ".csv";
			FileLogUtil fileLog = new FileLogUtil(LOG_FOLDER, fileName, false);
			int count = checkDumpBuckets(allOwners, allBuckets, fileLog);

			fileLog.writeLine("bucketCheckFinish.conflictCount:" + count);

			log.info("bucketCheckFinish. conflictCount:" + count);
			log.info("bucket conflict log to:" + fileLog.getSpeedLogFile().getAbsolutePath());
			System.out.println("bucket conflict log to:"
					+ fileLog.getSpeedLogFile().getAbsolutePath());
			fileLog.close();
		}
	}

	private int checkDumpUsers(TreeMap<Long, OwnerMeta> alluOwners, FileLogUtil fileLog)
			throws IOException {
		// 先打印头
		fileLog.writeLine("poolName,id,name,displayName,email,companyName,companyAddress,"
				+ "mobilePhone,phone,verify,credit,frozenDate,createDate,type");

		// TreeMap values come in ascending id order, so conflict rows are sorted by owner id.
		Iterator<OwnerMeta> it = alluOwners.values().iterator();
		int count = 0;
		while (it.hasNext()) {
			OwnerMeta ownerMeta = it.next();
			String name = ownerMeta.name;
			//检查user是否存在存储冲突
			BucketOwnerConsistencyMeta bucketOwnerConsistency = new BucketOwnerConsistencyMeta(
					name, BucketOwnerConsistencyMeta.BucketOwnerConsistencyType.OWNER);
			// A true result counts as a conflict. The poolName written to the row is read from the
			// same object after this call.
			if (hClient.bucketOwnerConsistencySelect(bucketOwnerConsistency)) {
				String line = bucketOwnerConsistency.poolName + "," + getOwnerLine(ownerMeta);
				fileLog.writeLine(line);
				log.info("ownerConflict at:" + bucketOwnerConsistency.poolName + " OwnerInfo:"
						+ getOwnerInfo(ownerMeta));
				count++;
			}
		}
		return count;
	}

	private int checkDumpBuckets(TreeMap<Long, OwnerMeta> allusers,
			TreeMap<Long, BucketMeta> allbuckets, FileLogUtil fileLog) throws IOException {
		// 先打印头
		fileLog.writeLine("poolName,bucket,userid,name,displayName,email,companyName,"
				+ "companyAddress,mobilePhone,phone,verify,credit,frozenDate,createDate,type");

		Iterator<BucketMeta> it = allbuckets.values().iterator();
		int count = 0;
		while (it.hasNext()) {
			BucketMeta bucketMeta = it.next();
			String name = bucketMeta.name;
			//检查bucket是否存在存储冲突
			BucketOwnerConsistencyMeta bucketOwnerConsistency = new BucketOwnerConsistencyMeta(
					name, BucketOwnerConsistencyMeta.BucketOwnerConsistencyType.BUCKET);
			if (hClient.bucketOwnerConsistencySelect(bucketOwnerConsistency)) {
				// The owner is looked up by the bucket's ownerId. If the id is not in the owner
				// dump, the row holds only the pool and bucket name, and the conflict is still
				// counted.
				OwnerMeta ownerMeta = allusers.get(bucketMeta.ownerId);

				if (ownerMeta == null) {
					fileLog.writeLine(bucketOwnerConsistency.poolName + "," + bucketMeta.name
							+ ",OwnerInfo: notfound");
					log.info("bucketConflict at:" + bucketOwnerConsistency.poolName + " bucket:"
							+ bucketMeta.name + " OwnerInfo: notfound");
				} else {
					fileLog.writeLine(bucketOwnerConsistency.poolName + "," + bucketMeta.name + ","
							+ getOwnerLine(ownerMeta));
					log.info("bucketConflict at:" + bucketOwnerConsistency.poolName + " bucket:"
							+ bucketMeta.name + " OwnerInfo:" + getOwnerInfo(ownerMeta));
				}

				count++;
			}
		}
		return count;
	}

	private TreeMap<Long, BucketMeta> readAllBuckets(File bucketFile, String split)
			throws FileNotFoundException {
		TreeMap<Long, BucketMeta> allBuckets = new TreeMap<Long, BucketMeta>();
		int count = 0;
		try (Scanner scanner = new Scanner(bucketFile, Consts.STR_UTF8)) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (log.isDebugEnabled()) {
					log.debug("readline:" + line);
				}
				// Any line that begins with "id" is treated as a header and skipped, wherever it
				// appears in the file.
				if (line.startsWith("id")) {
					//表头
					log.info("ignore header line:" + line);
					continue;
				}
				try {
					// There is no -1 limit, so trailing empty fields are dropped. Only columns 2
					// and 3 are read, and the map key is the getId() of the BucketMeta built from
					// the name, not the first column.
					String[] fields = line.split(split);
					BucketMeta bucketMeta = new BucketMeta(fields[1]);

					bucketMeta.ownerId = Long.parseLong(fields[2]);

					count++;
					//将bucket读入内存map，以id为索引。
					BucketMeta dump = allBuckets.put(bucketMeta.getId(), bucketMeta);
					// The exception is caught just below, so a duplicate is only logged and
					// reading goes on. put has already stored the later line, and count already
					// includes it.
					if (dump != null) {
						log.error("dump bucket id. old:" + dump.getId() + " " + dump.name + " new:"
								+ bucketMeta.getId() + " " + bucketMeta.name);
						throw new RuntimeException("dump bucket id. old:" + dump.getId() + " "
								+ dump.name + " new:" + bucketMeta.getId() + " "
								+ bucketMeta.name);
					}
				} catch (Exception e) {
					// Unlike the owner reader, a bad bucket line is logged and skipped, and the
					// whole file is still read.
					log.error("read line fail. line:" + line);
					log.error(e.getMessage(), e);
				}
			}
		}
		log.info("read bucket file finish.bucket count:" + count + " mapCount:" + allBuckets.size());
		return allBuckets;
	}

	private TreeMap<Long, OwnerMeta> readAllOwners(File ownerFile, String split)
			throws FileNotFoundException {
		TreeMap<Long, OwnerMeta> allOwners = new TreeMap<Long, OwnerMeta>();
		int count = 0;
		try (Scanner scanner = new Scanner(ownerFile, Consts.STR_UTF8)) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (log.isDebugEnabled()) {
					log.debug("readline:" + line);
				}
				if (line.startsWith("id")) {
					//表头
					log.info("ignore header line:" + line);
					continue;
				}
				try {
					// The -1 limit keeps trailing empty fields, so a line with 13 columns and
					// blank ends still reaches fields[12]. A shorter line throws an index error,
					// which is rethrown.
					String[] fields = line.split(split, -1);
					OwnerMeta ownerMeta = new OwnerMeta();
					ownerMeta.setId(Long.parseLong(fields[0]));
					ownerMeta.name = fields[1];
					ownerMeta.displayName = fields[2];
					ownerMeta.email = fields[3];
					ownerMeta.companyName = fields[4];
					ownerMeta.companyAddress = fields[5];
					ownerMeta.mobilePhone = fields[6];
					ownerMeta.phone = fields[7];
					ownerMeta.verify = fields[8];
					// If credit or type does not parse, the field keeps whatever value OwnerMeta
					// already held.
					try {
						ownerMeta.credit = Long.parseLong(fields[9]);
					} catch (Exception e) {
					}
					ownerMeta.frozenDate = fields[10];
					ownerMeta.createDate = fields[11];
					try {
						ownerMeta.type = Integer.parseInt(fields[12]);
					} catch (Exception e) {
					}

					count++;
					//将user读入内存map，以id为索引
					OwnerMeta dump = allOwners.put(ownerMeta.getId(), ownerMeta);
					// The thrown duplicate is caught by the catch below and rethrown, so a
					// repeated owner id stops the whole read.
					if (dump != null) {
						log.error("dump user id. old:" + dump.getId() + " " + dump.name + " new:"
								+ ownerMeta.getId() + " " + ownerMeta.name);
						throw new RuntimeException("dump user id. old:" + dump.getId() + " "
								+ dump.name + " new:" + ownerMeta.getId() + " " + ownerMeta.name);
					}
				} catch (Exception e) {
					log.error("read line fail. line:" + line);
					log.error(e.getMessage(), e);
					// Rethrowing leaves the try-with-resources block, so the Scanner is still
					// closed before the error reaches exec.
					throw e;
				}
			}
		}
		log.info("read owner file finish.owner count:" + count + " mapCount:" + allOwners.size());
		return allOwners;
	}

	/**
	 * Columns follow the header order after poolName (and bucket). Values are not quoted, so a
	 * comma inside a field shifts the columns that follow.
	 */
	public String getOwnerLine(OwnerMeta ownerMeta) {
		return ownerMeta.getId() + "," + ownerMeta.getName() + "," + ownerMeta.displayName + ","
				+ ownerMeta.email + "," + ownerMeta.companyName + "," + ownerMeta.companyAddress
				+ "," + ownerMeta.mobilePhone + "," + ownerMeta.phone + "," + ownerMeta.verify + ","
				+ ownerMeta.credit + "," + ownerMeta.frozenDate + "," + ownerMeta.createDate + ","
				+ ownerMeta.type;
	}

	/**
	 * Same fields as getOwnerLine, written as labelled pairs for the log.
	 */
	public String getOwnerInfo(OwnerMeta ownerMeta) {
		return "[id:" + ownerMeta.getId() + ", name:" + ownerMeta.getName() + ", displayName:"
				+ ownerMeta.displayName + ", email:" + ownerMeta.email + ", companyName:"
				+ ownerMeta.companyName + ", companyAddress:" + ownerMeta.companyAddress
				+ ", mobilePhone:" + ownerMeta.mobilePhone + ", phone:" + ownerMeta.phone
				+ ", verify:" + ownerMeta.verify + ", credit:" + ownerMeta.credit + ", frozenDate:"
				+ ownerMeta.frozenDate + ", createDate:" + ownerMeta.createDate + ", type:"
				+ ownerMeta.type + "]";
	}
}
