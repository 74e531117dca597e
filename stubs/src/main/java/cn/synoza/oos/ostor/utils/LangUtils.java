package cn.synoza.oos.ostor.utils;

/** Stand-in for the storage-cluster client's number helpers. */
public class LangUtils {
    /** value rounded up to a multiple of unit: (128K, 200K) gives 256K. */
    public static int getFormatedValue(int unit, int value) {
        return (value + unit - 1) / unit * unit;
    }
}
