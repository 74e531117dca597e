/*
 * Keeps bucket records in the HBase table oos-bucket, writing each bucket twice: under the row
 * from getRow() and under a row named by its id as a decimal string. Both rows carry the same five
 * cells in family sk, the main record plus the meta location, data location, cors and versioning
 * parts. Lookups by id read the id row, per-owner listings scan rows starting with the owner id
 * and a slash, and listAll walks the table keeping only rows without a slash. Writes and deletes
 * touch both rows, buffering on the table with auto-flush off and flushing at the end.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.BucketMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseBucket {
	private static byte[] familyName = Bytes.toBytes("sk");
	private static byte[] columnName = Bytes.toBytes("v");
	private static byte[] metaColumnName = Bytes.toBytes("meta");
	private static byte[] dataColumnName = Bytes.toBytes("data");
	private static byte[] corsColumnName = Bytes.toBytes("cors");
	private static byte[] multiVersionsColumnName = Bytes.toBytes("mv");


	/**
	 * Fills one Put with all five cells; insert and atomicInsert use it for both rows, so the two
	 * rows of a bucket hold identical data.
	 */
	public static void put(Put put, BucketMeta bucketMeta) throws IOException {
		put.add(familyName, columnName, bucketMeta.write());
		put.add(familyName, metaColumnName, bucketMeta.writeMetaLocation());
		put.add(familyName, dataColumnName, bucketMeta.writeDataLocation());
		put.add(familyName, corsColumnName, bucketMeta.writeCors());
		put.add(familyName, multiVersionsColumnName, bucketMeta.writeVersioning());
	}

	public static void insert(HTableInterface table, BucketMeta bucketMeta) throws IOException {
		Put put1 = new Put(bucketMeta.getRow());
		put(put1, bucketMeta);


		Put put2 = new Put(Bytes.toBytes(String.valueOf(bucketMeta.getId())));
		put(put2, bucketMeta);

		List<Put> puts = new ArrayList<Put>();
		puts.add(put1);
		puts.add(put2);
		// With auto-flush off both puts wait in the table's buffer until flushCommits sends them
		// together; they remain two separate row writes.
		table.setAutoFlush(false, true);
		HBaseUtil.put(table, puts);

		table.flushCommits();
	}

	/**
	 * Writes the id row only if it does not exist yet; the owner row
	 * is written only when that succeeds.
	 * */
	public static boolean atomicInsert(HTableInterface table, BucketMeta bucketMeta) throws IOException {
		
		Put put2 = new Put(Bytes.toBytes(String.valueOf(bucketMeta.getId())));
		put(put2, bucketMeta);

		table.setAutoFlush(false, true);
		// A null expected value lets the put through only if the id row has no sk:v cell, so a
		// second insert of the same id returns false and writes nothing.
		boolean res = table.checkAndPut(put2.getRow(), familyName, columnName, null, put2);
		if(res) {
			// Buffered because auto-flush is off, and sent by flushCommits below.
			Put put1 = new Put(bucketMeta.getRow());
			put(put1, bucketMeta);
			HBaseUtil.put(table, put1);
		}

		table.flushCommits();
		return res;
	}

	public static List<BucketMeta> selectAll(HTableInterface table, long ownerId, String marker) throws IOException {
		// A null marker starts at the owner's first row; the scan has no limit and reads every row
		// up to the stop key.
		marker = marker == null ? "" : marker;
		List<BucketMeta> buckets = new ArrayList<BucketMeta>();
		Scan scan = new Scan();
		scan.setStartRow(Bytes.toBytes(ownerId + "/" + marker));
		scan.setStopRow(Bytes.toBytes(ownerId + "/" + (char) 65535));
		ResultScanner rscanner = table.getScanner(scan);
		try {
			Result rs;
			while ((rs = rscanner.next()) != null) {
				BucketMeta bucketMeta = new BucketMeta(ownerId);
				get(rs, bucketMeta);
				buckets.add(bucketMeta);
			}
		} finally {
			rscanner.close();
		}
		return buckets;
	}

	public static List<BucketMeta> listAll(HTableInterface htable,String metaRegion, byte[] marker, int n) throws IOException {
		List<BucketMeta> buckets = new ArrayList<BucketMeta>();
		Scan scan = new Scan();
		// The marker becomes the start row, which HBase treats as inclusive.
		if(marker != null) {
			scan.setStartRow(marker);
		}
		// Caching is n when it lies in 0..10000, otherwise 10000: n 500 gives 500, n -1 or 20000
		// gives 10000.
		scan.setCaching(n>=0 && n<=10000?n:10000); 
		if(metaRegion != null) {
			// Rows whose sk:meta equals metaRegion pass; by the filter's default, rows lacking
			// that cell pass too.
			Filter filter = new SingleColumnValueFilter(familyName, metaColumnName, CompareFilter.CompareOp.EQUAL,
					Bytes.toBytes(metaRegion));
			scan.setFilter(filter);
		}
		ResultScanner rscanner = htable.getScanner(scan);
		try {
			Result[] results;
			// owner-keyed rows (containing "/") are skipped; only id rows are counted
			while((results = rscanner.next(n)) != null) {
				// An empty batch means the scan is exhausted; an n of 0 ends here at once with an
				// empty list.
				if(results.length == 0){
					break;
				}
				for(Result rs: results) {
					BucketMeta bucketMeta = new BucketMeta(-1L);
					String r = Bytes.toString(rs.getRow());
					if(!r.contains("/")){
						get(rs, bucketMeta);
						buckets.add(bucketMeta);
						// Each call asks for at most n rows and n drops by one per kept row, so
						// the total never exceeds the n asked for: with n 10 and a first batch of
						// 10 holding 4 slash rows, 6 are kept and the next call asks for 4.
						n--;
					}
				}
				if(n<=0) break;
			}
		} finally {
			rscanner.close();
		}
		return buckets;
	}
	
	/**
	 * Reads all five cells into bucketMeta; a cell missing from the row is passed on as null.
	 */
	public static void get(Result rs, BucketMeta bucketMeta) throws IOException {
		bucketMeta.readFields(rs.getValue(familyName, columnName));
		bucketMeta.readMeta(rs.getValue(familyName, metaColumnName));
		bucketMeta.readData(rs.getValue(familyName, dataColumnName));
		bucketMeta.readCors(rs.getValue(familyName, corsColumnName));
		bucketMeta.readVersioning(rs.getValue(familyName, multiVersionsColumnName));	
	}
	
	public static boolean select(HTableInterface table, BucketMeta bucket) throws IOException {
		// Reads the id row, so bucket.getId() must already give the bucket's id.
		Result result = HBaseUtil.get(table, Bytes.toBytes(String.valueOf(bucket.getId())));
		if (result.isEmpty()) {
			return false;
		}
		get(result, bucket);
		return true;
	}

	public static void update(HTableInterface table, BucketMeta bucket) throws IOException {
		// The existence check runs on a BucketMeta built from the name alone; when a row is found,
		// insert rewrites both rows from bucket, otherwise nothing is written.
		BucketMeta bucket2 = new BucketMeta(bucket.name);
		if (select(table, bucket2)) {
			insert(table, bucket);
		}
	}

	public static void delete(HTableInterface table, BucketMeta bucket) throws IOException {
		byte[] row1 = bucket.getRow();
		Delete delete1 = new Delete(row1);

		byte[] row2 = Bytes.toBytes(String.valueOf(bucket.getId()));
		Delete delete2 = new Delete(row2);

		List<Delete> deletes = new ArrayList<Delete>();
		deletes.add(delete1);
		deletes.add(delete2);

		// Both deletes wait in the buffer and are sent together by flushCommits.
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, deletes);

		table.flushCommits();
	}

	/**
	 * LZO compression and one version per cell; an existing table is left as it is.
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

	public  static String getTableName() {
		return "oos-bucket";
	}
}
