package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.ObjectMeta;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads the objects of a bucket in key order over one open HBase scanner, so a long listing does
 * not start a new scan for every page. The caller closes it.
 */
public class ObjectScanner implements Closeable {
    private static final byte[] family = Bytes.toBytes("attributes");
    private static final byte[] valueColumn = Bytes.toBytes("values");
    private final HTableInterface table;
    private final ResultScanner scanner;
    private final String metaRegionName;
    private final String bucketName;

    ObjectScanner(HTableInterface table, ResultScanner scanner, String metaRegionName, String bucketName) {
        this.table = table;
        this.scanner = scanner;
        this.metaRegionName = metaRegionName;
        this.bucketName = bucketName;
    }

    /** The latest version of the next n objects; fewer only at the end. Rows without a value are skipped. */
    public ArrayList<ObjectMeta> nextLatestVersion(int n) throws IOException {
        ArrayList<ObjectMeta> objects = new ArrayList<>();
        int prefixLength = (metaRegionName + "/" + bucketName + "/").length();
        Result result;
        while (objects.size() < n && (result = scanner.next()) != null) {
            byte[] value = result.getValue(family, valueColumn);
            if (value == null) {
                continue;
            }
            ObjectMeta object = new ObjectMeta();
            object.name = Bytes.toString(result.getRow()).substring(prefixLength);
            object.bucketName = bucketName;
            object.metaRegionName = metaRegionName;
            object.readFields(value, 0, value.length);
            objects.add(object);
        }
        return objects;
    }

    @Override
    public void close() throws IOException {
        try {
            scanner.close();
        } finally {
            table.close();
        }
    }
}
