/*
 * Reads and writes management users in HBase, one row per user with its serialized form in fy:v.
 * The table name comes from cn.synoza.oos.hbase.ManagementUser, so this code and that class name
 * the same table. put and get use the user's own row key. list scans the whole table and rebuilds
 * each user from its row key, then from its value.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.ManagementUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The management users in "oos-managementUser" (made by cn.synoza.oos.hbase.ManagementUser), one
 * JSON value per user in fy:v.
 */
public class HBaseManagementUser {
    private static final byte[] familyName = Bytes.toBytes("fy");
    private static final byte[] columnName = Bytes.toBytes("v");

    public static String getTableName() {
        return cn.synoza.oos.hbase.ManagementUser.getTableName();
    }

    public static void put(HTableInterface table, ManagementUser user) throws IOException {
        Put put = new Put(user.getRowKey());
        put.add(familyName, columnName, user.getValue());
        // Putting a user whose key already exists overwrites that user's stored value.
        table.put(put);
    }

    /** Fills the user from its row; false when there is none. */
    public static boolean get(HTableInterface table, ManagementUser user) throws IOException {
        // getColumnLatestCell gives null when the row or the column is missing, which is the
        // not-found case below.
        Cell cell = table.get(new Get(user.getRowKey()).addColumn(familyName, columnName))
                .getColumnLatestCell(familyName, columnName);
        if (cell == null) {
            return false;
        }
        // The value is read in place from the cell's backing array, using its offset and length.
        user.readFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
        return true;
    }

    public static List<ManagementUser> list(HTableInterface table) throws IOException {
        List<ManagementUser> users = new ArrayList<>();
        // A full scan with no start or stop row. Only fy:v is fetched, and users come back in row
        // key order.
        try (ResultScanner scanner = table.getScanner(new Scan().addColumn(familyName, columnName))) {
            for (Result result : scanner) {
                Cell cell = result.getColumnLatestCell(familyName, columnName);
                // The user is named from the row key before its fields are filled from the value.
                ManagementUser user = new ManagementUser(Bytes.toString(result.getRow()));
                user.readFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                users.add(user);
            }
        }
        return users;
    }
}
