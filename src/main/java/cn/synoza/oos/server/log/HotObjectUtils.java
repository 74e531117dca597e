/*
 * Helpers for the hot-object report: they send the PUT hot-object count and the maximum PUT times
 * to Ganglia under per-host metric names, and format timestamps for the hot-object log lines.
 */
package cn.synoza.oos.server.log;

import cn.synoza.common.ganglia.GangliaConsts;
import cn.synoza.common.ganglia.GangliaMan;
import cn.synoza.common.ganglia.GangliaPlugin;
import cn.synoza.common.utils.HostUtils;
import cn.synoza.oos.server.conf.LogConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HotObjectUtils {
    private static final Log log = LogFactory.getLog(HotObjectUtils.class);

    /**
     * Resolved once at class load from the OOS group name and passed with every metric sent.
     */
    private static final String gangliaFakeIp = GangliaMan.getFakeIpHost(GangliaMan.OOS_GROUP_NAME);

    /**
     * This host's configured id, appended after an underscore to each metric name so each host
     * reports under its own name.
     */
    private static final String id = String.valueOf(LogConfig.getId(HostUtils.getHostName()));

    public static void sendToGangliaPutHotObjectCount(int count) {
        log.info("Ganglia current put hot object count:" + count);
        try {
            GangliaPlugin.sendToGangliaWithFakeIp(
                    GangliaConsts.PUT_HOT_OBJECT_COUNT + "_" + id,
                    String.valueOf(count),
                    GangliaConsts.YTYPE_INT32,
                    GangliaConsts.YNAME_NUM,
                    GangliaConsts.GROUP_NAME_HOT_OBJECT,
                    "\"OOS put hot object count\"",
                    gangliaFakeIp);
        } catch (Exception e) {
            // Send failures are logged only, so reporting never stops the analysis run.
            log.error("Send to ganglia current put hot object count fail. Value: " + count, e);
        }
    }

    public static void sendToGangliaPutHotMaxTimes(int count) {
        log.info("Ganglia current put hot object max put times:" + count);
        try {
            GangliaPlugin.sendToGangliaWithFakeIp(
                    GangliaConsts.PUT_HOT_OBJECT_MAX_TIMES + "_" + id,
                    String.valueOf(count),
                    GangliaConsts.YTYPE_INT32,
                    GangliaConsts.YNAME_NUM,
                    GangliaConsts.GROUP_NAME_HOT_OBJECT,
                    "\"OOS hot object max put times\"",
                    gangliaFakeIp);
        } catch (Exception e) {
            log.error("Send to ganglia current put hot object max put times fail. Value: " + count, e);
        }
    }
    public static String formatTime(long timestamp) {
        SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd/HHmmss");
        formater.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formats in UTC as yyyyMMdd/HHmmss and prefixes the literal "UTC".
        return "UTC" + formater.format(new Date(timestamp));
    }
}
