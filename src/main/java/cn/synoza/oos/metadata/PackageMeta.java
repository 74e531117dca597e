package cn.synoza.oos.metadata;

/**
 * A package and its price: the amounts it includes, its prices and whether it is valid and
 * visible.
 */
public class PackageMeta {
    public int packageId;
    public String name;
    public long storage;
    public long flow;
    public long ghRequest;
    public long otherRequest;
    public long duration;
    public long roamUpload;
    public long roamFlow;
    public long noNetFlow;
    public long noNetGHReq;
    public long noNetOtherReq;
    public long noNetRoamFlow;
    public long noNetRoamUpload;
    public long spamRequest;
    public long porn;
    public double costPrice;
    public double packagePrice;
    public double discount;
    public byte isValid;
    public byte isVisible;

    public PackageMeta() {
    }

    public PackageMeta(int packageId) {
        this.packageId = packageId;
    }
}
