/*
 * Stores multipart-upload part records in HBase, one row per part keyed as
 * region/uploadId/zero-padded part number. The serialized UploadMeta sits in the single cell fy:v.
 * Single-row insert, select and delete wrap their HBase call in MetadataLatencyMonitor start and
 * end. The end call runs in a finally block, so failed calls are timed too. Range reads and the
 * bulk delete cover the parts of one upload by scanning from "region/uploadId/" to that prefix
 * followed by Character.MAX_VALUE. Cell timestamps come from the meta's timestamp field, and the
 * family keeps up to 100 versions, which getAllVersions returns oldest first.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.UploadMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;

public class HBaseUpload {
    /**
     * Every value this class writes goes to this family and the column below; createTable builds
     * the family from the same bytes.
     */
    private static byte[] familyName = Bytes.toBytes("fy");
    private static byte[] columnName = Bytes.toBytes("v");

    public static void insert(HTableInterface table, UploadMeta upload)
            throws IOException {
        // With auto-flush on, the put is sent to the server in this call instead of waiting in the
        // client write buffer.
        table.setAutoFlush(true, true);
        byte[] row = buildRow(upload.metaRegion, upload.initialUploadId,
                upload.partNum);
        // Elapsed milliseconds from here are handed to the monitor in the finally block, whether
        // the put succeeds or throws.
        long st=System.currentTimeMillis();
        HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
        try {
            // The cell is written at the meta's own timestamp, so writing the same part again with
            // an unchanged timestamp replaces that version instead of adding one.
            HBaseUtil.put(table, row, familyName, columnName, upload.write(),
                    upload.timestamp);
        } finally {
            MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis()-st, true);
        }
    }
    
    /**
     * Builds one Put per meta and sends them all in one HBaseUtil.put call; unlike insert, this
     * path is not timed by the monitor.
     */
    public static void batchInsert(HTableInterface table, List<UploadMeta> uploads)
            throws IOException {
        table.setAutoFlush(true, true);
        List<Put> puts = new ArrayList<Put>(uploads.size());
        for (UploadMeta upload : uploads) {
            byte[] row = buildRow(upload.metaRegion, upload.initialUploadId,
                    upload.partNum);
            Put put = new Put(row);
            put.add(familyName, columnName, upload.timestamp, upload.write());
            puts.add(put);
        }
        HBaseUtil.put(table, puts);
    }

    /**
     * Returns false when the row is absent; otherwise it fills the given meta in place from the
     * newest fy:v value and returns true.
     */
    public static boolean select(HTableInterface table, UploadMeta upload)
            throws IOException {
        byte[] row = buildRow(upload.metaRegion, upload.initialUploadId,
                upload.partNum);
        long st=System.currentTimeMillis();
        HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
        try {
            Result result = HBaseUtil.get(table, row);
            if (result.isEmpty()) {
                return false;
            }
            byte[] value = result.getValue(familyName, columnName);
            upload.readFields(value, 0, value.length);
            return true;
        } finally {
            MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis()-st, true);
        }
    }

    public static List<UploadMeta> selectByUploadId(HTableInterface table,
            UploadMeta upload) throws IOException {
        // Rows are pulled from the scanner in batches of this size until a call returns none.
        int num = 1000;
        List<UploadMeta> uploads = new ArrayList<UploadMeta>();
        // The trailing slash keeps the range to this upload: "r/u/00001" through "r/u/99999" fall
        // inside, but a row of upload "u2" does not.
        ResultScanner scanner = HBaseUtil.getScanner(table, null, Bytes.toBytes(upload.metaRegion + "/"
            + upload.initialUploadId + "/"), Bytes.toBytes(upload.metaRegion + "/" + upload.initialUploadId
            + "/" + Character.MAX_VALUE), familyName, null, num, 10000, 1);
        try {
            for (;;) {
                Result[] results = scanner.next(num);
                if (results.length == 0)
                    break;
                for (Result rs : results) {
                    List<Cell> cells = rs.listCells();
                    // Only the fy family is scanned and fy:v is the only column this class writes,
                    // so the first cell is the serialized meta.
                    byte[] value = CellUtil.cloneValue(cells.get(0));
                    UploadMeta u = new UploadMeta(upload.metaRegion,
                            upload.initialUploadId, false);
                    u.readFields(value, 0, value.length);
                    uploads.add(u);
                }
            }
            return uploads;
        } finally {
            // Closing in finally releases the scanner even if decoding a row throws.
            scanner.close();
        }
    }

    /**
     * Returns up to limit parts after prefixNum. The start key uses prefixNum + 1, so for
     * prefixNum 3 the scan begins at "region/id/00004" and part 3 itself is skipped.
     */
    public static List<UploadMeta> listPart(HTableInterface table,
                                                  String metaRegion, String initialUploadId, int prefixNum, int limit)
            throws IOException {
        Result[] results = HBaseUtil.scan(table, null,
            buildRow(metaRegion, initialUploadId, prefixNum + 1),
            Bytes.toBytes(metaRegion + "/" + initialUploadId + "/"
                + Character.MAX_VALUE), limit, limit);
        List<UploadMeta> uploads = new ArrayList<UploadMeta>();
        for (Result result : results) {
            List<Cell> cells = result.listCells();
            byte[] value = CellUtil.cloneValue(cells.get(0));
            UploadMeta u = new UploadMeta(metaRegion, initialUploadId, false);
            u.readFields(value, 0, value.length);
            uploads.add(u);
        }
        return uploads;
    }

    /**
     * Collects one row Delete per part during the scan and sends the whole list in one
     * HBaseUtil.delete call only after the scanner is closed.
     */
    public static void deleteByUploadId(HTableInterface table,
            String metaRegion, String initialUploadId) throws IOException, JSONException {
        int num = 1000;
        List<Delete> deletes = new ArrayList<Delete>();
        ResultScanner scanner = HBaseUtil.getScanner(table, null,
            Bytes.toBytes(metaRegion + "/" + initialUploadId + "/"),
            Bytes.toBytes(metaRegion + "/" + initialUploadId + "/"
                    + Character.MAX_VALUE), familyName, null, true, num,
            num, 1);
        try {
            for (;;) {
                Result[] results = scanner.next(num);
                if (results.length == 0)
                    break;
                for (Result rs : results) {
                    Delete delete = new Delete(rs.getRow());
                    // The row delete is bounded by the timestamp of the newest fy:v cell seen in
                    // the scan, so a version written later with a newer timestamp is not removed.
                    delete.setTimestamp(rs.getColumnLatestCell(familyName, columnName).getTimestamp());
                    deletes.add(delete);
                }
            }
        } finally {
            scanner.close();
        }
        table.setAutoFlush(true, true);
        HBaseUtil.delete(table, deletes);
    }

    public static void update(HTableInterface table, UploadMeta upload)
            throws IOException {
        insert(table, upload);
    }

    /**
     * Removes only the part's fy:v cell at the meta's timestamp, timed through the monitor like
     * insert and select.
     */
    public static void delete(HTableInterface table, UploadMeta upload)
            throws IOException {
        byte[] row = buildRow(upload.metaRegion, upload.initialUploadId,
                upload.partNum);
        long st=System.currentTimeMillis();
        HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
        try {
            table.setAutoFlush(true, true);
            HBaseUtil.delete(table, row, familyName, columnName, upload.timestamp);
        } finally {
            MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis()-st, true);
        }
    }

    /**
     * Left-pads the part number with zeros to five digits so that key byte order matches numeric
     * order; 42 gives "region/id/00042". Six or more digits make the substring end negative, which
     * throws StringIndexOutOfBoundsException.
     */
    public static byte[] buildRow(String metaRegion, String id, int num) {
        String st = "00000";
        String pnum = String.valueOf(num);
        return Bytes.toBytes(metaRegion + "/" + id + "/"
                + st.substring(0, st.length() - pnum.length()) + pnum);
    }

    public static String getTableName() {
        return "oos-upload";
    }

    /**
     * If the table already exists, the exception is swallowed and the existing table keeps its own
     * settings.
     */
    public static void createTable(HBaseAdmin globalHbaseAdmin)
            throws IOException {
        HTableDescriptor desc = new HTableDescriptor(
                TableName.valueOf(getTableName()));
        HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setKeepDeletedCells(false);
        fyDesc.setMaxVersions(100);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {
            // Already exist table, pass.
        }
    }

    public static List<UploadMeta> getAllVersions(HTableInterface htable,
                                                  UploadMeta upload) throws IOException {
        byte[] row = buildRow(upload.metaRegion, upload.initialUploadId, upload.partNum);
        Result result = HBaseUtil.get(htable, row, familyName, columnName, Integer.MAX_VALUE);
        List<UploadMeta> objs = new ArrayList<>();
        if (result.isEmpty()) {
            return objs;
        }
        CellScanner scanner = result.cellScanner();
        // HBase returns versions newest first; the reverse below turns this into oldest first,
        // each entry carrying its cell timestamp.
        while (scanner.advance()) {
            UploadMeta obj = new UploadMeta();
            obj.initialUploadId = upload.initialUploadId;
            obj.partNum = upload.partNum;
            Cell cell = scanner.current();
            obj.timestamp = cell.getTimestamp();
            obj.readFields(cell.getValueArray(), cell.getValueOffset(),
                    cell.getValueLength());
            objs.add(obj);
        }
        Collections.reverse(objs);
        return objs;
    }

    /**
     * Compare-and-set on ostorId. v2 is the meta as it now stands, and v1 is the same meta with
     * the old ostorId. checkAndPut writes v2 only if the stored fy:v still equals v1 and returns
     * whether it did.
     */
    public static boolean updateOstorId(HTableInterface table, UploadMeta upload, String oldOstorId)
            throws IOException {
        table.setAutoFlush(true, true);
        byte[] row = upload.buildRow();
        byte[] v2 = upload.write();
        String newOstorId = upload.ostorId;
        // The field is swapped only long enough to serialize v1 and is restored right after, so
        // the caller's meta keeps the new ostorId.
        upload.ostorId = oldOstorId;
        byte[] v1 = upload.write();
        upload.ostorId = newOstorId;
        return HBaseUtil.checkAndPut(table, row, familyName, columnName, v1, v2, upload.timestamp);
    }
}
