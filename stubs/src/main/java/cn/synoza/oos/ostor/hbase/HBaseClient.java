package cn.synoza.oos.ostor.hbase;

import cn.synoza.oos.hbase.HBaseConnectionManager;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.OstorProxy;

import common.util.HexUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for the storage-cluster client's access to its object table (HBaseOstorObject). */
public class HBaseClient {
    private final String tableName;
    private final HConnection connection;

    public HBaseClient() {
        this(OstorID.getOstorID(), OstorHHZConfig.getConfig());
    }

    public HBaseClient(String ostorId, Configuration conf) {
        tableName = HBaseOstorObject.getTableName(ostorId);
        try {
            connection = HBaseConnectionManager.createConnection(conf);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot connect to the ostor HBase", e);
        }
    }

    /** Fills meta from the row of its ostor key; false when there is none. */
    public boolean objectMetaGet(OstorProxy.OstorObjectMeta meta) throws IOException {
        try (HTableInterface table = connection.getTable(tableName)) {
            Result rs = table.get(new Get(row(meta)));
            byte[] value = rs.getValue(HBaseOstorObject.getFamilyName(), HBaseOstorObject.getColumnName());
            if (value == null) {
                return false;
            }
            HBaseOstorObject.readFields(meta, value, 0, value.length);
            return true;
        }
    }

    public void objectMetaPut(OstorProxy.OstorObjectMeta meta) throws IOException {
        try (HTableInterface table = connection.getTable(tableName)) {
            Put put = new Put(row(meta));
            put.add(HBaseOstorObject.getFamilyName(), HBaseOstorObject.getColumnName(), HBaseOstorObject.write(meta));
            table.put(put);
        }
    }

    public void objectMetaDelete(OstorProxy.OstorObjectMeta meta) throws IOException {
        try (HTableInterface table = connection.getTable(tableName)) {
            table.delete(new Delete(row(meta)));
        }
    }

    private static byte[] row(OstorProxy.OstorObjectMeta meta) {
        return Bytes.toBytes(HexUtils.toHexString(meta.ostorKey));
    }
}
