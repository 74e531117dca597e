package cn.synoza.oos.metadata;

/** An entry of a whitelist of the management console. */
public class WhiteListMeta {
    /** The owner whitelists: owners whose MFA is set up, owners allowed public read-write buckets. */
    public enum Type {
        OWNER_MFA, OWNER_PUBLIC_RW
    }
}
