/*
 * Keeps each owner's role IDs in one HBase row, one column per role in family "sk" whose qualifier
 * and value are both the role ID as a decimal string, with one version kept. Writes and deletes
 * switch auto-flush off, hand the mutation to HBaseUtil and then call flushCommits, so it reaches
 * the server before returning. Reads rebuild the role set by parsing every cell value back to a
 * long. Scans also parse each row key as a decimal owner ID.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.UserToRoleMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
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
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseUserToRole {
    private static byte[] familyName = Bytes.toBytes("sk");

    public static void insert(HTableInterface table, UserToRoleMeta userToRoleMeta) throws IOException {
        Put put = new Put(userToRoleMeta.getRow());
        // For role 7 the column sk:7 holds "7". A Put only adds columns, so roles already stored
        // but absent from this set stay in the row.
        for (long t : userToRoleMeta.getRoleID()) {
            put.add(familyName, Bytes.toBytes(String.valueOf(t)), Bytes.toBytes(String.valueOf(t)));
        }
        table.setAutoFlush(false, true);
        HBaseUtil.put(table, put);
        // With auto-flush off, the put may sit in the client buffer; this flush sends it before
        // the method returns.
        table.flushCommits();
    }

    public static List<UserToRoleMeta> scanByRole(HTableInterface table, long roleId, int maxKeys)
            throws IOException {
        Scan scan = new Scan();
        List<UserToRoleMeta> users = new ArrayList<UserToRoleMeta>();
        // Matches rows whose column named after the role holds that same role string.
        SingleColumnValueFilter filter = new SingleColumnValueFilter(familyName, Bytes.toBytes(String.valueOf(roleId)),
            CompareFilter.CompareOp.EQUAL, Bytes.toBytes(String.valueOf(roleId)));
        // Without this, rows lacking the role column would pass the filter too.
        filter.setFilterIfMissing(true);
        scan.setFilter(filter);
        scan.setMaxVersions(1);
        // No start or stop row is set, so the whole table is scanned and filtered on the server.
        ResultScanner rscanner = table.getScanner(scan);
        try {
            Iterator<Result> rs = rscanner.iterator();
            int count = 0;
            while (rs.hasNext()) {
                Result r = rs.next();
                count++;
                // A maxKeys of zero or less means no limit. Otherwise the count is raised before
                // the test, so with maxKeys 2 the third row triggers the break and two are
                // returned.
                if(maxKeys > 0 && count > maxKeys) {
                    break;
                }
                UserToRoleMeta userToRole = new UserToRoleMeta();
                // The row key must be a decimal owner ID, or parsing throws NumberFormatException.
                userToRole.setOwnerId(Long.parseLong(Bytes.toString(r.getRow())));
                // The filter passes the whole matched row, so the owner's full role set is read,
                // not just the matching role.
                users.add(get(userToRole, r));
            }
        } finally {
            rscanner.close();
        }
        return Collections.unmodifiableList(users);
    }

    /**
     * Appends each cell's value, parsed as a long, to the meta's existing role collection; a
     * non-numeric value throws NumberFormatException.
     */
    private static UserToRoleMeta get(UserToRoleMeta userToRoleMeta, Result result) throws IOException {
        CellScanner scanner = result.cellScanner();
        while (scanner.advance()) {
            Cell cell = scanner.current();
            long id = Long.parseLong(Bytes.toString(CellUtil.cloneValue(cell)));
            userToRoleMeta.getRoleID().add(id);
        }
        return userToRoleMeta;
    }

    /**
     * Returns false when the owner has no row; otherwise it adds the stored roles to the given
     * meta.
     */
    public static boolean select(HTableInterface table, UserToRoleMeta userToRoleMeta) throws IOException {
            Result result = HBaseUtil.get(table, userToRoleMeta.getRow());
            if (result.isEmpty()) {
                return false;
            }
            get(userToRoleMeta, result);
            return true;
    }

    /**
     * Reads every row with no limit and builds one meta per owner.
     */
    public static List<UserToRoleMeta> selectAll(HTableInterface table) throws IOException {
        List<UserToRoleMeta> userToRoleMetas = new ArrayList<UserToRoleMeta>();
        Scan scan = new Scan();
        ResultScanner scanner = table.getScanner(scan);
        try {
        Iterator<Result> itr = scanner.iterator();
        while (itr.hasNext()) {
            Result result = itr.next();
            UserToRoleMeta meta = new UserToRoleMeta(Long.parseLong(Bytes.toString(result.getRow())));
            userToRoleMetas.add(get(meta, result));
        }
        } finally {
            scanner.close();
        }
        return userToRoleMetas;
    }

    public static void delete(HTableInterface table, UserToRoleMeta userToRoleMeta) throws IOException {
        byte[] row1 = userToRoleMeta.getRow();
        Delete delete = new Delete(row1);
        table.setAutoFlush(false, true);
        HBaseUtil.delete(table, delete);
        table.flushCommits();
    }

    public static void deleteColumn(HTableInterface table, UserToRoleMeta userToRoleMeta, String columnName)
            throws IOException {
        byte[] row1 = userToRoleMeta.getRow();
        table.setAutoFlush(false, true);
        // Removes one role column; columnName must match the decimal form insert uses as the
        // qualifier.
        HBaseUtil.delete(table, row1, familyName, Bytes.toBytes(columnName), -1L);
        table.flushCommits();
    }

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
        } catch (TableExistsException e) {
            // Already exist table, just pass.
        }
    }

    /* default */static String getTableName() {
        return "oos-userToRole";
    }
    
    public static void dropTable(Configuration conf) throws IOException {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            // A missing table is not an error; the method just returns.
            if (!hbaseAdmin.tableExists(getTableName())) {
                return;
            }
            // HBase deletes only a disabled table, so disabling must come first.
            hbaseAdmin.disableTable(getTableName());
            hbaseAdmin.deleteTable(getTableName());
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }
}
