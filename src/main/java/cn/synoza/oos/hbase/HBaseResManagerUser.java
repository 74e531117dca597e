/*
 * Stores ResManagerUser entries in the res-manager-user table, one row per user from buildRow,
 * with the serialized user in the single cell fy:v. insert, select and delete each work on one row
 * through HBaseUtil, and list rebuilds users from a scan of that column. createTable sets up the
 * table with its own HBaseAdmin.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.ResManagerUser;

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

public class HBaseResManagerUser {
	private static String tableName = "res-manager-user";
	private static byte[] family = Bytes.toBytes("fy");
	private static byte[] column = Bytes.toBytes("v");

	public static String getTableName() {
		return tableName;
	}

	public static void insert(HTableInterface table, ResManagerUser user)
			throws IOException {
		byte[] value = user.getValue();
		Put put = new Put(user.buildRow());
		put.add(family, column, value);
		HBaseUtil.put(table, put);
	}

	/**
	 * Returns false and leaves the user unchanged when its row is absent; otherwise readFields
	 * loads the stored value.
	 */
	public static boolean select(HTableInterface table, ResManagerUser user)
			throws IOException {
		Result result = HBaseUtil.get(table, user.buildRow());
		if (result.isEmpty()) {
			return false;
		}
		byte[] value = result.getValue(family, column);
		user.readFields(value);
		return true;
	}

	public static void delete(HTableInterface table, ResManagerUser user)
			throws IOException {
		Delete delete = new Delete(user.buildRow());
		HBaseUtil.delete(table, delete);
	}

	/**
	 * Each listed user's name comes from the row key text and its fields from fy:v; only rows
	 * returned by the HBaseUtil scan appear.
	 */
	public static List<ResManagerUser> list(HTableInterface table)
			throws IOException {
		List<ResManagerUser> userList = new ArrayList<ResManagerUser>();
		Result[] results = HBaseUtil.scan(table, family, column, 1000);
		for (Result result : results) {
			String userName = Bytes.toString(result.getRow());
			ResManagerUser user = new ResManagerUser(userName);
			byte[] value = result.getValue(family, column);
			user.readFields(value);
			userList.add(user);
		}
		return userList;
	}

	/**
	 * Creates the table only if missing, ignores TableExistsException from a concurrent creator
	 * and closes its admin in every case. Unlike the other tables here, deleted-cell retention is
	 * left at the family default.
	 */
	public static void createTable(Configuration conf) throws IOException {
		HBaseAdmin hbaseAdmin = null;
		try {
			hbaseAdmin = new HBaseAdmin(conf);
			boolean exists = hbaseAdmin.tableExists(tableName);
			if (!exists) {
				HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(tableName));
				HColumnDescriptor fyDesc = new HColumnDescriptor(family);

				desc.setCompactionEnabled(true);

				fyDesc.setCompressionType(Compression.Algorithm.LZO);
				fyDesc.setMaxVersions(1);
				desc.addFamily(fyDesc);

				try {
					hbaseAdmin.createTable(desc);
				} catch (TableExistsException e) {
					// ignore
				}
			}
		} finally {
			if (hbaseAdmin != null) {
				hbaseAdmin.close();
			}
		}

	}

}
