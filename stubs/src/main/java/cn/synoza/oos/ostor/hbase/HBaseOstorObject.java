package cn.synoza.oos.ostor.hbase;

import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.OstorProxy;

import common.util.HexUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the storage cluster's object table ostor_object_&lt;ostorId&gt;: one row an object,
 * keyed by its ostor key in hex, whose fy:v is JSON {B: bucket, O: object, S: size, R: replica
 * mode, P: page size}.
 */
public class HBaseOstorObject {
    private static final byte[] FAMILY = Bytes.toBytes("fy");
    private static final byte[] COLUMN = Bytes.toBytes("v");

    public static String getTableName(String ostorId) {
        return "ostor_object_" + ostorId;
    }

    public static byte[] getFamilyName() {
        return FAMILY;
    }

    public static byte[] getColumnName() {
        return COLUMN;
    }

    public static void createTable(Configuration conf) throws IOException {
        try (HBaseAdmin admin = new HBaseAdmin(conf)) {
            HColumnDescriptor family = new HColumnDescriptor(FAMILY);
            family.setCompressionType(Compression.Algorithm.LZO);
            family.setMaxVersions(1);
            admin.createTable(new HTableDescriptor(TableName.valueOf(getTableName(OstorID.getOstorID())))
                    .addFamily(family));
        } catch (TableExistsException e) {
            // made before
        }
    }

    /** Fills meta from a row's value. */
    public static void readFields(OstorProxy.OstorObjectMeta meta, byte[] bytes, int offset, int length)
            throws IOException {
        try {
            JSONObject jo = new JSONObject(Bytes.toString(bytes, offset, length));
            meta.bucketName = jo.optString("B", null);
            meta.objectName = jo.optString("O", null);
            meta.length = jo.getLong("S");
            meta.replica = ReplicaMode.parser(jo.getString("R"));
            meta.pageSize = jo.getInt("P");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Fills meta from the row of its ostor key in table; false when there is none. */
    public static boolean get(HTableInterface table, OstorProxy.OstorObjectMeta meta) throws IOException {
        byte[] value = table.get(new Get(Bytes.toBytes(HexUtils.toHexString(meta.ostorKey)))).getValue(FAMILY, COLUMN);
        if (value == null) {
            return false;
        }
        readFields(meta, value, 0, value.length);
        return true;
    }

    /** A row's value; a page size of 0 is stored as the default 524288. */
    static byte[] write(OstorProxy.OstorObjectMeta meta) {
        JSONObject jo = new JSONObject();
        jo.put("B", meta.bucketName);
        jo.put("O", meta.objectName);
        jo.put("S", meta.length);
        jo.put("R", meta.replica.toString());
        jo.put("P", meta.pageSize > 0 ? meta.pageSize : 524288);
        return Bytes.toBytes(jo.toString());
    }
}
