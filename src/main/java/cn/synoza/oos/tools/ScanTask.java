/*
 * Checks the HBase metadata of one object in one bucket and records each anomaly found as a text
 * line in a shared task result. run loads every version of the object from the object MD5 table
 * and every initial multipart upload for that name. It then sends each version to one of three
 * checks: a storage id with no version goes to the normal check, a storage id with a version goes
 * to the gateway check, and a blank storage id goes to the multipart check. The multipart check
 * matches the version to an initial upload and inspects that upload's parts. Findings take the
 * form "Category || details" in taskResult.versionResults, and complete is set once run ends.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.storage.Storage;

import common.tuple.Pair;
import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Runs one scan per instance: the loaded lists, the multipart cursor and the gateway flag hold
 * state across the checks of a single run.
 */
class ScanTask implements Runnable {
    private static final Log log = LogFactory.getLog(ScanTask.class);
    String objectName;
    String bucketName;
    ExceptionObjectScanTool.TaskResult taskResult;
    /**
     * Cursor into initialList that checkMultipart only moves forward, so successive versions pick
     * up the search where the previous one stopped.
     */
    int index = 0;
    /**
     * Set by the first gateway version so the oldest-version test in checkGw runs at most once per
     * task.
     */
    boolean hasGw = false;
    /**
     * Filled by run before any check runs; checkGw and checkMultipart read these lists, so they
     * need run to have loaded them first.
     */
    List<Pair<ObjectMeta, String>> objectList;
    List<Pair<InitialUploadMeta, String>> initialList;
    /**
     * One connection shared by all tasks, opened when the class loads; if it cannot be opened the
     * process exits with status -1.
     */
    private static HConnection metaConn;

    static {
        Configuration conf = OosHHZConfig.getConfig();
        try {
            metaConn = HConnectionManager.createConnection(conf);
        } catch (IOException e) {
            log.error("Create hbase connection failed. config=" + conf);
            System.exit(-1);
        }
    }

    ScanTask(String objectName, String bucketName, ExceptionObjectScanTool.TaskResult taskResult) {
        this.objectName = objectName;
        this.bucketName = bucketName;
        this.taskResult = taskResult;
    }

    @Override
    public void run() {
        try {
            objectList = getObjectAllVersion(new ObjectMeta(objectName, bucketName));
            initialList = getInitialUploadByObject(new InitialUploadMeta(bucketName, objectName, null));
            if (objectList.isEmpty()) {
                taskResult.versionResults.add("Object_NoMD5 || " + bucketName + "/" + objectName);
            }
            // The loader below reads in batches of 1000 and keeps reading while a batch comes back
            // full, so this list can exceed 1000 entries.
            if (initialList.size() > 1000) {
                taskResult.versionResults
                        .add("Object_InitialUploadMoreThan1000 || " + bucketName + "/" + objectName);
            }
            // The three branches cover every case because the last one takes any blank storage id,
            // whatever the version.
            for (Pair<ObjectMeta, String> objectPair : objectList) {
                ObjectMeta object = objectPair.first();
                if (StringUtils.isNotBlank(object.storageId) && object.version == null) {
                    checkNormal(objectPair);
                } else if (StringUtils.isNotBlank(object.storageId) && object.version != null) {
                    checkGw(objectPair);
                } else if (StringUtils.isBlank(object.storageId)) {
                    checkMultipart(objectPair);
                }
            }
        } catch (Throwable e) {
            // Any failure, including one thrown inside a check, is recorded with its message, and
            // the remaining versions are skipped.
            taskResult.versionResults
                    .add("Object_UnknownException || " + bucketName + "/" + objectName + " " + e.getMessage());
        }
        // Set outside the try, so the task is marked complete even after an exception.
        taskResult.complete = true;
    }

