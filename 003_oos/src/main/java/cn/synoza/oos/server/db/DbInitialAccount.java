package cn.synoza.oos.server.db;

/** A row of the MySQL table initialaccount: a billing-service account of an owner. */
public class DbInitialAccount {
    public long ownerId;
    public String accountId;
    public String userId;
}
