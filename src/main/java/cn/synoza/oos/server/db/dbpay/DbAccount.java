package cn.synoza.oos.server.db.dbpay;

/** A row of the MySQL table account: an owner's balance (the row with isLast=1 is the current one). */
public class DbAccount {
    private long ownerId;
    public double balance;

    public DbAccount() {
    }

    public DbAccount(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }
}
