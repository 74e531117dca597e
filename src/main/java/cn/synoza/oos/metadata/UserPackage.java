package cn.synoza.oos.metadata;

/**
 * A package an owner bought (MySQL table userPackage): the package, its days (yyyy-MM-dd), whether
 * it is closed, and what is left of its storage, flow and requests.
 */
public class UserPackage {
    public long usrId;
    public int packageId;
    public String packageStart;
    public String packageEnd;
    public byte isClose;
    public long storage;
    public long flow;
    public long ghRequest;
    public long otherRequest;
}
