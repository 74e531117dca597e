/*
 * Manages a set of user-named HBase tables, each stored under the physical prefix liveplus-, and
 * the string key-value records inside them. Admin methods map a logical name through
 * getActualTableName and open and close a new HBaseAdmin on the shared connection for each call;
 * listTables reverses the mapping with getTableName. Record methods work on a table handle the
 * caller has already opened, and every value lives in the single cell fy:v of the row keyed by the
 * record key, stored as string bytes. insert and delete batch their mutations and flush them
 * together, update and deleteIf are conditional single-row operations on the current value, and
 * the select methods either fill values into caller records or build new records from a scan.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.LivePlusRecordMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HbaseLivePlus {
	
	/**
	 * The physical table name is this prefix followed by the logical name; listTables filters on
	 * it and getTableName strips it by length.
	 */
	public static final String TABLE_PREFIX = "liveplus-";
	
	private final static byte[] familyName = Bytes.toBytes("fy");
	private final static byte[] columnName = Bytes.toBytes("v");
	
	public static void createTable(HConnection conn, String tableName) throws IOException {
		HBaseAdmin hadmin = null;
		String actualTableName = getActualTableName(tableName);
		try {
			hadmin = new HBaseAdmin(conn);
			boolean isExists = hadmin.tableExists(actualTableName);
			if (isExists) {
				// An existing table is reported to the caller as TableExistsException rather than
				// reused.
				throw new TableExistsException("Table already exists.");
			} else {
				HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(actualTableName));			
				HColumnDescriptor fyDesc = new HColumnDescriptor(Bytes.toString(familyName));
	            desc.setCompactionEnabled(true);
	            fyDesc.setCompressionType(Compression.Algorithm.LZO);
	            fyDesc.setKeepDeletedCells(false);
	            fyDesc.setMaxVersions(1);
	            desc.addFamily(fyDesc);
	            hadmin.createTable(desc);				
			}
		}finally{
			if(hadmin != null) hadmin.close();
		}
	}
	
	
	public static void deleteTable(HConnection conn, String tableName) throws IOException {
		HBaseAdmin hadmin = null;
		String actualTableName = getActualTableName(tableName);
		try {			
			hadmin = new HBaseAdmin(conn);
			boolean isExists = hadmin.tableExists(actualTableName);			
			
			if(isExists) {
				// HBase deletes only a disabled table, so the table is disabled first; a missing
				// table raises TableNotFoundException instead.
				hadmin.disableTable(actualTableName);
				hadmin.deleteTable(actualTableName);				
			} else {
				throw new TableNotFoundException("Table does not exist.");
			}			
		}finally {
			if(hadmin != null) hadmin.close();
		}
	}
	
	
	public static LinkedHashSet<String> listTables(HConnection conn) throws IOException {
		HBaseAdmin hadmin = null;
		LinkedHashSet<String> tableNamesSet = new LinkedHashSet<>();
		try {
			hadmin = new HBaseAdmin(conn);
			// 使用正则表达式只保留带前缀的表，表名可能含中划线，下划线，点号
			HTableDescriptor[] tds = hadmin.listTables(TABLE_PREFIX+"[a-zA-Z_0-9\\.\\-]+");
			if(tds.length == 0) return tableNamesSet;
			
			for(HTableDescriptor td : tds){
				String actualTableName = td.getTableName().getNameAsString();
				// Names are returned without the prefix, so liveplus-logs.v2 becomes logs.v2; the
				// LinkedHashSet keeps the order returned by the admin and drops repeats.
				String tableName = getTableName(actualTableName);
				tableNamesSet.add(tableName);
			}
		}finally {
			if(hadmin != null) hadmin.close();
		}
		return tableNamesSet;
	}
	
	
	public static void truncateTable(HConnection conn, String tableName) throws IOException {
		HBaseAdmin hadmin = null;
		String actualTableName = getActualTableName(tableName);
		try {			
			hadmin = new HBaseAdmin(conn);
			boolean isExists = hadmin.tableExists(actualTableName);			
			
			if(isExists) {
				// The table is disabled before truncation, and the false argument does not
				// preserve region split points, so the table comes back empty.
				hadmin.disableTable(actualTableName);
				TableName atn = TableName.valueOf(actualTableName);
				hadmin.truncateTable(atn, false);			
			} else {
				throw new TableNotFoundException("Table does not exist.");
			}			
		}finally {
			if(hadmin != null) hadmin.close();
		}
	}
	
	/**
	 * 根据 recordsDataIn 中的key value插入表中
	 * @param table  表
	 * @param recordsDataIn 
	 * @throws IOException
	 */
	public static void insert(HTableInterface table, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {
		// Null or empty input returns before the table's flush settings are touched.
		if(recordsDataIn == null) return ;
		if(recordsDataIn.size() == 0) return ;
		List<Put> puts = new ArrayList<Put>();
		
		for (int i = 0; i < recordsDataIn.size(); i++) {
			LivePlusRecordMeta recordMeta = recordsDataIn.get(i);
			// Records with a null or empty key or a null value are skipped without notice, so
			// fewer rows can be written than records given.
			if(recordMeta.getKey() == null || recordMeta.getKey().equals("")) continue ; 
			if(recordMeta.getValue() == null) continue;
			
			String key = recordMeta.getKey();
			byte[] row = Bytes.toBytes(key);
			byte[] family = HbaseLivePlus.familyName;
			byte[] qualifier = HbaseLivePlus.columnName;
			String value = recordMeta.getValue();
			Put put = new Put(row);
			put.add(family, qualifier, Bytes.toBytes(value));
			puts.add(put);
		}
		
		// With auto-flush off the puts are buffered client-side, and the second argument clears
		// the buffer if a flush fails; flushCommits then sends whatever is still buffered. The
		// handle stays in this mode after the call returns.
		table.setAutoFlush(false, true);
		HBaseUtil.put(table, puts);
		table.flushCommits();
	}
	
	
	/**
	 * key相等，且oldValue相等时更新
	 * @param table 
	 * @param dataIn 
	 * @return
	 * @throws IOException
	 */
	public static boolean update(HTableInterface table, LivePlusRecordMeta dataIn) throws IOException {		
		
		String key = dataIn.getKey();
		byte[] row = Bytes.toBytes(key);
		byte[] family = HbaseLivePlus.familyName;
		byte[] qualifier = HbaseLivePlus.columnName;
		String oldValue = dataIn.getOldValue();
		String newValue = dataIn.getNewValue();
		// Passes oldValue as the expected content of fy:v and newValue as its replacement to
		// HBaseUtil.checkAndPut, and returns that call's outcome as is.
		boolean isSuccessful = HBaseUtil.checkAndPut(table, row, family, qualifier, Bytes.toBytes(oldValue), Bytes.toBytes(newValue), -1L);
		
		return isSuccessful;
	}
	
	/**
	 *  根据 recordsDataIn 中的key删除表中的数据
	 * @param table
	 * @param recordsDataIn
	 * @throws IOException
	 */
	public static void delete(HTableInterface table, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {
		if(recordsDataIn == null) return ;
		if(recordsDataIn.size() == 0) return ;
		List<Delete> deletes = new ArrayList<Delete>();
		for (int i = 0; i < recordsDataIn.size(); i++) {			
			LivePlusRecordMeta recordMeta = recordsDataIn.get(i);			
			// Only records with a usable key produce a Delete, and each Delete targets the whole
			// row, not just fy:v.
			if(recordMeta.getKey() == null || recordMeta.getKey().equals("")) continue; 
			
			String key = recordMeta.getKey();
			byte[] row = Bytes.toBytes(key);			
			Delete delete = new Delete(row);
			
			deletes.add(delete);
		}
		
		// Same buffering as in insert: deletes are queued with auto-flush off and sent together by
		// flushCommits.
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, deletes);
		table.flushCommits();
	}
	
	/**
	 * 删除key相同，并且原值相同的键值对	
	 * @param table
	 * @param dataIn
	 * @return
	 * @throws IOException
	 */
	public static boolean deleteIf(HTableInterface table, LivePlusRecordMeta dataIn) throws IOException {		
		String key = dataIn.getKey();
		byte[] row = Bytes.toBytes(key);
		byte[] family = HbaseLivePlus.familyName;
		byte[] qualifier = HbaseLivePlus.columnName;
		String oldValue = dataIn.getOldValue();
		// Passes oldValue as the expected content of fy:v to HBaseUtil.checkAndDelete and returns
		// its outcome unchanged.
		return HBaseUtil.checkAndDelete(table, row, family, qualifier, Bytes.toBytes(oldValue));
	}
	
	public static ArrayList<LivePlusRecordMeta> select(HTableInterface table, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {		
		// An empty list comes back unchanged; otherwise values are written into the given records
		// and the same list is returned.
		if(recordsDataIn.size() == 0) return recordsDataIn;	
		List<Get> gets = new ArrayList<Get>();
		for(int i = 0; i < recordsDataIn.size(); i++){
			LivePlusRecordMeta recordMeta = recordsDataIn.get(i);
			String key = recordMeta.getKey();			
			
			// One Get per input record, in input order, limited to the fy:v cell.
			Get get = new Get(Bytes.toBytes(key)).addColumn(familyName, columnName);
			gets.add(get);
		}
		
        Result[] results = HBaseUtil.get(table, gets);	
        // The loop pairs result i with record i, which assumes the results come back in the order
        // of the gets.
        for (int i = 0; i < results.length; i++) { 
        	Result result = results[i];
        	if(result.isEmpty()) continue;

        	String row = Bytes.toString(result.getRow());
			LivePlusRecordMeta lprm = recordsDataIn.get(i);
			String key = lprm.getKey();
			// The key check guards that pairing; records whose row is missing, or does not match,
			// keep whatever value they already had.
			if(key.equals(row)) {
				String value = Bytes.toString(result.getValue(familyName, columnName));
				lprm.setValue(value);
			}
		}
        return recordsDataIn;
	}
	
	
	public static ArrayList<LivePlusRecordMeta> select_bak(HTableInterface table, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {		
		if(recordsDataIn.size() == 0) return recordsDataIn;	
		List<Get> gets = new ArrayList<Get>();
		for(int i = 0; i < recordsDataIn.size(); i++){
			LivePlusRecordMeta recordMeta = recordsDataIn.get(i);
			String key = recordMeta.getKey();
			
			
			Get get = new Get(Bytes.toBytes(key)).addColumn(familyName, columnName);
			gets.add(get);
		}
		
        Result[] results = HBaseUtil.get(table, gets);	
        for (int i = 0; i < results.length; i++) { 
        	Result result = results[i];
        	if(result.isEmpty()) continue;

        	String row = Bytes.toString(result.getRow());
        	// Each non-empty result is compared against every input key, so all records that
        	// repeat a key receive the value, at a cost of results times records comparisons.
        	for (int j = 0; j < recordsDataIn.size(); j++) {
				LivePlusRecordMeta lprm = recordsDataIn.get(j);
				String key = lprm.getKey();
				if(key.equals(row)) {
					String value = Bytes.toString(result.getValue(familyName, columnName));
					lprm.setValue(value);
				}
			}
        }
        return recordsDataIn;
	}
	
	 
	public static ArrayList<LivePlusRecordMeta> selectByCondition(HTableInterface table, String prefix, String startKey, String stopKey, int maxKeys) throws IOException {
		ArrayList<LivePlusRecordMeta> recordsDataOut = new ArrayList<LivePlusRecordMeta>();
		byte[] pref = null;
		byte[] startRow = null;
		byte[] stopRow = null;
	
		if(prefix != null)pref = Bytes.toBytes(prefix);
		if(startKey != null) { 
			startRow = Bytes.toBytes(startKey);
		}
		if(stopKey != null) {
			stopRow = Bytes.toBytes(stopKey);
		}
		// A null prefix, start or stop key is passed through as null, and maxKeys fills both size
		// arguments of the scan.
		Result[] results = HBaseUtil.scan(table, pref, startRow, stopRow, familyName, columnName, maxKeys, maxKeys, -1);
        // A null or empty scan result gives an empty list.
        if(results == null) {
        	return recordsDataOut;
        } else if(results.length == 0){
        	return recordsDataOut;
        }
        for (Result result : results) {
        	if(result == null) continue;
        	if(result.isEmpty()) continue;
        	// Each returned row becomes a new record holding only its key and value; the caller's
        	// arguments are not altered.
        	LivePlusRecordMeta rm = new LivePlusRecordMeta();
        	String row = Bytes.toString(result.getRow());
        	rm.setKey(row);
        	String value = Bytes.toString(result.getValue(familyName, columnName));
		    rm.setValue(value);
        	recordsDataOut.add(rm);
        }
        
        return recordsDataOut;
	}
	
	public static String getActualTableName(String tableName)
	{
		return TABLE_PREFIX + tableName;
	}
	
	public static String getTableName(String actualTableName)
	{
		// Expects the name to start with the prefix; a name shorter than the prefix makes
		// substring throw.
		return actualTableName.substring(TABLE_PREFIX.length());
	}


	public static boolean tableExists(HConnection conn, String tableName) throws IOException {
		HBaseAdmin hadmin = null;
		String actualTableName = getActualTableName(tableName);
		boolean isExists = false;
		try {
			hadmin = new HBaseAdmin(conn);
			// The check uses the prefixed name, so it answers for the same tables that the other
			// methods manage.
			isExists = hadmin.tableExists(actualTableName);			
		}finally {
			if(hadmin != null) hadmin.close();
		}
		return isExists;
	}
}
