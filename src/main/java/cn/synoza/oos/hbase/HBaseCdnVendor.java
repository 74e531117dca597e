/*
 * Stores CDN vendor metadata in an HBase table with a single family "sk" and column "v". Each row
 * holds the bytes produced by CdnVendorMeta.write and is read back with readFields. insert and
 * delete take the row key from the meta object, while select builds the key itself as the hex MD5
 * of the vendor name, so both must give the same bytes for a lookup to find an inserted vendor.
 * list decodes every row found by a family scan.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.CdnVendorMeta;

import org.apache.hadoop.io.MD5Hash;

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
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseCdnVendor {

	private static byte[] familyName = Bytes.toBytes("sk");
	private static byte[] columnName = Bytes.toBytes("v");
	
	public static void insert(HTableInterface table, CdnVendorMeta vendorMeta) throws IOException {
		byte[] data = vendorMeta.write();
		Put put1 = new Put(vendorMeta.getRow());
		put1.add(familyName, columnName, data);
		table.put(put1);
	}
	
	public static CdnVendorMeta select(HTableInterface table, String vendorName) throws IOException {
		// The row key is the hex text of the MD5 digest of the name, so a vendor name of any
		// length maps to a key of fixed length.
		Result result = HBaseUtil.get(table, MD5Hash.digest(vendorName).toString().getBytes());
		if (result.isEmpty()) {
			return null;
		}
		List<Cell> cells = result.listCells();
		// With one family, one column and one kept version, a vendor row holds a single cell; the
		// assert is only checked when the JVM runs with assertions enabled.
		assert cells.size() == 1;
		// The meta is seeded with the name here because the row key is a digest and cannot give
		// the name back.
		CdnVendorMeta vendorMeta = new CdnVendorMeta(vendorName, null);
		vendorMeta.readFields(CellUtil.cloneValue(cells.get(0)));
		return vendorMeta;
	}
	
	public static List<CdnVendorMeta> list(HTableInterface table) throws IOException {
		Result[] results = HBaseUtil.scan(table, null, null, null, familyName, 1000,1000);
		// The list is created only on the first row, so an empty table makes this method return
		// null rather than an empty list, and callers must check for null.
		ArrayList<CdnVendorMeta> VendorList = null;
		for (Result result : results) {
			CdnVendorMeta vendorMeta = new CdnVendorMeta();
			vendorMeta.readFields(result.getValue(familyName, columnName));
			if (null == VendorList) {
				VendorList = new ArrayList<CdnVendorMeta>();
			}
			VendorList.add(vendorMeta);
		}
		return VendorList;
	}
	
	public static void delete(HTableInterface table, CdnVendorMeta vendorMeta) throws IOException {
		byte[] row = vendorMeta.getRow();
		Delete delete = new Delete(row);
		// Auto-flush is turned off so the delete is buffered, and flushCommits then sends it
		// before the method returns; the second argument clears the buffer if the flush fails.
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, delete);
		table.flushCommits();
	}
	
	public static void delete(HTableInterface table, String vendorName) throws IOException {
		delete(table, new CdnVendorMeta(vendorName, null));
	}
	
	public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
		// 创建表
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
		// 列族
		HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
		// 开启表压缩功能
		desc.setCompactionEnabled(true);
		// 设置列族的压缩方式
		fyDesc.setCompressionType(Compression.Algorithm.LZO);
		// delete的时候直接将数据删除
		fyDesc.setKeepDeletedCells(false);
		// Only the latest value is kept per cell, and an existing table is left as it is because
		// TableExistsException is ignored.
		fyDesc.setMaxVersions(1);
		desc.addFamily(fyDesc);
		try {
			globalHbaseAdmin.createTable(desc);
		} catch (TableExistsException e){}
	}
	
	static String getTableName() {
		return "oos-cdnVendor";
	}
	
}
