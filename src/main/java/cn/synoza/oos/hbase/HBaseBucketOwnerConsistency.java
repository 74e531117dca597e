/*
 * Stores BucketOwnerConsistencyMeta records in the HBase table oos-bucketOwnerConsistency, one
 * serialized value per row from getRow(), in family sk, qualifier v. insert goes through
 * HBaseUtil.checkAndPut with a null expected value, select parses the row's single cell, and
 * delete removes the whole row. Unlike the other tables, createTable takes a Configuration and
 * opens and closes its own HBaseAdmin.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseBucketOwnerConsistency {
	private static byte[] familyName = Bytes.toBytes("sk");
	private static byte[] columnName = Bytes.toBytes("v");

	public static boolean insert(HTableInterface table, BucketOwnerConsistencyMeta bucketOwnerConsistency) throws IOException {
		byte[] data = bucketOwnerConsistency.write();
		// Returns the boolean from HBaseUtil.checkAndPut, with null passed in the expected-value
		// position.
		return HBaseUtil.checkAndPut(table, bucketOwnerConsistency.getRow(), familyName, columnName, null, data, -1L);
	}

	public static boolean select(HTableInterface table, BucketOwnerConsistencyMeta bucketOwnerConsistency) throws IOException {
		Result result = HBaseUtil.get(table, bucketOwnerConsistency.getRow());
		// An absent row returns false and leaves the record untouched.
		if (result.isEmpty()) {
			return false;
		}
		List<Cell> cells = result.listCells();
		assert cells.size() == 1;
		bucketOwnerConsistency.readFields(CellUtil.cloneValue(cells.get(0)));
		return true;
	}

	public static void delete(HTableInterface table, BucketOwnerConsistencyMeta bucketOwnerConsistency) throws IOException {
		byte[] row = bucketOwnerConsistency.getRow();
		Delete delete = new Delete(row);
		// The delete is buffered with auto-flush off and pushed by flushCommits before returning.
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, delete);
		table.flushCommits();
	}

	public static void createTable(Configuration conf) throws IOException {
		HBaseAdmin hbaseAdmin = null;
		try {
			hbaseAdmin = new HBaseAdmin(conf);
			// The check skips building the descriptor when the table exists; the catch below still
			// covers a table that another caller creates between the check and createTable.
			boolean isExists = hbaseAdmin.tableExists(getTableName());
			if(!isExists) {
				HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
				HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
				desc.setCompactionEnabled(true);
				fyDesc.setCompressionType(Compression.Algorithm.LZO);
				fyDesc.setKeepDeletedCells(false);
				fyDesc.setMaxVersions(1);
				desc.addFamily(fyDesc);
				try {
					hbaseAdmin.createTable(desc);
				} catch (TableExistsException ex) {
				}
			}
		} finally {
			// The admin connection is closed whether or not creation succeeded.
			if(hbaseAdmin != null) {
				hbaseAdmin.close();
			}
		}
	}

	static String getTableName() {
		return "oos-bucketOwnerConsistency";
	}
}
