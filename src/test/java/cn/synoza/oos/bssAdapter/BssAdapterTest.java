/*
 * Integration tests that put rows into HBase and the SQL database, run parts of the billing
 * adapter against them, and compare what comes out. createTables runs once before any test so that
 * the owner and usage tables exist. The sql, owner and usage helpers insert the fixtures the tests
 * share. Each test that adds rows removes them in finally, and the bill test also changes
 * offlineOrderEmail.conf and writes its original text back there.
 */
package cn.synoza.oos.bssAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.Consts;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.db.DbSource;
import cn.synoza.common.utils.TimeFormatUtils;
import cn.synoza.oos.bssAdapter.orderbill.sender.SenderOfflineOrderBill;
import cn.synoza.oos.bssAdapter.userpackage.UserPackageCache;
import cn.synoza.oos.common.http.BssClient;
import cn.synoza.oos.common.http.OOSContext;
import cn.synoza.oos.common.http.auth.Credentials;
import cn.synoza.oos.hbase.HBaseMinutesUsage;
import cn.synoza.oos.hbase.HBaseOwner;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;
import cn.synoza.oos.server.conf.BssConfig;
import cn.synoza.oos.server.util.Misc;

/**
 * The billing adapter: the offline order bill sent to the billing stand-in (standin.BssAdapterServer),
 * the user-package pages, and BssClient's signed calls.
 */
public class BssAdapterTest {
    /**
     * One GB is 2^30 bytes. Usage is built in multiples of it, so the bill's GB columns come out
     * as whole or quarter values.
     */
    static final long GB = 1L << 30;
    /**
     * The sender's owner list, which the bill test appends to and then restores.
     */
    static final File conf = new File(Consts.SYSTEM_ENV_OOS_HOME, "conf/offlineOrderEmail.conf");
    /**
     * The file the sender writes for the local pool. The bill test deletes it and then waits for
     * it to appear again.
     */
    static final File sent = new File(Consts.SYSTEM_ENV_OOS_HOME, "data/bss-adapter/offlineorderbill/OOS_offline_"
            + BssAdapterConfig.localPool.name + "_1.txt");

