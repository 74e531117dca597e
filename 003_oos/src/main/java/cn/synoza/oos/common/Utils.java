package cn.synoza.oos.common;

/** Helpers of the service's request handling. */
public class Utils {
    /**
     * The size in an Atmos x-emc-meta header ("atime=..., size=1234, ctime=..."); -1 when the header
     * has none.
     */
    public static long getObjectSizeFromMeta(String meta) {
        if (meta != null) {
            for (String field : meta.split(",")) {
                String[] nameValue = field.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("size")) {
                    return Long.parseLong(nameValue[1].trim());
                }
            }
        }
        return -1;
    }
}
