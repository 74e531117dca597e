/*
 * Stores and reads object metadata in three HBase tables: an MD5-keyed table with family "fy", an
 * object table, and a meta table of listing entries and directory counters, the last two with
 * family "attributes". createTable creates all three with LZO compression and up to 100 kept
 * versions. Object values are put with the object's timestamp as the cell timestamp, so one row
 * can hold many object versions, and version reads regroup cells by timestamp into one ObjectMeta
 * each. ObjectMeta builds row keys and serialized values and parses cells back into its fields,
 * while the nested classes move those bytes through HBaseUtil. Listing methods scan rows shaped
 * metaRegionName/bucketName/name and read one extra row to detect truncation.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.ObjectMeta;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import common.tuple.Triple;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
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

/**
 * Static-only holder: each nested class works on one table, and all of them share the family and
 * qualifier names declared below.
 */
public class HBaseObject {

    public static String getObjectMD5TableName() {
        return HBaseObject.OBJECTS_MD5_TABLE;
    }

    public static String getObjectTableName() {
        return HBaseObject.OBJECTS_TABLE;
    }

    public static String getMetaTableName() {
        return HBaseObject.META_TABLE;
    }

    /**
     * Creates the MD5, object and meta tables in that order. A table that already exists is left
     * unchanged, even if its family settings differ, because TableExistsException is caught and
     * ignored. Any other IOException ends the method, so the tables after it are not created.
     */
    public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {

        // 对象MD5信息表
        HTableDescriptor desc = new HTableDescriptor(
                TableName.valueOf(getObjectMD5TableName()));
        HColumnDescriptor fyDesc = new HColumnDescriptor(familyName2);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setKeepDeletedCells(false);
        // Up to 100 versions are kept per column. Writes use the object version's timestamp as the
        // cell timestamp, so this caps how many versions of one object a row retains.
        fyDesc.setMaxVersions(100);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {

        }

        // 对象信息表
        desc = new HTableDescriptor(TableName.valueOf(getObjectTableName()));
        // The object and meta tables both use the "attributes" family. Only the MD5 table uses
        // "fy".
        fyDesc = new HColumnDescriptor(familyName1);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setKeepDeletedCells(false);
        fyDesc.setMaxVersions(100);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {

        }

        // 用户空间元数据表
        desc = new HTableDescriptor(TableName.valueOf(getMetaTableName()));
        fyDesc = new HColumnDescriptor(familyName1);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setKeepDeletedCells(false);
        fyDesc.setMaxVersions(100);
        desc.addFamily(fyDesc);
        try {
            globalHbaseAdmin.createTable(desc);
        } catch (TableExistsException e) {

        }
    }

    /**
     * These names are shared by every nested class: "attributes"/"values" in the object and meta
     * tables, and "fy"/"v" in the MD5 table.
     */
    private static byte[] familyName1 = Bytes.toBytes("attributes");
    private static byte[] columnName1 = Bytes.toBytes("values");
    private static byte[] familyName2 = Bytes.toBytes("fy");
    private static byte[] columnName2 = Bytes.toBytes("v");
    /**
     * Only the MD5 table writes completePart. mv is written beside the value in every table
     * whenever getVersionValue is non-null.
     */
    private static byte[] columnName3 = Bytes.toBytes("completePart");
    private static byte[] columnVersion = Bytes.toBytes("mv");

