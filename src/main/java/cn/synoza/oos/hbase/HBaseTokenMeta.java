/*
 * Keeps TokenMeta records in the oos-stsToken table, one row per token with its serialized form in
 * sts:v. insert flushes at once, select fills a TokenMeta from its row and reports whether one was
 * found, and delete removes the row. Cells also expire through the family's time-to-live, so
 * stored tokens disappear without any delete call.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.TokenMeta;

import java.io.IOException;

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
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseTokenMeta {
	private static byte[] familyName = Bytes.toBytes("sts");
	private static byte[] columnName = Bytes.toBytes("v");

	public static void insert(HTableInterface table, TokenMeta tokenMeta)
			throws IOException {
		byte[] data = tokenMeta.write();
		Put put = new Put(tokenMeta.getRow());
		put.add(familyName, columnName, data);
		// Auto-flush off plus the flushCommits after the put means the token has been sent when
		// this returns.
		table.setAutoFlush(false, true);
		HBaseUtil.put(table, put);
		table.flushCommits();
	}

	public static boolean select(HTableInterface table, TokenMeta tokenMeta)
			throws IOException {
		Result result = HBaseUtil.get(table, tokenMeta.getRow());
		if (result.isEmpty()) {
			// Also false once the token's cell has outlived the family time-to-live, since expired
			// cells are no longer returned.
			return false;
		}
		tokenMeta.readFields(result.getValue(familyName, columnName));
		return true;
	}

	public static void delete(HTableInterface table, TokenMeta tokenMeta)
			throws IOException {
		Delete delete = new Delete(tokenMeta.getRow());
		HBaseUtil.delete(table, delete);
	}

	public static void createTable(HBaseAdmin globalHbaseAdmin)
			throws IOException {
		HTableDescriptor desc = new HTableDescriptor(
				TableName.valueOf(getTableName()));
		HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
		desc.setCompactionEnabled(true);
		fyDesc.setCompressionType(Compression.Algorithm.LZO);
		fyDesc.setKeepDeletedCells(false);
		fyDesc.setMaxVersions(1);
		// 2 * 24 * 60 * 60 = 172800 seconds; a cell older than this is no longer returned by
		// reads.
		fyDesc.setTimeToLive(2 * 24 * 60 * 60);// 保留两天
		desc.addFamily(fyDesc);
		// TableExistsException is ignored, so an existing table is left with whatever settings it
		// already has.
		try {
			globalHbaseAdmin.createTable(desc);
		} catch (TableExistsException e) {
			// ignore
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

	public static String getTableName() {
		return "oos-stsToken";
	}
	
}
