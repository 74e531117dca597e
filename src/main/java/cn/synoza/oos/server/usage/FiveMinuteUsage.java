package cn.synoza.oos.server.usage;

import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta.UsageMetaType;
import cn.synoza.oos.server.count.PinData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The storage usage added in this process and not yet written: per owner and per bucket of its
 * data region, the sizes summed. flushBeforeExit writes them to oos-minutesUsage as a new version
 * of the rows CURRENT_OWNER|region|owner|date and CURRENT_BUCKET|region|owner|bucket|date (column
 * size_stats_cl), which the five-minute usage sums (HBaseMinutesUsage.listAllCurrent5MinUsage).
 */
public class FiveMinuteUsage {
    private static final Log log = LogFactory.getLog(FiveMinuteUsage.class);
    private static final Map<String, MinutesUsageMeta> PENDING = new LinkedHashMap<>();

    public static synchronized void add(long ownerId, String bucketName, PinData pinData) {
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (MinutesUsageMeta meta : new MinutesUsageMeta[] {
                new MinutesUsageMeta(UsageMetaType.CURRENT_OWNER, pinData.dataRegion, ownerId, date),
                new MinutesUsageMeta(UsageMetaType.CURRENT_BUCKET, pinData.dataRegion, ownerId, bucketName, date) }) {
            MinutesUsageMeta sum = PENDING.computeIfAbsent(meta.getKey(), k -> meta);
            if (sum.sizeStats == null) {
                sum.sizeStats = new MinutesUsageMeta.SizeStats();
            }
            sum.sizeStats.size_total += pinData.size;
            sum.sizeStats.size_originalTotal += pinData.size;
            sum.sizeStats.size_redundant += pinData.redundantSize;
            sum.sizeStats.size_alin += pinData.alinSize;
        }
    }

    /** Writes what was added, each row at its own version of this moment. */
    public static synchronized void flushBeforeExit() throws Exception {
        if (PENDING.isEmpty()) {
            return;
        }
        long version = MinutesUsageMeta.buildTimeVersion(System.currentTimeMillis());
        List<MinutesUsageMeta> metas = new ArrayList<>(PENDING.values());
        for (MinutesUsageMeta meta : metas) {
            meta.timeVersion = version++;
        }
        MetaClient.getGlobalClient().minutesUsageBatchInsert(metas);
        log.info("Usage of " + metas.size() + " owner and bucket rows written");
        PENDING.clear();
    }
}
