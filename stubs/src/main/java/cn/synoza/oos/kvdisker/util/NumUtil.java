package cn.synoza.oos.kvdisker.util;

/** Stand-in for the key-value disker library's number helpers. */
public class NumUtil {
    /** The int's four bytes, most significant first. */
    public static byte[] intToArray(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }
}
