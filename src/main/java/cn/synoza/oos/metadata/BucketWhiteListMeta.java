package cn.synoza.oos.metadata;

/** An owner allowed to give buckets public read-write access by policy. */
public class BucketWhiteListMeta extends OwnerWhiteList {
    public BucketWhiteListMeta(String ownerName) {
        super(ownerName);
    }

    @Override
    public Type getType() {
        return Type.OWNER_PUBLIC_RW;
    }
}
