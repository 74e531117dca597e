/*
 * Writes usage rows for the owner of the sample's access key, runs the ManagementTest samples as
 * separate processes, and checks that each printed figure equals what those rows hold. The
 * @BeforeClass method makes the tables if they are missing, finds or inserts the key, and sets
 * owner before writeRows; row() reads owner, so this order matters. Most counts are random, so a
 * figure printed from rows left by an earlier run, or a default of 0, will not match. Some rows
 * lie just outside a sample's window, so the tests also show where that window ends.
 */
package cn.synoza.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.hbase.HBaseAkSk;
import cn.synoza.oos.hbase.HBaseMinutesUsage;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta.UsageMetaType;

/**
 * ManagementTest against the management-statistics stand-in: each answer sums the usage rows of
 * the owner of the sample's access key, which this test writes.
 */
public class ManagementSamplesTest extends SampleTestSupport {
    /**
     * The counts below are fixed once per class load, and the assertions compare against these
     * same values.
     */
    static final Random RANDOM = new Random();
    static MetaClient meta;
    static long owner;

    /**
     * akskSelect fills key.ownerId when the key already exists. Only a missing key gets the fixed
     * owner id and secret inserted.
     */
    @BeforeClass
    public static void ownerOfTheSampleKey() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            if (!admin.tableExists("oos-aksk"))
                HBaseAkSk.createTable(admin);
            if (!admin.tableExists(HBaseMinutesUsage.getTableName()))
                HBaseMinutesUsage.createTable(admin);
        }
        meta = MetaClient.getGlobalClient();
        AkSkMeta key = new AkSkMeta("YOUR_ACCESS_KEY");
        if (!meta.akskSelect(key)) {
            key.ownerId = 16_000_000_016L;
            key.setSecretKey("YOUR_SECRET_KEY");
            meta.akskInsert(key);
        }
        owner = key.ownerId;
        writeRows();
    }

    /**
     * A null bucket gives an owner-level row instead of a bucket row. initCommonStats runs before
     * the caller sets fields, and timeVersion stamps the row with the current time.
     */
    static MinutesUsageMeta row(UsageMetaType type, String region, String bucket, String time) {
        MinutesUsageMeta row = bucket == null ? new MinutesUsageMeta(type, region, owner, time)
                : new MinutesUsageMeta(type, region, owner, bucket, time);
        row.initCommonStats();
        row.timeVersion = MinutesUsageMeta.buildTimeVersion(System.currentTimeMillis());
        return row;
    }

    static long randomCount() {
        // The range is 1 to 1,000,000, never 0, so an empty sum printed as 0 can never match an
        // expected count.
        return 1 + RANDOM.nextInt(1_000_000);
    }

    static final long[][] DAYS = {{randomCount(), randomCount(), randomCount()}, {randomCount(), randomCount(), randomCount()}};
    static final long UPLOAD = randomCount();
    static final long GET = randomCount();
    static final long GET404 = randomCount();
    static final long PUT403 = randomCount();
    static final long INBOUND = randomCount();
    static final long OTHERS200 = randomCount();

    /** The usage rows the samples' windows hold. */
    static void writeRows() throws Exception {
        for (int day = 0; day < 3; day++) {
            // The dates run 2019-10-08, -09 and -10. For day 1, 8 + 1 = 9 gives "09"; for day 2
            // the result is 10, which takes no leading zero.
            MinutesUsageMeta row = row(UsageMetaType.DAY_BUCKET, "beijing", TestConfig.bucketName, "2019-10-" + (8 + day == 10 ? "10" : "0" + (8 + day)));
            // The third day gets a fixed 7, and the capacity test asserts that its date is absent,
            // so the sample's window ends before 2019-10-10.
            row.sizeStats.size_peak = day < 2 ? DAYS[day][0] : 7;
            row.sizeStats.size_avgTotal = day < 2 ? DAYS[day][1] : 7;
            row.sizeStats.size_total = day < 2 ? DAYS[day][2] : 7;
            row.flowStats.flow_upload = UPLOAD;
            meta.minutesUsageInsert(row);
        }
        // This qingdao row shares the date with the first beijing row. The traffics check expects
        // 2 * UPLOAD, the sum of both rows, while the capacity check expects the beijing size
        // values alone.
        MinutesUsageMeta otherRegion = row(UsageMetaType.DAY_BUCKET, "qingdao", TestConfig.bucketName, "2019-10-08");
        otherRegion.sizeStats.size_total = 5;
        otherRegion.flowStats.flow_upload = UPLOAD;
        meta.minutesUsageInsert(otherRegion);
        MinutesUsageMeta requests = row(UsageMetaType.MINUTES_OWNER, "beijing", null, "2019-09-08 00:05");
        requests.requestStats.req_get = GET;
        meta.minutesUsageInsert(requests);
        MinutesUsageMeta codes = row(UsageMetaType.DAY_OWNER, "beijing", null, "2020-07-10");
        codes.codeRequestStats.code_get404 = GET404;
        codes.codeRequestStats.code_noNetPut403 = PUT403;
        codes.codeRequestStats.code_noNetOther200 = OTHERS200;
        meta.minutesUsageInsert(codes);
        // This available-bandwidth row takes no owner or bucket, so it is written for the region
        // alone.
        MinutesUsageMeta bandwidth = new MinutesUsageMeta(UsageMetaType.MINUTES_AVAIL_BW, "beijing", "2020-08-09 08:05");
        bandwidth.availableBandwidth = new MinutesUsageMeta.AvailableBandwidth();
        bandwidth.availableBandwidth.pubInBW = INBOUND;
        bandwidth.timeVersion = MinutesUsageMeta.buildTimeVersion(System.currentTimeMillis());
        meta.minutesUsageInsert(bandwidth);
        meta.minutesUsageInsert(row(UsageMetaType.MINUTES_OWNER, "beijing", null, "2020-03-09 15:05"));
        // Adds 3 connections to an owner row at the same minute; the assertion checks only that
        // the sample prints this date.
        meta.minutesUsageIncrementConns("beijing", owner, null, 3, "2020-03-09 15:05");
        // 5-minute rows inside one day, which the bandwidth and connection samples ask for
        MinutesUsageMeta bucketMinutes = row(UsageMetaType.MINUTES_BUCKET, "qingdao", TestConfig.bucketName, "2020-08-05 16:00");
        // 3000 bytes over a 300-second interval: GetUsage prints uploadBW 10, and the 600 roaming
        // download bytes print as 2.
        bucketMinutes.flowStats.flow_upload = 300 * 10;
        bucketMinutes.flowStats.flow_noNetRoamDownload = 300 * 2;
        meta.minutesUsageInsert(bucketMinutes);
        meta.minutesUsageIncrementConns("qingdao", owner, TestConfig.bucketName, 17, "2020-08-05 16:00");
        MinutesUsageMeta available = new MinutesUsageMeta(UsageMetaType.MINUTES_AVAIL_BW, "qingdao", "2020-07-08 08:05");
        available.availableBandwidth = new MinutesUsageMeta.AvailableBandwidth();
        // Only pubOutBW is set, and GetAvailBandwidth is expected to print it as download
        // bandwidth with upload bandwidth at 0.
        available.availableBandwidth.pubOutBW = INBOUND;
        available.timeVersion = MinutesUsageMeta.buildTimeVersion(System.currentTimeMillis());
        meta.minutesUsageInsert(available);
    }

    @Test
    public void capacityPerDayOfTheBucketInTheRegion() throws Exception {
        String out = output(start("cn.synoza.test.ManagementTest"));
        assertTrue(out, out.contains("getCapacityStatistics:\t Date:2019-10-08\t MaxCapacity:" + DAYS[0][0]
                + "\t AverageCapacity:" + DAYS[0][1] + "\t SampleCapacity:" + DAYS[0][2] + "\n"
                + "getCapacityStatistics:\t Date:2019-10-09\t MaxCapacity:" + DAYS[1][0]
                + "\t AverageCapacity:" + DAYS[1][1] + "\t SampleCapacity:" + DAYS[1][2] + "\n"));
        // The third day's row exists, so its absence in the output shows where the queried range
        // ends.
        assertFalse(out, out.contains("Date:2019-10-10"));
        assertTrue(out, out.contains("OOS Java Sample Test OK!"));
    }

    @Test
    public void theOtherStatisticsSamplesSumTheOwnersRows() throws Exception {
        String m = "cn.synoza.test.ManagementTest.";
        // getAmazonS3 builds the client, and SampleCall passes it to each listed method in turn.
        String out = output(call(m + "getAmazonS3", m + "synozaGetDeleteCapacity", m + "synozaGetTraffics",
                m + "synozaGetAvailableBandwidth", m + "synozaGetRequests", m + "synozaGetReturnCode",
                m + "synozaGetConcurrentConnection", m + "synozaGetUsage", m + "synozaGetAvailBandwidth",
                m + "synozaGetBandwidth", m + "synozaGetConnection"));
        // SampleCall prints "threw" for any method that fails, so this asserts that every sample
        // method completed.
        assertFalse(out, out.contains("threw"));
        assertTrue(out, out.contains("GetTraffics:\t Date:2019-10-08\t InternetDirectInbound:" + 2 * UPLOAD + "\t"));
        assertTrue(out, out.contains("GetAvailableBandwidth:\t Date:2020-08-09 08:05\n\t RegionName:beijing\t InternetInbound:" + INBOUND));
        assertTrue(out, out.contains("GetRequests:\t Date:2019-09-08 00:05\t GetRequest :" + GET + "\t"));
        assertTrue(out, out.contains("GetReturnCode:\t Date:2020-07-10\t") && out.contains("Internet Get 404 :" + GET404 + "\t")
                && out.contains("NonInternet Put 403 :" + PUT403 + "\t")
                && out.contains("NonInternet Others 200 :" + OTHERS200 + "\t"));
        assertTrue(out, out.contains("getConcurrentConnection:\t Date:2020-03-09 15:05\t InternetConnection :"));
        assertTrue(out, out.contains("GetAvailBandwidth:\t Date:2020-07-08 08:05\t availableUploadBW :0\t availableDownloadBW :" + INBOUND));
        assertTrue(out, out.contains("GetUsage:\t Date:2020-08-05 16:00\t uploadBW :10\t")
                && out.contains("\t nonInternetRoamDownloadBW :2\n"));
        assertTrue(out, out.contains("GetUsage:\t Date:2020-08-05 16:00\t connection :"));
    }
}
