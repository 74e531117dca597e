/*
 * Keeps one disker-mode string per host in a region-specific HBase table, with the host name as
 * row key and the value in family "fy", column "v". put overwrites the value, get returns the
 * newest value or null for an unknown host, and delete removes the row. createTable rebuilds the
 * table from scratch, so it must run before the other methods and wipes every stored mode if
 * called again.
 */
package cn.synoza.oos.hbase;

import cn.synoza.common.conf.DataRegion;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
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
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseDiskerMode {

	/**
	 * The region name is read once when the class loads, which fixes the table name for the life
	 * of the process.
	 */
	private static String tableName = "disker-mode-" + DataRegion.getRegion().getName();
	private static byte[] familyName = Bytes.toBytes("fy");
	private static byte[] columnName = Bytes.toBytes("v");

	public static void put(HTableInterface table, String host, String diskerMode) throws IOException {
		Put put = new Put(Bytes.toBytes(host));
		put.add(familyName, columnName, Bytes.toBytes(diskerMode));
		table.put(put);
	}

	public static String get(HTableInterface table, String host) throws IOException {
		Get get = new Get(Bytes.toBytes(host));
		Result result = table.get(get);
		if (result.isEmpty()) {
			return null;
		}
		// The family keeps up to 100 versions, but a plain Get returns only the newest one.
		return Bytes.toString(result.getValue(familyName, columnName));
	}

	public static void delete(HTableInterface table, String host) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(host));
		table.delete(delete);
	}

	public static String getTableName() {
		return tableName;
	}

	public static void createTable(Configuration conf) throws IOException {
		// 创建disker-mode表
		HBaseAdmin hbaseAdmin = null;
		try {
			hbaseAdmin = new HBaseAdmin(conf);
			// An existing table is disabled and then dropped, because HBase only deletes disabled
			// tables; all its rows are lost.
			boolean exists = hbaseAdmin.tableExists(tableName);
			if (exists) {
				hbaseAdmin.disableTable(tableName);
				hbaseAdmin.deleteTable(tableName);
			}
			HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(tableName));
			// 列族
			HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
			// 开启表压缩功能
			desc.setCompactionEnabled(true);
			// 设置列族的压缩方式
			fyDesc.setCompressionType(Compression.Algorithm.LZO);
			// delete的时候直接将数据删除
			fyDesc.setKeepDeletedCells(false);
			// 数据保留100个版本
			fyDesc.setMaxVersions(100);
			desc.addFamily(fyDesc);
			// A TableExistsException at this point is ignored, leaving whatever table now exists.
			try {
				hbaseAdmin.createTable(desc);
			} catch (TableExistsException e) {
			}
		} finally {
			// The admin opened here is closed on every path, including failures during the drop or
			// the create.
			if (hbaseAdmin != null) {
				hbaseAdmin.close();
			}
		}
	}
}
