/*
 * Stores owner accounts in the HBase table oos-owner under one column family, using three kinds of
 * rows. A data row is keyed by the owner's row key and holds one column per field. A JSON row is
 * keyed by the owner's name and holds the whole record serialized. Counter rows keyed by DATE plus
 * a creation date count the owners created on that date. Writers such as insertInner,
 * updateCurrentAKNum and deleteColumn write the data row first and then rewrite the JSON row,
 * while delete removes both together. Readers decode the data row column by column through
 * selectInner, or, for select, parse the JSON row found by name.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.BssPermission;
import cn.synoza.oos.metadata.OwnerMeta;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.AggregationClient;
import org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.filter.QualifierFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseOwner {
	/**
	 * Every column of every row kind lives in this single family; createTable creates exactly this
	 * family, and all puts, gets and filters address it.
	 */
	private static byte familyName[] = Bytes.toBytes("sk");
	/**
	 * Only data rows are written with the name qualifier, which is why getOwnerSize can count
	 * owners by counting rows that have it.
	 */
	public static byte col_name[] = Bytes.toBytes("name");
	public static byte col_pwd[] = Bytes.toBytes("pwd");
	public static byte col_email[] = Bytes.toBytes("email");
	public static byte col_newEmail[] = Bytes.toBytes("newEmail");
	public static byte col_companyName[] = Bytes.toBytes("companyName");
	public static byte col_companyAddress[] = Bytes.toBytes("companyAddress");
	public static byte col_mobilePhone[] = Bytes.toBytes("mobilePhone");
	public static byte col_phone[] = Bytes.toBytes("phone");
	public static byte col_verify[] = Bytes.toBytes("verify");
	public static byte col_displayName[] = Bytes.toBytes("displayName");
	public static byte col_credit[] = Bytes.toBytes("credit");
	public static byte col_frozenDate[] = Bytes.toBytes("frozenDate");
	public static byte col_createDate[] = Bytes.toBytes("createDate");
	/**
	 * type, userType, userTypeExt, bucketNumCeiling and ctNumCeiling are written as 4-byte ints,
	 * the encoding selectByIntColumn compares against.
	 */
	public static byte col_type[] = Bytes.toBytes("type");
	/**
	 * currentAKNum is written as an 8-byte long and must stay one, because updateCurrentAKNum
	 * changes it with an HBase increment, which works on 8-byte values.
	 */
	public static byte col_currentAKNum[] = Bytes.toBytes("currentAKNum");
	public static byte col_maxAKNum[] = Bytes.toBytes("maxAKNum");
	public static byte col_comment[] = Bytes.toBytes("comment");
	public static byte col_auth[] = Bytes.toBytes("auth");
	public static byte col_userType[] = Bytes.toBytes("userType");
	public static byte col_userTypeExt[] = Bytes.toBytes("userTypeExt");
	public static byte col_json[] = Bytes.toBytes("json");
	public static byte col_bucketNumCeiling[] = Bytes.toBytes("bucketNumCeiling");
	public static byte col_proxyLastLoginTime[]= Bytes.toBytes("proxyLastLoginTime");
	public static byte col_proxyLastLoginIp[] = Bytes.toBytes("proxyLastLoginIp");
	public static byte col_proxyBuiltInAccessKey[] = Bytes.toBytes("proxyBuiltInAccessKey");
	/**
	 * The stored qualifier is ctNumCeiling, not the field name, so callers passing a column name
	 * to selectByColumn or selectByIntColumn must use this string.
	 */
	public static byte col_cloudTrailNumCeiling[] = Bytes.toBytes("ctNumCeiling");
	public static byte col_ifRecordManageEvent[] = Bytes.toBytes("ifRECManageEvent");
	
	/**
	 * Prefix of the counter rows' keys; list skips rows starting with it, and
	 * selectNewOwnerByRange strips it to recover the date string.
	 */
	public static String DATE = "date-";
	
	/**
	 * Writes the owner and then adds one to that creation date's counter, so calling it twice for
	 * the same owner counts the owner twice; update skips the counter.
	 */
	public static void insert(HTableInterface table,OwnerMeta ownerMeta)throws Exception{		
		insertInner(table, ownerMeta);
		// The counter is a long in the createDate column of row DATE + createDate; for a
		// createDate of "X" the row is "date-X", which selectNewOwnerByRange later reports under
		// key "X".
		HBaseUtil.incrementColumnValue(table, Bytes.toBytes(DATE + ownerMeta.createDate), familyName, col_createDate, 1);
	}
	
	/**
	 * Builds one Put for the data row and a second for the JSON row, buffers both and flushes them
	 * together, so update reuses it as a full overwrite of both rows.
	 */
	public static void insertInner(HTableInterface table,OwnerMeta ownerMeta)throws Exception{
		Put put = new Put(ownerMeta.getRow());
		
		put.add(familyName,col_name,Bytes.toBytes(ownerMeta.name));
		put.add(familyName,col_pwd,Bytes.toBytes(ownerMeta.getNativePwd()));
		put.add(familyName,col_email,Bytes.toBytes(ownerMeta.email));
		put.add(familyName,col_newEmail,Bytes.toBytes(ownerMeta.newEmail));
		put.add(familyName, col_companyName, Bytes.toBytes(ownerMeta.companyName));
		put.add(familyName, col_companyAddress, Bytes.toBytes(ownerMeta.companyAddress));
		put.add(familyName, col_mobilePhone, Bytes.toBytes(ownerMeta.mobilePhone));
		put.add(familyName, col_phone, Bytes.toBytes(ownerMeta.phone));
		// A null verify writes no cell, so on an update any verify value already stored stays in
		// place, because a Put does not remove columns it omits.
		if (ownerMeta.verify != null)
			put.add(familyName, col_verify, Bytes.toBytes(ownerMeta.verify)); 
		put.add(familyName, col_displayName, Bytes.toBytes(ownerMeta.displayName));
		put.add(familyName, col_credit, Bytes.toBytes(ownerMeta.credit));
		put.add(familyName, col_frozenDate, Bytes.toBytes(ownerMeta.frozenDate));
		put.add(familyName, col_createDate, Bytes.toBytes(ownerMeta.createDate));
		put.add(familyName, col_type, Bytes.toBytes(ownerMeta.type));
		put.add(familyName, col_currentAKNum, Bytes.toBytes(ownerMeta.currentAKNum));
		put.add(familyName, col_maxAKNum, Bytes.toBytes(ownerMeta.maxAKNum));
		put.add(familyName, col_comment, Bytes.toBytes(ownerMeta.comment));
		// auth is stored as its JSON bytes and parsed back with BssPermission.fromJsonObject in
		// selectInner.
		put.add(familyName, col_auth, ownerMeta.auth.getJsonByte());
		//usertype默认3
		put.add(familyName, col_userType, Bytes.toBytes(ownerMeta.userType));
		put.add(familyName, col_userTypeExt, Bytes.toBytes(ownerMeta.userTypeExt));
		//为了减轻hbase空间，bucket天花板为-1时不写入，数据库中无值代表用户使用默认值
		if(ownerMeta.bucketCeilingNum != -1)
			put.add(familyName, col_bucketNumCeiling, Bytes.toBytes(ownerMeta.bucketCeilingNum));
		
		put.add(familyName, col_proxyLastLoginTime, Bytes.toBytes(ownerMeta.proxyLastLoginTime));
		put.add(familyName, col_proxyLastLoginIp, Bytes.toBytes(ownerMeta.proxyLastLoginIp));
		put.add(familyName, col_proxyBuiltInAccessKey, Bytes.toBytes(ownerMeta.proxyBuiltInAccessKey));
		put.add(familyName, col_cloudTrailNumCeiling, Bytes.toBytes(ownerMeta.cloudTrailCeilingNum));
		put.add(familyName, col_ifRecordManageEvent, Bytes.toBytes(ownerMeta.ifRecordManageEvent));
		
		// Turns off auto-flush so both Puts wait in the client buffer until flushCommits; the
		// table stays in this mode after the method returns, and the other writers call
		// flushCommits themselves so their writes are sent.
		table.setAutoFlush(false, true);
		HBaseUtil.put(table, put);
		
		// The JSON row is keyed by name, not by the data row key, so select can find an owner by
		// name; only the row for the current name is written here.
		Put jsonPut = new Put(Bytes.toBytes(ownerMeta.name));
		jsonPut.add(familyName, col_json, ownerMeta.getJsonRow());
		HBaseUtil.put(table, jsonPut);
		
		// Sends the buffered data-row and JSON-row puts; without it they would stay in the client
		// buffer.
		table.flushCommits();
	}

	/**
	 * Reads a batch of rows from startRow, with num passed for the scan sizes, and keeps only data
	 * rows, so the list can be shorter than the batch when counter or JSON rows fall in the range.
	 */
	public static List<OwnerMeta> list(HTableInterface table, byte [] startRow, int num) throws Exception {
		List<OwnerMeta> owners = new ArrayList<OwnerMeta>();
		Result[] results = HBaseUtil.scan(table, null, startRow, null, familyName, num, num, 1);
		for (Result result : results) {
			// 数据库中既保存数据行，也保存Json行
			// Json数据行的rowkey为owner名称，date-的rowkey则是记录每日新增用户总数
			if (Bytes.toString(result.getRow()).startsWith(HBaseOwner.DATE))
				continue;
			// A row with a json cell is a name-keyed JSON row; its key is not numeric and would
			// fail the parse below.
			if (result.getValue(familyName, col_json) != null)
				continue;
			// The remaining rows are data rows whose key is the owner id as a decimal string, e.g.
			// "42" becomes id 42; any other non-numeric key would throw NumberFormatException
			// here.
			OwnerMeta ownerMeta = new OwnerMeta(Long.parseLong(Bytes.toString(result.getRow())));
			selectInner(result, ownerMeta);
			owners.add(ownerMeta);
		}
		return owners;
	}
	
	/**
	 * 获取用户数
	 * @param conf
	 * @return
	 * @throws Throwable
	 */
	public static int getOwnerSize(Configuration conf) throws Throwable {
		// Counts rows on the server through the aggregation coprocessor, which needs the table to
		// carry AggregateImplementation as createTable registers it.
		AggregationClient aggClient=new AggregationClient(conf);
		Scan scan = new Scan();
	    // Only data rows carry the name qualifier, so JSON rows and date counter rows are not
	    // counted.
	    QualifierFilter qfilter = new QualifierFilter (CompareFilter.CompareOp.EQUAL, new BinaryComparator(HBaseOwner.col_name));  
	    scan.setFilter(qfilter);
	    long num = aggClient.rowCount(TableName.valueOf(getTableName()), new LongColumnInterpreter(), scan);
		// The long count is narrowed to int, wrapping if it exceeds Integer.MAX_VALUE.
		return (int) num;
	}
	
	// query by matching the prefix of the column value
	public static List<OwnerMeta> selectByColumn(HTableInterface table, String columnName, int pageSize, String prefix) throws Exception {
	    // Prefix match as a byte range: with prefix "ab" the filters keep values from "ab" up to
	    // "ab" followed by U+FFFF, so "abc" passes while "a" and "ac" do not.
	    Scan s = new Scan();
	    SingleColumnValueFilter filter1 = new SingleColumnValueFilter(familyName, 
	       Bytes.toBytes(columnName), CompareFilter.CompareOp.GREATER_OR_EQUAL, Bytes.toBytes(prefix));
	    SingleColumnValueFilter filter2 = new SingleColumnValueFilter(familyName,
	       Bytes.toBytes(columnName), CompareFilter.CompareOp.LESS_OR_EQUAL, 
	       Bytes.toBytes(prefix + Character.MAX_VALUE )); 
	    // Without this, rows lacking the column, including JSON and counter rows, would pass the
	    // filter and then fail the numeric row-key parse.
	    filter1.setFilterIfMissing(true);
	    filter2.setFilterIfMissing(true);
	    FilterList filters = new FilterList(FilterList.Operator.MUST_PASS_ALL);
	    filters.addFilter(filter1);
	    filters.addFilter(filter2);
		s.setFilter(filters);
	    // pageSize only sets how many rows each scanner RPC fetches; there is no PageFilter, so
	    // every matching owner is returned.
	    s.setCaching(pageSize);
		s.setMaxVersions(1);	
		ResultScanner rscanner = table.getScanner(s); 
		Iterator<Result> rs = rscanner.iterator();
	    
	    List<OwnerMeta> owners = new ArrayList<OwnerMeta>();
	    try {
	    while (rs.hasNext()) {
	    	Result r = rs.next();
	    	OwnerMeta ownerMeta = new OwnerMeta(Long.parseLong(Bytes.toString(r.getRow())));
	    	selectInner(r, ownerMeta);
	    	owners.add(ownerMeta);
	    }
	    } finally {
	    	// Closing in finally releases the server-side scanner even if decoding a row throws.
	    	rscanner.close();
	    }
	    return owners;	
	}
	
	// query by matching the prefix of the column value
	public static Pair<Integer, List<OwnerMeta>> selectByColumn(HTableInterface table, 
			String columnName, int pageSize, String prefix, String marker, boolean countFlag) throws Exception {
	    // The two modes share the same value-range filters. With countFlag the whole table is
	    // scanned for matching ids only, ignoring marker and pageSize. Otherwise one page of full
	    // owners is read starting at marker. In both cases the Pair's first element is just the
	    // list size.
	    SingleColumnValueFilter filter1 = new SingleColumnValueFilter(familyName, 
	    	Bytes.toBytes(columnName), CompareFilter.CompareOp.GREATER_OR_EQUAL, Bytes.toBytes(prefix));
	    SingleColumnValueFilter filter2 = new SingleColumnValueFilter(familyName,
	    	Bytes.toBytes(columnName), CompareFilter.CompareOp.LESS_OR_EQUAL, 
	    	Bytes.toBytes(prefix + Character.MAX_VALUE )); 	
	    List<OwnerMeta> owners = new ArrayList<OwnerMeta>();
	    if (countFlag) {
	    	Scan scanCount = new Scan();
	 	    filter1.setFilterIfMissing(true);
	 	    filter2.setFilterIfMissing(true);
	 	    // KeyOnlyFilter(true) replaces each cell value with its length, so counting moves keys
	 	    // but no owner data; the resulting OwnerMeta objects carry only the id.
	 	    KeyOnlyFilter keyF = new KeyOnlyFilter(true);
	 		FilterList filters = new FilterList(FilterList.Operator.MUST_PASS_ALL);
	 		filters.addFilter(filter1);
	 		filters.addFilter(filter2);
	 		filters.addFilter(keyF);
	 		scanCount.setFilter(filters);
	 		scanCount.setMaxVersions(1);
	 		// Fetches 5000 rows per RPC and keeps the scanned blocks out of the region server
	 		// block cache during this full-table pass.
	 		scanCount.setCaching(5000);
	 		scanCount.setCacheBlocks(false);
	 		ResultScanner rscanner = table.getScanner(scanCount);
	 		Iterator<Result> rs = rscanner.iterator();
	 	    try {
	 	    while (rs.hasNext()) {
	 	    	Result r = rs.next();
	 	    	long id = 0;
	 	    	try{
	 	    		// Rows whose key is not a number are dropped instead of aborting the whole
	 	    		// scan.
	 	    		id = Long.parseLong(Bytes.toString(r.getRow()));
	 	    	} catch(Exception e) {
	 	    		continue;
	 	    	}
	 	    	OwnerMeta ownerMeta = new OwnerMeta(id);
	 	    	owners.add(ownerMeta);
	 	    }
	 	    } finally {
	 	    	rscanner.close();
	 	    }
	    }else {
	    	Scan scan = new Scan();
	 		filter1.setFilterIfMissing(true);
	 	    filter2.setFilterIfMissing(true);
	 	    // PageFilter limits rows per region, so a scan spanning several regions can return
	 	    // more than pageSize owners.
	 	    PageFilter pf = new PageFilter(pageSize);
	 	    FilterList pagedFilters = new FilterList(FilterList.Operator.MUST_PASS_ALL);
	 	    pagedFilters.addFilter(filter1);
	 	    pagedFilters.addFilter(filter2);
	 	    pagedFilters.addFilter(pf);
	 	    byte[] startRow;
	 	    // The start row is inclusive, so a marker equal to a matching row key returns that
	 	    // owner again at the top of the page.
	 	    startRow = Bytes.toBytes(marker);
	 	    scan.setStartRow(startRow);    	    
	 		scan.setFilter(pagedFilters);
	 	    scan.setCaching(pageSize);
	 		scan.setMaxVersions(1);	
	 		ResultScanner rscanner = table.getScanner(scan);
	 		Iterator<Result> rs = rscanner.iterator();
	 	    try {
	 	    while (rs.hasNext()) {
	 	    	Result r = rs.next();
	 	    	long id = 0;
	 	    	try{
	 	    		id = Long.parseLong(Bytes.toString(r.getRow()));
	 	    	} catch(Exception e) {
	 	    		continue;
	 	    	}
	 	    	OwnerMeta ownerMeta = new OwnerMeta(id);
	 	    	selectInner(r, ownerMeta);
	 	    	owners.add(ownerMeta);
	 	    }
	 	    } finally {
	 	    	rscanner.close();
	 	    }
	    }
	    // In count mode the first element is the total number of matches; in page mode it is only
	    // the number of owners on this page.
	    return new Pair(owners.size(), owners);	
	}
	
	// query by an exact int value
	public static Pair<Integer, List<OwnerMeta>> selectByIntColumn(HTableInterface table, 
			String columnName, int pageSize, int value, String marker, boolean countFlag) throws Exception {
	    // Matches an exact value encoded as a 4-byte big-endian int, e.g. value 3 compares against
	    // bytes 00 00 00 03, so it only finds columns written as ints; an 8-byte column such as
	    // credit never equals these four bytes.
	    SingleColumnValueFilter filter1 = new SingleColumnValueFilter(familyName, 
	    	Bytes.toBytes(columnName), CompareFilter.CompareOp.EQUAL, Bytes.toBytes(value));
	    List<OwnerMeta> owners = new ArrayList<OwnerMeta>();
	    // Same two modes as the prefix variant of selectByColumn: count mode keeps only ids over
	    // the whole table, and page mode decodes full owners from marker on.
	    if (countFlag) {
	    	Scan scanCount = new Scan();
	 	    filter1.setFilterIfMissing(true);
	 		FilterList filters = new FilterList(FilterList.Operator.MUST_PASS_ALL);
	 		KeyOnlyFilter keyF = new KeyOnlyFilter(true);
	 		filters.addFilter(filter1);
	 		filters.addFilter(keyF);
	 		scanCount.setFilter(filters);
	 		scanCount.setMaxVersions(1);
	 		scanCount.setCaching(5000);
	 		scanCount.setCacheBlocks(false);
	 		ResultScanner rscanner = table.getScanner(scanCount);
	 		Iterator<Result> rs = rscanner.iterator();
	 	    try {
	 	    while (rs.hasNext()) {
	 	    	Result r = rs.next();
	 	    	long id = 0;
	 	    	try{
	 	    		id = Long.parseLong(Bytes.toString(r.getRow()));
	 	    	} catch(Exception e) {
	 	    		continue;
	 	    	}
	 	    	OwnerMeta ownerMeta = new OwnerMeta(id);
	 	    	owners.add(ownerMeta);
	 	    }
	 	    } finally {
	 	    	rscanner.close();
	 	    }
	    }else {
	    	Scan scan = new Scan();
	 		filter1.setFilterIfMissing(true);
	 	    PageFilter pf = new PageFilter(pageSize);
	 	    FilterList filters = new FilterList(FilterList.Operator.MUST_PASS_ALL);
	 	    filters.addFilter(filter1);
	 	    filters.addFilter(pf);
	 	    byte[] startRow;
	 	    startRow = Bytes.toBytes(marker);
	 	    scan.setStartRow(startRow);    	    
	 		scan.setFilter(filters);
	 	    scan.setCaching(pageSize);
	 		scan.setMaxVersions(1);	
	 		ResultScanner rscanner = table.getScanner(scan);
	 		Iterator<Result> rs = rscanner.iterator();
	 	    try {
	 	    while (rs.hasNext()) {
	 	    	Result r = rs.next();
	 	    	long id = 0;
	 	    	try{
	 	    		id = Long.parseLong(Bytes.toString(r.getRow()));
	 	    	} catch(Exception e) {
	 	    		continue;
	 	    	}
	 	    	OwnerMeta ownerMeta = new OwnerMeta(id);
	 	    	selectInner(r, ownerMeta);
	 	    	owners.add(ownerMeta);
	 	    }
	 	    } finally {
	 	    	rscanner.close();
	 	    }
	    }
	    return new Pair(owners.size(), owners);	
	}

	public static HashMap<String, Long> selectNewOwnerByRange(HTableInterface table, 
			String beginDate, String endDate) throws Exception {
		// A LinkedHashMap keeps the dates in the order the scan returns them, which is row-key
		// order, so dates come out sorted as strings.
		HashMap<String, Long> res = new LinkedHashMap<String, Long>();
		
		byte[] begin = beginDate == null ? null : Bytes.toBytes(DATE + beginDate);
		byte[] end = endDate == null ? null : Bytes.toBytes(DATE + endDate);

		
		Result[] results = HBaseUtil.scan(table, Bytes.toBytes(DATE), begin, end, familyName, col_createDate, 1000, 1000, 1);
		for (Result result : results) {
			// Splitting "date-X" on DATE gives "" and "X", so index 1 is the date string.
			String key = Bytes.toString(result.getRow()).split(DATE)[1];
			// Counter values are written by incrementColumnValue as 8-byte longs, hence
			// Bytes.toLong.
			res.put(key, Bytes.toLong(result.getValue(familyName, col_createDate)));
		}

		return res;
	}

	/**
	 * Copies the columns of a data row into ownerMeta. A column guarded by a null check keeps the
	 * object's existing value when the cell is absent, while unguarded columns are read directly
	 * and expect their cells to be present.
	 */
	private static void selectInner(Result result, OwnerMeta ownerMeta) throws Exception{
		ownerMeta.name = Bytes.toString(result.getValue(familyName,col_name));
		ownerMeta.setNativePwd(Bytes.toString(result.getValue(familyName,col_pwd)));
		ownerMeta.email = Bytes.toString(result.getValue(familyName,col_email));
		if (result.getValue(familyName,col_newEmail) != null)
			ownerMeta.newEmail = Bytes.toString(result.getValue(familyName,col_newEmail));
		ownerMeta.companyName = Bytes.toString(result.getValue(familyName,col_companyName));
		ownerMeta.companyAddress = Bytes.toString(result.getValue(familyName,col_companyAddress));
		ownerMeta.mobilePhone = Bytes.toString(result.getValue(familyName,col_mobilePhone));
		ownerMeta.phone = Bytes.toString(result.getValue(familyName,col_phone));
		if (result.getValue(familyName,col_verify) != null)
			ownerMeta.verify = Bytes.toString(result.getValue(familyName,col_verify));
		ownerMeta.displayName = Bytes.toString(result.getValue(familyName,col_displayName));
		// credit, currentAKNum and maxAKNum are decoded as longs and type as an int, matching the
		// widths insertInner writes; changing a field's type needs the same change on both sides.
		ownerMeta.credit = Bytes.toLong(result.getValue(familyName,col_credit));
		ownerMeta.frozenDate = Bytes.toString(result.getValue(familyName,col_frozenDate));
		ownerMeta.createDate = Bytes.toString(result.getValue(familyName,col_createDate));
		ownerMeta.type = Bytes.toInt(result.getValue(familyName,col_type));
		ownerMeta.currentAKNum = Bytes.toLong(result.getValue(familyName,col_currentAKNum));
		ownerMeta.maxAKNum = Bytes.toLong(result.getValue(familyName,col_maxAKNum));
		ownerMeta.comment = Bytes.toString(result.getValue(familyName,col_comment));
		BssPermission.fromJsonObject(ownerMeta.auth, Bytes.toString(result.getValue(familyName,col_auth)));
		//数据库中无userType时默认3
		if(result.getValue(familyName,col_userType) != null)
			ownerMeta.userType = Bytes.toInt(result.getValue(familyName,col_userType));
		else
			ownerMeta.userType = 3;
		// userTypeExt and the proxy, ctNumCeiling and ifRecordManageEvent columns are optional, so
		// rows lacking them still decode and keep the object's values.
		if(result.getValue(familyName,col_userTypeExt) != null)
			ownerMeta.userTypeExt = Bytes.toInt(result.getValue(familyName,col_userTypeExt));
		//数据库中无值时保留-1，代表用户使用默认的bucket天花板
		if(result.getValue(familyName,col_bucketNumCeiling) != null)
			ownerMeta.bucketCeilingNum = Bytes.toInt(result.getValue(familyName,col_bucketNumCeiling));
		
		if(result.getValue(familyName,col_proxyLastLoginTime) != null)
			ownerMeta.proxyLastLoginTime = Bytes.toLong(result.getValue(familyName, col_proxyLastLoginTime));
		if(result.getValue(familyName,col_proxyLastLoginIp) != null)
			ownerMeta.proxyLastLoginIp = Bytes.toString(result.getValue(familyName, col_proxyLastLoginIp));
		if(result.getValue(familyName,col_proxyBuiltInAccessKey) != null)
			ownerMeta.proxyBuiltInAccessKey = Bytes.toString(result.getValue(familyName, col_proxyBuiltInAccessKey));
		if(result.getValue(familyName,col_cloudTrailNumCeiling) != null)
			ownerMeta.cloudTrailCeilingNum = Bytes.toInt(result.getValue(familyName, col_cloudTrailNumCeiling));
		if(result.getValue(familyName,col_ifRecordManageEvent) != null)
			ownerMeta.ifRecordManageEvent = Bytes.toBoolean(result.getValue(familyName, col_ifRecordManageEvent));
	}
	
	/**
	 * Looks up the data row by ownerMeta.getRow() and fills the same object; false means no such
	 * row, and ownerMeta is left untouched.
	 */
	public static boolean selectById(HTableInterface table,OwnerMeta ownerMeta)throws Exception{
		Result result = HBaseUtil.get(table, ownerMeta.getRow());
		if (result.isEmpty()) {
			return false;
		}
		selectInner(result, ownerMeta);
		return true;
	}
	
	/**
	 * Looks up by name through the JSON row, so ownerMeta.name must be set; the object is filled
	 * from the serialized record rather than from the data row columns.
	 */
	public static boolean select(HTableInterface table,OwnerMeta ownerMeta)throws Exception{
		Result result = HBaseUtil.get(table, Bytes.toBytes(ownerMeta.name));
		if (result.isEmpty()) {
			return false;
		}
		ownerMeta.readFields(result.getValue(familyName, col_json));
		return true;
	}
	
	/**
	 * Changes the currentAKNum counter by one in the data row, then reloads the whole data row and
	 * rewrites the JSON row from it; the passed ownerMeta supplies only its id and is not updated.
	 */
	public static void updateCurrentAKNum(HTableInterface table,OwnerMeta ownerMeta,boolean isAdd)throws Exception{
		byte[] row = ownerMeta.getRow();
		if (isAdd)
			HBaseUtil.incrementColumnValue(table, row, familyName, Bytes.toBytes("currentAKNum"), 1);
		else
			HBaseUtil.incrementColumnValue(table, row, familyName, Bytes.toBytes("currentAKNum"), -1);
		// Re-reading after the increment makes the JSON row carry the new count instead of the
		// caller's value.
		OwnerMeta freshOwner = new OwnerMeta(ownerMeta.getId());
		HBaseOwner.selectById(table, freshOwner);
		Put jsonPut = new Put(Bytes.toBytes(freshOwner.name));
		jsonPut.add(familyName, col_json, freshOwner.getJsonRow());
		HBaseUtil.put(table, jsonPut);
		
		// Sends the JSON put even if the table is still in the buffered mode set by insertInner or
		// delete.
		table.flushCommits();
	}
	
	/**
	 * Same as insertInner but without the creation-date counter, so updating an owner does not
	 * count it as new.
	 */
	public static void update(HTableInterface table,OwnerMeta ownerMeta) throws Exception{
		insertInner(table, ownerMeta);
	}
	
	/**
	 * Removes the data row and the name-keyed JSON row in one buffered batch; the creation-date
	 * counter is not decremented, so selectNewOwnerByRange still counts deleted owners.
	 */
	public static void delete(HTableInterface table,OwnerMeta owner) throws IOException {		
		byte[] row = owner.getRow();
		Delete rowDelete = new Delete(row);
		Delete jsonDelete = new Delete(Bytes.toBytes(owner.name));
		List<Delete> deletes = new ArrayList<Delete>();
		deletes.add(rowDelete);
		deletes.add(jsonDelete);
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, deletes);
		
		table.flushCommits();
	}

	/**
	 * Deletes one column of the data row and then rewrites the JSON row from the given owner, so
	 * the caller should pass an owner object that already reflects the removed field.
	 */
	public static void deleteColumn(HTableInterface table,OwnerMeta owner, String columnName) throws Exception{
		byte[] row = owner.getRow();
		table.setAutoFlush(false, true);
		HBaseUtil.delete(table, row, familyName,Bytes.toBytes(columnName),-1);
		table.flushCommits();
		
		Put put = new Put(Bytes.toBytes(owner.name));
		put.add(familyName, col_json, owner.getJsonRow());
		HBaseUtil.put(table, put);
		
		table.flushCommits();
	}

	/**
	 * Creates the table with its one family; if the table already exists the exception is
	 * swallowed, and the existing table's settings, such as its coprocessor, are left as they are.
	 */
	public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
		HColumnDescriptor fyDesc = new HColumnDescriptor(HBaseOwner.familyName);
		//注册计算组件
		desc.addCoprocessor("org.apache.hadoop.hbase.coprocessor.AggregateImplementation");
		//配置属性
		desc.setCompactionEnabled(true);
		fyDesc.setCompressionType(Compression.Algorithm.LZO);	
		fyDesc.setKeepDeletedCells(false);
		// One version per cell matches the scans' setMaxVersions(1).
		fyDesc.setMaxVersions(1);
		desc.addFamily(fyDesc);
		try {
			globalHbaseAdmin.createTable(desc);
		} catch (TableExistsException e) {
			// ignore
		}
	}
	
	/**
	 * 删除owner表
	 * @param conf
	 * @throws IOException
	 */
	public static void dropTable(Configuration conf) throws IOException {
		// Opens its own admin connection from conf and closes it in finally, also when the table
		// is missing and the method returns early.
		HBaseAdmin hbaseAdmin = null;
		try{
			hbaseAdmin = new HBaseAdmin(conf);
			if(!hbaseAdmin.tableExists(getTableName())){
				return;
			}
			// HBase only deletes disabled tables, so disabling must come first.
			hbaseAdmin.disableTable(getTableName());
			hbaseAdmin.deleteTable(getTableName());
		}finally{
			if (hbaseAdmin != null) {
				hbaseAdmin.close();
			}
		}
	}
	
	/**
	 * Shared by getOwnerSize, createTable and dropTable.
	 */
	static String getTableName() {
		return "oos-owner";
	}
}
