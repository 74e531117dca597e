/*
 * Checks the scheduled rebuild of owner ranking reports end to end against HBase. usage writes one
 * DAY_OWNER row per owner, storage type and day, and three owners get rows for one day and fifteen
 * days back. The private startTask then runs once through reflection, after its dayList field is
 * filled. The reports are read back as JSON with getActivity and getTopN, and ranks, assertOrder
 * and entry find the test owners in each Users array. The finally block deletes every row of the
 * three owners and closes the table handle.
 */
package cn.synoza.oos.server.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.hbase.HBaseConnectionManager;
import cn.synoza.oos.hbase.HBaseMinutesUsage;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.util.Misc;

/** The daily rebuild of the activity and top-N reports from owners and their DAY_OWNER usage rows. */
public class ActivityOwnerScheduleTest extends ManagementTestSupport {
    /**
     * 2^50, so multiples such as 9 * BIG still fit a long while dwarfing the single-digit values;
     * each ranking is then decided by the field the test made large.
     */
    static final long BIG = 1L << 50;

    /** A DAY_OWNER row of the owner, as the usage processor writes it, stamped two days ago. */
    static void usage(HTableInterface table, OwnerMeta owner, String storageType, int daysAgo, long total, long peak,
            long hqDownload, long gets) throws Exception {
        // The row key is local/DAY_OWNER/<owner id>/<day>, with storageType/ put before the day
        // when one is given; day is the yyyymmdd form of today minus daysAgo.
        String day = Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -daysAgo));
        Put put = new Put(Bytes.toBytes("local/DAY_OWNER/" + owner.getId() + "/"
                + (storageType == null ? "" : storageType + "/") + day));
        // Two days in milliseconds, 172,800,000; the L suffix makes the product a long.
        long stamp = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        MinutesUsageMeta.SizeStats size = new MinutesUsageMeta.SizeStats();
        size.size_total = total;
        size.size_peak = peak;
        MinutesUsageMeta.FlowStats flow = new MinutesUsageMeta.FlowStats();
        flow.flow_hq_download = hqDownload;
        MinutesUsageMeta.RequestStats requests = new MinutesUsageMeta.RequestStats();
        requests.req_get = gets;
        // Only size_total, size_peak, flow_hq_download and req_get are set; each stats object is
        // stored as JSON in its own column of common_stats_fy.
        put.add(HBaseMinutesUsage.common_stats_fy, HBaseMinutesUsage.size_stats_cl, stamp, Bytes.toBytes(size.toJsonString()));
        put.add(HBaseMinutesUsage.common_stats_fy, HBaseMinutesUsage.flow_stats_cl, stamp, Bytes.toBytes(flow.toJsonString()));
        put.add(HBaseMinutesUsage.common_stats_fy, HBaseMinutesUsage.request_stats_cl, stamp, Bytes.toBytes(requests.toJsonString()));
        table.put(put);
    }

    /**
     * Throws a JSONException if the report has no Users array.
     */
    static JSONArray users(String json) throws Exception {
        return new JSONObject(json).getJSONArray("Users");
    }

    /** Where each owner stands in the report (-1: not in it); earlier runs' owners may stand between. */
    static int[] ranks(JSONArray users, OwnerMeta... owners) throws Exception {
        // Each slot starts at -1 and takes the index of the matching id; if an id appeared twice,
        // the later index would win.
        int[] ranks = new int[owners.length];
        for (int i = 0; i < owners.length; i++) {
            ranks[i] = -1;
            for (int j = 0; j < users.length(); j++) {
                if (users.getJSONObject(j).getLong("id") == owners[i].getId()) {
                    ranks[i] = j;
                }
            }
        }
        return ranks;
    }

    static void assertOrder(JSONArray users, OwnerMeta... owners) throws Exception {
        int[] ranks = ranks(users, owners);
        for (int i = 0; i < ranks.length; i++) {
            // Each owner must be present and must stand after the owner named before it; the whole
            // array is the failure message.
            assertTrue(users.toString(), ranks[i] >= 0 && (i == 0 || ranks[i] > ranks[i - 1]));
        }
    }

    static JSONObject entry(JSONArray users, OwnerMeta owner) throws Exception {
        // If the owner is absent the index is -1, and getJSONObject throws a JSONException rather
        // than returning null.
        return users.getJSONObject(ranks(users, owner)[0]);
    }

    @Test
    public void activityAndTopN() throws Exception {
        HBaseMinutesUsage.createTable(admin);
        OwnerMeta a = owner("act-a"), b = owner("act-b"), c = owner("act-c");
        HTableInterface table = HBaseConnectionManager.createConnection(GlobalHHZConfig.getConfig())
                .getTable(HBaseMinutesUsage.getTableName());
        try {
            // a: most capacity (standard + IA), b: most requests and high-quality download, c: grew most in 15 days
            usage(table, a, null, 1, 5 * BIG, 5 * BIG, 1, 10);
            // a's IA row adds to its standard row, so the capacity report expects 5 * BIG + 2 *
            // BIG = 7 * BIG, with 2 * BIG as capacity_IA.
            usage(table, a, "STANDARD_IA", 1, 2 * BIG, 2 * BIG, 0, 0);
            // Fifteen-day-old rows hold a total of 0 and only a peak; the change checks below
            // expect today's capacity minus that peak: c 4 * BIG - BIG = 3 * BIG, b 3 * BIG - 3 *
            // BIG = 0, a 7 * BIG - 9 * BIG = -2 * BIG.
            usage(table, a, null, 15, 0, 9 * BIG, 0, 0);
            usage(table, b, null, 1, 3 * BIG, 3 * BIG, 9 * BIG, 9 * BIG);
            usage(table, b, null, 15, 0, 3 * BIG, 0, 0);
            usage(table, c, null, 1, 4 * BIG, 4 * BIG, 2, 5);
            usage(table, c, null, 15, 0, BIG, 0, 0);

            ActivityOwnerSchedule schedule = new ActivityOwnerSchedule();
            Field dayList = ActivityOwnerSchedule.class.getDeclaredField("dayList");
            dayList.setAccessible(true);
            // The private dayList gets what getDayList returns before startTask is invoked, so the
            // single run works over the days the schedule computes.
            dayList.set(schedule, ActivityOwnerSchedule.getDayList());
            Method startTask = ActivityOwnerSchedule.class.getDeclaredMethod("startTask");
            startTask.setAccessible(true);
            startTask.invoke(schedule);

            // Expected orders follow the row values: capacity a 7, c 4, b 3 (times BIG); requests
            // b 9 * BIG, a 10, c 5; high-quality download b 9 * BIG, c 2, a 1.
            JSONArray capacity = users(ActivityOwnerSchedule.getActivity("local/totalCapacity"));
            assertOrder(capacity, a, c, b);
            assertEquals(7 * BIG, entry(capacity, a).getLong("capacity"));
            assertEquals(2 * BIG, entry(capacity, a).getLong("capacity_IA"));
            assertOrder(users(ActivityOwnerSchedule.getActivity("global/request")), b, a, c);
            assertOrder(users(ActivityOwnerSchedule.getActivity("local/hqDownloadFlow")), b, c, a);
            // A region with no rows gives an empty Users array, not an error.
            assertEquals(0, users(ActivityOwnerSchedule.getActivity("nowhere/request")).length());

            String fifteen = Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -15));
            // Top-N keys carry the comparison day as yyyymmdd and take a limit; 50 leaves room for
            // owners from earlier runs.
            JSONArray grown = users(ActivityOwnerSchedule.getTopN("local/incrementalCapacity/" + fifteen, 50));
            assertOrder(grown, c, b, a);
            assertEquals(3 * BIG, entry(grown, c).getLong("changeCapacity"));
            assertEquals(-2 * BIG, entry(grown, a).getLong("changeCapacity"));
            // The reduced order is the growth order reversed: a shrank most and c grew most.
            assertOrder(users(ActivityOwnerSchedule.getTopN("local/reducedCapacity/" + fifteen, 50)), a, b, c);
            assertOrder(users(ActivityOwnerSchedule.getTopN("local/peakSizeCapacity/" + fifteen, 50)), a, c, b);
            // A limit of 1 caps the array at one entry.
            assertEquals(1, users(ActivityOwnerSchedule.getTopN("local/peakSizeCapacity/" + fifteen, 1)).length());
        } finally {
            for (OwnerMeta owner : new OwnerMeta[] {a, b, c}) {
                // The stop row swaps the trailing '/' for '0', the next byte, so the scan covers
                // exactly the keys that start with <id>/; owner 1's range does not reach owner
                // 12's rows, because '2' sorts after '0'.
                for (ResultScanner rows = table.getScanner(new Scan(Bytes.toBytes("local/DAY_OWNER/" + owner.getId() + "/"),
                        Bytes.toBytes("local/DAY_OWNER/" + owner.getId() + "0"))); ; ) {
                    // Rows are pulled until next returns null, and each one is deleted by its row
                    // key.
                    org.apache.hadoop.hbase.client.Result row = rows.next();
                    if (row == null) {
                        break;
                    }
                    table.delete(new Delete(row.getRow()));
                }
            }
            table.close();
        }
    }
}