    List<Pair<ObjectMeta, String>> getObjectAllVersion(ObjectMeta object) throws IOException {
        List<Pair<ObjectMeta, String>> objectList = new ArrayList<Pair<ObjectMeta, String>>();
        // Table and scanner resources are closed by try-with-resources on every path, including
        // when parsing throws.
        try (HTableInterface table = metaConn.getTable(HBaseObject.getObjectMD5TableName())) {
            Result result = HBaseUtil.getVersionAndLess(table, object.buildMD5Row(), "fy".getBytes(), null,
                    Long.MAX_VALUE - 1);
            // Column v holds each version's metadata and mv holds extra version fields. HBase
            // returns a column's cells newest first, so both lists are ordered by descending
            // timestamp.
            List<Cell> colV = result.getColumnCells("fy".getBytes(), "v".getBytes());
            List<Cell> colMv = result.getColumnCells("fy".getBytes(), "mv".getBytes());
            // Local cursor into colMv; it shadows the field of the same name, which this method
            // does not touch.
            int index = 0;
            for (Cell v : colV) {
                ObjectMeta obj = new ObjectMeta(objectName, bucketName);
                obj.readFields(v.getValueArray(), v.getValueOffset(), v.getValueLength());
                // Merges the two descending lists by timestamp. For example, with v at 30, 20, 10
                // and mv at 20: the v cell at 30 finds no match; the one at 20 matches and gets
                // version fields; the one at 10 moves the cursor past the end and gets none.
                while (index < colMv.size() && colMv.get(index).getTimestamp() > v.getTimestamp()) {
                    ++index;
                }
                if (index < colMv.size() && colMv.get(index).getTimestamp() == v.getTimestamp()) {
                    obj.readVersionFields(colMv.get(index).getValueArray(), colMv.get(index).getValueOffset(),
                            colMv.get(index).getValueLength());
                }
                // The raw value text is kept alongside the parsed metadata so every report line
                // can show the stored record.
                objectList.add(new Pair<ObjectMeta, String>(obj, Bytes.toString(v.getValueArray(), v.getValueOffset(),
                        v.getValueLength())));
            }
        }
        return objectList;
    }

    List<Pair<InitialUploadMeta, String>> getInitialUploadByObject(InitialUploadMeta initialUpload) throws IOException {
        List<Pair<InitialUploadMeta, String>> initialUploadList = new ArrayList<Pair<InitialUploadMeta, String>>();
        try (HTableInterface table = metaConn.getTable("oos-initialUpload")) {
            // The '\0' separator keeps the scan to this exact object name. For example, uploads of
            // "r/b/ab" are not picked up when scanning "r/b/a".
            String startRowString = initialUpload.metaRegion + "/" + initialUpload.bucketName + "/"
                    + initialUpload.objectName + '\0';
            String stopRowString = startRowString + '\uffff';
            byte[] startRow = Bytes.toBytes(startRowString);
            byte[] stopRow = Bytes.toBytes(stopRowString);
            // 先获取rs，再把它转换成InitialUpload.
            int num = 1000;
            try (ResultScanner scanner = HBaseUtil.getScanner(table, null, startRow, stopRow, "fy".getBytes(),
                    "v".getBytes(), num, Integer.MAX_VALUE, 1);) {
                Result[] results = null;
                do {
                    results = scanner.next(num);
                    if (results == null || results.length == 0)
                        break;
                    for (Result rs : results) {
                        String row = Bytes.toString(rs.getRow());
                        Cell cell = rs.getColumnLatestCell("fy".getBytes(), "v".getBytes());
                        InitialUploadMeta iu = new InitialUploadMeta(initialUpload.bucketName, initialUpload.objectName,
                                null);
                        // The upload id is the text after the last NUL character in the row key,
                        // which is the separator written into the start row above.
                        iu.uploadId = row.substring(row.lastIndexOf(0) + 1);
                        iu.timestamp = cell.getTimestamp();
                        byte[] value = CellUtil.cloneValue(cell);
                        iu.readFields(value);
                        initialUploadList
                                .add(new Pair<InitialUploadMeta, String>(iu, Bytes.toString(cell.getValueArray(),
                                        cell.getValueOffset(), cell.getValueLength())));
                    }
                } while (results.length >= num);
            }
        }
        // Rows come back in ascending upload id order. Reversing them gives a descending list that
        // checkMultipart can walk in step with versions, which are ordered newest first.
        Collections.reverse(initialUploadList);
        return initialUploadList;
    }

    List<Pair<UploadMeta, String>> getUploadByUploadId(UploadMeta upload) throws IOException {
        List<Pair<UploadMeta, String>> uploadList = new ArrayList<Pair<UploadMeta, String>>();
        try (HTableInterface table = metaConn.getTable("oos-upload");) {
            // Every part row of one upload shares this "<region>/<id>/" prefix.
            String startRowStr = upload.metaRegion + "/" + upload.initialUploadId + "/";
            byte[] startRow = Bytes.toBytes(startRowStr);
            // This gives an exclusive stop row, so only the rows starting with "<region>/<id>/"
            // are scanned.
            byte[] stopRow = calculateNextRowKey(startRow);
            Scan scan = new Scan();
            scan.setCaching(1000);
            scan.setStartRow(startRow);
            scan.setStopRow(stopRow);
            scan.addColumn("fy".getBytes(), "v".getBytes());
            scan.setMaxVersions(1);
            try (ResultScanner scanner = table.getScanner(scan)) {
                while (true) {
                    Result result = scanner.next();
                    if (result == null || result.isEmpty())
                        break;
                    CellScanner cellScanner = result.cellScanner();
                    while (cellScanner.advance()) {
                        Cell cell = cellScanner.current();
                        UploadMeta u = new UploadMeta(upload.initialUploadId, 0);
                        u.readFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                        uploadList.add(new Pair<UploadMeta, String>(u, Bytes.toString(cell.getValueArray(),
                                cell.getValueOffset(), cell.getValueLength())));
                    }
                }
            }
        }
        return uploadList;
    }

