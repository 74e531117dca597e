/*
 * Reads and writes per-time-slot storage usage statistics in one HBase table. Each row key joins a
 * usage type with region, user, bucket and time parts separated by "|", and the row holds JSON
 * stats columns in the common_stats_fy family and counter columns in conns_stats_fy. The list and
 * select methods build start and stop keys from the type, scan, and turn each row into a
 * MinutesUsageMeta through buildUsageMeta and parseValue. listAllCurrent5MinUsage instead folds
 * every stored version into five-minute slots through parseAndSumValues and sumCells. Writes go
 * through buildPut or atomic counter increments, and two fixed rows hold bookkeeping values.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta.AvailableBandwidth;
import cn.synoza.oos.metadata.MinutesUsageMeta.CodeRequestStats;
import cn.synoza.oos.metadata.MinutesUsageMeta.FlowStats;
import cn.synoza.oos.metadata.MinutesUsageMeta.PeakBandWidth;
import cn.synoza.oos.metadata.MinutesUsageMeta.RequestStats;
import cn.synoza.oos.metadata.MinutesUsageMeta.SizeStats;
import cn.synoza.oos.metadata.MinutesUsageMeta.UsageMetaType;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression.Algorithm;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseMinutesUsage {
	/**
	 * Family and qualifier names. common_stats_fy is the family for all JSON stats. Under the
	 * common_stats_cl qualifier one JSON value is read by sumCells as size, flow and request stats
	 * at once.
	 */
	public static byte[] common_stats_fy = Bytes.toBytes("common_stats_fy"), common_stats_cl = Bytes
			.toBytes("common_stats_cl");
	public static byte[] available_BW_cl = Bytes.toBytes("avail_BW_cl");
	public static byte[] size_stats_cl = Bytes.toBytes("size_stats_cl");
	public static byte[] flow_stats_cl = Bytes.toBytes("flow_stats_cl");
	public static byte[] request_stats_cl = Bytes.toBytes("request_stats_cl");
	public static byte[] code_request_stats_cl = Bytes.toBytes("request_code_stats_cl");
	public static byte[] peak_95_BW_cl = Bytes.toBytes("peak_95_BW_cl");
	/**
	 * conns_stats_fy is the second family. Its conns_cl and nonet_conns_cl qualifiers hold 8-byte
	 * counters written by incrementColumnValue. s_cl is the qualifier the two bookkeeping rows use
	 * inside common_stats_fy.
	 */
	public static byte[] conns_stats_fy = Bytes.toBytes("conns_stats_fy"),
			conns_cl = Bytes.toBytes("conns_cl"),
			nonet_conns_cl = Bytes.toBytes("nonet_conns_cl"),
			s_cl = Bytes.toBytes("s_cl");
	/**
	 * Fixed row keys of the two bookkeeping rows. They are read by selectLastFillDate and
	 * selectLastPeriodTime and written by insertLastFillDate and insertLastPeriodTime.
	 */
	private static byte[] lastFillToDateKey = Bytes.toBytes("LAST_FILL_TIME");
	private static byte[] lastPeriodTimeKey = Bytes.toBytes("LAST_PERIOD_TIME");

	public static Log log = LogFactory.getLog(HBaseMinutesUsage.class);

	/**
	 * 查询5分钟细粒度用量
	 * 
	 * @param startTime
	 *            小于0时从今天零点开始
	 * @param endTime
	 *            小于0时到当前时间为止
	 * @param nextKey
	 *            上一页最后一个行键，如果为null，从头开始
	 * @param num
	 *            最多返回的记录数，上限500
	 * @return key为行键，value为按5分钟时间排序的用量
	 * @throws Exception
	 */
	public static LinkedHashMap<String, TreeMap<Long, MinutesUsageMeta>> listAllCurrent5MinUsage(
			HTableInterface table, long startTime, long endTime, String regionName, long userId,
			String bucketName, UsageMetaType type, byte[] nextKey, int num) throws Exception {

		Scan scan = new Scan();

		// Cell timestamps in this table are time versions from MinutesUsageMeta.buildTimeVersion,
		// not plain milliseconds, so both bounds are converted before setTimeRange.
		if (startTime < 0)
			startTime = MinutesUsageMeta.buildTimeVersion(getTodayStartTimeMillis());
		else
			startTime = MinutesUsageMeta.buildTimeVersion(startTime);
		// 999999 is added after conversion so versions a little above the converted end still fall
		// under the exclusive upper limit of setTimeRange.
		if (endTime < 0)
			endTime = MinutesUsageMeta.buildTimeVersion(System.currentTimeMillis()) + 999999;
		else
			endTime = MinutesUsageMeta.buildTimeVersion(endTime) + 999999;

		scan.setTimeRange(startTime, endTime);

		// The key prefix is the type name plus any parts that were given, and each omitted part
		// widens the scan. For example, CURRENT_OWNER with region "r1" and userId -1 gives the
		// prefix "CURRENT_OWNER|r1", which covers every user in r1.
		StringBuilder k = new StringBuilder(type.toString());
		switch (type) {
		case CURRENT_OWNER:
			if (regionName != null && regionName.length() != 0)
				k.append("|").append(regionName);
			if (userId != -1)
				k.append("|").append(userId);
			break;
		case CURRENT_BUCKET:
			if (regionName != null && regionName.length() != 0)
				k.append("|").append(regionName);
			if (userId != -1)
				k.append("|").append(userId);
			if (bucketName != null)
				k.append("|").append(bucketName);
			break;
		case CURRENT_AVAIL_BW:
			if (regionName != null && regionName.length() != 0)
				k.append("|").append(regionName);
			break;
		// Types other than the three CURRENT ones get null, not an empty map, so callers must
		// check for null.
		default:
			return null;
		}

		byte[] row = Bytes.toBytes(k.toString());
		// nextKey moves the start only when it sorts after the prefix; an earlier key is ignored.
		// The start row is inclusive, so the row named by nextKey is returned again as the first
		// entry of the next page.
		if (nextKey != null && Bytes.compareTo(nextKey, row) > 0) {
			row = nextKey;
		}
		scan.setStartRow(row);
		// Appending the high character 0xffff makes the stop row sort after every key that
		// continues the prefix with ordinary characters, so the scan covers the whole prefix.
		scan.setStopRow(Bytes.toBytes(k.toString() + (char) 0xffff));

		// Every version is needed because each version is one sub-interval, and sumCells adds it
		// into its five-minute slot.
		scan.setMaxVersions(Integer.MAX_VALUE);

		// num limits the count of five-minute entries, not rows, and the loop subtracts each row's
		// slot count only after the row is read. With num 500 and rows of 288 slots each, the
		// second row is still read, and the result holds 576 slots.
		num = Math.min(500, num);
		scan.setCaching(num);

		ResultScanner scanner = table.getScanner(scan);
		try {

		// LinkedHashMap keeps the rows in scan order, which is row-key order.
		LinkedHashMap<String, TreeMap<Long, MinutesUsageMeta>> resultMap = new LinkedHashMap<String, TreeMap<Long, MinutesUsageMeta>>();
		TreeMap<Long, MinutesUsageMeta> usageMap;
		Iterator<Result> itr = scanner.iterator();
		while (itr.hasNext() && num > 0) {
			Result result = itr.next();
			usageMap = new TreeMap<>();
			parseAndSumValues(usageMap, result);
			resultMap.put(Bytes.toString(result.getRow()), usageMap);
			num -= usageMap.size();
		}

		return resultMap;
		} finally {
			scanner.close();
		}
	}

	/**
	 * Sums every returned version of six stats-family columns into usageMap. Each column is passed
	 * to sumCells with its qualifier so the right parser is chosen. The peak_95_BW_cl column and
	 * the connection family are not read here.
	 */
	private static void parseAndSumValues(TreeMap<Long, MinutesUsageMeta> usageMap, Result result)
			throws Exception {
		List<Cell> cells = result.getColumnCells(common_stats_fy, size_stats_cl);
		sumCells(cells, size_stats_cl, usageMap);
		cells = result.getColumnCells(common_stats_fy, flow_stats_cl);
		sumCells(cells, flow_stats_cl, usageMap);
		cells = result.getColumnCells(common_stats_fy, request_stats_cl);
		sumCells(cells, request_stats_cl, usageMap);
		cells = result.getColumnCells(common_stats_fy, code_request_stats_cl);
		sumCells(cells, code_request_stats_cl, usageMap);
		cells = result.getColumnCells(common_stats_fy, common_stats_cl);
		sumCells(cells, common_stats_cl, usageMap);
		cells = result.getColumnCells(common_stats_fy, available_BW_cl);
		sumCells(cells, available_BW_cl, usageMap);
	}

	/**
	 * Each cell's version is turned back into milliseconds and rounded up to a five-minute
	 * boundary, so cells from 10:00:01 through 10:05:00 all go into the 10:05 slot. The first cell
	 * for a slot creates the meta from the row key with its common stats initialized. Later cells
	 * for that slot add into the same meta.
	 */
	private static void sumCells(List<Cell> cells, byte[] column,
			TreeMap<Long, MinutesUsageMeta> usageMap) throws Exception {

		if (cells == null)
			return;
		for (Cell cell : cells) {
			long version = cell.getTimestamp();
			long timeStamp = MinutesUsageMeta.parseTimeVersion(version);
			long fiveMinutes = getCeilFiveMinutesTime(timeStamp);
			MinutesUsageMeta meta = usageMap.get(fiveMinutes);
			if (meta == null) {
				meta = MinutesUsageMeta.buildUsageMeta(cell.getRowArray(), cell.getRowOffset(),
						cell.getRowLength());
				meta.initCommonStats();
				meta.fiveMinutesInMills = fiveMinutes;
				usageMap.put(fiveMinutes, meta);
			}
			// timeVersion ends up holding the version of the last cell added to this slot. That
			// depends on the column order in parseAndSumValues and on the cell order within each
			// column.
			meta.timeVersion = version;

			String v = Bytes.toString(cell.getValueArray(), cell.getValueOffset(),
					cell.getValueLength());

			// Available bandwidth is created lazily here, so a slot with no such cell keeps it
			// null.
			if (Bytes.equals(available_BW_cl, column)) {
				AvailableBandwidth abw = new AvailableBandwidth();
				abw.parseFromJSON(v);
				if (meta.availableBandwidth == null)
					meta.availableBandwidth = new AvailableBandwidth();
				meta.availableBandwidth.sum(abw);
			} else if (Bytes.equals(size_stats_cl, column)) {
				SizeStats sizeStats = new SizeStats();
				sizeStats.parseFromJSON(v);
				// Peak fields are left out of the sum and then set to the running totals, so a
				// slot's peak equals its summed total, not a maximum across versions.
				meta.sizeStats.sumExceptPeak(sizeStats);
				meta.sizeStats.size_peak = meta.sizeStats.size_total;
				meta.sizeStats.size_originalPeak = meta.sizeStats.size_originalTotal;
			} else if (Bytes.equals(flow_stats_cl, column)) {
				FlowStats flowStats = new FlowStats();
				flowStats.parseFromJSON(v);
				meta.flowStats.sumAll(flowStats);
			} else if (Bytes.equals(request_stats_cl, column)) {
				RequestStats requestStats = new RequestStats();
				requestStats.parseFromJSON(v);
				meta.requestStats.sumAll(requestStats);
			} else if (Bytes.equals(code_request_stats_cl, column)) {
				CodeRequestStats codeRequestStats = new CodeRequestStats();
				codeRequestStats.parseFromJSON(v);
				meta.codeRequestStats.sumAll(codeRequestStats);
			} else if (Bytes.equals(common_stats_cl, column)) {
				SizeStats sizeStats = new SizeStats();
				FlowStats flowStats = new FlowStats();
				RequestStats requestStats = new RequestStats();
				sizeStats.parseFromJSON(v);
				flowStats.parseFromJSON(v);
				requestStats.parseFromJSON(v);

				meta.sizeStats.sumExceptPeak(sizeStats);
				meta.sizeStats.size_peak = meta.sizeStats.size_total;
				meta.sizeStats.size_originalPeak = meta.sizeStats.size_originalTotal;
				meta.flowStats.sumAll(flowStats);
				meta.requestStats.sumAll(requestStats);
			}
		}
	}

	/**
	 * Midnight of the current day in the JVM's default time zone and calendar.
	 */
	private static long getTodayStartTimeMillis() {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(new Date());
		currentTime.set(Calendar.HOUR_OF_DAY, 0);
		currentTime.set(Calendar.MINUTE, 0);
		currentTime.set(Calendar.SECOND, 0);
		currentTime.set(Calendar.MILLISECOND, 0);
		return currentTime.getTime().getTime();
	}

	/**
	 * Rounds up to the next multiple of five minutes and leaves exact boundaries unchanged.
	 * 10:07:30 sets the minute to 10, giving 10:10:00. 10:05:00.001 gives 10:10. 10:56 sets the
	 * minute to 60, which the lenient Calendar rolls over to 11:00.
	 */
	private static long getCeilFiveMinutesTime(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		if (calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0
				&& calendar.get(Calendar.MINUTE) % 5 == 0)
			return millis;
		int min = calendar.get(Calendar.MINUTE);
		min += 5 - min % 5;
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Scans rows of one type between two time strings. Owner and bucket types key by region, user,
	 * optional bucket, then time. FIVE_MINUTES and REGION_DAY put the time before the region. The
	 * stop row is exclusive, so a row keyed exactly at endTime is left out.
	 */
	public static List<MinutesUsageMeta> listMinutesUsage(HTableInterface table, String regionName,
			long userId, String bucketName, UsageMetaType type, String startTime, String endTime)
			throws Exception {

		String startRow = null;
		String stopRow = null;

		switch (type) {
		case MINUTES_OWNER:
		case HOUR_OWNER:
		case DAY_OWNER:
			startRow = type + "|" + regionName + "|" + userId + "|" + startTime;
			stopRow = type + "|" + regionName + "|" + userId + "|" + endTime;
			break;
		case MINUTES_BUCKET:
		case HOUR_BUCKET:
		case DAY_BUCKET:
			startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + startTime;
			stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + endTime;
			break;
		case FIVE_MINUTES:
		case REGION_DAY:
			if (regionName != null) {
				startRow = type + "|" + startTime + "|" + regionName;
				stopRow = type + "|" + endTime + "|" + regionName;
			} else {
				startRow = type + "|" + startTime;
				stopRow = type + "|" + endTime;
			}
			break;
		case MINUTES_AVAIL_BW:
			startRow = type + "|" + regionName + "|" + startTime;
			stopRow = type + "|" + regionName + "|" + endTime;
			break;
		default:
			break;
		}
		Scan scan = new Scan();

		scan.addFamily(common_stats_fy);
		scan.addFamily(conns_stats_fy);
		// Up to 5000 rows are fetched per round trip.
		scan.setCaching(5000);
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));

		ResultScanner scanner = table.getScanner(scan);
		try {
		List<MinutesUsageMeta> metas = new LinkedList<MinutesUsageMeta>();
		Result result;
		int num = 0;

		Iterator<Result> results = scanner.iterator();
		// At most 40000 rows are read. Rows later dropped by the region filter still count toward
		// that limit.
		while (results.hasNext() && num++ < 40000) {
			result = results.next();
			byte[] row = result.getRow();
			MinutesUsageMeta meta = MinutesUsageMeta.buildUsageMeta(row, 0, row.length);
			parseValue(meta, result);
			// 按时间排在前面的行键可能混入其他区域的数据，需要过滤
			if ((type.equals(UsageMetaType.FIVE_MINUTES) || type.equals(UsageMetaType.REGION_DAY))
					&& regionName != null && !regionName.equals(meta.regionName)) {
				// Rows of other regions are skipped only after they have been parsed.
				continue;
			}
			metas.add(meta);
		}
		return metas;
		} finally {
			scanner.close();
		}
	}

	/**
	 * The caller supplies the raw row range and the time range. size serves both as the caching
	 * value and as the row limit. Only the stats family is scanned, so connection fields stay as
	 * buildUsageMeta set them.
	 */
	public static List<MinutesUsageMeta> listMinutesUsage(HTableInterface htable, String startRow,
			String stopRow, long minStamp, long maxStamp, int size) throws Exception {
		Scan scan = new Scan();

		scan.addFamily(common_stats_fy);
		scan.setCaching(size);
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));
		scan.setTimeRange(minStamp, maxStamp);

		ResultScanner scanner = htable.getScanner(scan);
		try {
		List<MinutesUsageMeta> metas = new LinkedList<MinutesUsageMeta>();
		Result result;
		int num = 0;

		Iterator<Result> results = scanner.iterator();
		while (results.hasNext() && num++ < size) {
			result = results.next();
			byte[] row = result.getRow();
			MinutesUsageMeta meta = MinutesUsageMeta.buildUsageMeta(row, 0, row.length);
			parseValue(meta, result);
			metas.add(meta);
		}
		return metas;
		} finally {
			scanner.close();
		}
	}

	/**
	 * A null startTime puts '\0' after the last separator so the scan starts at the lowest time. A
	 * null endTime puts 0xffff there so it runs to the end of the prefix. MINUTES types append
	 * 0xffff to a given endTime, so keys that start with endTime, like "T5" or "T5x" for endTime
	 * "T5", are included. DAY types use endTime as an exclusive bound.
	 */
	public static List<MinutesUsageMeta> listMinutesUsageCommonStats(HTableInterface table,
			String regionName, long userId, String bucketName, UsageMetaType type,
			String startTime, String endTime) throws Exception {

		String startRow = null;
		String stopRow = null;

		switch (type) {
		case MINUTES_OWNER:
			if (startTime != null) {
				startRow = type + "|" + regionName + "|" + userId + "|" + startTime;
			} else {
				startRow = type + "|" + regionName + "|" + userId + "|" + '\0';
			}
			if (endTime != null) {
				stopRow = type + "|" + regionName + "|" + userId + "|" + endTime + (char) 0xffff;
			} else {
				stopRow = type + "|" + regionName + "|" + userId + "|" + (char) 0xffff;
			}
			break;
		case DAY_OWNER:
			if (startTime != null) {
				startRow = type + "|" + regionName + "|" + userId + "|" + startTime;
			} else {
				startRow = type + "|" + regionName + "|" + userId + "|" + '\0';
			}
			if (endTime != null) {
				stopRow = type + "|" + regionName + "|" + userId + "|" + endTime;
			} else {
				stopRow = type + "|" + regionName + "|" + userId + "|" + (char) 0xffff;
			}
			break;
		case MINUTES_BUCKET:
			if (startTime != null) {
				startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|"
						+ startTime;
			} else {
				startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + '\0';
			}
			if (endTime != null) {
				stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + endTime
						+ (char) 0xffff;
			} else {
				stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|"
						+ (char) 0xffff;
			}
			break;
		case DAY_BUCKET:
			if (startTime != null) {
				startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|"
						+ startTime;
			} else {
				startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + '\0';
			}
			if (endTime != null) {
				stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + endTime;
			} else {
				stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|"
						+ (char) 0xffff;
			}
			break;
		// The time comes before the region in these keys, so with a null bound the range spans
		// every time.
		case REGION_DAY:
			if (startTime != null) {
				startRow = type + "|" + startTime + "|" + regionName;
			} else {
				startRow = type + "|" + '\0' + "|" + regionName;
			}
			if (endTime != null) {
				stopRow = type + "|" + endTime + "|" + regionName;
			} else {
				stopRow = type + "|" + (char) 0xffff + "|" + regionName;
			}
			break;
		default:
			break;
		}
		Scan scan = new Scan();

		// Only these four columns are requested. parseValue therefore fills size, flow, request
		// and code stats, and leaves bandwidth, peak and connection fields as buildUsageMeta set
		// them.
		scan.addColumn(common_stats_fy, size_stats_cl);
		scan.addColumn(common_stats_fy, flow_stats_cl);
		scan.addColumn(common_stats_fy, request_stats_cl);
		scan.addColumn(common_stats_fy, code_request_stats_cl);
		scan.setCaching(5000);
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));

		ResultScanner scanner = table.getScanner(scan);
		try {
		List<MinutesUsageMeta> metas = new LinkedList<MinutesUsageMeta>();
		Result result;
		int num = 0;

		Iterator<Result> results = scanner.iterator();
		while (results.hasNext() && num++ < 40000) {
			result = results.next();
			byte[] row = result.getRow();
			MinutesUsageMeta meta = MinutesUsageMeta.buildUsageMeta(row, 0, row.length);
			parseValue(meta, result);
			metas.add(meta);
		}
		return metas;
		} finally {
			scanner.close();
		}
	}

	/**
	 * Only MINUTES_OWNER and MINUTES_BUCKET get row bounds here, using the same null rules as
	 * listMinutesUsageCommonStats. Only the connection family is scanned, so parseValue sets just
	 * connections and noNet_connections.
	 */
	public static List<MinutesUsageMeta> listMinutesUsageConnectionStats(HTableInterface table,
			String regionName, long userId, String bucketName, UsageMetaType type,
			String startTime, String endTime) throws Exception {

		String startRow = null;
		String stopRow = null;

		switch (type) {
		case MINUTES_OWNER:
			if (startTime != null) {
				startRow = type + "|" + regionName + "|" + userId + "|" + startTime;
			} else {
				startRow = type + "|" + regionName + "|" + userId + "|" + '\0';
			}
			if (endTime != null) {
				stopRow = type + "|" + regionName + "|" + userId + "|" + endTime + (char) 0xffff;
			} else {
				stopRow = type + "|" + regionName + "|" + userId + "|" + (char) 0xffff;
			}
			break;
		case MINUTES_BUCKET:
			if (startTime != null) {
				startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|"
						+ startTime;
			} else {
				startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + '\0';
			}
			if (endTime != null) {
				stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + endTime
						+ (char) 0xffff;
			} else {
				stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|"
						+ (char) 0xffff;
			}
			break;
		default:
			break;
		}
		Scan scan = new Scan();

		scan.addFamily(conns_stats_fy);
		scan.setCaching(5000);
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));

		ResultScanner scanner = table.getScanner(scan);
		try {
		List<MinutesUsageMeta> metas = new LinkedList<MinutesUsageMeta>();
		Result result;
		int num = 0;

		Iterator<Result> results = scanner.iterator();
		while (results.hasNext() && num++ < 40000) {
			result = results.next();
			byte[] row = result.getRow();
			MinutesUsageMeta meta = MinutesUsageMeta.buildUsageMeta(row, 0, row.length);
			parseValue(meta, result);
			metas.add(meta);
		}
		return metas;
		} finally {
			scanner.close();
		}
	}

	/**
	 * Only MONTH_OWNER and MONTH_BUCKET get row bounds. An endTime gets 0xffff appended so keys
	 * starting with it are included. Only the 95th-peak column is read, which parseValue puts into
	 * peakBandWidth.
	 */
	public static List<MinutesUsageMeta> list95PeakBW(HTableInterface table, String regionName,
			long userId, String bucketName, UsageMetaType type, String startTime, String endTime)
			throws Exception {

		String startRow = null;
		String stopRow = null;

		switch (type) {
		case MONTH_OWNER:
			if (startTime != null) {
				startRow = type + "|" + regionName + "|" + userId + "|" + startTime;
			} else {
				startRow = type + "|" + regionName + "|" + userId + "|" + '\0';
			}
			if (endTime != null) {
				stopRow = type + "|" + regionName + "|" + userId + "|" + endTime + (char) 0xffff;
			} else {
				stopRow = type + "|" + regionName + "|" + userId + "|" + (char) 0xffff;
			}
			break;
		case MONTH_BUCKET:
			if (startTime != null) {
				startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|"
						+ startTime;
			} else {
				startRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + '\0';
			}
			if (endTime != null) {
				stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|" + endTime
						+ (char) 0xffff;
			} else {
				stopRow = type + "|" + regionName + "|" + userId + "|" + bucketName + "|"
						+ (char) 0xffff;
			}
			break;
		default:
			break;
		}
		Scan scan = new Scan();

		scan.addColumn(common_stats_fy, peak_95_BW_cl);
		scan.setCaching(5000);
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));

		ResultScanner scanner = table.getScanner(scan);
		try {
		List<MinutesUsageMeta> metas = new LinkedList<MinutesUsageMeta>();
		Result result;
		int num = 0;

		Iterator<Result> results = scanner.iterator();
		while (results.hasNext() && num++ < 40000) {
			result = results.next();
			byte[] row = result.getRow();
			MinutesUsageMeta meta = MinutesUsageMeta.buildUsageMeta(row, 0, row.length);
			parseValue(meta, result);
			metas.add(meta);
		}
		return metas;
		} finally {
			scanner.close();
		}
	}

	/**
	 * Fills the caller's meta in place from the latest cells of its row. When the row is missing
	 * it returns false and leaves the meta unchanged.
	 */
	public static boolean select(HTableInterface htable, MinutesUsageMeta meta) throws IOException {
		Get get = new Get(meta.buildRow());
		Result result = htable.get(get);
		if (result.isEmpty()) {
			return false;
		}
		parseValue(meta, result);
		return true;
	}

	/**
	 * Sends one Get per key in a single batch call. Missing rows are left out. The TreeMap orders
	 * the entries by row key string, not by the input order.
	 */
	public static Map<String, MinutesUsageMeta> batchSelect(HTableInterface htable,
			List<String> rowKeyList) throws Exception {
		List<Get> gets = new ArrayList<>();
		gets = rowKeyList.parallelStream().map(x -> new Get(Bytes.toBytes(x)))
				.collect(Collectors.toList());
		Result[] values = htable.get(gets);
		Map<String, MinutesUsageMeta> result = new TreeMap<>();
		for (Result v : values) {
			if (!v.isEmpty()) {
				byte[] row = v.getRow();
				MinutesUsageMeta meta = MinutesUsageMeta.buildUsageMeta(row, 0, row.length);
				parseValue(meta, v);
				result.put(Bytes.toString(v.getRow()), meta);
			}
		}
		return result;
	}

	/**
	 * Uses only the latest version of each column. The four stats columns each overwrite
	 * timeVersion, so the last one present wins. Bandwidth and peak cells set timeVersion only
	 * when it is still -1.
	 */
	private static void parseValue(MinutesUsageMeta meta, Result result) {

		Cell cell = result.getColumnLatestCell(common_stats_fy, size_stats_cl);
		if (cell != null) {
			meta.timeVersion = cell.getTimestamp();
			if (meta.sizeStats == null)
				meta.sizeStats = new SizeStats();
			meta.sizeStats.parseFromJSON(Bytes.toString(cell.getValueArray(),
					cell.getValueOffset(), cell.getValueLength()));
		}
		cell = result.getColumnLatestCell(common_stats_fy, flow_stats_cl);
		if (cell != null) {
			meta.timeVersion = cell.getTimestamp();
			if (meta.flowStats == null)
				meta.flowStats = new FlowStats();
			meta.flowStats.parseFromJSON(Bytes.toString(cell.getValueArray(),
					cell.getValueOffset(), cell.getValueLength()));
		}
		cell = result.getColumnLatestCell(common_stats_fy, request_stats_cl);
		if (cell != null) {
			meta.timeVersion = cell.getTimestamp();
			if (meta.requestStats == null)
				meta.requestStats = new RequestStats();
			meta.requestStats.parseFromJSON(Bytes.toString(cell.getValueArray(),
					cell.getValueOffset(), cell.getValueLength()));
		}
		cell = result.getColumnLatestCell(common_stats_fy, code_request_stats_cl);
		if (cell != null) {
			meta.timeVersion = cell.getTimestamp();
			if (meta.codeRequestStats == null)
				meta.codeRequestStats = new CodeRequestStats();
			meta.codeRequestStats.parseFromJSON(Bytes.toString(cell.getValueArray(),
					cell.getValueOffset(), cell.getValueLength()));
		}
		cell = result.getColumnLatestCell(common_stats_fy, available_BW_cl);
		if (cell != null) {
			if (meta.timeVersion == -1) {
				meta.timeVersion = cell.getTimestamp();
			}
			if (meta.availableBandwidth == null)
				meta.availableBandwidth = new AvailableBandwidth();
			meta.availableBandwidth.parseFromJSON(Bytes.toString(cell.getValueArray(),
					cell.getValueOffset(), cell.getValueLength()));
		}
		cell = result.getColumnLatestCell(conns_stats_fy, conns_cl);
		if (cell != null) {
			// Counters are read back as 8-byte longs, the form incrementColumnValue writes.
			meta.connections = Bytes.toLong(cell.getValueArray(), cell.getValueOffset(),
					cell.getValueLength());
		}
		cell = result.getColumnLatestCell(conns_stats_fy, nonet_conns_cl);
		if (cell != null) {
			meta.noNet_connections = Bytes.toLong(cell.getValueArray(), cell.getValueOffset(),
					cell.getValueLength());
		}
		cell = result.getColumnLatestCell(common_stats_fy, peak_95_BW_cl);
		if (cell != null) {
			if (meta.timeVersion == -1) {
				meta.timeVersion = cell.getTimestamp();
			}
			if (meta.peakBandWidth == null)
				meta.peakBandWidth = new PeakBandWidth();
			meta.peakBandWidth.parseFromJSON(Bytes.toString(cell.getValueArray(),
					cell.getValueOffset(), cell.getValueLength()));
		}
	}

	/**
	 * A meta with a null type is skipped silently. Cells carry usage.timeVersion as their
	 * timestamp. Writing the same version again replaces those cells, and a new version adds cells
	 * alongside the old ones in the multi-version stats family.
	 */
	public static void insert(HTableInterface table, MinutesUsageMeta usage) throws IOException {
		if (usage.type == null) {
			return;
		}
		Put put = new Put(usage.buildRow());
		buildPut(put, usage);
		HBaseUtil.put(table, put);
	}

	public static void batchInsert(HTableInterface htable, List<MinutesUsageMeta> usageMetas)
			throws IOException {
		List<Put> puts = new ArrayList<Put>(usageMetas.size());
		for (MinutesUsageMeta usage : usageMetas) {
			if (usage == null || usage.type == null) {
				continue;
			}
			Put put = new Put(usage.buildRow());
			buildPut(put, usage);
			// A Put without any cells is dropped, since HBase rejects a Put that has no columns.
			if (put.size() > 0)
				puts.add(put);
		}
		HBaseUtil.put(htable, puts);
	}

	/**
	 * Adds one JSON cell per non-null stats object, all stamped with the same version. Connection
	 * counters are never written here; only the increment methods change them.
	 */
	private static void buildPut(Put put, MinutesUsageMeta usage) {
		long ts = usage.timeVersion;
		if (usage.sizeStats != null) {
			put.add(common_stats_fy, size_stats_cl, ts, Bytes.toBytes(usage.sizeStats
					.toJsonString()));
		}
		if (usage.flowStats != null) {
			put.add(common_stats_fy, flow_stats_cl, ts, Bytes.toBytes(usage.flowStats
					.toJsonString()));
		}
		if (usage.requestStats != null) {
			put.add(common_stats_fy, request_stats_cl, ts, Bytes.toBytes(usage.requestStats
					.toJsonString()));
		}
		if (usage.codeRequestStats != null) {
			put.add(common_stats_fy, code_request_stats_cl, ts,
					Bytes.toBytes(usage.codeRequestStats.toJsonString()));
		}
		if (usage.availableBandwidth != null) {
			put.add(common_stats_fy, available_BW_cl, ts,
					Bytes.toBytes(usage.availableBandwidth.toJSONString()));
		}
		if (usage.peakBandWidth != null) {
			put.add(common_stats_fy, peak_95_BW_cl, ts,
					Bytes.toBytes(usage.peakBandWidth.toJSONString()));
		}
	}

	/**
	 * Deletes the whole row, both families and all versions. Auto-flush is switched off before the
	 * delete and flushCommits then sends it, which leaves the table handle in buffered mode.
	 */
	public static void delete(HTableInterface table, MinutesUsageMeta meta) throws IOException {
		byte[] row = meta.buildRow();
		Delete delete = new Delete(row);
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, delete);
		table.flushCommits();
	}

	/**
	 * deleteFamily with a timestamp removes stats-family cells whose versions are at or below
	 * timeStamp. Newer versions and the connection family stay.
	 */
	public static void deleteAllVersions(HTableInterface table, byte[] row, long timeStamp)
			throws IOException {
		Delete delete = new Delete(row);
		delete.deleteFamily(common_stats_fy, timeStamp);
		table.delete(delete);
		table.flushCommits();
	}

	/**
	 * Each pair gives a row key and a version limit. One batch delete is sent for all pairs, and
	 * then commits are flushed.
	 */
	public static void batchDeleteAllVersions(HTableInterface table, List<Pair<byte[], Long>> toDelete)
			throws IOException {
		List<Delete> list = new ArrayList<Delete>();
		for (Pair<byte[], Long> pair : toDelete) {
			Delete delete = new Delete(pair.first());
			delete.deleteFamily(common_stats_fy, pair.second());
			list.add(delete);
		}
		table.delete(list);
		table.flushCommits();
	}

	/**
	 * incrementColumnValue is an atomic server-side add, and it starts a missing counter at num.
	 * Only owner-level calls, where bucket is null, also add to the region's FIVE_MINUTES row for
	 * the same time string. The region counter therefore counts owner-level calls only.
	 */
	public static void incrementConns(HTableInterface table, String regionName, long userId,
			String bucket, long num, String time) throws IOException {
		MinutesUsageMeta meta;
		if (bucket == null) {
			meta = new MinutesUsageMeta(UsageMetaType.MINUTES_OWNER, regionName, userId, time);
		} else {
			meta = new MinutesUsageMeta(UsageMetaType.MINUTES_BUCKET, regionName, userId, bucket,
					time);
		}
		table.incrementColumnValue(meta.buildRow(), conns_stats_fy, conns_cl, num);
		if (bucket == null) {
			meta = new MinutesUsageMeta(UsageMetaType.FIVE_MINUTES, regionName, time);
			table.incrementColumnValue(meta.buildRow(), conns_stats_fy, conns_cl, num);
		}
	}

	/**
	 * Same flow as incrementConns, applied to the no-net connection counter.
	 */
	public static void incrementNonetConns(HTableInterface table, String regionName, long userId,
			String bucket, long num, String time) throws IOException {
		MinutesUsageMeta meta;
		if (bucket == null) {
			meta = new MinutesUsageMeta(UsageMetaType.MINUTES_OWNER, regionName, userId, time);
		} else {
			meta = new MinutesUsageMeta(UsageMetaType.MINUTES_BUCKET, regionName, userId, bucket,
					time);
		}
		table.incrementColumnValue(meta.buildRow(), conns_stats_fy, nonet_conns_cl, num);
		if (bucket == null) {
			meta = new MinutesUsageMeta(UsageMetaType.FIVE_MINUTES, regionName, time);
			table.incrementColumnValue(meta.buildRow(), conns_stats_fy, nonet_conns_cl, num);
		}
	}

	/**
	 * Returns null when the fill date has never been written.
	 */
	public static String selectLastFillDate(HTableInterface htable) throws IOException {
		Get get = new Get(lastFillToDateKey);
		get.addColumn(common_stats_fy, s_cl);
		Result result = htable.get(get);
		if (result.isEmpty()) {
			return null;
		}
		return Bytes.toString(result.getValue(common_stats_fy, s_cl));
	}

	/**
	 * Returns 0 when the row is missing. Otherwise it decodes the 8-byte long that
	 * insertLastPeriodTime writes.
	 */
	public static long selectLastPeriodTime(HTableInterface htable) throws IOException {
		Get get = new Get(lastPeriodTimeKey);
		get.addColumn(common_stats_fy, s_cl);
		Result result = htable.get(get);
		if (result.isEmpty()) {
			return 0l;
		}
		return Bytes.toLong(result.getValue(common_stats_fy, s_cl));
	}

	/**
	 * No timestamp is given, so the server assigns one. Because the stats family keeps unlimited
	 * versions, each call adds a version, and reads see the newest.
	 */
	public static void insertLastFillDate(HTableInterface htable, String date) throws IOException {
		Put put = new Put(lastFillToDateKey);
		put.add(common_stats_fy, s_cl, Bytes.toBytes(date));
		htable.put(put);
	}

	public static void insertLastPeriodTime(HTableInterface htable, long time) throws IOException {
		Put put = new Put(lastPeriodTimeKey);
		put.add(common_stats_fy, s_cl, Bytes.toBytes(time));
		htable.put(put);
	}

	/**
	 * The stats family keeps unlimited versions, which the version summing in
	 * listAllCurrent5MinUsage relies on. The connection family keeps one, since its counters are
	 * updated in place. LZO must be available on the region servers. An existing table is kept as
	 * it is, and its schema is not checked.
	 */
	public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
		desc.setCompactionEnabled(true);

		HColumnDescriptor csfyDesc = new HColumnDescriptor(common_stats_fy);
		csfyDesc.setCompressionType(Algorithm.LZO);
		csfyDesc.setKeepDeletedCells(false);
		csfyDesc.setMaxVersions(Integer.MAX_VALUE);
		desc.addFamily(csfyDesc);

		HColumnDescriptor connfyDesc = new HColumnDescriptor(conns_stats_fy);
		connfyDesc.setCompressionType(Algorithm.LZO);
		connfyDesc.setKeepDeletedCells(false);
		connfyDesc.setMaxVersions(1);
		desc.addFamily(connfyDesc);
		try {
			globalHbaseAdmin.createTable(desc);
		} catch (TableExistsException e) {
		}
	}

	/**
	 * HBase requires a table to be disabled before it can be deleted. The admin created here is
	 * closed in finally, even when one of the calls throws.
	 */
	public static void dropTable(Configuration conf) throws IOException {
		HBaseAdmin hbaseAdmin = null;
		try {
			hbaseAdmin = new HBaseAdmin(conf);
			if (!hbaseAdmin.tableExists(getTableName())) {
				return;
			}
			hbaseAdmin.disableTable(getTableName());
			hbaseAdmin.deleteTable(getTableName());
		} finally {
			if (hbaseAdmin != null) {
				hbaseAdmin.close();
			}
		}
	}

	/**
	 * Every method that creates or drops the table uses this one name.
	 */
	public static String getTableName() {
		return "oos-minutesUsage";
	}

}
