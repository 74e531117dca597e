/*
 * Keeps RoleMeta records in the oos-role table, one row per role with the serialized record in
 * sk:v. insert and delete flush at once on the caller's table handle, and select and selectAll
 * fill RoleMeta objects through the private get helper. createTable and dropTable set up and
 * remove the table.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.RoleMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class HBaseRole {

	private static byte[] familyName = Bytes.toBytes("sk");
	private static byte[] columnName = Bytes.toBytes("v");

	public static void insert(HTableInterface table, RoleMeta roleMeta) throws IOException {
		Put put = new Put(roleMeta.getRow());
		put.add(familyName, columnName, roleMeta.write());
		// Auto-flush is switched off and flushCommits follows the put, so the role has been sent
		// before this returns.
		table.setAutoFlush(false, true);
		HBaseUtil.put(table, put);
		table.flushCommits();
	}

	public static void delete(HTableInterface table, RoleMeta roleMeta) throws IOException {
		byte[] row = roleMeta.getRow();
		Delete delete = new Delete(row);
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, delete);
		table.flushCommits();
	}

	/**
	 * Loads the sk:v value into the given object and returns that same object, so selectAll can
	 * fill and collect in one step.
	 */
	private static RoleMeta get(RoleMeta roleMeta, Result result) throws IOException {
		roleMeta.read(result.getValue(familyName, columnName));
		return roleMeta;
	}

	/**
	 * Row keys must be decimal role ids: each key text is parsed with Long.parseLong to build the
	 * RoleMeta, and a key that is not a number throws NumberFormatException and ends the whole
	 * call.
	 */
	public static List<RoleMeta> selectAll(HTableInterface table) throws Exception {
		List<RoleMeta> tags = new ArrayList<RoleMeta>();
		Result[] results = HBaseUtil.scan(table, null, null, null, familyName, 1000, 1000, 1);
		for (Result result : results) {
			long id = Long.parseLong(Bytes.toString(result.getRow()));
			RoleMeta roleMeta = new RoleMeta(id);
			tags.add(get(roleMeta, result));
		}
		return tags;
	}

	/**
	 * Returns false without changing roleMeta when no row exists for it.
	 */
	public static boolean select(HTableInterface table, RoleMeta roleMeta) throws IOException {
		Result result = HBaseUtil.get(table, roleMeta.getRow());
		if (result.isEmpty()) {
			return false;
		}
		get(roleMeta, result);
		return true;
	}

	public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
		HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
		desc.setCompactionEnabled(true);
		fyDesc.setCompressionType(Compression.Algorithm.LZO);
		fyDesc.setKeepDeletedCells(false);
		fyDesc.setMaxVersions(1);
		desc.addFamily(fyDesc);
		// TableExistsException is treated as success, so calling this on an existing table does
		// nothing; the admin stays open for its owner.
		try {
			globalHbaseAdmin.createTable(desc);
		} catch (TableExistsException e) {
			// ignore
		}
	}

	static String getTableName() {
		return "oos-role";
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

}
