/*
 * Stores and reads per-region daily space records in the HBase table daily-space, using the older
 * HBaseAdmin and HTableInterface client API. Each record is one row whose key DailySpaceMeta
 * builds from a region name and a date, and its serialized bytes sit in the single cell fy:v.
 * insert writes that cell, select reads one row back into a caller-supplied meta, and the range
 * methods scan consecutive day keys of one region and rebuild a meta for each returned row.
 * creadTable has to have created the table before the read and write methods can reach it.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.DailySpaceMeta;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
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

/**
 * 兼容旧hbase版本方式的表格DailySpace操作类
 */
public class HbaseDailySpace {
    /**
     * Every record uses this one family and qualifier: creadTable creates the family, and all
     * reads and writes address the same cell.
     */
    private static byte[] family = Bytes.toBytes("fy");
    private static byte[] column = Bytes.toBytes("v");

    public static String getTableName() {
        return "daily-space";
    }

    public static void insert(HTableInterface table, DailySpaceMeta dailySpaceMeta) throws IOException {
        byte[] value = dailySpaceMeta.getValue();
        Put put = new Put(dailySpaceMeta.buildRow());
        put.add(family, column, value);
        HBaseUtil.put(table, put);
    }

    public static boolean select(HTableInterface table, DailySpaceMeta dailySpaceMeta) throws IOException {
        Result result = HBaseUtil.get(table, dailySpaceMeta.buildRow());
        // An empty result means no row exists for this region and date, so false is returned and
        // dailySpaceMeta is left as given.
        if (result.isEmpty()) {
            return false;
        }

        byte[] value = result.getValue(family, column);
        // readFields fills the caller's object from the stored bytes, so the data comes back
        // through the argument and not through the return value.
        dailySpaceMeta.readFields(value);
        return true;
    }

    public static List<DailySpaceMeta> selectRangeWithEnd(HTableInterface table, String regionName, LocalDate startDate, LocalDate endDate) throws IOException {
        // Passes the day after endDate as the end bound of selectRange, so endDate itself falls
        // inside the scanned keys; for start day D and end day D+2, selectRange receives D+3.
        return selectRange(table, regionName, startDate, endDate.plusDays(1));
    }

    public static List<DailySpaceMeta> selectRange(HTableInterface table, String regionName, LocalDate startDate, LocalDate endDate) throws IOException {
        List<DailySpaceMeta> dailySpaceList = new ArrayList<>();
        // Both bounds use the same region, so the two keys differ only by their date.
        byte[] startRow = DailySpaceMeta.buildRow(regionName, startDate);
        byte[] stopRow = DailySpaceMeta.buildRow(regionName, endDate);
        // Number of days between the bounds, used for both size arguments of the scan; days D to
        // D+3 give 3, and equal dates give 0.
        int pageSize = (int) ChronoUnit.DAYS.between(startDate, endDate);
        Result[] results = HBaseUtil.scan(table, null, startRow, stopRow, pageSize, pageSize);
        for (Result result : results) {
            byte[] row = result.getRow();
            // The date is recovered from each row key, because a result carries no separate date
            // field.
            LocalDate date = DailySpaceMeta.getDateFromRow(row);
            DailySpaceMeta dailySpaceMeta = new DailySpaceMeta(regionName, date);
            byte[] value = result.getValue(family, column);
            dailySpaceMeta.readFields(value);
            dailySpaceList.add(dailySpaceMeta);
        }
        return dailySpaceList;
    }

    /**
     * 使用旧版本hbase的Admin进行创建表
     *
     * @param conf
     * @throws IOException
     */
    public static void creadTable(Configuration conf) throws IOException {
        HBaseAdmin hbaseAdmin = null;

        try {
            hbaseAdmin = new HBaseAdmin(conf);
            // An existing table is left untouched, including its family settings.
            boolean exists = hbaseAdmin.tableExists(getTableName());
            if (!exists) {
                HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
                HColumnDescriptor fyDesc = new HColumnDescriptor(family);
                // The family keeps one version per cell, uses LZO compression and does not keep
                // deleted cells, so rewriting a day's row replaces the old value.
                desc.setCompactionEnabled(true);
                fyDesc.setCompressionType(Compression.Algorithm.LZO);
                fyDesc.setKeepDeletedCells(false);
                fyDesc.setMaxVersions(1);
                desc.addFamily(fyDesc);
                try {
                    // A table created by another caller between tableExists and createTable is not
                    // treated as a failure; the only goal is that the table exists afterwards.
                    hbaseAdmin.createTable(desc);
                } catch (TableExistsException e) {
                    // ignore
                }
            }
        } finally {
            // The admin is closed even when the existence check or the creation throws.
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

}
