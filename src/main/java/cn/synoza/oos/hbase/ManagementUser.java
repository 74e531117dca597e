/*
 * Keeps management console users in one HBase table, one row per user name, whose single cell
 * holds the user serialized to JSON. put writes that JSON, get reads it back into the userName and
 * pwd fields, and delete removes the row. init first creates the table if needed. It then stores
 * an admin user whose password is the MD5 hex digest of the configured admin password, but only
 * when no admin row exists yet.
 */
package cn.synoza.oos.hbase;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.conf.OOSConfig;

import common.util.JsonUtils;
import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementUser {

	private String userName;
	private String pwd;

	public static void init() throws Exception {
		Configuration conf = GlobalHHZConfig.getConfig();
		createTable(conf);
		HConnection conn = HBaseConnectionManager.createConnection(conf);
		try (HTableInterface table = conn.getTable(tableName)) {
			ManagementUser user = new ManagementUser("admin", MD5Hash.digest(OOSConfig.getString("management.adminPassword", null)).toString());
			// get fills this object from a stored row, and a found row is never replaced, so init
			// does not change a stored admin's password.
			if (!user.get(table)) {
				user.put(table);
			}
		}
	}

	public ManagementUser(String userName, String pwd) {
		this.userName = userName;
		this.pwd = pwd;
	}

	public ManagementUser(String userName) {
		this.userName = userName;
	}

	private static String tableName = "oos-managementUser";
	private static byte[] familyName = Bytes.toBytes("fy");
	private static byte[] columnName = Bytes.toBytes("v");

	public void put(HTableInterface table) throws IOException {
		Put put = new Put(getRowKey());
		put.add(familyName, columnName, getValue());
		table.put(put);
	}

	private byte[] getValue() {
		// Serializes the whole object through JsonUtils. readFields reads back only the userName
		// and pwd keys.
		return Bytes.toBytes(JsonUtils.toJson(ManagementUser.this));
	}

	private byte[] getRowKey() {
		return Bytes.toBytes(userName);
	}

	public boolean get(HTableInterface table) throws IOException {
		Get get = new Get(getRowKey());
		get.addColumn(familyName, columnName);
		Result rs = table.get(get);
		List<Cell> cells = rs.listCells();
		// A missing row gives no cells and returns false, leaving the fields as they were.
		if (cells == null || cells.isEmpty()) {
			return false;
		}
		// The family keeps one version and only one column is requested, so at most one cell comes
		// back.
		assert (cells.size() == 1);
		for (Cell cell : cells) {
			readFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
		}
		return true;
	}

	private void readFields(byte[] data, int offset, int length) throws IOException {
		try {
			if (data == null)
				return;
			JSONObject jo = new JSONObject(Bytes.toString(data, offset, length));
			// Keys absent from the JSON leave the matching field unchanged. Malformed JSON
			// surfaces as IOException.
			if (jo.has("userName"))
				userName = jo.getString("userName");
			if (jo.has("pwd"))
				pwd = jo.getString("pwd");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public void delete(HTableInterface table) throws IOException {
		Delete delete = new Delete(getRowKey());
		table.delete(delete);
	}

	public static String getTableName() {
		return tableName;
	}

	public String getPwd() {
		return pwd;
	}

	public static void createTable(Configuration conf) throws IOException {
		HBaseAdmin hbaseAdmin = null;

		try {
			hbaseAdmin = new HBaseAdmin(conf);
			// The check skips building the descriptor when the table exists. The catch below still
			// covers another process creating the table between the check and createTable.
			boolean isExists = hbaseAdmin.tableExists(tableName);
			if (!isExists) {
				HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(tableName));
				HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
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
			// The admin client is closed even when the check or creation throws.
			if (hbaseAdmin != null) {
				hbaseAdmin.close();
			}
		}
	}

}
