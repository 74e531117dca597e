package cn.synoza.oos.metadata;

/**
 * A billing-service account of an owner (MySQL table initialaccount). userId is empty but for an
 * IT account.
 */
public class InitialAccount {
    public long ownerId;
    public String accountId;
    public String userId;
}
