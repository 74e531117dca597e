/*
 * Records change events as empty-valued cells in family "i", column "c": the row key carries the
 * event data, and the cell timestamp records when it was written. changeEventList scans for cells
 * written at or after a given time and rebuilds each event from its row key and cell timestamp.
 * Because the family has a one-hour TTL and keeps a single version, the table only holds recent
 * events, one per row key.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.IamChangeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeepDeletedCells;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseIamChangeEvent {
	private final static Log log = LogFactory.getLog(HBaseIamChangeEvent.class);

	// 列簇
	public static byte[] fy = Bytes.toBytes("i");
	public static byte[] column = Bytes.toBytes("c");

	public static void changeEventInsert(HTableInterface table,
			IamChangeEvent event) throws IOException {
		// All event details live in the row key and the value is empty; with no explicit
		// timestamp, HBase stamps the cell with the server's write time.
		Put put = new Put(event.getRowKey());
		put.add(fy, column, Bytes.toBytes(""));
		table.put(put);
	}

	public static List<IamChangeEvent> changeEventList(HTableInterface table,
			long minStamp) throws IOException {
		Scan scan = new Scan();
		scan.addFamily(fy);
		// The range includes minStamp and excludes Long.MAX_VALUE, so rows whose cell is older
		// than minStamp are not returned.
		scan.setTimeRange(minStamp, Long.MAX_VALUE);
		scan.setCaching(1000);
		ResultScanner scanner = table.getScanner(scan);
		try {
		Iterator<Result> results = scanner.iterator();
		List<IamChangeEvent> changes = new ArrayList<IamChangeEvent>();
		while (results.hasNext()) {
			Result result = results.next();
			List<Cell> cells = result.listCells();
			// The empty check skips any row that comes back with no cells in range.
			if (cells != null && cells.size() != 0) {
				IamChangeEvent event = new IamChangeEvent();
				// The row has one column and one version, so the first cell's timestamp is the
				// event time.
				event.timestamp = cells.get(0).getTimestamp();
				event.parseRowKey(result.getRow());
				changes.add(event);
			}
		}
		return changes;
		} finally {
			scanner.close();
		}
	}

	public static void createTable(HBaseAdmin globalHbaseAdmin)
			throws IOException {
		HTableDescriptor desc = new HTableDescriptor(
				TableName.valueOf(getTableName()));
		desc.setCompactionEnabled(true);
		HColumnDescriptor csfyDesc = new HColumnDescriptor(fy);
		csfyDesc.setCompressionType(Compression.Algorithm.LZO);
		csfyDesc.setKeepDeletedCells(KeepDeletedCells.FALSE);
		// Inserting the same row key again keeps only the newest timestamp.
		csfyDesc.setMaxVersions(1);
		// Cells expire 3600 seconds after their timestamp, so events older than one hour disappear
		// whatever minStamp is passed.
		csfyDesc.setTimeToLive(3600);
		desc.addFamily(csfyDesc);
		try {
			globalHbaseAdmin.createTable(desc);
			// An existing table is kept and only logged, not dropped and rebuilt.
			log.info("create table: " + getTableName() + " success.");
		} catch (TableExistsException e) {
			// Ignore this exception
			log.info("create table, table: " + getTableName()
					+ " already exists.");
		}
	}

	public static String getTableName() {
		return "iam-changeEvent";
	}
}
