/*
 * Stores owner-to-tag records in family "sk": the serialized UserToTagMeta goes in column "v",
 * plus one column per tag whose qualifier and value are both the tag name. The family keeps one
 * version. Writes and deletes turn auto-flush off, submit through HBaseUtil and then call
 * flushCommits. scanByTag limits its scan to row keys that start with the tag type followed by "|"
 * and filters on the server for rows carrying the tag column. Both select and the scan rebuild a
 * meta through get, which reads "v" and then gathers the other columns as tag names.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.UserToTagMeta;
import cn.synoza.oos.metadata.VSNTagMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class HBaseUserToTag {
    private static byte[] familyName = Bytes.toBytes("sk");
    /**
     * get skips this qualifier when gathering tags, so a tag named "v" is never read back as a
     * tag.
     */
    private static byte[] columnName = Bytes.toBytes("v");

    public static void insert(HTableInterface table, UserToTagMeta userToTagMeta) throws IOException {
        Put put = new Put(userToTagMeta.getRow());
        put.add(familyName, columnName, userToTagMeta.write());

        // Each tag becomes its own column. A Put only adds, so tags stored earlier but no longer
        // in the set stay in the row.
        for (String t : userToTagMeta.getTagName()) {
            put.add(familyName, Bytes.toBytes(t), Bytes.toBytes(t));
        }
        table.setAutoFlush(false, true);
        HBaseUtil.put(table, put);
        // The flush is what sends the buffered put before the method returns.
        table.flushCommits();
    }

    /**
     * put两份元数据，一份是metadata，另一份是data
     */
    public static void insert(HTableInterface table, UserToTagMeta metaTag, UserToTagMeta dataTag) throws IOException {
        // Both rows go out in one HBaseUtil.put call followed by one flush.
        ArrayList<Put> puts = new ArrayList<Put>();

        Put put1 = new Put(metaTag.getRow());
        put1.add(familyName, columnName, metaTag.write());

        for (String t : metaTag.getTagName()) {
            put1.add(familyName, Bytes.toBytes(t), Bytes.toBytes(t));
        }
        puts.add(put1);

        Put put2 = new Put(dataTag.getRow());
        put2.add(familyName, columnName, dataTag.write());

        for (String t : dataTag.getTagName()) {
            put2.add(familyName, Bytes.toBytes(t), Bytes.toBytes(t));
        }
        puts.add(put2);
        table.setAutoFlush(false, true);
        HBaseUtil.put(table, puts);
        table.flushCommits();
    }

    /**
     * Lists metas of one type that carry tagName, starting at startOwnerId and returning at most
     * maxKeys of them.
     */
    public static List<UserToTagMeta> scanByTag(HTableInterface table, VSNTagMeta.VSNTagType type, String tagName, String startOwnerId, int maxKeys)
            throws IOException {
        Scan scan = new Scan();
        List<UserToTagMeta> tags = new ArrayList<UserToTagMeta>();
        SingleColumnValueFilter filter = new SingleColumnValueFilter(familyName, Bytes.toBytes(tagName),
            CompareFilter.CompareOp.EQUAL, Bytes.toBytes(tagName));
        // Rows without the tag column are dropped instead of passing the filter.
        filter.setFilterIfMissing(true);
        
        // A null start owner becomes the empty string, so the scan begins at the first key of this
        // type.
        if(startOwnerId == null) {
            startOwnerId = "";
        }
        // The start row is inclusive, so the row for startOwnerId is itself returned if it carries
        // the tag. The stop key of type, "|" and Character.MAX_VALUE covers the keys of this type.
        scan.setStartRow(Bytes.toBytes(type + "|" + startOwnerId));
        scan.setStopRow(Bytes.toBytes(type + "|" + Character.MAX_VALUE));
        
        scan.setFilter(filter);
        scan.setMaxVersions(1);
        ResultScanner rscanner = table.getScanner(scan);
        try {
            Iterator<Result> rs = rscanner.iterator();
            int count = 0;
            while (rs.hasNext()) {
                Result r = rs.next();
                // The count rises before the test, so maxKeys 3 returns at most three rows, and
                // maxKeys of zero or less returns none.
                if(++count > maxKeys) break;
                // Each row gets a fresh meta of the scanned type, which get then fills.
                UserToTagMeta userToTag = new UserToTagMeta(type);
                tags.add(get(userToTag, r));
            }
        } finally {
            rscanner.close();
        }
        return Collections.unmodifiableList(tags);
    }

    private static UserToTagMeta get(UserToTagMeta userToTagMeta, Result result) throws IOException {
        // The serialized fields are read from column v first; the tag names are appended after.
        userToTagMeta.readFields(result.getValue(familyName, columnName));
        // every column other than the value column holds a tag name
        CellScanner scanner = result.cellScanner();
        while (scanner.advance()) {
            Cell cell = scanner.current();
            // Qualifiers are compared by byte content, since the arrays are distinct objects.
            if (!Arrays.equals(CellUtil.cloneQualifier(cell), columnName)) {
                userToTagMeta.getTagName().add(Bytes.toString(CellUtil.cloneValue(cell)));
            }
        }
        return userToTagMeta;
    }

    /**
     * Returns false when the row is absent; otherwise it fills the given meta and returns true.
     */
    public static boolean select(HTableInterface table, UserToTagMeta userToTagMeta) throws IOException {
        Result result = HBaseUtil.get(table, userToTagMeta.getRow());
        if (result.isEmpty()) {
            return false;
        }
        get(userToTagMeta, result);
        return true;
    }

    public static void delete(HTableInterface table, UserToTagMeta userToTagMeta) throws IOException {
        byte[] row1 = userToTagMeta.getRow();
        Delete delete = new Delete(row1);
        table.setAutoFlush(false, true);
        HBaseUtil.delete(table, delete);
        table.flushCommits();
    }

    /**
     * Builds one whole-row Delete per meta and sends them together, followed by a single flush.
     */
    public static void delete(HTableInterface table, UserToTagMeta[] tags) throws IOException {
        byte[] row = null;
        Delete delete = null;
        List<Delete> deletes = new ArrayList<Delete>();
        for (UserToTagMeta tag : tags) {
            row = tag.getRow();
            delete = new Delete(row);
            deletes.add(delete);
        }
        table.setAutoFlush(false, true);
        HBaseUtil.delete(table, deletes);
        table.flushCommits();
    }

    public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
        HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setKeepDeletedCells(false);
        // One version per cell is kept, so a rewritten value or tag column replaces the previous
        // one.
        fyDesc.setMaxVersions(1);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {
            // Already exist table, just pass.
        }
    }
    
    /* default */static String getTableName() {
        return "oos-userToTag";
    }
    
    public static void dropTable(Configuration conf) throws IOException {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            // A missing table is not an error; the method just returns.
            if (!hbaseAdmin.tableExists(getTableName())) {
                return;
            }
            // HBase deletes only a disabled table, so disabling comes first.
            hbaseAdmin.disableTable(getTableName());
            hbaseAdmin.deleteTable(getTableName());
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }
}
