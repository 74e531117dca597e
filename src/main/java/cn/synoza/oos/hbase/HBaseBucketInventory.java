package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.BucketInventoryMeta;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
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
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Bucket inventory configurations. Columns of family "i": "c" the configuration XML (its cell
 * time is the configuration's timestamp), "o" the owner id, "p" the claim of the exporting host,
 * "rt" the claim's refresh time and "r" the result of the last run. Every change of a claim is a
 * check-and-put on "p", so only the host holding the claim it read wins.
 */
public class HBaseBucketInventory {
    public static final byte[] family = Bytes.toBytes("i");
    public static final byte[] configColumn = Bytes.toBytes("c");
    public static final byte[] ownerColumn = Bytes.toBytes("o");
    private static final byte[] claimColumn = Bytes.toBytes("p");
    private static final byte[] refreshColumn = Bytes.toBytes("rt");
    private static final byte[] resultColumn = Bytes.toBytes("r");

    /** limit configurations of the region after marker, and the marker of the next page (null at the end). */
    public static Pair<List<BucketInventoryMeta>, BucketInventoryMeta> scan(HTableInterface table, String metaRegion,
            BucketInventoryMeta marker, int limit) throws IOException {
        byte[] start = marker == null ? Bytes.toBytes(metaRegion + "/") : Bytes.add(marker.getRow(), new byte[] {0});
        List<BucketInventoryMeta> inventories = list(table, start, Bytes.toBytes(metaRegion + "/" + (char) 65535), limit);
        BucketInventoryMeta next = inventories.size() < limit ? null : inventories.get(inventories.size() - 1);
        return new Pair<>(inventories, next);
    }

    /** The configurations of rows from start to stop, at most limit of them (no limit when negative). */
    public static List<BucketInventoryMeta> list(HTableInterface table, byte[] start, byte[] stop, int limit)
            throws IOException {
        Scan scan = new Scan(start, stop);
        scan.addFamily(family);
        List<BucketInventoryMeta> inventories = new ArrayList<>();
        try (ResultScanner scanner = table.getScanner(scan)) {
            for (Result result : scanner) {
                if (limit >= 0 && inventories.size() == limit) {
                    break;
                }
                BucketInventoryMeta inventory = BucketInventoryMeta.fromRow(result.getRow());
                Cell config = result.getColumnLatestCell(family, configColumn);
                if (config == null) {
                    continue;
                }
                inventory.timestamp = config.getTimestamp();
                inventory.readConfiguration(result.getValue(family, configColumn));
                inventory.ownerId = Long.parseLong(Bytes.toString(result.getValue(family, ownerColumn)));
                inventory.readClaim(result.getValue(family, claimColumn));
                byte[] refresh = result.getValue(family, refreshColumn);
                inventory.refreshTime = refresh == null ? null : Bytes.toLong(refresh);
                inventory.readRunResult(result.getValue(family, resultColumn));
                inventories.add(inventory);
            }
        }
        return inventories;
    }

    /** Claims the configuration for host at time, if its claim is still the one read. */
    public static boolean updateStatus(HTableInterface table, BucketInventoryMeta inventory, String host, long time)
            throws IOException {
        Put put = new Put(inventory.getRow());
        put.add(family, claimColumn, Bytes.toBytes(host + "/" + time));
        put.add(family, refreshColumn, Bytes.toBytes(time));
        return table.checkAndPut(inventory.getRow(), family, claimColumn, inventory.getClaim(), put);
    }

    public static boolean refresh(HTableInterface table, BucketInventoryMeta inventory, long time) throws IOException {
        Put put = new Put(inventory.getRow());
        put.add(family, refreshColumn, Bytes.toBytes(time));
        return table.checkAndPut(inventory.getRow(), family, claimColumn, inventory.getClaim(), put);
    }

    /** Stores the run result and drops the claim, while the claim is still this one. */
    public static boolean updateRunResult(HTableInterface table, BucketInventoryMeta inventory) throws IOException {
        RowMutations mutations = new RowMutations(inventory.getRow());
        Put put = new Put(inventory.getRow());
        put.add(family, resultColumn, inventory.writeRunResult());
        mutations.add(put);
        Delete delete = new Delete(inventory.getRow());
        delete.deleteColumns(family, claimColumn);
        delete.deleteColumns(family, refreshColumn);
        mutations.add(delete);
        return table.checkAndMutate(inventory.getRow(), family, claimColumn, CompareFilter.CompareOp.EQUAL,
                inventory.getClaim(), mutations);
    }

    public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(getTableName()));
        HColumnDescriptor fyDesc = new HColumnDescriptor(family);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setMaxVersions(1);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {
        }
    }

    public static String getTableName() {
        return "oos-bucketInventory";
    }
}
