package cn.synoza.common.ganglia;

import cn.synoza.common.conf.OOSConfig;

/** The Ganglia host names that metrics of a group are reported under. */
public class GangliaMan {
    public static final String OOS_GROUP_NAME = "OOS";

    /** "ip:hostname" of the group's host, its ip from ganglia.fakeIp in conf/oos.xml. */
    public static String getFakeIpHost(String group) {
        return OOSConfig.getGangliaFakeIp() + ":" + group;
    }
}
