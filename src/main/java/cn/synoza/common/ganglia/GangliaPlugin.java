package cn.synoza.common.ganglia;

import java.io.IOException;

import cn.synoza.common.conf.OOSConfig;
import info.ganglia.gmetric4j.gmetric.GMetric;
import info.ganglia.gmetric4j.gmetric.GMetric.UDPAddressingMode;
import info.ganglia.gmetric4j.gmetric.GMetricSlope;
import info.ganglia.gmetric4j.gmetric.GMetricType;
import info.ganglia.gmetric4j.gmetric.GangliaException;

/**
 * Sends one metric value to the gmond at the host and port that conf/oos.xml names (ganglia.host,
 * ganglia.port), through gmetric4j. The type is a Ganglia type name ("int32", "string", ...).
 */
public class GangliaPlugin {
    public static void sendToGanglia(String name, String value, String type, String units,
            String group, String desc) throws IOException, GangliaException {
        sendToGangliaWithFakeIp(name, value, type, units, group, desc, null);
    }

    /** fakeIp, "ip:hostname", makes the metric appear under that host (Ganglia's spoof). */
    public static void sendToGangliaWithFakeIp(String name, String value, String type, String units,
            String group, String desc, String fakeIp) throws IOException, GangliaException {
        try (GMetric gm = new GMetric(OOSConfig.getGangliaHost(), OOSConfig.getGangliaPort(),
                UDPAddressingMode.UNICAST, 1, true, null, fakeIp)) {
            gm.announce(name, value, GMetricType.valueOf(type.toUpperCase()), units,
                    GMetricSlope.BOTH, 60, 0, group);
        }
    }
}
