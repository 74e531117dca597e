/*
 * Stores six counter columns per row of the oos-picHistory table, one row per PicHistoryMeta key,
 * all in family sk. insert writes every column, while select (one row) and list (a key range kept
 * only for one region) read them back into PicHistoryMeta objects. The data methods work on a
 * table handle the caller opens. createTable and dropTable each build their own short-lived
 * HBaseAdmin from the given Configuration.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.PicHistoryMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBasePicHistory{
	/**
	 * The only family createTable declares; every counter qualifier below is stored under it.
	 */
	public static byte[] familyName = Bytes.toBytes("sk");
	public static byte[] col_totalCapacity = Bytes.toBytes("totalCapacity");
	public static byte[] col_usedCapacity = Bytes.toBytes("usedCapacity");
	public static byte[] col_upload = Bytes.toBytes("upload");
	public static byte[] col_download = Bytes.toBytes("download");
	public static byte[] col_ghReq = Bytes.toBytes("ghReq");
	public static byte[] col_otherReq = Bytes.toBytes("otherReq");
	public static Log log = LogFactory.getLog(HBasePicHistory.class);
	

	/**
	 * Scans rows from start (inclusive) to end (exclusive) in key order and keeps those whose
	 * parsed regionName equals regionCode, so a null regionCode yields an empty list. num only
	 * sets how many rows each fetch caches; every row in the range is still read.
	 */
	public static List<PicHistoryMeta> list(HTableInterface table,String start,String end,String regionCode, int num) throws IOException {
		// Null bounds become empty strings, whose empty byte arrays HBase treats as an open start
		// or end, so null for both scans the whole table.
		if(start == null)
			start = "";
		if(end == null)
			end = "";
		byte[] startRow = Bytes.toBytes(start);
		byte[] stopRow = Bytes.toBytes(end);
		Scan scan = new Scan();
		if (startRow != null)
			scan.setStartRow(startRow);
		if (stopRow != null)
			scan.setStopRow(stopRow);

		scan.setCaching(num);
		// Only the newest version of each cell is returned; createTable keeps one version per cell
		// anyway.
		scan.setMaxVersions(1);
		ResultScanner rscanner = table.getScanner(scan);
		Result rs;
		List<PicHistoryMeta> result = new ArrayList<PicHistoryMeta>();
		
		try {
		// Reads until the scanner is exhausted; the finally block closes it even when a bad row
		// key throws below.
		while ((rs = rscanner.next()) != null) {
			PicHistoryMeta phm = null;
			try {
				 // The row key text is parsed into the metadata, including regionName; a key
				 // fromValue rejects aborts the whole list with an IOException that names the row.
				 phm = PicHistoryMeta.fromValue(Bytes.toString(rs.getRow()));
			} catch (Exception e) {
				throw new IOException("invalid PicHistoryMeta row "+Bytes.toString(rs.getRow()));
			}
			// Each counter is copied only when its column exists, so a missing column leaves
			// whatever value fromValue set.
			if (rs.getValue(familyName, col_totalCapacity)!=null) {
				phm.totalCapacity=Bytes.toLong(rs.getValue(familyName, col_totalCapacity));
			}
			if (rs.getValue(familyName, col_usedCapacity)!=null) {
				phm.usedCapacity=Bytes.toLong(rs.getValue(familyName, col_usedCapacity));
			}
			if (rs.getValue(familyName, col_upload)!=null) {
				phm.upload=Bytes.toLong(rs.getValue(familyName, col_upload));
			}
			if (rs.getValue(familyName, col_download)!=null) {
				phm.download=Bytes.toLong(rs.getValue(familyName, col_download));
			}		
			if (rs.getValue(familyName, col_ghReq)!=null) {
				phm.ghReq=Bytes.toLong(rs.getValue(familyName, col_ghReq));
			}
			if (rs.getValue(familyName, col_otherReq)!=null) {
				phm.otherReq=Bytes.toLong(rs.getValue(familyName, col_otherReq));
			}
			
			//这里为什么不直接在Scan里面设过滤非本地域的？
			if(regionCode!=null && regionCode.equals(phm.regionName))
				result.add(phm);
		}
		} finally {
			rscanner.close();
		}
		return result;
	}
	/**
	 * Fills the counters of the given object from its row and returns true, or returns false
	 * without touching it when the row is absent; as in list, absent columns are skipped.
	 */
	public static boolean select(HTableInterface table, PicHistoryMeta picHistoryMeta) throws Exception {
		Result result = HBaseUtil.get(table, picHistoryMeta.getRow());
		if(result.isEmpty()) {
			return false;
		}
		byte[] value;
		value = result.getValue(familyName, col_totalCapacity);
		if (value != null) {
			picHistoryMeta.totalCapacity = Bytes.toLong(value);
		}		
		value = result.getValue(familyName, col_usedCapacity);
		if (value != null) {
			picHistoryMeta.usedCapacity = Bytes.toLong(value);
		}
		value = result.getValue(familyName, col_download);
		if (value != null) {
			picHistoryMeta.download = Bytes.toLong(value);
		}
		value = result.getValue(familyName, col_upload);
		if (value != null) {
			picHistoryMeta.upload = Bytes.toLong(value);
		}
		value = result.getValue(familyName, col_ghReq);
		if (value != null) {
			picHistoryMeta.ghReq = Bytes.toLong(value);
		}
		value = result.getValue(familyName, col_otherReq);
		if (value != null) {
			picHistoryMeta.otherReq = Bytes.toLong(value);
		}
		return true;
	}

	/**
	 * Writes all six counters in one Put under the object's row key, replacing earlier values, so
	 * rows written here always carry every column that list and select look for.
	 */
	public static void insert(HTableInterface table, PicHistoryMeta picHistoryMeta) throws IOException {
		Put put = new Put(picHistoryMeta.getRow());
		put.add(familyName, col_totalCapacity, Bytes.toBytes(picHistoryMeta.totalCapacity));
		put.add(familyName, col_usedCapacity, Bytes.toBytes(picHistoryMeta.usedCapacity));
		put.add(familyName, col_upload, Bytes.toBytes(picHistoryMeta.upload));
		put.add(familyName, col_download, Bytes.toBytes(picHistoryMeta.download));
		put.add(familyName, col_ghReq, Bytes.toBytes(picHistoryMeta.ghReq));
		put.add(familyName, col_otherReq, Bytes.toBytes(picHistoryMeta.otherReq));
		HBaseUtil.put(table, put);
	}

	public static void delete(HTableInterface table,PicHistoryMeta picHistoryMeta) throws IOException {
		byte[] row = picHistoryMeta.getRow();
		Delete delete = new Delete(row);
		// Auto-flush is turned off and flushCommits follows the delete, so the delete has been
		// sent when this returns; nothing here turns auto-flush back on for the caller's handle.
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, delete);
		table.flushCommits();
	}

	public static void createTable(Configuration conf) throws IOException {
		HBaseAdmin hbaseAdmin = null;
		try {
			hbaseAdmin = new HBaseAdmin(conf);
			// Creates the table only when missing; the TableExistsException catch below covers
			// another process creating it between this check and the create.
			boolean isExists = hbaseAdmin.tableExists(getTableName());
			if (!isExists) {
				HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
				HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
				desc.setCompactionEnabled(true);

				fyDesc.setCompressionType(Compression.Algorithm.LZO);
				// One version and no kept deleted cells, so overwritten or deleted counters are
				// not returned by later reads.
				fyDesc.setKeepDeletedCells(false);
				fyDesc.setMaxVersions(1);
				desc.addFamily(fyDesc);

				try {
					hbaseAdmin.createTable(desc);
				} catch (TableExistsException e) {
					// ignore
				}
			}
		} finally {
			// The admin is closed whether creation succeeded or threw.
			if (hbaseAdmin != null) {
				hbaseAdmin.close();
			}
		}

	}

	public static void dropTable(Configuration conf) throws IOException {
		HBaseAdmin hbaseAdmin = null;
		try {
			hbaseAdmin = new HBaseAdmin(conf);
			// Dropping a table that does not exist is a no-op.
			if (!hbaseAdmin.tableExists(getTableName())) {
				return;
			}
			// HBase deletes only disabled tables, so the disable must come first.
			hbaseAdmin.disableTable(getTableName());
			hbaseAdmin.deleteTable(getTableName());
		} finally {
			if (hbaseAdmin != null) {
				hbaseAdmin.close();
			}
		}
	}

	/**
	 * Both createTable and dropTable resolve the table through this name.
	 */
	public static String getTableName() {
		return "oos-picHistory";
	}
}
