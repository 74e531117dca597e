/*
 * Static helpers over an HBase table handle that build Get, Scan, Put and Delete requests from
 * nullable row, family, column, version and timestamp arguments. Short overloads fill in null or
 * -1 and delegate to a fuller overload. There, a null family means no column restriction, and a
 * non-positive count or timestamp means the HBase default. The array-returning scans open a
 * scanner, read one page and close it, while getScanner hands an open scanner to the caller, who
 * must close it. checkAndPut closes the table handle it is given.
 */
package cn.synoza.oos.hbase;

import common.tuple.Pair;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.filter.PrefixFilter;

public class HBaseUtil {
    /**
     * Family alone narrows the read to that family, and family plus column narrows it to one cell.
     * A null family returns the whole row even if column is set. maxVersions and timestamp apply
     * only when positive, so -1 keeps the default of one version and any timestamp.
     */
    public static Result get(HTableInterface table, byte[] row, byte[] family, byte[] column, int maxVersions, long timestamp) throws IOException {
        Get get = new Get(row);
        if (family != null && column == null) {
            get.addFamily(family);
        } else if (family != null && column != null) {
            get.addColumn(family, column);
        }
        if (maxVersions > 0) {
            get.setMaxVersions(maxVersions);
        }
        if (timestamp > 0) {
            // setTimeStamp matches only cells written at exactly this timestamp, not at or before
            // it.
            get.setTimeStamp(timestamp);
        }
        return table.get(get);
    }
    
    public static Result get(HTableInterface table, byte[] row, int maxVersions) throws IOException {
        Get get = new Get(row);
        if (maxVersions > 0) {
            get.setMaxVersions(maxVersions);
        }
        return table.get(get);
    }
    
    public static Result[] get(HTableInterface table, List<Get> gets) throws IOException {
        return table.get(gets);
    }
    
    /**
     * Fetches the whole row with default versioning, passing through the four-, five- and
     * six-argument overloads in turn.
     */
    public static Result get(HTableInterface table, byte[] row) throws IOException {
        return get(table, row, null, null);
    }
    
    public static Result get(HTableInterface table, byte[] row, byte[] family, byte[] column) throws IOException {
        return get(table, row, family, column, -1);
    }
    
    public static Result get(HTableInterface table, byte[] row, byte[] family, byte[] column, int maxVersions) throws IOException {
        return get(table, row, family, column, maxVersions, -1);
    }
    
    /**
     * Short form with no column restriction, no time window and default versions.
     */
    public static Result[] scan(HTableInterface table, byte[] pref, byte[] startRow, byte[] stopRow, byte[] family, int cached, int pageSize) throws IOException {
        return scan(table, pref, startRow, stopRow, family, null, cached, pageSize, -1);
    }

    /**
     * 获取小于等于version的最新一个版本的数据
     */
    public static Result getVersionOrLess(HTableInterface table, byte[] row, byte[] family, byte[] column, long versionTimeStamp) throws IOException {
        Get get = new Get(row);
        if (family != null && column == null) {
            get.addFamily(family);
        } else if (family != null && column != null) {
            get.addColumn(family, column);
        }
        // 不能超过Long.MAX_VALUE，否则直接设置为Long.MAX_VALUE
        long versionTimeStampEnd = Math.min(versionTimeStamp, Long.MAX_VALUE - 1) + 1;
        get.setTimeRange(0, versionTimeStampEnd);
        // With one version allowed inside the range, each column returns only its newest cell at
        // or below versionTimeStamp.
        get.setMaxVersions(1);
        return table.get(get);
    }

    /**
     * 获取version版本以及小于该version的所有数据
     */
    public static Result getVersionAndLess(HTableInterface table, byte[] row, byte[] family, byte[] column, long versionTimeStamp) throws IOException {
        Get get = new Get(row);
        if (family != null && column == null) {
            get.addFamily(family);
        } else if (family != null && column != null) {
            get.addColumn(family, column);
        }
        // 不能超过Long.MAX_VALUE，否则直接设置为Long.MAX_VALUE
        long versionTimeStampEnd = Math.min(versionTimeStamp, Long.MAX_VALUE - 1) + 1;
        get.setTimeRange(0, versionTimeStampEnd);
        // Integer.MAX_VALUE lifts the version cap, so every cell in [0, versionTimeStamp] is
        // returned, newest first per column.
        get.setMaxVersions(Integer.MAX_VALUE);
        return table.get(get);
    }

