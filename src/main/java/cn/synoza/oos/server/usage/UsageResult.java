package cn.synoza.oos.server.usage;

import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.server.util.Misc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/** What the usage collection has done. */
public class UsageResult {
    /**
     * Whether the region's usage is collected to the end of yesterday: its REGION_DAY row of
     * yesterday, the region's sum of the day, stands in oos-minutesUsage.
     */
    public static boolean isFillEnd(String region) {
        MinutesUsageMeta day = new MinutesUsageMeta(MinutesUsageMeta.UsageMetaType.REGION_DAY, region,
                Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -1)));
        try {
            return MetaClient.getGlobalClient().minutesUsageSelect(day);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
