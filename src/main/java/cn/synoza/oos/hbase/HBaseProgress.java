/*
 * Persists LifecycleProgress records in the oos-lifecycleProgress table: write serializes each
 * record into the single cell sk:v under its own row key, and readFields loads it back. Besides
 * single-row insert, select and delete, list returns records whose keys start with a status
 * prefix, putAndDelete moves a record to a new key, and checkAndPut updates conditionally.
 * createTable uses an HBaseAdmin owned by the caller and leaves it open.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.LifecycleProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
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

public class HBaseProgress {
	private static byte[] familyName = Bytes.toBytes("sk");
	private static byte[] columnName = Bytes.toBytes("v");

	public static void insert(HTableInterface table, LifecycleProgress progress) throws IOException {
		byte[] data = progress.write();
		Put put = new Put(progress.getRow());
		put.add(familyName, columnName, data);
		// flushCommits right after the put sends the buffered write before returning; auto-flush
		// stays off on the handle afterwards.
		table.setAutoFlush(false, true);
		HBaseUtil.put(table, put);
		table.flushCommits();
	}

	public static boolean select(HTableInterface table, LifecycleProgress progress) throws IOException {
		Result result = HBaseUtil.get(table, progress.getRow());
		if (result.isEmpty()) {
			return false;
		}
		List<Cell> cells = result.listCells();
		// Checked only when assertions are enabled; otherwise the first cell is used even if more
		// exist.
		assert cells.size() == 1;
		progress.readFields(CellUtil.cloneValue(cells.get(0)));
		return true;
	}

	public static List<LifecycleProgress> list(HTableInterface htable, String status, String bucketName, int n,
			boolean reversed) throws IOException {
		List<LifecycleProgress> list = new ArrayList<LifecycleProgress>();
		Scan scan = new Scan();

		if (bucketName != null) {
			if (!reversed) {

				scan.setStartRow(Bytes.toBytes(status + "|" + bucketName));
				scan.setStopRow(Bytes.toBytes(status + "|" + '\uFFFF'));

			} else {

				// A reversed scan starts at the larger key and stops at the smaller, so the bounds
				// are swapped compared with the forward case.
				scan.setStartRow(Bytes.toBytes(status + "|" + bucketName + "|" + '\uFFFF'));
				scan.setStopRow(Bytes.toBytes(status + "|" + bucketName + "|"));
			}
		} else {
			if (!reversed) {
				scan.setStartRow(Bytes.toBytes(status + "|"));
				scan.setStopRow(Bytes.toBytes(status + "|" + '\uFFFF'));
			} else {
				scan.setStartRow(Bytes.toBytes(status + "|" + '\uFFFF'));
				scan.setStopRow(Bytes.toBytes(status + "|"));
			}
		}
		scan.setReversed(reversed);
		// Caching is capped at 10000 rows per fetch and a negative n means 10000. Example: n =
		// 20000 gives caching 10000, while next below still asks for up to 20000 rows.
		scan.setCaching(n < 0 || n > 10000 ? 10000 : n);

		ResultScanner rscanner = htable.getScanner(scan);
		try {
			// A single call returns at most this many rows and the scanner is not read further, so
			// n acts as a page size.
			Result[] results = rscanner.next(n < 0 ? 10000 : n);

			for (Result rs : results) {
				// The empty-key placeholder is filled entirely by readFields from the stored
				// value.
				LifecycleProgress LifecycleProgress = new LifecycleProgress("");
				LifecycleProgress.readFields(rs.getValue(familyName, columnName));
				list.add(LifecycleProgress);
			}
		} finally {
			rscanner.close();
		}
		return list;
	}

	/**
	 * Writes toPut and then deletes every sk cell of toDelete's row as two separate calls, so a
	 * failure between them leaves both rows present rather than neither.
	 */
	public static void putAndDelete(HTableInterface table, LifecycleProgress toPut, LifecycleProgress toDelete)
			throws IOException {
		Put put = new Put(toPut.getRow());
		put.add(familyName, columnName, toPut.write());

		Delete delete = new Delete(toDelete.getRow());
		delete.deleteFamily(familyName);

		table.put(put);
		table.delete(delete);
	}

	public static boolean checkAndPut(HTableInterface table, LifecycleProgress oldProgress, LifecycleProgress progress)
			throws IOException {
		byte[] row = progress.getRow();
		// A null old progress becomes a null expected value; the result is whatever
		// HBaseUtil.checkAndPut reports after comparing against the stored sk:v bytes.
		byte[] oldValue = oldProgress == null ? null : oldProgress.write();
		byte[] value = progress.write();

		return HBaseUtil.checkAndPut(table, row, familyName, columnName, oldValue, value, -1);
	}

	public static void delete(HTableInterface table, LifecycleProgress progress) throws IOException {
		byte[] row = progress.getRow();
		Delete delete = new Delete(row);
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, delete);
		table.flushCommits();
	}

	/**
	 * Creates without an existence check and treats TableExistsException as success, so repeat
	 * calls are harmless; the admin belongs to the caller and is not closed.
	 */
	public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
		HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);

		desc.setCompactionEnabled(true);

		fyDesc.setCompressionType(Compression.Algorithm.LZO);
		fyDesc.setKeepDeletedCells(false);
		fyDesc.setMaxVersions(1);
		desc.addFamily(fyDesc);

		try {
			globalHbaseAdmin.createTable(desc);
		} catch (TableExistsException e) {
			// ignore
		}
	}

	static String getTableName() {
		return "oos-lifecycleProgress";
	}

}