    /**
     * Builds the smallest key greater than every key starting with rowKey. Trailing 0xFF bytes are
     * dropped and the new last byte is incremented. For example, "r/5/" becomes "r/50" because '/'
     * (0x2F) turns into '0' (0x30), and {0x61, 0xFF} becomes {0x62}. A key made only of 0xFF bytes
     * yields null.
     */
    private static byte[] calculateNextRowKey(byte[] rowKey) {
        int offset = rowKey.length;
        while (offset > 0 && rowKey[offset - 1] == (byte) 0xFF) {
            --offset;
        }
        if (offset == 0) {
            return null;
        }
        byte[] newStopRow = Arrays.copyOfRange(rowKey, 0, offset);
        // Cannot wrap around, because the trailing 0xFF bytes were already removed.
        newStopRow[newStopRow.length - 1]++;
        return newStopRow;
    }

    /**
     * Runs four independent tests and adds one line for each that fails, so a single version can
     * produce several findings.
     */
    void checkNormal(Pair<ObjectMeta, String> object) {
        try {
            // A storage id counts as valid only if this lookup does not throw.
            Storage.getStorageId(object.first().storageId);
        } catch (Throwable t) {
            taskResult.versionResults.add("Normal_StorageIdError || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " " + object.second());
        }
        if (StringUtils.isBlank(object.first().ostorId)) {
            taskResult.versionResults.add("Normal_OstorIdError || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " " + object.second());
        }
        // "-" is rejected here because checkMultipart treats that etag as the mark of a completed
        // multipart object.
        if (StringUtils.isBlank(object.first().etag) || object.first().etag.equals("-")) {
            taskResult.versionResults.add("Normal_EtagError || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " " + object.second());
        }
        if (object.first().size == 0) {
            taskResult.versionResults.add("Normal_SizeIs0 || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " " + object.second());
        }
    }

    /**
     * Applies the same four tests as checkNormal, adds the version to each report line, and also
     * requires the version to equal the timestamp written in decimal.
     */
    void checkGw(Pair<ObjectMeta, String> object) {
        try {
            Storage.getStorageId(object.first().storageId);
        } catch (Throwable t) {
            taskResult.versionResults.add("Gw_StorageIdError || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " version=" + object.first().version + " "
                    + object.second());
        }
        if (StringUtils.isBlank(object.first().ostorId)) {
            taskResult.versionResults.add("Gw_OstorIdError || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " version=" + object.first().version + " "
                    + object.second());
        }
        if (StringUtils.isBlank(object.first().etag) || object.first().etag.equals("-")) {
            taskResult.versionResults.add("Gw_EtagError || ObjectRowKey=" + Bytes.toString(object.first().buildRow())
                    + " version=" + object.first().version + " " + object.second());
        }
        if (object.first().size == 0) {
            taskResult.versionResults.add("Gw_SizeIs0 || ObjectRowKey=" + Bytes.toString(object.first().buildRow())
                    + " version=" + object.first().version + " " + object.second());
        }
        // For example, timestamp 12345 must come with version "12345".
        if (!object.first().version.equals(Long.toString(object.first().timestamp))) {
            taskResult.versionResults.add("Gw_VersionAndTSNotMatch || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " version=" + object.first().version + " "
                    + object.second());
        }
        if (!hasGw) {
            hasGw = true;
            // The last entry in objectList is the oldest version. Once any gateway version exists,
            // the oldest one must carry a version too.
            if (objectList.get(objectList.size() - 1).first().version == null) {
                taskResult.versionResults.add("Gw_MinVersionException || ObjectRowKey="
                        + Bytes.toString(object.first().buildRow()));
            }
        }
    }

    void checkMultipart(Pair<ObjectMeta, String> object) throws IOException {
        // Skips initial uploads whose id sorts after this version's timestamp. The comparison is
        // on strings, so it matches numeric order only when the digit counts are equal.
        while (index < initialList.size()
                && Long.toString(object.first().timestamp).compareTo(initialList.get(index).first().uploadId) < 0) {
            ++index;
        }
        // Every remaining initial upload is older than this version, so no upload can match it.
        if (index >= initialList.size()) {
            taskResult.versionResults.add("Multipart_NoInitialUpload || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " " + object.second());
            return;
        }
        Pair<InitialUploadMeta, String> initialUpload = initialList.get(index);
        String uploadId = initialUpload.first().uploadId;
        // Only an exact match between the timestamp and the upload id links a version to its
        // upload. The cursor stays put, so the next version resumes from the same position.
        if (!Long.toString(object.first().timestamp).equals(uploadId)) {
            taskResult.versionResults.add("Multipart_UploadIdAndTSNotMatch || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " " + object.second() + " uploadId=" + uploadId
                    + " " + initialUpload.second());
            return;
        }
        List<Pair<UploadMeta, String>> uploadList = getUploadByUploadId(new UploadMeta(uploadId, 0));
        // Etag "-" marks a completed upload, whose part sizes must add up to the object size. For
        // example, parts of 5, 5 and 3 must give a size of 13.
        if (object.first().etag.equals("-")) {
            long wholeSize = 0;
            for (Pair<UploadMeta, String> part : uploadList) {
                wholeSize += part.first().size;
            }
            if (wholeSize != object.first().size) {
                taskResult.versionResults.add("Multipart_CompleteSizeError || ObjectRowKey="
                        + Bytes.toString(object.first().buildRow()) + " " + object.second() + " uploadId=" + uploadId
                        + " " + initialUpload.second() + " wholeSize=" + wholeSize);
            }
        } else if (object.first().etag.isEmpty()) {
            if (object.first().size != 0) {
                taskResult.versionResults.add("Multipart_UnCompleteSizeError || ObjectRowKey="
                        + Bytes.toString(object.first().buildRow()) + " " + object.second() + " uploadId=" + uploadId
                        + " " + initialUpload.second());
            }
        } else {
            taskResult.versionResults.add("Multipart_EtagError || ObjectRowKey="
                    + Bytes.toString(object.first().buildRow()) + " " + object.second() + " uploadId=" + uploadId + " "
                    + initialUpload.second());
        }
        // Parts are checked whichever etag branch ran above, including after a reported error.
        for (Pair<UploadMeta, String> part : uploadList) {
            checkPart(part, Bytes.toString(object.first().buildRow()), uploadId);
        }
    }

    /**
     * Report lines give the part's row key as the MD5 digest of the upload id, a slash, and the
     * part number left-padded with zeros to five digits. For example, part 7 is written as
     * "00007".
     */
    void checkPart(Pair<UploadMeta, String> part, String objectRowKey, String uploadId) {
        String st = "00000";
        // A blank storage id is reported without a lookup. Any other value is valid only if
        // Storage.getStorageId does not throw.
        if (StringUtils.isBlank(part.first().storageId)) {
            taskResult.versionResults
                    .add("Part_StorageIdError || ObjectRowKey=" + objectRowKey + " uploadId=" + uploadId
                            + " UploadRowKey=" + MD5Hash.digest(uploadId) + "/"
                            + st.substring(0, st.length() - String.valueOf(part.first().partNum).length())
                            + part.first().partNum + " " + part.second());
        } else {
            try {
                Storage.getStorageId(part.first().storageId);
            } catch (Throwable t) {
                taskResult.versionResults
                        .add("Part_StorageIdError || ObjectRowKey=" + objectRowKey + " uploadId=" + uploadId
                                + " UploadRowKey=" + MD5Hash.digest(uploadId) + "/"
                                + st.substring(0, st.length() - String.valueOf(part.first().partNum).length())
                                + part.first().partNum + " " + part.second());
            }
        }
        if (StringUtils.isBlank(part.first().etag)) {
            taskResult.versionResults.add("Part_EtagError || ObjectRowKey=" + objectRowKey + " uploadId=" + uploadId
                    + " UploadRowKey=" + MD5Hash.digest(uploadId) + "/"
                    + st.substring(0, st.length() - String.valueOf(part.first().partNum).length())
                    + part.first().partNum + " " + part.second());
        }
        // A zero-size part is reported, whatever its storage id or etag tests returned.
        if (part.first().size == 0) {
            taskResult.versionResults.add("Part_SizeIs0 || ObjectRowKey=" + objectRowKey + " uploadId=" + uploadId
                    + " UploadRowKey=" + MD5Hash.digest(uploadId) + "/"
                    + st.substring(0, st.length() - String.valueOf(part.first().partNum).length())
                    + part.first().partNum + " " + part.second());
        }
    }
}