    /**
     * 获取[versionTimeStampStart, versionTimeStampEnd]范围内的version
     */
    public static Result getVersionRange(HTableInterface table, byte[] row, byte[] family, byte[] column, long versionTimeStampStart, long versionTimeStampEnd) throws IOException {
        Get get = new Get(row);
        if (family != null && column == null) {
            get.addFamily(family);
        } else if (family != null && column != null) {
            get.addColumn(family, column);
        }
        // 不能超过Long.MAX_VALUE，否则直接设置为Long.MAX_VALUE
        versionTimeStampEnd = Math.min(versionTimeStampEnd, Long.MAX_VALUE - 1) + 1;
        get.setTimeRange(versionTimeStampStart, versionTimeStampEnd);
        get.setMaxVersions(Integer.MAX_VALUE);
        return table.get(get);
    }
    
    public static Result[] scan(HTableInterface table, byte[] pref, byte[] startRow, byte[] stopRow, byte[] family, int cached, int pageSize, int maxVersions) throws IOException {
        return scan(table, pref, startRow, stopRow, family, null, cached, pageSize, maxVersions);
    }
    
    public static Result[] scan(HTableInterface table, byte[] pref, byte[] startRow, byte[] stopRow, int cached, int pageSize) throws IOException {
        return scan(table, pref, startRow, stopRow, null, cached, pageSize);
    }
    
    public static Result[] scan(HTableInterface table, byte[] pref, byte[] startRow, byte[] stopRow, byte[] family, byte[] column, int cached, int pageSize, int maxVersions) throws IOException {
        return scan(table, pref, startRow, stopRow, family, column, cached, pageSize, maxVersions, null, null);
    }
    
