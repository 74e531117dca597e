package cn.synoza.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostUtils {

    /** This machine's host name; "localhost" when it cannot be resolved. */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
