package cn.synoza.oos.metadata;

/** An owner whose MFA the management console set up. */
public class MfaWhiteListMeta extends OwnerWhiteList {
    public MfaWhiteListMeta(String ownerName) {
        super(ownerName);
    }

    @Override
    public Type getType() {
        return Type.OWNER_MFA;
    }
}
