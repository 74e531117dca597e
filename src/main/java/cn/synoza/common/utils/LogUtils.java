package cn.synoza.common.utils;

public class LogUtils {
    /** Tells whoever started the service, on its standard output, that it is up. */
    public static void startSuccess() {
        System.out.println("Start success.");
    }
}