    @BeforeClass
    public static void createTables() throws Exception {
        // Closed by try-with-resources once both tables exist.
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            HBaseOwner.createTable(admin);
            HBaseMinutesUsage.createTable(admin);
        }
    }

    /**
     * Binds value i as parameter i + 1, because JDBC counts parameters from 1. The connection and
     * statement close after the single update.
     */
    static void sql(String sql, Object... values) throws Exception {
        try (Connection c = DbSource.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                st.setObject(i + 1, values[i]);
            st.executeUpdate();
        }
    }

    static OwnerMeta owner(String name) throws Exception {
        OwnerMeta owner = new OwnerMeta(name);
        owner.companyName = "company of " + name.substring(0, name.indexOf('@'));
        MetaClient.getGlobalClient().ownerInsert(owner);
        return owner;
    }

    /** A DAY_OWNER row of the owner as the usage collection writes it. */
    static MinutesUsageMeta usage(OwnerMeta owner, String storageType, LocalDate day, long peak, long preDelete, long download,
            long gets, long get404, long puts) {
        // Keyed by region "local", the owner's id and the day in ISO form.
        MinutesUsageMeta meta = new MinutesUsageMeta(MinutesUsageMeta.UsageMetaType.DAY_OWNER, "local",
                owner.getId(), day.toString());
        meta.storageType = storageType;
        meta.initCommonStats();
        meta.sizeStats.size_peak = peak;
        meta.sizeStats.size_preDeleteComplete = preDelete;
        meta.flowStats.flow_download = download;
        meta.requestStats.req_get = gets;
        meta.requestStats.req_put = puts;
        meta.codeRequestStats.code_get404 = get404;
        meta.timeVersion = System.currentTimeMillis();
        return meta;
    }

    /**
     * Started as its time comes, the sender bills last month's daily rows of the owners of
     * offlineOrderEmail.conf: an owner named twice is billed once, an IT account not at all.
     */
    @Test
    public void offlineOrderBillReachesTheBillingService() throws Exception {
        String original = FileUtils.readFileToString(conf, Consts.CS_UTF8);
        OwnerMeta a = owner("offline-bill-a@example.com"), b = owner("offline-bill-b@example.com"),
                it = owner("offline-bill-it@example.com");
        // Dates are reckoned in the Asia/Shanghai zone, and first is the first day of the previous
        // month there.
        ZonedDateTime now = ZonedDateTime.now(TimeFormatUtils.ASIA_SHANGHAI);
        LocalDate first = now.toLocalDate().minusMonths(1).withDayOfMonth(1);
        // Between 28 and 31, and every expected total in the bill scales with it.
        int days = first.lengthOfMonth();
        MetaClient client = MetaClient.getGlobalClient();
        List<MinutesUsageMeta> puts = new ArrayList<>();
        for (int d = 0; d < days; d++) {
            // a: its peak grows to 3 GB on the 10th, then falls; half a GB downloaded a day
            puts.add(usage(a, "STANDARD", first.plusDays(d), d == 9 ? 3 * GB : GB, 0, GB / 2, 1000, 100, 300));
            // b has two storage types, and each becomes its own bill row.
            puts.add(usage(b, "STANDARD", first.plusDays(d), GB, 0, 0, 0, 0, 10));
            // Adds a quarter GB of pre-delete every day. The expected storage is 1 + 0.25 = 1.25
            // GB, not a sum over the days.
            puts.add(usage(b, "STANDARD_IA", first.plusDays(d), GB, GB / 4, 0, 500, 0, 0));
            // it gets usage like the others, so its absence from the bill comes from the account
            // rule and not from missing data.
            puts.add(usage(it, "STANDARD", first.plusDays(d), GB, 0, GB, 10, 0, 10));
        }
        // the first day of this month is not billed
        puts.add(usage(a, "STANDARD", first.plusMonths(1), 100 * GB, 0, 100 * GB, 1, 0, 1));
        try {
            // One batch holds every row, including this month's first day, and each row is deleted
            // again in finally.
            client.minutesUsageBatchInsert(puts);
            // the region's usage of yesterday is collected
            MinutesUsageMeta region = new MinutesUsageMeta(MinutesUsageMeta.UsageMetaType.REGION_DAY, "local",
                    Misc.formatyyyymmdd(new java.util.Date(System.currentTimeMillis() - 24 * 3600 * 1000L)));
            region.initCommonStats();
            region.timeVersion = System.currentTimeMillis();
            client.minutesUsageInsert(region);
            // a gets an initialaccount row without a userId and is still billed, while it gets one
            // with a userId.
            sql("INSERT INTO initialaccount (accountId, ownerId) VALUES (?,?)", "offline-bill-a", a.getId());
            sql("INSERT INTO initialaccount (accountId, ownerId, userId) VALUES (?,?,?)", "offline-bill-it", it.getId(), "it-user");
            // Adds two lines after the original list: b with pool "local", and the bare name of
            // it.
            FileUtils.writeStringToFile(conf, original + "offline-bill-b@example.com local\n" + it.name + "\n", Consts.CS_UTF8);
            // Deleted so that the wait below sees only a file this run writes.
            sent.delete();

            Properties pools = new Properties();
            try (FileInputStream in = new FileInputStream(Consts.SYSTEM_ENV_OOS_HOME + "/conf/bssRegionOosMap.conf")) {
                pools.load(in);
            }
            // The current day of month, hour and minute in Shanghai time, joined by commas, so the
            // sender's time is now.
            BssConfig.offlineSenderStartTime = now.getDayOfMonth() + "," + now.getHour() + "," + now.getMinute();
            SenderOfflineOrderBill sender = new SenderOfflineOrderBill(pools);
            // A daemon, so a sender that never finishes does not keep the JVM alive.
            sender.setDaemon(true);
            sender.start();
            // Waits for the file for at most 300 × 100 ms = 30 s.
            for (int i = 0; i < 300 && !sent.exists(); i++) {
                Thread.sleep(100);
            }
            // Another half second for the sender to finish writing rows after the file first
            // appears.
            Thread.sleep(500);
            // Turns "yyyy-MM-01" into "yyyyMM".
            String month = first.toString().substring(0, 7).replace("-", "");
            // Gets are billed in tens of thousands, less the 404s: for a, 1000 − 100 = 900 a day,
            // so 31 days give 27900 / 10000 = 2.79. Flow is half a GB a day, so 31 days give
            // 15.50.
            String gets = String.format(Locale.ROOT, "%.2f", days * 900 / 10000.0), flow = String.format(Locale.ROOT, "%.2f", days * 0.5);
            List<String> rows = FileUtils.readLines(sent, Consts.CS_UTF8);
            // Sorted in natural order, because only the set of rows is checked, not the order the
            // sender writes them in.
            rows.sort(null);
            // Fields are company, owner, a fixed label, month, storage GB, flow GB, gets in tens
            // of thousands, puts in thousands, pool, owner id and storage type, which is empty for
            // STANDARD. Zero amounts print as "0". a's storage is its 3 GB peak, not the 100 GB of
            // this month's first day. For b's STANDARD puts, 10 a day over 31 days gives 310 /
            // 1000 = 0.31.
            assertEquals(String.join("\n",
                    "company of offline-bill-a|" + a.name + "|商用|" + month + "|3.00|" + flow + "|" + gets + "|"
                            + String.format(Locale.ROOT, "%.2f", days * 0.3) + "|local|" + a.getId() + "||",
                    "company of offline-bill-b|" + b.name + "|商用|" + month + "|1.00|0|0|"
                            + String.format(Locale.ROOT, "%.2f", days * 0.01) + "|local|" + b.getId() + "||",
                    "company of offline-bill-b|" + b.name + "|商用|" + month + "|1.25|0|"
                            + String.format(Locale.ROOT, "%.2f", days * 0.05) + "|0|local|" + b.getId() + "|STANDARD_IA|"),
                    String.join("\n", rows));
        } finally {
            // Restored first, so a failing delete below cannot leave the changed list in place.
            FileUtils.writeStringToFile(conf, original, Consts.CS_UTF8);
            sql("DELETE FROM initialaccount WHERE accountId IN ('offline-bill-a', 'offline-bill-it')");
            for (MinutesUsageMeta put : puts) {
                client.minutesUsageDelete(put);
            }
        }
    }

    /** Out of its time the sender waits rather than spins. */
    @Test
    public void senderWaitsOutOfItsTime() throws Exception {
        // No pools, and a start time of "0,0".
        BssConfig.offlineSenderStartTime = "0,0";
        SenderOfflineOrderBill sender = new SenderOfflineOrderBill(new Properties());
        sender.setDaemon(true);
        sender.start();
        // One second of wall time. The thread's CPU must stay under 0.1 s of it, a tenth of one
        // core, which a busy loop would pass.
        Thread.sleep(1000);
        // CPU nanoseconds of the sender's thread alone, looked up by its id.
        long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(sender.getId());
        assertTrue(cpu + " ns", cpu < 100_000_000L);
    }

    /** Each page holds the packages with what they hold and what of it is used. */
    @Test
    public void userPackagePages() throws Exception {
        // The current time in millis serves as user id, and its remainder mod 10^9 serves as
        // package id, which fits an int.
        long usr = System.currentTimeMillis();
        int packageId = (int) (usr % 1_000_000_000);
        // The package totals: storage 100, flow 200, ghRequest 300, otherRequest 400.
        sql("INSERT INTO package (packageId, storage, flow, ghRequest, otherRequest) VALUES (?,?,?,?,?)",
                packageId, 100, 200, 300, 400);
        // The user's columns hold what is left: 30, 200, 0 and 1. The page reports used as total
        // minus left, which gives 70, 0, 300 and 399.
        sql("INSERT INTO userPackage (usrId, packageId, packageStart, packageEnd, isClose, storage, flow, ghRequest,"
                + " otherRequest) VALUES (?,?,?,?,?,?,?,?,?)", usr, packageId, "2024-01-01", "2024-12-31", 0, 30, 200, 0, 1);
        try {
            JSONObject mine = null;
            // Pages hold 1000 entries, so with 2500 packages the loop reads pages 0, 1 and 2.
            int all = UserPackageCache.listAll().size();
            for (int page = 0; page * 1000 < all; page++) {
                for (JSONObject p : UserPackageCache.userPackageSelectForBssUserPackage(page)) {
                    if (p.getLong("ownerId") == usr) {
                        mine = p;
                    }
                }
            }
            // similar compares keys and values in any order. The message prints "null" when the
            // user was not found. The literal's unquoted keys and single quotes are accepted by
            // org.json's parser.
            assertTrue(String.valueOf(mine), new JSONObject("{ownerId:" + usr + ",packageId:" + packageId
                    + ",storage:100,flow:200,ghRequest:300,otherRequest:400,usedStorage:70,usedFlow:0,usedGhRequest:300,"
                    + "usedOtherRequest:399,packageStart:'2024-01-01',packageEnd:'2024-12-31',isClose:0}").similar(mine));
        } finally {
            // Rows are removed by user, then by package, whatever the assert's outcome.
            sql("DELETE FROM userPackage WHERE usrId=?", usr);
            sql("DELETE FROM package WHERE packageId=?", packageId);
        }
    }

    /** BssClient's default context keeps the caller's user agent and fills an empty one. */
    @Test
    public void contextKeepsTheCallersUserAgent() {
        OOSContext defaults = OOSContext.OOSContextBuilder.builder().userAgent("default-agent/9").build();
        // A caller's non-empty agent wins over the default.
        assertEquals("web-caller-agent/1.0", OOSContext.OOSContextBuilder.builder().userAgent("web-caller-agent/1.0")
                .build().fillValueWith(defaults).getUserAgent());
        assertEquals("default-agent/9", OOSContext.OOSContextBuilder.builder().userAgent("").build().fillValueWith(defaults)
                .getUserAgent());
    }

    /** The billing service refuses a call that is not signed with the pool's keys. */
    @Test
    public void bssClientSignsWithItsKeys() throws Exception {
        // The local pool's real access key paired with a wrong secret, so only the signature is
        // off.
        BssClient client = new BssClient(new Credentials(BssAdapterConfig.localPool.ak, "not-the-key"),
                OOSContext.OOSContextBuilder.builder().build());
        HttpPut put = new HttpPut(BssConfig.endpoint + "/offlineorderbill/refused.txt");
        put.setEntity(new StringEntity("x"));
        // The response is closed by try-with-resources, and only its status is read.
        try (CloseableHttpResponse response = client.exec(put)) {
            assertEquals(403, response.getStatusLine().getStatusCode());
        }
    }
}
