package cn.synoza.oos.metadata;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * A bucket whose objects are to be scanned for public URLs: "created" when its acl or policy made
 * it public, "processing" while a scan of it runs. The row is "status/metaRegion/bucketId".
 */
public class PublicObjectEvent {
    public String status;
    public long bucketId;
    public String metaRegion;

    public PublicObjectEvent(String status, long bucketId, String metaRegion) {
        this.status = status;
        this.bucketId = bucketId;
        this.metaRegion = metaRegion;
    }

    public PublicObjectEvent(long bucketId, String metaRegion) {
        this("created", bucketId, metaRegion);
    }

    /** The event of a row key. */
    public static PublicObjectEvent fromRowKey(byte[] row) {
        String[] parts = Bytes.toString(row).split("/", 3);
        return new PublicObjectEvent(parts[0], Long.parseLong(parts[2]), parts[1]);
    }

    public byte[] getRowKey() {
        return Bytes.toBytes(status + "/" + metaRegion + "/" + bucketId);
    }
}
