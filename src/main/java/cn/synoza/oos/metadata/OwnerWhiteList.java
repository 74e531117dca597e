package cn.synoza.oos.metadata;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * An owner on one of the owner whitelists. Rows are "TYPE/ownerName", so each list is a key range
 * in owner-name order.
 */
public abstract class OwnerWhiteList extends WhiteListMeta {
    private final String ownerName;
    private long createTime = System.currentTimeMillis();

    protected OwnerWhiteList(String ownerName) {
        this.ownerName = ownerName;
    }

    public abstract Type getType();

    /** The entry of the given list. */
    public static OwnerWhiteList of(Type type, String ownerName) {
        return type == Type.OWNER_MFA ? new MfaWhiteListMeta(ownerName) : new BucketWhiteListMeta(ownerName);
    }

    public byte[] getRowKey() {
        return Bytes.toBytes(getType() + "/" + ownerName);
    }

    public String getOwnerName() {
        return ownerName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
