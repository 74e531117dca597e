/*
 * Reads version-5 object, upload and initial upload metadata for the migration over one shared
 * connection to the version-5 cluster, while bucket and owner lookups are passed straight to the
 * present client. Each read opens its table, rebuilds the row key from the caller's fields, parses
 * the stored bytes into metadata objects and closes the table again. A single instance is handed
 * out by getInstance. readFieldFromObjectRow is a standalone helper that turns an object row key
 * back into bucket and name.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import cn.synoza.oos.hbase.HBaseInitialUpload;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUpload;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The version-5 metadata that the migration reads, in the version-5 cluster (OstorHHZConfig): the
 * tables of the present names, whose rows carry no meta region, with values in the present form.
 * Object MD5 row: MD5(bucket/name), family fy, v and mv at each version's timestamp; object row:
 * bucket/name; upload row: hashed upload id/part number (five digits); initial upload MD5 row:
 * MD5(bucket/object/upload id), fy:v. Bucket and owner rows have no region in either version and
 * are read through the present client.
 */
public class MetaClient {
    /**
     * Created lazily on the first getInstance call and then shared, so every caller uses the one
     * connection.
     */
    private static MetaClient instance;
    private final HConnection connection;
    private final cn.synoza.oos.hbase.MetaClient client = cn.synoza.oos.hbase.MetaClient.getInstance();

    private MetaClient() throws IOException {
        connection = HConnectionManager.createConnection(OstorHHZConfig.getConfig());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. If the connection
     * fails, instance stays null and the next call tries again.
     */
    public static synchronized MetaClient getInstance() {
        if (instance == null) {
            try {
                instance = new MetaClient();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot connect to the version-5 cluster", e);
            }
        }
        return instance;
    }

    public boolean bucketSelect(BucketMeta bucket) throws IOException {
        return client.bucketSelect(bucket);
    }

    public boolean ownerSelectById(OwnerMeta owner) throws Exception {
        return client.ownerSelectById(owner);
    }

    /** Every version of the object, oldest first. */
    public List<ObjectMeta> objectGetAllVersions(ObjectMeta object) throws IOException {
        // The table is closed after each call, but the connection stays open.
        try (HTableInterface table = connection.getTable(HBaseObject.getObjectMD5TableName())) {
            Result result = HBaseUtil.get(table, Bytes.toBytes(MD5Hash.digest(object.bucketName + "/" + object.name)
                    .toString()), TableConsts.ObjectMD5Table5.FAMILY_NAME, null, Integer.MAX_VALUE);
            // Cells are grouped by timestamp, so the v and mv cells of one version fill the same
            // ObjectMeta, and the ascending key order gives oldest first. For example, v at 20
            // plus v and mv at 10 give two metas, [10, 20].
            TreeMap<Long, ObjectMeta> versions = new TreeMap<>();
            for (Cell cell : result.rawCells()) {
                ObjectMeta v = versions.get(cell.getTimestamp());
                if (v == null) {
                    v = new ObjectMeta();
                    v.bucketName = object.bucketName;
                    v.name = object.name;
                    v.timestamp = cell.getTimestamp();
                    versions.put(v.timestamp, v);
                }
                // The version column fills only the version fields. Any other qualifier is parsed
                // twice, as main fields and as complete-part fields.
                if (CellUtil.matchingQualifier(cell, TableConsts.ObjectMD5Table5.COLUMN_VERSION)) {
                    v.readVersionFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                } else {
                    v.readFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                    v.readCompletePartFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                }
            }
            // A row with no cells yields an empty list, not null.
            return new ArrayList<>(versions.values());
        }
    }

    /** The parts of upload.initialUploadId. */
    public List<UploadMeta> uploadSelectByUploadId(UploadMeta upload) throws IOException {
        List<UploadMeta> parts = new ArrayList<>();
        // The range runs from "id/" to "id/" followed by Character.MAX_VALUE, which covers the
        // part rows under that id, such as "abc/00001" for id "abc". Parts come back in row-key
        // order.
        try (HTableInterface table = connection.getTable(HBaseUpload.getTableName());
                ResultScanner scanner = HBaseUtil.getScanner(table, null, Bytes.toBytes(upload.initialUploadId + "/"),
                        Bytes.toBytes(upload.initialUploadId + "/" + Character.MAX_VALUE),
                        TableConsts.InitialTable5.FAMILY_NAME, null, 1000, 10000, 1)) {
            for (Result rs : scanner) {
                UploadMeta part = new UploadMeta();
                part.initialUploadId = upload.initialUploadId;
                byte[] value = rs.getValue(TableConsts.InitialTable5.FAMILY_NAME, TableConsts.InitialTable5.COLUMN_NAME);
                part.readFields(value, 0, value.length);
                parts.add(part);
            }
        }
        return parts;
    }

    public boolean initialUploadSelect(InitialUploadMeta upload) throws IOException {
        try (HTableInterface table = connection.getTable(HBaseInitialUpload.getTableMd5Name())) {
            byte[] value = HBaseUtil.get(table, Bytes.toBytes(MD5Hash.digest(upload.bucketName + "/"
                    + upload.objectName + "/" + upload.uploadId).toString())).getValue(
                            TableConsts.InitialTable5.FAMILY_NAME, TableConsts.InitialTable5.COLUMN_NAME);
            // A missing row leaves upload unchanged and returns false.
            if (value == null) {
                return false;
            }
            upload.readFields(value);
            return true;
        }
    }

    /** The bucket and name of an object row, bucket/name. */
    public static void readFieldFromObjectRow(ObjectMeta object, byte[] row) {
        // The row is split at the first slash only, so the name may contain slashes. For example,
        // "b/x/y" gives bucket "b" and name "x/y". A row with no slash throws.
        String r = Bytes.toString(row);
        int i = r.indexOf('/');
        if (i < 0) {
            throw new IllegalArgumentException("illegal parameter row: " + r);
        }
        object.bucketName = r.substring(0, i);
        object.name = r.substring(i + 1);
    }
}
