/*
 * Writes one text log that lists every pair of three-digit hex folder names from 000 to fff, with
 * each line prefixed by the given ak and pool name. exec reads the three options into the static
 * fields and stops with an error log if any of them is blank. It then builds a file name stamped
 * with the current time and hands a FileLogUtil to generateFodlerLog, which writes the lines in
 * ascending order.
 */
package cn.synoza.oos.migrate;

import cn.synoza.common.Program;
import cn.synoza.oos.migrate.utils.FileLogUtil;

import common.util.GetOpt;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Atmos migrate至oos，生成需要check的log folder记录（最后两级）
 */
public class AtmosFolderGenerator implements Program {
	private static final Log log = LogFactory.getLog(AtmosFolderGenerator.class);
	/**
	 * 4096 is 0x1000, so formatting 0 to 4095 with "%03x" gives exactly three hex digits, 000
	 * through fff.
	 */
	private static final int maxValue = 4096;
	private static String ak;
	private static String poolName;
	private static String logFloderPath;

	public static void main(String[] args) {
		try {
			new AtmosFolderGenerator().exec(args);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			// A new instance is created only to read the usage text for the log after a failure.
			String usage = new AtmosFolderGenerator().usage();
			log.info("useage:" + usage);
		}
	}

	@Override
	public void exec(String[] args) throws Exception {
		GetOpt opts = new GetOpt(
				"[ak]:[poolName]:[logFolder]:",
				args);

		AtmosFolderGenerator.ak = opts.getOpt("ak");
		AtmosFolderGenerator.poolName = opts.getOpt("poolName");
		AtmosFolderGenerator.logFloderPath = opts.getOpt("logFolder");

		if (ak == null || ak.trim().length() == 0) {
			log.error("param ak cannot be null");
			return;
		}
		if (poolName == null || poolName.trim().length() == 0) {
			log.error("param poolName cannot be null");
			return;
		}
		if (logFloderPath == null || logFloderPath.trim().length() == 0) {
			log.error("param logFolder cannot be null");
			return;
		}
		log.info("param ak:" + ak);
		log.info("param poolName:" + poolName);
		log.info("param logFolder:" + logFloderPath);

		String logFileName = "atmos_direcotry_" + ak + "_" + poolName;
		// Only a slash after position 0 is cut off: "ns/user1" gives "atmos_direcotry_user1_pool",
		// while a leading "/" stays in the name.
		if (ak.indexOf("/") > 0) {
			logFileName = "atmos_direcotry_" + ak.substring(ak.indexOf("/") + 1) + "_"
					+ poolName;
		}
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeStr = formater.format(new Date());

		FileLogUtil fileLog = new FileLogUtil(AtmosFolderGenerator.logFloderPath, logFileName
				+ "_" + timeStr + ".log", true);

		generateFodlerLog(ak, poolName, fileLog);
	}

	private static void generateFodlerLog(String ak, String poolName, FileLogUtil fileLog)
			throws IOException {
		// The nested loops write 4096 × 4096 = 16,777,216 lines, with the first folder outer: "000
		// 000", "000 001" … "000 fff", "001 000" and so on.
		for (int i = 0; i < maxValue; i++) {
			String folder1 = String.format("%03x", i);
			for (int j = 0; j < maxValue; j++) {
				String folder2 = String.format("%03x", j);
				fileLog.writeLine(ak + " " + poolName + " " + folder1 + " " + folder2);
			}
		}
	}

	@Override
	public String usage() {
		return " -ak <ak> -poolName <poolName> -logFolder <logFolder>";
	}
}
