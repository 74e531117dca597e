/*
 * Stores access-key records (AkSkMeta) in the HBase table oos-aksk, serialized into family sk.
 * Every key has a row named by its access key, holding the value in qualifier v; root keys that
 * are not built in also get a second, owner-side row from getRow(), whose qualifier comes from
 * getColumn(). Lookups by access key read the first kind of row, while per-owner listings and
 * counts scan the range of rows that start with the owner id and a slash. insert, update and
 * delete keep both rows in step, but never in one atomic write across the two rows.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.AkSkMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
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
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseAkSk {
	private static byte[] familyName = Bytes.toBytes("sk");
	private static byte[] columnName = Bytes.toBytes("v");

	public static boolean insert(HTableInterface table, AkSkMeta aksk) throws IOException {
		// Stamps the caller's object with the current time before it is serialized, replacing any
		// earlier createDate.
		aksk.createDate = System.currentTimeMillis();
		byte[] data = aksk.write();
		Put akPut = new Put(Bytes.toBytes(aksk.accessKey));
		akPut.add(familyName, columnName, data);
		// A null expected value lets the put through only when the row has no sk:v cell yet, so an
		// access key that already exists returns false and nothing is written, including the
		// owner-side row.
		boolean success = table.checkAndPut(Bytes.toBytes(aksk.accessKey), familyName, columnName, null, akPut);
		if (!success) {
			return false;
		}
		// The owner-side row is written only after the access-key row was claimed, as a separate
		// put.
		if (aksk.isRoot == 1 && aksk.builtIn == 0) {
			Put ownerAkPut = new Put(aksk.getRow());
			ownerAkPut.add(familyName, aksk.getColumn(), data);
			HBaseUtil.put(table, ownerAkPut);
		}
		return true;
	}

	public static List<AkSkMeta> selectAll(HTableInterface table, long ownerId, String marker, int maxItems)
			throws IOException {
		// A null marker becomes empty, so the scan starts at the owner's first row.
		marker = marker == null ? "" : marker;
		byte[] startRow = Bytes.toBytes(ownerId + "/" + marker);
		// Bytes.toBytes encodes U+FFFF as UTF-8 bytes that sort after ordinary key text, and the
		// stop row is exclusive; for owner 42 and marker abc the range runs from 42/abc up to 42/
		// followed by that character.
		byte[] stopRow = Bytes.toBytes(ownerId + "/" + (char) 65535);
		List<AkSkMeta> aksks = new ArrayList<AkSkMeta>();
		Result[] results = HBaseUtil.scan(table, null, startRow, stopRow, familyName, maxItems, maxItems,
				1);
		for (Result result : results) {
			CellScanner scanner = result.cellScanner();
			// Only the first cell of each row is parsed; a row with no cells adds nothing.
			if(scanner.advance()){
				Cell cell = scanner.current();
				AkSkMeta accessKey = new AkSkMeta(ownerId);
				accessKey.readFields(CellUtil.cloneValue(cell));
				aksks.add(accessKey);
			}
		}
		return aksks;
	}

	public static boolean select(HTableInterface table, AkSkMeta aksk) throws IOException {
		Result result = HBaseUtil.get(table, Bytes.toBytes(aksk.accessKey));
		if (result.isEmpty()) {
			return false;
		}
		aksk.readFields(result.getValue(familyName, columnName));
		return true;
	}

	/**
	 * Counts the owner's rows by pulling them 100 at a time and stopping once the total reaches
	 * num or a batch comes back empty, so the count grows in whole batches: with num 150 and 250
	 * matching rows, the reads give 100 then 200, and 200 is returned.
	 */
	public static int selectPrimayKeyCount(HTableInterface table, AkSkMeta aksk, int num) throws IOException {
		byte[] startRow = Bytes.toBytes(aksk.ownerId + "/");
		byte[] stopRow = Bytes.toBytes(aksk.ownerId + "/" + (char) 65535);
		// These fields are set on the caller's object before getColumn() is read for the scan, and
		// they stay changed after the call.
		aksk.isPrimary = 1;
		aksk.status = 1;
		ResultScanner scanner = HBaseUtil.getScanner(table, null, startRow, stopRow, familyName, aksk.getColumn(), 100,
				num, 1);
		try {
			Result[] results = scanner.next(100);
			int n = results.length;
			while (results.length != 0 && n < num) {
				results = scanner.next(100);
				n += results.length;
			}
			return n;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
	}

	public static boolean selectOnePrimaryKeyByOwnerId(HTableInterface table, AkSkMeta aksk) throws IOException {
		byte[] startRow = Bytes.toBytes(aksk.ownerId + "/");
		byte[] stopRow = Bytes.toBytes(aksk.ownerId + "/" + (char) 65535);
		aksk.isPrimary = 1;
		aksk.status = 1;
		Result[] results = HBaseUtil.scan(table, null, startRow, stopRow, familyName, aksk.getColumn(), 1, 1,
				1);
		// No match returns false, with isPrimary and status already set to 1 on aksk.
		if (results == null || results.length == 0) {
			return false;
		}
		assert results.length == 1;
		// Only the first cell of the first row is read into aksk.
		aksk.readFields(CellUtil.cloneValue(results[0].listCells().get(0)));
		return true;
	}

	public static void update(HTableInterface table, AkSkMeta aksk) throws IOException {
		byte[] data = aksk.write();
		// Only keys that insert gave an owner-keyed index row have one to refresh.
		if (aksk.isRoot == 1 && aksk.builtIn == 0) {
			byte[] row = aksk.getRow();
			Result result = HBaseUtil.get(table, row);
			List<Cell> cells = result.listCells();
			assert cells.size() == 1;
			// The qualifier now stored in the owner-side row, which can differ from the one
			// getColumn() gives after the record changed.
			byte[] column = CellUtil.cloneQualifier(cells.get(0));
			Put put = new Put(row);
			put.add(familyName, aksk.getColumn(), data);
			// Same qualifier: a plain overwrite of the cell is enough.
			if (Bytes.compareTo(column, aksk.getColumn()) == 0) {
				HBaseUtil.put(table, put);
			} else {
				// Different qualifier: the old cell is deleted and the new one added in one row
				// mutation, so the row never holds both cells or neither.
				RowMutations mutation = new RowMutations(row);
				Delete delete = new Delete(row);
				delete.deleteColumn(familyName, column);

				mutation.add(delete);
				mutation.add(put);
				HBaseUtil.mutateRow(table, mutation);
			}
		}
		// The access-key row is rewritten for every key, root or not.
		byte[] row = Bytes.toBytes(aksk.accessKey);
		Put put = new Put(row);
		put.add(familyName, columnName, data);
		HBaseUtil.put(table, put);
	}

	public static void delete(HTableInterface table, AkSkMeta aksk) throws IOException {
		List<Delete> deletes = new ArrayList<Delete>();
		Delete akDelete = new Delete(Bytes.toBytes(aksk.accessKey));
		deletes.add(akDelete);
		// The owner-side row is removed for any root key, whatever builtIn holds.
		if (aksk.isRoot == 1) {
			Delete rootAkDelete = new Delete(aksk.getRow());
			deletes.add(rootAkDelete);
		}
		HBaseUtil.delete(table, deletes);
	}

	public static List<AkSkMeta> list(HTableInterface table, List<String> keys) throws IOException {
		if (keys == null || keys.size() == 0) {
			return Collections.emptyList();
		}

		List<AkSkMeta> accessKeys = new ArrayList<AkSkMeta>();
		List<Get> gets = new ArrayList<Get>();
		for (String key : keys) {
			gets.add(new Get(Bytes.toBytes(key)));

		}
		// One batched get; results come back in the order of keys, so the returned list lines up
		// with the input.
		Result[] results = table.get(gets);
		for (Result result : results) {
			// Each record is built with the no-argument constructor and filled from its row's sk:v
			// cell.
			AkSkMeta accessKey = new AkSkMeta();
			accessKey.readFields(result.getValue(familyName, columnName));
			accessKeys.add(accessKey);
		}
		return accessKeys;
	}

	/**
	 * Same layout as the other tables here: LZO compression, one version per cell, and an existing
	 * table is ignored.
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
		} catch (TableExistsException ex) {
		}
	}

	static String getTableName() {
		return "oos-aksk";
	}
}
