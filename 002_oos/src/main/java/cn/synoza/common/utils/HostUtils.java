package cn.synoza.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostUtils {
    /** This machine's host name. */
    public static String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