    /**
     * The fullest scan: nullable row bounds, family, column and time window, plus a prefix filter
     * and a page cap, returning at most pageSize rows as one array.
     */
    public static Result[] scan(HTableInterface table, byte[] pref, byte[] startRow, byte[] stopRow, byte[] family, byte[] column, int cached, int pageSize, int maxVersions, Long minStamp, Long maxStamp) throws IOException {
        Scan scan = new Scan();
        if (cached > 0) {
            // Rows fetched per round trip are capped at 1001, so cached 5000 becomes 1001; zero or
            // negative keeps the scanner default.
            scan.setCaching(1001 < cached ? 1001 : cached);
        }
        if (startRow != null) {
            scan.setStartRow(startRow);
        }
        if (stopRow != null) {
            // stopRow is exclusive, as in any HBase scan.
            scan.setStopRow(stopRow);
        }
        if (family != null && column == null) {
            scan.addFamily(family);
        } else if (family != null && column != null) {
            scan.addColumn(family, column);
        }
        if (maxVersions > 0) {
            scan.setMaxVersions(maxVersions);
        }
        if (null != minStamp && null != maxStamp) {
            // Applied only when both ends are given, and maxStamp is exclusive.
            scan.setTimeRange(minStamp, maxStamp);
        }

        // Every filter in the list must pass, so a row has to match the prefix and also fit inside
        // the page.
        FilterList list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
        if (pref != null && pref.length > 0) {
            list.addFilter(new PrefixFilter(pref));
        }        
        // Page size is clamped, so 50 stays 50 while -1 and 2000 both become 1001.
        pageSize = pageSize <= 1001 && pageSize >= 0 ? pageSize : 1001;
        // PageFilter counts rows per region server, so more than pageSize rows can arrive across
        // regions; scanner.next(pageSize) below is what caps the returned count.
        list.addFilter(new PageFilter(pageSize));    
        scan.setFilter(list); 
        ResultScanner scanner = null;
        Result[] results = new Result[0];
        try {
            scanner = table.getScanner(scan);
            results = scanner.next(pageSize);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return results;
    }
    
    /**
     * Same one-page read as the full scan, but over the whole table from its first row, with no
     * prefix, row bounds, caching or version settings.
     */
    public static Result[] scan(HTableInterface table, byte[] family, byte[] column, int pageSize) throws IOException {
        Scan scan = new Scan();
        if (family != null && column == null) {
            scan.addFamily(family);
        } else if (family != null && column != null) {
            scan.addColumn(family, column);
        }
        FilterList list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
        pageSize = pageSize <= 1001 && pageSize >= 0 ? pageSize : 1001;
        list.addFilter(new PageFilter(pageSize));    
        scan.setFilter(list); 
        ResultScanner scanner = null;
        Result[] results = new Result[0];
        try {
            scanner = table.getScanner(scan);
            results = scanner.next(pageSize);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return results;
    }
    
    public static ResultScanner getScanner(HTableInterface table, byte[] pref, byte[] startRow, byte[] stopRow, byte[] family, byte[] column, int cached, int pageSize, int maxVersions) throws IOException {
        return getScanner(table, pref, startRow, stopRow, family, column, false, cached, pageSize, maxVersions);
    }
    
    /**
     * Builds the same kind of scan as the bounded scan but returns the open scanner instead of one
     * page; the caller iterates it and must close it.
     */
    public static ResultScanner getScanner(HTableInterface table, byte[] pref, byte[] startRow, byte[] stopRow, byte[] family, byte[] column, 
                                        boolean keyOnly, int cached, int pageSize, int maxVersions) throws IOException {
        Scan scan = new Scan();
        if (cached > 0) {
            // Caching is capped at 1000 here, one lower than in the array-returning scans.
            scan.setCaching(1000 < cached ? 1000 : cached);
        }
        if (startRow != null) {
            scan.setStartRow(startRow);
        }
        if (stopRow != null) {
            scan.setStopRow(stopRow);
        }
        if (family != null && column == null) {
            scan.addFamily(family);
        } else if (family != null && column != null) {
            scan.addColumn(family, column);
        }
        if (maxVersions > 0) {
            scan.setMaxVersions(maxVersions);
        }
        FilterList list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
        if (pref != null && pref.length > 0) {
            list.addFilter(new PrefixFilter(pref));
        }
        // Only negatives are replaced with 1000 and larger values pass unchanged; the PageFilter
        // limit applies per region server, not to the whole scan.
        pageSize = pageSize < 0 ? 1000 : pageSize;
        list.addFilter(new PageFilter(pageSize));    
        if (keyOnly) {
            // KeyOnlyFilter strips cell values but keeps row keys, families, qualifiers and
            // timestamps, which makes key-only listings cheaper.
            list.addFilter(new KeyOnlyFilter());
        }
        scan.setFilter(list);
        return table.getScanner(scan);
    }
    
    /**
     * Like the previous getScanner, but the caller's filter is added to the same all-must-pass
     * list, so a row must satisfy it as well as the prefix, page and key-only filters.
     */
    public static ResultScanner getScanner(HTableInterface table, byte[] pref, byte[] startRow, byte[] stopRow, byte[] family, byte[] column, 
                                        boolean keyOnly, int cached, int pageSize, int maxVersions, Filter filter) throws IOException {
        Scan scan = new Scan();
        if (cached > 0) {
            scan.setCaching(1000 < cached ? 1000 : cached);
        }
        if (startRow != null) {
            scan.setStartRow(startRow);
        }
        if (stopRow != null) {
            scan.setStopRow(stopRow);
        }
        if (family != null && column == null) {
            scan.addFamily(family);
        } else if (family != null && column != null) {
            scan.addColumn(family, column);
        }
        if (maxVersions > 0) {
            scan.setMaxVersions(maxVersions);
        }
        FilterList list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
        if (pref != null && pref.length > 0) {
            list.addFilter(new PrefixFilter(pref));
        }
        pageSize = pageSize < 0 ? 1000 : pageSize;
        list.addFilter(new PageFilter(pageSize));    
        if (keyOnly) {
            list.addFilter(new KeyOnlyFilter());
            
        }
        list.addFilter(filter);
        scan.setFilter(list);
        return table.getScanner(scan);
    }
    
    public static ResultScanner scan(HTableInterface table, Scan scan) throws IOException {
        return table.getScanner(scan);
    }
    
    /**
     * Writes one cell. A positive st becomes the cell's explicit version timestamp; otherwise the
     * region server assigns the current time.
     */
    public static void put(HTableInterface table, byte[] row, byte[] family, byte[] column, byte[] data, long st) throws IOException {
        Put put = new Put(row);
        if (st > 0) {
            put.add(family, column, st, data);
        } else {
            put.add(family, column, data);            
        }
        put(table, put);
    }
            
    /**
     * Atomically writes newValue only if family:column currently equals expectedValue, where a
     * null expectedValue in HBase means the cell must be absent. Returns whether the write
     * happened.
     */
    public static boolean checkAndPut(HTableInterface table, byte[] row, byte[] family, byte[] column, byte[] expectedValue, byte[] newValue, long st) throws IOException {
        try {
            Put put = new Put(row);
            if (st > 0) {
                put.add(family, column, st, newValue);
            } else {
                put.add(family, column, newValue);            
            }
            return table.checkAndPut(row, family, column, expectedValue, put);
        }finally{
            // The table handle is closed here even on success, so the caller must not use it again
            // after this call.
            table.close();
        }
        
    }
    
    public static void put(HTableInterface table, Put put) throws IOException {
        table.put(put);
    }
    
    public static void put(HTableInterface table, List<Put> puts) throws IOException {
        table.put(puts);
    }
    
    public static boolean exists(HTableInterface table, Get get) throws IOException {
        return table.exists(get);
    }
    
    /**
     * Atomically adds n, which may be negative, to a long stored in the cell and returns the new
     * total; a missing cell counts as zero.
     */
    public static long incrementColumnValue(HTableInterface table, byte[] row, byte[] family, byte[] column, long n) throws IOException {
        return table.incrementColumnValue(row, family, column, n);
    }
    
    /**
     * Family alone with a positive st removes only that family's cells at exactly version st;
     * otherwise it removes the whole family. Family plus column with a positive st removes just
     * that one version; otherwise it removes every version of the column.
     */
    public static void delete(HTableInterface table, byte[] row, byte[] family, byte[] column, long st) throws IOException {
        Delete delete = new Delete(row);
        if (family != null && column == null) {
            if (st > 0) {
                delete.deleteFamilyVersion(family, st);
            } else {
                delete.deleteFamily(family);
            }
        } else if (family != null && column != null && st <= 0) {
            delete.deleteColumns(family, column);
        } else if (family != null && column != null && st > 0) {
            delete.deleteColumn(family, column, st);            
        }
        
        // When family is null no column is added, and an HBase Delete with no columns removes the
        // entire row.
        delete(table, delete);
    }
    
    /**
     * 按行删除数据
     * @param table table句柄
     * @param row 要删除数据的行
     * @param familyColumns 要删除的列
     * @throws IOException
     */
    public static void delete(HTableInterface table, byte[] row, List<Pair<byte[], byte[]>> familyColumns, long st) throws IOException {
        Delete delete = new Delete(row);
        if (familyColumns != null) {
            for (Pair<byte[], byte[]> f : familyColumns) {
                // Unlike the single-column delete, a family-only pair always deletes all versions
                // of the family, ignoring st; pairs with a null family are skipped.
                if (f.first() != null && f.second() == null) {
                    delete.deleteFamily(f.first());
                } else if (f.first() != null && f.second() != null && st <= 0) {
                    delete.deleteColumns(f.first(), f.second());
                } else if (f.first() != null && f.second() != null && st > 0) {
                    delete.deleteColumn(f.first(), f.second(), st);            
                }                
            }
        }
        
        // A null list, or one where every pair was skipped, leaves the Delete empty, so the whole
        // row is deleted.
        delete(table, delete);
    }
    
    public static void mutateRow(HTableInterface table, RowMutations mutation) throws IOException {
       // 支持根据同一个rowKey，支持多条数据同时进行delete,put操作
       table.mutateRow(mutation);
    }

    public static void delete(HTableInterface table, Delete delete) throws IOException {
        table.delete(delete);
    }
    
    public static void delete(HTableInterface table, List<Delete> deletes) throws IOException {
        table.delete(deletes);
    }
    
    /**
     * The Delete carries no columns, so the whole row is removed, but only if family:qualifier
     * currently holds value, or is absent when value is null.
     */
    public static boolean checkAndDelete(HTableInterface table, byte[] row, byte[] family, byte[] qualifier, byte[] value) throws IOException {
        return table.checkAndDelete(row, family, qualifier, value, new Delete(row));
    }

    /**
     * Tests the current family:qualifier value against value using compareOp and, only on a match,
     * applies every mutation in the set atomically to the row. Returns whether it was applied.
     */
    public static boolean checkAndMutate(HTableInterface table, byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp, byte[] value, RowMutations mutation) throws IOException {
    	return table.checkAndMutate(row, family, qualifier, compareOp, value, mutation);
    }
}
