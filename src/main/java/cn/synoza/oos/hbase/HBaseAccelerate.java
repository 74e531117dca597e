/*
 * Saves and loads AccelerateMeta records in the HBase table oos-accelerate, one serialized value
 * per row in family sk, qualifier v. insert writes the value under the row the record's getRow()
 * gives, while select looks a row up by the MD5 digest of a bucket name and parses its single
 * cell. createTable prepares the table and can be called more than once.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.AccelerateMeta;

import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseAccelerate {
	private static byte[] familyName = Bytes.toBytes("sk");
	private static byte[] columnName = Bytes.toBytes("v");
	
	/**
	 * Overwrites any value already in the row; no existence check is made.
	 */
	public static void insert(HTableInterface table, AccelerateMeta accelerateMeta) throws IOException{
		byte[] data = accelerateMeta .write();
		Put put1 = new Put(accelerateMeta .getRow());
		put1.add(familyName, columnName, data);
		table.put(put1);
	}

	public static AccelerateMeta select(HTableInterface table,String bucketName) throws IOException{
		// rows are keyed by the MD5 digest of the bucket name
		Result result = HBaseUtil.get(table, MD5Hash.digest(bucketName).toString().getBytes());
		// A missing row yields null rather than an empty record.
		if(result.isEmpty()) return null;
		List<Cell> cells = result.listCells();
        assert cells.size() == 1;
        // The bucket name comes from the argument and the other two constructor values start null;
        // readFields then fills the record from the stored bytes.
        AccelerateMeta accelerateMeta=new AccelerateMeta(bucketName, null, null);
        accelerateMeta.readFields(CellUtil.cloneValue(cells.get(0)));
		return accelerateMeta;
	}
	
	public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
		HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
		desc.setCompactionEnabled(true);
		fyDesc.setCompressionType(Compression.Algorithm.LZO);
		fyDesc.setKeepDeletedCells(false);
		fyDesc.setMaxVersions(1);
		desc.addFamily(fyDesc);
		// An existing table is left as it is, so repeated setup calls succeed.
		try {
			globalHbaseAdmin.createTable(desc);
		} catch (TableExistsException ex) {
		}
	}

	static String getTableName() {
		return "oos-accelerate";
	}
}