    /**
     * Reads and writes rows keyed by buildMD5Row. Each object version is a set of cells stored at
     * that version's timestamp.
     */
    static class ObjectsMD5 {
        /**
         * Writes v, completePart and, if present, mv in one Put, all at object.timestamp, so a
         * read at that timestamp sees them together. Writing again with the same timestamp
         * replaces that version's cells.
         */
        public static void insert(HTableInterface table, ObjectMeta object)
                throws IOException {
            // st and the monitor bracket the whole write. end runs in finally, so a put that
            // throws is still timed and reported against its region.
            long st = System.currentTimeMillis();
            byte[] row = object.buildMD5Row();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                // Autoflush is turned on so the Put is sent at once rather than held in the client
                // buffer. The second flag clears the buffer if a flush fails.
                table.setAutoFlush(true, true);
                Put put = new Put(row);
                put.add(familyName2, columnName2, object.timestamp,
                        object.getValue());
                put.add(familyName2, columnName3, object.timestamp,
                        object.getCompletePartValue());
                byte[] versionValue = object.getVersionValue();
                if (versionValue != null) {
                    put.add(familyName2, columnVersion, object.timestamp,
                            versionValue);
                }
                HBaseUtil.put(table, put);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Moves one version's ostorId from fromOstorId to the current object.ostorId using
         * compare-and-set. v1 is the serialized value as it would look with fromOstorId, and v2 is
         * how it looks now. v2 is put at object.timestamp only if the stored v equals v1, and the
         * method returns whatever HBaseUtil.checkAndPut reports.
         */
        public static boolean updateOstorId(HTableInterface table,
                ObjectMeta object, String fromOstorId) throws IOException {
            table.setAutoFlush(true, true);
            byte[] row = object.buildMD5Row();
            byte[] v2 = object.getValue();
            String newOstorId = object.ostorId;
            // object.ostorId is swapped only long enough to serialize v1, then restored, so the
            // caller's object keeps the new id.
            object.ostorId = fromOstorId;
            byte[] v1 = object.getValue();
            object.ostorId = newOstorId;
            return HBaseUtil.checkAndPut(table, row, familyName2, columnName2,
                    v1, v2, object.timestamp);
        }

        /**
         * Fills object from the version at object.timestamp. It returns false when the row is
         * empty or has no v cell, and in that case no field of object is read into. completePart
         * and mv are optional and parsed only when present.
         */
        public static boolean select(HTableInterface table, ObjectMeta object)
                throws IOException {
            long st = System.currentTimeMillis();
            byte[] row = object.buildMD5Row();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                Result result = HBaseUtil.get(table, row, familyName2, null, -1,
                        object.timestamp);
                if (result.isEmpty()) {
                    return false;
                }
                byte[] value = result.getValue(familyName2, columnName2);
                if (value == null) {
                    return false;
                }
                object.readFields(value, 0, value.length);
                value = result.getValue(familyName2, columnName3);
                if (value != null) {
                    object.readCompletePartFields(value, 0, value.length);
                }
                value = result.getValue(familyName2, columnVersion);
                if (value != null) {
                    object.readVersionFields(value, 0, value.length);
                }
                return true;
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Delegates to insert. An mv cell from an earlier write at the same timestamp stays if
         * getVersionValue now returns null, because the put does not delete it.
         */
        public static void update(HTableInterface table, ObjectMeta object)
                throws IOException {
            insert(table, object);
        }

        /**
         * Removes the "fy" family for object.timestamp through HBaseUtil.delete. The null
         * qualifier names no single column.
         */
        public static void delete(HTableInterface table, ObjectMeta object)
                throws IOException {
            long st = System.currentTimeMillis();
            byte[] row = object.buildMD5Row();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);
                HBaseUtil.delete(table, row, familyName2, null, object.timestamp);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Deletes exactly the version at each meta.timestamp of v, completePart and mv, all in one
         * HBaseUtil.delete call.
         */
        public static void batchDelete(HTableInterface table,
                List<ObjectMeta> deletesMeta) throws IOException {
            // An empty list returns here, which also keeps deletes.get(0) below from throwing.
            if (deletesMeta.size() == 0) {
                return;
            }
            List<Delete> deletes = new ArrayList<Delete>();

            for (ObjectMeta meta : deletesMeta) {
                Delete d = new Delete(meta.buildMD5Row());
                d.deleteColumn(familyName2, columnName2, meta.timestamp);
                d.deleteColumn(familyName2, columnName3, meta.timestamp);
                d.deleteColumn(familyName2, columnVersion, meta.timestamp);
                deletes.add(d);
            }

            long st = System.currentTimeMillis();
            // The whole batch is timed and charged to the first row's region only, though other
            // rows may sit in other regions.
            byte[] row = deletes.get(0).getRow();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);
                HBaseUtil.delete(table, deletes);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Groups the cells HBaseUtil.getVersionAndLess returns for versionTimeStamp by cell
         * timestamp, one ObjectMeta per version. Name, bucket and region come from the arguments,
         * not from row, so the caller supplies values that match row. The TreeMap orders the
         * result oldest first: cells v@100, mv@100 and v@200 give two objects, timestamps 100 then
         * 200, and only the first gets version fields.
         */
        public static List<ObjectMeta> selectVersionAndLess(
                HTableInterface table, byte[] row, String metaRegionName,
                String bucketName, String objName, long versionTimeStamp)
                throws IOException {
            long st = System.currentTimeMillis();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                Result result = HBaseUtil.getVersionAndLess(table, row,
                        familyName2, null, versionTimeStamp);
                List<ObjectMeta> objs = new ArrayList<ObjectMeta>();
                // An empty result gives an empty list, never null.
                if (result.isEmpty()) {
                    return objs;
                }
                CellScanner scanner = result.cellScanner();

                TreeMap<Long, ObjectMeta> treeObjs = new TreeMap<Long, ObjectMeta>();
                while (scanner.advance()) {
                    Cell cell = scanner.current();
                    long versionTimeStamp2 = cell.getTimestamp();
                    ObjectMeta obj = treeObjs.get(versionTimeStamp2);
                    if (obj == null) {
                        obj = new ObjectMeta();
                        obj.metaRegionName = metaRegionName;
                        obj.bucketName = bucketName;
                        obj.name = objName;
                        obj.timestamp = versionTimeStamp2;
                        treeObjs.put(versionTimeStamp2, obj);
                    }
                    // Qualifiers are compared in place inside the cell's backing array. A cell
                    // with any other qualifier still creates an entry for its timestamp but adds
                    // no fields to it.
                    if (Bytes.equals(cell.getQualifierArray(),
                            cell.getQualifierOffset(),
                            cell.getQualifierLength(), columnVersion, 0,
                            columnVersion.length)) {
                        obj.readVersionFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                    } else if (Bytes.equals(cell.getQualifierArray(),
                            cell.getQualifierOffset(),
                            cell.getQualifierLength(), columnName2, 0,
                            columnName2.length)) {
                        obj.readFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                    } else if (Bytes.equals(cell.getQualifierArray(),
                            cell.getQualifierOffset(),
                            cell.getQualifierLength(), columnName3, 0,
                            columnName3.length)) {
                        obj.readCompletePartFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                    }
                }
                objs.addAll(treeObjs.values());
                return objs;
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Like select, but reads through getVersionOrLess with object.timestamp. completePart is
         * not read here, so object's complete-part fields keep whatever they held before.
         */
        static public boolean selectVersionOrLess(HTableInterface table,
                ObjectMeta object) throws IOException {
            long st = System.currentTimeMillis();
            byte[] row = object.buildMD5Row();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                Result result = HBaseUtil.getVersionOrLess(table, row,
                        familyName2, null, object.timestamp);
                if (result.isEmpty()) {
                    return false;
                }
                byte[] value = result.getValue(familyName2, columnName2);
                if (value == null) {
                    return false;
                }
                object.readFields(value, 0, value.length);
                value = result.getValue(familyName2, columnVersion);
                if (value != null) {
                    object.readVersionFields(value, 0, value.length);
                }
                return true;
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Groups cells the same way as selectVersionAndLess, over what HBaseUtil.getVersionRange
         * returns for the start and end stamps. The list is ordered oldest first, and an empty
         * result gives an empty list.
         */
        public static List<ObjectMeta> selectVersionRange(
                HTableInterface table, byte[] row, String metaRegionName,
                String bucketName, String objName,
                long versionTimeStampStart, long versionTimeStampEnd)
                throws IOException {
            long st = System.currentTimeMillis();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                Result result = HBaseUtil.getVersionRange(table, row,
                        familyName2, null, versionTimeStampStart,
                        versionTimeStampEnd);
                List<ObjectMeta> objs = new ArrayList<ObjectMeta>();
                if (result.isEmpty()) {
                    return objs;
                }
                CellScanner scanner = result.cellScanner();
                TreeMap<Long, ObjectMeta> treeObjs = new TreeMap<Long, ObjectMeta>();
                while (scanner.advance()) {
                    Cell cell = scanner.current();
                    long versionTimeStamp2 = cell.getTimestamp();
                    ObjectMeta obj = treeObjs.get(versionTimeStamp2);
                    if (obj == null) {
                        obj = new ObjectMeta();
                        obj.metaRegionName = metaRegionName;
                        obj.bucketName = bucketName;
                        obj.name = objName;
                        obj.timestamp = versionTimeStamp2;
                        treeObjs.put(versionTimeStamp2, obj);
                    }
                    if (Bytes.equals(cell.getQualifierArray(),
                            cell.getQualifierOffset(),
                            cell.getQualifierLength(), columnVersion, 0,
                            columnVersion.length)) {
                        obj.readVersionFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                    } else if (Bytes.equals(cell.getQualifierArray(),
                            cell.getQualifierOffset(),
                            cell.getQualifierLength(), columnName2, 0,
                            columnName2.length)) {
                        obj.readFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                    } else if (Bytes.equals(cell.getQualifierArray(),
                            cell.getQualifierOffset(),
                            cell.getQualifierLength(), columnName3, 0,
                            columnName3.length)) {
                        obj.readCompletePartFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                    }
                }
                objs.addAll(treeObjs.values());
                return objs;
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }
    }

    /**
     * Works on the object table in family "attributes". The listings assume row keys of the form
     * metaRegionName/bucketName/name: they scan by that prefix and strip it to get names.
     */
    static class Objects {

        /**
         * Unlike the MD5 insert, writes no completePart cell. It also calls flushCommits after the
         * put, so buffered writes go out before the timer stops.
         */
        public static void insert(HTableInterface table, ObjectMeta objMeta)
                throws IOException {
            long st = System.currentTimeMillis();
            byte[] row = objMeta.buildRow();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);
                Put put = new Put(row);
                put.add(familyName1, columnName1, objMeta.timestamp,
                        objMeta.getValue());
                byte[] versionValue = objMeta.getVersionValue();
                if (versionValue != null) {
                    put.add(familyName1, columnVersion, objMeta.timestamp,
                            versionValue);
                }
                HBaseUtil.put(table, put);
                table.flushCommits();
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Same compare-and-set as the MD5 variant, but both values are serialized with
         * valueForList, the form stored in "values".
         */
        public static boolean updateOstorId(HTableInterface table,
                ObjectMeta objMeta, String fromOstorId) throws IOException {
            table.setAutoFlush(true, true);
            byte[] row = objMeta.buildRow();
            byte[] v2 = objMeta.valueForList();
            String newOstorId = objMeta.ostorId;
            objMeta.ostorId = fromOstorId;
            byte[] v1 = objMeta.valueForList();
            objMeta.ostorId = newOstorId;
            return HBaseUtil.checkAndPut(table, row, familyName1, columnName1,
                    v1, v2, objMeta.timestamp);
        }

        /**
         * Fetches the whole row without giving a timestamp, then reads values and the optional mv.
         * It returns false if the row or the values cell is missing.
         */
        public static boolean select(HTableInterface table, ObjectMeta objMeta)
                throws IOException {
            long st = System.currentTimeMillis();
            byte[] row = objMeta.buildRow();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                Result result = HBaseUtil.get(table, row);
                if (result.isEmpty()) {
                    return false;
                }
                byte[] value = result.getValue(familyName1, columnName1);
                if (value == null) {
                    return false;
                }
                objMeta.readFields(value, 0, value.length);
                value = result.getValue(familyName1, columnVersion);
                if (value != null) {
                    objMeta.readVersionFields(value, 0, value.length);
                }
                return true;
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Delegates to insert, so it also flushes. A stale mv cell stays when getVersionValue
         * returns null.
         */
        public static void update(HTableInterface table, ObjectMeta objMeta)
                throws IOException {
            insert(table, objMeta);
        }

        /**
         * Returns up to maxKeys full row keys, with metaRegionName/bucketName/ still included.
         * Rows are those starting with the prefix, beginning at the marker.
         */
        public static List<String> listKeys(HTableInterface table,
                String metaRegionName, String bucketName, String prefix,
                String marker, int maxKeys) throws IOException {
            if (prefix == null) {
                prefix = "";
            }
            if (marker == null) {
                marker = "";
            }
            // A marker that sorts before the prefix is raised to it, so the scan never starts
            // outside the prefix range. For example, prefix "b" with marker "a" starts at "b".
            if (marker.compareTo(prefix) < 0) {
                marker = prefix;
            }

            String pref = metaRegionName + "/" + bucketName + "/" + prefix;
            marker = metaRegionName + "/" + bucketName + "/" + marker;

            // With region r, bucket b and prefix "a", the start row is r/b/a and the stop row is
            // r/b/a plus U+FFFF. U+FFFF is UTF-8 bytes EF BF BF, so prefixed keys whose next
            // character encodes below those bytes fall inside the range.
            ResultScanner scanner = HBaseUtil.getScanner(table,
                    Bytes.toBytes(pref), Bytes.toBytes(marker),
                    Bytes.toBytes(pref + '\uffff'), familyName1,
                    columnName1, true, maxKeys, maxKeys, 1);
            Result[] results;
            try {
                // next(maxKeys) returns at most maxKeys rows. The scanner is closed in finally
                // even when the read throws.
                results = scanner.next(maxKeys);
            } finally {
                scanner.close();
            }
            List<String> keys = new LinkedList<String>();
            for (Result rs : results) {
                String key = Bytes.toString(rs.getRow());
                keys.add(key);
            }
            return keys;
        }

        /**
         * Scans from startMarker to endMarker with no prefix filter. It returns ObjectMeta entries
         * carrying the row name minus the region/bucket part, the region, the bucket and the
         * parsed values. Rows lacking a values cell are skipped, so fewer than maxKeys entries may
         * come back.
         */
        public static List<ObjectMeta> listRangeKeys(HTableInterface table,
                String metaRegionName, String bucketName, String startMarker,
                String endMarker, int maxKeys) throws IOException {
            if (startMarker == null) {
                startMarker = "";
            }
            startMarker = metaRegionName + "/" + bucketName + "/" + startMarker;
            // A null endMarker becomes U+FFFF after the bucket prefix, so the range covers the
            // bucket's keys up to that character.
            endMarker = metaRegionName + "/" + bucketName + "/"
                    + (endMarker == null ? Character.valueOf('\uffff') : endMarker);

            ResultScanner scanner = HBaseUtil.getScanner(table, null,
                    Bytes.toBytes(startMarker), Bytes.toBytes(endMarker),
                    familyName1, columnName1, false, maxKeys, maxKeys, 1);
            Result[] results;
            try {
                results = scanner.next(maxKeys);
            } finally {
                scanner.close();
            }
            List<ObjectMeta> keys = new LinkedList<ObjectMeta>();
            for (Result rs : results) {
                ObjectMeta objMeta = new ObjectMeta();
                String row = Bytes.toString(rs.getRow());
                objMeta.name = row.substring((metaRegionName + "/" + bucketName + "/")
                        .length());
                objMeta.metaRegionName = metaRegionName;
                objMeta.bucketName = bucketName;
                byte[] value = rs.getValue(familyName1, columnName1);
                if (value != null) {
                    objMeta.readFields(value, 0, value.length);
                    keys.add(objMeta);
                }
            }
            return keys;
        }

        /**
         * Appends up to maxKeys summaries to objList and detects truncation by reading maxKeys + 1
         * rows. For example, with maxKeys 2 and rows a, b, c: a and b are added, c makes i equal 3
         * and breaks, and nextMarker becomes "c", the first row not returned.
         */
        public static void list(HTableInterface table, String metaRegionName,
                String bucketName, String prefix, String marker, int maxKeys,
                ObjectListing objList) throws IOException {
            if (prefix == null) {
                prefix = "";
            }
            if (marker == null) {
                marker = "";
            }
            if (marker.compareTo(prefix) < 0) {
                marker = prefix;
            }
            int truncated = maxKeys + 1;
            int i = 0;

            String pref = metaRegionName + "/" + bucketName + "/" + prefix;
            marker = metaRegionName + "/" + bucketName + "/" + marker;

            Result[] results = HBaseUtil.scan(table, Bytes.toBytes(pref),
                    Bytes.toBytes(marker), Bytes.toBytes(pref + '\uffff'),
                    familyName1, null, truncated, truncated, 1);

            List<S3ObjectSummary> objectSummaries = objList.getObjectSummaries();
            // One ObjectMeta is reused for every row. Each summary copies its fields out, and
            // after the loop objMeta.name holds the last row seen, which becomes nextMarker.
            ObjectMeta objMeta = new ObjectMeta();

            for (Result result : results) {
                // i counts every row, including those without a values cell, so such rows also use
                // up one of the maxKeys + 1 slots.
                i++;
                String row = Bytes.toString(result.getRow());
                objMeta.name = row.substring((metaRegionName + "/" + bucketName + "/")
                        .length());

                byte[] value = result.getValue(familyName1, columnName1);
                if (value != null) {
                    objMeta.readFields(value, 0, value.length);
                    value = result.getValue(familyName1, columnVersion);
                    if (value != null) {
                        objMeta.readVersionFields(value, 0, value.length);
                    }

                    S3ObjectSummary objectSummary;
                    // The check sits inside the values branch, so an extra row lacking values does
                    // not break. The loop then simply ends with i equal to truncated.
                    if (i == truncated) {
                        break;
                    }
                    objectSummary = new S3ObjectSummary();
                    objectSummary.setKey(objMeta.name);
                    objectSummary.setETag(objMeta.etag);
                    objectSummary.setLastModified(new Date(objMeta.lastModified));
                    objectSummary.setSize(objMeta.size);
                    objectSummary.setStorageClass(objMeta.storageClassString);
                    objectSummaries.add(objectSummary);
                }
            }

            // Truncation is flagged only when all maxKeys + 1 rows came back; otherwise nextMarker
            // stays unset. The i != 0 test matters only for maxKeys -1, which makes truncated 0.
            if (i != 0 && i == truncated) {
                objList.setNextMarker(objMeta.name);
                objList.setTruncated(true);
            }
        }

        /**
         * Uses the same scan and counting as the ObjectListing variant, but builds a fresh
         * ObjectMeta per row and returns (nextMarker, truncated, list) instead of filling an SDK
         * object.
         */
        public static Triple<String, Boolean, List<ObjectMeta>> list(
                HTableInterface table, String metaRegionName, String bucketName,
                String prefix, String marker, int maxKeys) throws IOException {
            if (prefix == null) {
                prefix = "";
            }
            if (marker == null) {
                marker = "";
            }

            if (marker.compareTo(prefix) < 0) {
                marker = prefix;
            }
            int truncated = maxKeys + 1;
            int i = 0;

            String pref = metaRegionName + "/" + bucketName + "/" + prefix;
            marker = metaRegionName + "/" + bucketName + "/" + marker;

            Result[] results = HBaseUtil.scan(table, Bytes.toBytes(pref),
                    Bytes.toBytes(marker), Bytes.toBytes(pref + '\uffff'),
                    familyName1, null, truncated, truncated, 1);

            List<ObjectMeta> objMetas = new ArrayList<ObjectMeta>();

            for (Result result : results) {
                i++;
                ObjectMeta objMeta = new ObjectMeta();
                String row = Bytes.toString(result.getRow());
                objMeta.name = row.substring((metaRegionName + "/" + bucketName + "/")
                        .length());

                byte[] value = result.getValue(familyName1, columnName1);
                if (value != null) {
                    objMeta.readFields(value, 0, value.length);
                    value = result.getValue(familyName1, columnVersion);
                    if (value != null) {
                        objMeta.readVersionFields(value, 0, value.length);
                    }

                    // The extra row is parsed but not added. The break comes before bucket and
                    // region are set on it.
                    if (i == truncated) {
                        break;
                    }

                    objMeta.bucketName = bucketName;
                    objMeta.metaRegionName = metaRegionName;

                    objMetas.add(objMeta);
                }

            }

            String nextMarker = null;
            boolean truncatedFlag = false;
            // Here nextMarker is the last object listed, not the extra row. With maxKeys 0,
            // nothing is listed and nextMarker stays null.
            if (i != 0 && i == truncated) {
                if (!objMetas.isEmpty()) {
                    nextMarker = objMetas.get(objMetas.size() - 1).name;
                }
                truncatedFlag = true;
            }

            Triple<String, Boolean, List<ObjectMeta>> triple = new Triple<String, Boolean, List<ObjectMeta>>(
                    nextMarker, truncatedFlag, objMetas);

            return triple;
        }

        /**
         * For up to maxKeys + 1 rows under the prefix, returns one list per row of that row's
         * versions with cell timestamps from minStamp to maxStamp. Every row read is returned, the
         * extra one included, and no truncation is reported.
         */
        public static List<List<ObjectMeta>> list(HTableInterface table,
                String metaRegionName, String bucketName,
                String prefix, String marker, int maxKeys, long minStamp,
                long maxStamp) throws IOException {
            if (prefix == null) {
                prefix = "";
            }
            if (marker == null) {
                marker = "";
            }
            if (marker.compareTo(prefix) < 0) {
                marker = prefix;
            }
            int truncated = maxKeys + 1;
            int i = 0;

            String pref = metaRegionName + "/" + bucketName + "/" + prefix;
            marker = metaRegionName + "/" + bucketName + "/" + marker;

            // Integer.MAX_VALUE asks for every stored version per column. The upper bound is
            // passed as maxStamp + 1, so minStamp 100 and maxStamp 200 pass 100 and 201, and under
            // HBase's exclusive time-range end a cell at 200 is included. A maxStamp of
            // Long.MAX_VALUE wraps to Long.MIN_VALUE.
            Result[] versionResults = HBaseUtil.scan(table,
                    Bytes.toBytes(pref), Bytes.toBytes(marker),
                    Bytes.toBytes(pref + '\uffff'), familyName1, null,
                    truncated, truncated, Integer.MAX_VALUE,
                    Long.valueOf(minStamp), Long.valueOf(maxStamp + 1));

            List<List<ObjectMeta>> objMetas = new ArrayList<List<ObjectMeta>>();
            for (Result result : versionResults) {
                i++;

                CellScanner scanner = result.cellScanner();
                TreeMap<Long, ObjectMeta> treeObjs = new TreeMap<Long, ObjectMeta>();
                while (scanner.advance()) {
                    Cell cell = scanner.current();
                    long versionTimeStamp = cell.getTimestamp();
                    ObjectMeta obj = treeObjs.get(versionTimeStamp);
                    if (obj == null) {
                        obj = new ObjectMeta();
                        // Row-derived fields are parsed from the row key by readFieldFromObjectRow
                        // instead of coming from the arguments.
                        obj.readFieldFromObjectRow(result.getRow());
                        obj.timestamp = versionTimeStamp;
                        treeObjs.put(versionTimeStamp, obj);
                    }
                    if (Bytes.equals(cell.getQualifierArray(),
                            cell.getQualifierOffset(),
                            cell.getQualifierLength(), columnVersion, 0,
                            columnVersion.length)) {
                        obj.readVersionFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                    } else {
                        obj.readFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                        obj.readCompletePartFields(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength());
                    }
                }

                // Each inner list is a copy of the TreeMap's values, ordered oldest version first.
                objMetas.add(new ArrayList<ObjectMeta>(treeObjs.values()));
            }
            return objMetas;
        }

        /**
         * Removes the "attributes" family for objMeta.timestamp via HBaseUtil.delete and times the
         * call against the row's region.
         */
        public static void delete(HTableInterface table, ObjectMeta objMeta)
                throws IOException {
            long st = System.currentTimeMillis();
            byte[] row = objMeta.buildRow();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);
                HBaseUtil.delete(table, row, familyName1, null, objMeta.timestamp);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Deletes the values and mv cells at each meta.timestamp in one call. Empty input returns
         * before deletes.get(0) could throw, and timing is charged to the first row's region.
         */
        public static void batchDelete(HTableInterface table,
                List<ObjectMeta> deletesMeta) throws IOException {
            if (deletesMeta.size() == 0) {
                return;
            }
            List<Delete> deletes = new ArrayList<Delete>();

            for (ObjectMeta meta : deletesMeta) {
                Delete d = new Delete(meta.buildRow());
                d.deleteColumn(familyName1, columnName1, meta.timestamp);
                d.deleteColumn(familyName1, columnVersion, meta.timestamp);
                deletes.add(d);
            }

            long st = System.currentTimeMillis();
            byte[] row = deletes.get(0).getRow();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {

                table.setAutoFlush(true, true);
                HBaseUtil.delete(table, deletes);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }
    }

    /**
     * Every row buildMetaRows returns before the last is a counter. The last row is also a counter
     * when the name ends with "/"; otherwise it holds the object's listing value and optional mv.
     * Counter rows are removed by delete once they reach zero.
     */
    static class Meta {

        /**
         * The default separator for the name checks here and the one encode always uses. Inside
         * list, the delimiter parameter hides this field.
         */
        static String delimiter = "/";

        /**
         * Increments every row except the last by 1. It then either increments the last row, for a
         * name ending in "/", or puts valueForList and optional mv at objMeta.timestamp. Only that
         * last write is timed, and buildMetaRows must return at least one row, or rows.get(-1)
         * throws.
         */
        public static void insert(HTableInterface table, ObjectMeta objMeta)
                throws IOException {
            table.setAutoFlush(true, true);
            List<byte[]> rows = objMeta.buildMetaRows();
            int size = rows.size();
            // For example, if buildMetaRows gives three rows, the first two counters each rise by
            // 1 and the third receives the value or increment.
            for (int i = 0; i < size - 1; i++) {
                byte[] row = rows.get(i);
                HBaseUtil.incrementColumnValue(table, row, familyName1,
                        columnName1, 1);
            }
            byte[] row = rows.get(size - 1);
            long st = System.currentTimeMillis();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                if (objMeta.name.endsWith(delimiter)) {
                    HBaseUtil.incrementColumnValue(table, row, familyName1,
                            columnName1, 1);
                } else {
                    Put put = new Put(row);
                    put.add(familyName1, columnName1, objMeta.timestamp,
                            objMeta.valueForList());
                    byte[] versionValue = objMeta.getVersionValue();
                    if (versionValue != null) {
                        put.add(familyName1, columnVersion, objMeta.timestamp,
                                versionValue);
                    }
                    HBaseUtil.put(table, put);
                }
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * A name ending in "/" maps to a counter row with no listing value, so true is returned
         * without writing. Otherwise this is the same compare-and-set as Objects.updateOstorId on
         * the row built from buildMetaRow.
         */
        public static boolean updateOstorId(HTableInterface table,
                ObjectMeta objMeta, String fromOstorId) throws IOException {
            if (objMeta.name.endsWith(delimiter)) {
                return true;
            }

            byte[] row = Bytes.toBytes(objMeta.buildMetaRow());
            long st = System.currentTimeMillis();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);
                byte[] v2 = objMeta.valueForList();
                String newOstorId = objMeta.ostorId;
                objMeta.ostorId = fromOstorId;
                byte[] v1 = objMeta.valueForList();
                objMeta.ostorId = newOstorId;
                return HBaseUtil.checkAndPut(table, row, familyName1,
                        columnName1, v1, v2, objMeta.timestamp);

            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Rewrites the listing value of a non-directory name without touching any counter. A name
         * ending in "/" returns after only setting autoflush.
         */
        public static void update(HTableInterface table, ObjectMeta objMeta)
                throws IOException {
            table.setAutoFlush(true, true);
            if (objMeta.name.endsWith(delimiter)) {
                return;
            }
            byte[] row = Bytes.toBytes(objMeta.buildMetaRow());
            long st = System.currentTimeMillis();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                Put put = new Put(row);
                put.add(familyName1, columnName1, objMeta.timestamp,
                        objMeta.valueForList());
                byte[] versionValue = objMeta.getVersionValue();
                if (versionValue != null) {
                    put.add(familyName1, columnVersion, objMeta.timestamp,
                            versionValue);
                }
                HBaseUtil.put(table, put);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Reverses insert by decrementing each counter row and removing it once the counter
         * reaches zero. With two objects under one directory, the counter goes from 2 to 1 and
         * stays; removing the second takes it to 0 and deletes the row. The last row is handled
         * the same way for names ending in "/"; otherwise its version at objMeta.timestamp is
         * deleted.
         */
        public static void delete(HTableInterface table, ObjectMeta objMeta)
                throws IOException {
            table.setAutoFlush(true, true);
            List<byte[]> rows = objMeta.buildMetaRows();
            int size = rows.size();
            for (int i = 0; i < size - 1; i++) {
                byte[] row = rows.get(i);
                HBaseUtil.incrementColumnValue(table, row, familyName1,
                        columnName1, -1);
                // The check runs after the decrement, so it sees the new count. It compares
                // against Bytes.toBytes(0L), the same 8-byte long form that incrementColumnValue
                // stores.
                HBaseUtil.checkAndDelete(table, row, familyName1, columnName1,
                        Bytes.toBytes(0L));
            }

            long st = System.currentTimeMillis();
            byte[] row = rows.get(size - 1);
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                if (objMeta.name.endsWith(delimiter)) {
                    HBaseUtil.incrementColumnValue(table, row, familyName1,
                            columnName1, -1);
                    HBaseUtil.checkAndDelete(table, row, familyName1,
                            columnName1, Bytes.toBytes(0L));
                } else {
                    HBaseUtil.delete(table, row, familyName1, null,
                            objMeta.timestamp);
                }
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row,
                        System.currentTimeMillis() - st, true);
            }
        }

        /**
         * Lists one level below the prefix. Rows whose name ends in the delimiter become common
         * prefixes, other rows with a values cell become summaries, and a (maxKeys + 1)th row sets
         * truncation with its name as nextMarker.
         */
        public static void list(HTableInterface table, String metaRegionName,
                String bucketName, String prefix, String marker,
                String delimiter, int maxKeys, ObjectListing objList)
                throws IOException {
            if (prefix == null) {
                prefix = "";
            }
            if (marker == null) {
                marker = "";
            }
            if (marker.compareTo(prefix) < 0) {
                marker = prefix;
            }
            // prefixDir is the prefix up to and including its last delimiter, which is the
            // directory level being listed. Example: prefix "photos/20" gives prefixDir "photos/".
            // A prefix with no delimiter gives "".
            String prefixDir = prefix.substring(0, prefix.lastIndexOf(delimiter) + 1);

            // A non-empty prefix with a marker that lacks prefixDir lists nothing and leaves
            // objList untouched, not even its common prefixes. For example, prefix "photos/a" with
            // marker "zzz" returns here, because "zzz" sorts after the prefix and is not raised.
            if (prefix.length() != 0 && !marker.contains(prefixDir)) {
                return;
            }

            // A marker that goes deeper than the listed level is cut to its first component below
            // prefixDir, so the scan resumes at that child's row. Example: prefixDir "photos/" and
            // marker "photos/2020/jan/a.jpg" give the marker "photos/2020".
            String markerBelowDir = marker.substring(prefixDir.length());
            if (markerBelowDir.contains(delimiter)) {
                marker = prefixDir + markerBelowDir.substring(0, markerBelowDir.indexOf(delimiter));
            }

            int truncated = maxKeys + 1;
            int i = 0;
            List<String> list = new ArrayList<String>();

            prefix = metaRegionName + delimiter + bucketName + delimiter + prefix;
            marker = metaRegionName + delimiter + bucketName + delimiter + marker;

            // Each bound gets a '\0' inserted right after its last "/", the form decode undoes on
            // returned keys. With region r, bucket b and prefix "photos/20", the filter prefix is
            // r/b/photos/ then '\0' then 20.
            String startRow = encode(marker, '\0');
            // The inner encode puts U+FFFF after the last "/", and the outer encode puts '\0'
            // after that same "/", before it. So the stop row for prefix "photos/20" is
            // r/b/photos/ then '\0', U+FFFF, 20, which lies above every key sharing r/b/photos/
            // plus '\0' whose next character encodes below U+FFFF.
            String stopRow = encode(encode(prefix, '\uffff'), '\0');
            // Since the filter requires '\0' directly after the listed level's "/", keys whose
            // '\0' follows a deeper "/" do not match.
            prefix = encode(prefix, '\0');

            Result[] results = HBaseUtil.scan(table, Bytes.toBytes(prefix),
                    Bytes.toBytes(startRow), Bytes.toBytes(stopRow), familyName1,
                    null, truncated, truncated, 1);

            List<S3ObjectSummary> objectSummaries = objList.getObjectSummaries();

            ObjectMeta objMeta = new ObjectMeta();
            for (Result result : results) {
                i++;
                String rowKey = Bytes.toString(result.getRow());
                // decode drops the last '\0', then the region and bucket part is stripped, giving
                // the name relative to the bucket.
                rowKey = decode(rowKey, '\0');
                rowKey = rowKey.substring((metaRegionName + delimiter + bucketName
                        + delimiter).length());
                objMeta.name = rowKey;              

                // The extra row stops the loop before it is sorted into prefixes or summaries, but
                // its name is already in objMeta for nextMarker.
                if (i == truncated) {
                    break;
                }
                // A name ending in the delimiter is a directory entry. It goes to common prefixes
                // without its values cell being read.
                if (rowKey.endsWith(delimiter)) {
                    list.add(rowKey);
                } else {                
                    byte[] value = result.getValue(familyName1, columnName1);
                    if (value != null) {
                        objMeta.readFields(value, 0, value.length);
                        value = result.getValue(familyName1, columnVersion);
                        if (value != null) {
                            objMeta.readVersionFields(value, 0, value.length);
                        }
                        S3ObjectSummary objects = new S3ObjectSummary();
                        objects.setKey(objMeta.name);
                        objects.setETag(objMeta.etag);
                        objects.setLastModified(new Date(objMeta.lastModified));
                        objects.setSize(objMeta.size);
                        objects.setStorageClass(objMeta.storageClassString);
                        objectSummaries.add(objects);
                    }
                }                
            }
            // Common prefixes are set even when the list is empty, replacing whatever list objList
            // held.
            objList.setCommonPrefixes(list);
            if (i != 0 && i == truncated) {
                objList.setNextMarker(objMeta.name);
                objList.setTruncated(true);
            }
        }

        /**
         * Removes the last occurrence of m. For example, r/b/ then '\0' then a.jpg gives
         * r/b/a.jpg. src must contain m; otherwise substring(0, -1) throws
         * StringIndexOutOfBoundsException.
         */
        private static String decode(String src, char m) {
            if (src == null) {
                return null;
            } else {
                return src.substring(0, src.lastIndexOf(m))
                        + src.substring(src.lastIndexOf(m) + 1);
            }
        }

        /**
         * Inserts m right after the last "/" of src, always using this class's "/" field rather
         * than list's delimiter argument. For example, r/b/photos/a.jpg with '\0' gives
         * r/b/photos/ then '\0' then a.jpg, and a src with no "/" gets m in front.
         */
        private static String encode(String src, char m) {
            if (src == null) {
                return null;
            } else {
                return src.substring(0, src.lastIndexOf(delimiter) + 1)
                        + m
                        + src.substring(src.lastIndexOf(delimiter) + 1);
            }
        }

    }

    /**
     * Table names used by createTable and returned by the three getters.
     */
    private static final String OBJECTS_MD5_TABLE = "oos-objectsMD5";
    private static final String OBJECTS_TABLE = "oos-objects";
    private static final String META_TABLE = "oos-objectsMeta";

    /** The access time (ms) of an object version, in the MD5 row at that version's timestamp. */
    private static byte[] columnAtime = Bytes.toBytes("atime");

    /**
     * Each triple is (MD5 row key, the object version's timestamp, its new access time); the time
     * is written as that version's fy:atime cell.
     */
    static void batchUpdateAtime(HTableInterface table, List<Triple<String, Long, Long>> atimes)
            throws IOException {
        List<Put> puts = new ArrayList<Put>();
        for (Triple<String, Long, Long> t : atimes) {
            // t.second() becomes the cell timestamp, placing atime beside that version's v cell.
            // None of the select methods in ObjectsMD5 match the atime qualifier, so they parse no
            // field from it.
            puts.add(new Put(Bytes.toBytes(t.first())).add(familyName2, columnAtime, t.second(),
                    Bytes.toBytes(t.third())));
        }
        // Autoflush is set before the batch so these puts are not held in the client write buffer.
        table.setAutoFlush(true, true);
        HBaseUtil.put(table, puts);
    }
}
