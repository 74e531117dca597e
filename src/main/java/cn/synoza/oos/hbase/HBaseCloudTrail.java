/*
 * Persists trail records in one HBase family "fy", keyed by rows of the form "ownerId|..." whose
 * first part parses as a long. Column "v" holds the JSON from toVJsonString, "stat" holds a
 * boolean flag, and "ldt", "let", "stalt" and "stolt" hold longs. insert creates a row only once;
 * the update methods each rewrite only their own columns, so a status change leaves the JSON and
 * timestamps untouched. Every read rebuilds a CloudTrailMeta from the row key through
 * buildCloudTrailMeta and fills it through buildResult. Per-owner listing relies on prefix range
 * scans over that key.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.CloudTrailMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeepDeletedCells;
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
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;

public class HBaseCloudTrail {

	// 列簇
	public static byte[] fy = Bytes.toBytes("fy");
	public static byte[] common_cl = Bytes.toBytes("v");
	public static byte[] status_cl = Bytes.toBytes("stat");
	public static byte[] last_delivery_time_cl = Bytes.toBytes("ldt");
	public static byte[] last_event_timeversion_cl = Bytes.toBytes("let");
	public static byte[] start_logging_time_cl = Bytes.toBytes("stalt");
	public static byte[] stop_logging_time_cl = Bytes.toBytes("stolt");

	/**
	 * checkAndPut with a null expected value applies the put only if the row has no "v" cell yet,
	 * and returns false when the trail already exists instead of overwriting it.
	 */
	public static boolean insert(HTableInterface table, CloudTrailMeta cloudTrailMeta) throws JSONException, IOException {
		Put put = new Put(Bytes.toBytes(cloudTrailMeta.getRowKey()));
		put.add(fy, common_cl, Bytes.toBytes(cloudTrailMeta.toVJsonString()));
		put.add(fy, status_cl, Bytes.toBytes(cloudTrailMeta.status));
		return table.checkAndPut(Bytes.toBytes(cloudTrailMeta.getRowKey()), fy, common_cl, null, put);
	}

	public static void updateCommon(HTableInterface table, CloudTrailMeta cloudTrailMeta) throws JSONException, IOException {
		Put put = new Put(Bytes.toBytes(cloudTrailMeta.getRowKey()));
		put.add(fy, common_cl, Bytes.toBytes(cloudTrailMeta.toVJsonString()));
		table.put(put);
	}

	public static void updateStatus(HTableInterface table, CloudTrailMeta cloudTrailMeta) throws IOException {
		Put put = new Put(Bytes.toBytes(cloudTrailMeta.getRowKey()));
		put.add(fy, status_cl, Bytes.toBytes(cloudTrailMeta.status));
		// -1 marks a logging time that is not set; skipping it keeps any start or stop time stored
		// earlier.
		if (cloudTrailMeta.startLoggingTime != -1) {
			put.add(fy, start_logging_time_cl, Bytes.toBytes(cloudTrailMeta.startLoggingTime));
		}
		if (cloudTrailMeta.stopLoggingTime != -1) {
			put.add(fy, stop_logging_time_cl, Bytes.toBytes(cloudTrailMeta.stopLoggingTime));
		}
		table.put(put);
	}

	public static void updateLastTrailTimeAndLastEventTime(HTableInterface table, CloudTrailMeta cloudTrailMeta)
			throws IOException {
		Put put = new Put(Bytes.toBytes(cloudTrailMeta.getRowKey()));
		put.add(fy, last_delivery_time_cl, Bytes.toBytes(cloudTrailMeta.lastDeliveryTime));
		put.add(fy, last_event_timeversion_cl, Bytes.toBytes(cloudTrailMeta.lastEventTimeVersion));

		// 确保目标trail存在
		Get get = new Get(Bytes.toBytes(cloudTrailMeta.getRowKey()));
		// Writing only to existing rows avoids creating a row that holds timestamps but no "v"
		// JSON for buildResult to read.
		if (table.exists(get)) {
			table.put(put);
		}
	}

	public static boolean select(HTableInterface table, CloudTrailMeta cloudTrailMeta) throws IOException,
			JSONException {
		Get get = new Get(Bytes.toBytes(cloudTrailMeta.getRowKey()));
		Result result = table.get(get);
		if (result.isEmpty()) {
			return false;
		}
		buildResult(cloudTrailMeta, result);
		return true;
	}

	public static List<CloudTrailMeta> batchSelect(HTableInterface table, List<String> rowKeys) throws IOException,
			JSONException {
		// An empty key list returns null, not an empty list.
		if (rowKeys.isEmpty()) {
			return null;
		}
		List<Get> gets = new ArrayList<Get>();
		for (String k : rowKeys) {
			Get get = new Get(Bytes.toBytes(k));
			gets.add(get);
		}
		// The batch get returns one Result per Get in request order; keys with no row give empty
		// Results, which are skipped, so the list can be shorter than rowKeys.
		Result[] results = table.get(gets);
		List<CloudTrailMeta> list = new LinkedList<CloudTrailMeta>();
		for (Result result : results) {
			if (!result.isEmpty()) {
				CloudTrailMeta meta = buildCloudTrailMeta(Bytes.toString(result.getRow()));
				buildResult(meta, result);
				list.add(meta);
			}
		}
		return list;
	}

	public static List<CloudTrailMeta> list(HTableInterface table, long ownerId) throws IOException, JSONException {
		Scan scan = new Scan();
		// Prefix scan: for ownerId 42 the range runs from "42|" up to "42|" followed by U+FFFF. It
		// includes "42|a" but not "421|a", because '1' sorts below '|' and so "421|..." falls
		// before the start row.
		String startRow = ownerId + "|";
		String stopRow = ownerId + "|" + '\uffff';
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));
		ResultScanner scanner = table.getScanner(scan);
		try {
			Iterator<Result> results = scanner.iterator();
			Result result = null;
			List<CloudTrailMeta> metas = new LinkedList<CloudTrailMeta>();
			while (results.hasNext()) {
				result = results.next();
				CloudTrailMeta meta = buildCloudTrailMeta(Bytes.toString(result.getRow()));
				buildResult(meta, result);
				metas.add(meta);
			}
			return metas;
		} finally {
			scanner.close();
		}
	}

	public static Map<Long, List<CloudTrailMeta>> listByStatus(HTableInterface table, long ownerId, boolean status) throws IOException,
			JSONException {
		Scan scan = new Scan();
		// Each scanner round trip fetches up to 5000 rows.
		scan.setCaching(5000);
		SingleColumnValueFilter filter = new SingleColumnValueFilter(fy, status_cl, CompareFilter.CompareOp.EQUAL,
				Bytes.toBytes(status));
		// Rows with no "stat" cell are dropped, instead of passing the filter as they would by
		// default.
		filter.setFilterIfMissing(true);
		scan.setFilter(filter);
		
		// -1 selects all owners: no row range is set, the whole table is scanned, and the map may
		// hold several owner keys.
		if (ownerId!=-1) {
			// The start row ends in a zero byte, so only rows with at least one character after
			// the bar are included.
			byte[] startRow = Bytes.toBytes(ownerId + "|" + ((char) 0));
			byte[] stopRow = Bytes.toBytes(ownerId + "|" + '\uffff');
			scan.setStartRow(startRow);
			scan.setStopRow(stopRow);
		}
		
		ResultScanner scanner = table.getScanner(scan);
		try {
			Iterator<Result> results = scanner.iterator();
			Result result = null;
			Map<Long, List<CloudTrailMeta>> metas = new HashMap<Long,List<CloudTrailMeta>>();
			while (results.hasNext()) {
				result = results.next();
				CloudTrailMeta meta = buildCloudTrailMeta(Bytes.toString(result.getRow()));
				buildResult(meta, result);
				// Groups by the owner parsed from the row key; a newly created list is put back
				// into the map on its first use.
				List<CloudTrailMeta> l = metas.get(meta.ownerId);
				if (l==null) {
					l = new LinkedList<CloudTrailMeta>();
				}
				l.add(meta);
				metas.put(meta.ownerId, l);
			}
			return metas;
		} finally {
			scanner.close();
		}
	}

	public static void delete(HTableInterface table, CloudTrailMeta cloudTrailMeta) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(cloudTrailMeta.getRowKey()));
		table.delete(delete);
	}

	/**
	 * Uses the same prefix range as list and decodes every row before counting, so the count
	 * equals the size list would return for this owner.
	 */
	public static int cloudTrailTotalNum(HTableInterface table, long ownerId) throws IOException, JSONException {
		Scan scan = new Scan();
		String startRow = ownerId + "|";
		String stopRow = ownerId + "|" + '\uffff';
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));
		ResultScanner scanner = table.getScanner(scan);
		try {
			Iterator<Result> results = scanner.iterator();
			Result result = null;
			List<CloudTrailMeta> metas = new LinkedList<CloudTrailMeta>();
			while (results.hasNext()) {
				result = results.next();
				CloudTrailMeta meta = buildCloudTrailMeta(Bytes.toString(result.getRow()));
				buildResult(meta, result);
				metas.add(meta);
			}
			return metas.size();
		} finally {
			scanner.close();
		}
	}

	private static void buildResult(CloudTrailMeta meta, Result result) throws JSONException {
		// "v" is read unconditionally; each other column overwrites its meta field only when
		// present, otherwise the field keeps the value the constructor gave it.
		meta.parseVJsonString(Bytes.toString(result.getValue(fy, common_cl)));
		if (result.getValue(fy, status_cl) != null) {
			// Writers stored these with Bytes.toBytes(boolean) and Bytes.toBytes(long), so they
			// decode from one byte and eight bytes respectively.
			meta.status = Bytes.toBoolean(result.getValue(fy, status_cl));
		}
		if (result.getValue(fy, last_event_timeversion_cl) != null) {
			meta.lastEventTimeVersion = Bytes.toLong(result.getValue(fy, last_event_timeversion_cl));
		}
		if (result.getValue(fy, last_delivery_time_cl) != null) {
			meta.lastDeliveryTime = Bytes.toLong(result.getValue(fy, last_delivery_time_cl));
		}
		if (result.getValue(fy, start_logging_time_cl) != null) {
			meta.startLoggingTime = Bytes.toLong(result.getValue(fy, start_logging_time_cl));
		}
		if (result.getValue(fy, stop_logging_time_cl) != null) {
			meta.stopLoggingTime = Bytes.toLong(result.getValue(fy, stop_logging_time_cl));
		}
	}

	private static CloudTrailMeta buildCloudTrailMeta(String row) {
		// The row is split at '|': for "42|trailA" the owner is 42 and the second field is
		// "trailA". A row without a bar makes infos[1] throw, and a non-numeric first part throws
		// NumberFormatException.
		String[] infos = row.split("\\|");
		return new CloudTrailMeta(Long.parseLong(infos[0]), infos[1]);
	}

	public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
		desc.setCompactionEnabled(true);
		HColumnDescriptor csfyDesc = new HColumnDescriptor(fy);
		csfyDesc.setCompressionType(Compression.Algorithm.LZO);
		csfyDesc.setKeepDeletedCells(KeepDeletedCells.FALSE);
		// One version per column is kept, and an existing table is left unchanged since
		// TableExistsException is swallowed.
		csfyDesc.setMaxVersions(1);
		desc.addFamily(csfyDesc);
		try {
			globalHbaseAdmin.createTable(desc);
		} catch (TableExistsException e) {
			// Ignore this exception
		}
	}

	public static String getTableName() {
		return "oos-cloudTrail";
	}
}
