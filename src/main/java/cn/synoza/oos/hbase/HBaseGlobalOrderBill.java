/*
 * Stores and reads daily order bills in one HBase table, one row per bill with its serialized form
 * in a single cell. batchInsert builds a Put for each bill from the bill's own row key and value
 * and hands the whole batch to HBaseUtil. batchSelect asks for that one cell under each given key
 * and turns the non-empty results back into bills. Both take a table handle from the caller on the
 * name given by getTableName, which createTable makes.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.GlobalOrderBill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The daily bills of the billing-service accounts in "oos-globalOrderBill": row key
 * date|accountId|poolName, family "fy", the bill as JSON in column "v".
 */
public class HBaseGlobalOrderBill {
    /**
     * Shared by batchInsert, batchSelect and createTable, so all three must agree on these bytes.
     */
    private static final byte[] familyName = Bytes.toBytes("fy");
    private static final byte[] col_value = Bytes.toBytes("v");

    static void batchInsert(HTableInterface table, List<GlobalOrderBill> bills) throws IOException {
        List<Put> puts = new ArrayList<Put>();
        for (GlobalOrderBill bill : bills) {
            Put put = new Put(bill.getRow());
            put.add(familyName, col_value, bill.write());
            puts.add(put);
        }
        HBaseUtil.put(table, puts);
    }

    /** The bills stored under the row keys; keys with no row are left out. */
    static List<GlobalOrderBill> batchSelect(HTableInterface table, List<String> rowKeys) throws IOException {
        List<Get> gets = new ArrayList<Get>();
        for (String rowKey : rowKeys) {
            // Limiting each Get to fy:v keeps its result to that single cell.
            gets.add(new Get(Bytes.toBytes(rowKey)).addColumn(familyName, col_value));
        }
        List<GlobalOrderBill> bills = new ArrayList<GlobalOrderBill>();
        for (Result result : HBaseUtil.get(table, gets)) {
            // A key with no row gives an empty Result. Skipping it means the returned list can be
            // shorter than rowKeys, and its positions need not match the keys.
            if (!result.isEmpty()) {
                bills.add(GlobalOrderBill.read(result.getValue(familyName, col_value)));
            }
        }
        return bills;
    }

    public static void createTable(Configuration conf) throws IOException {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
        HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        // One version per cell, so rewriting the same row replaces the earlier bill instead of
        // keeping it as an older version.
        fyDesc.setMaxVersions(1);
        desc.addFamily(fyDesc);
        // The admin is opened here and closed by try-with-resources. An existing table is caught
        // and ignored, so calling this again leaves that table as it is.
        try (HBaseAdmin admin = new HBaseAdmin(conf)) {
            admin.createTable(desc);
        } catch (TableExistsException e) {
        }
    }

    static String getTableName() {
        return "oos-globalOrderBill";
    }
}
