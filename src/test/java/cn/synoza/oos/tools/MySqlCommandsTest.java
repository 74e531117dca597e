/*
 * Tests the maintenance and export commands that work over the MySQL billing and account tables
 * and over HBase. Each test seeds rows through the sql helper or the HBase client, runs a command
 * through oos or a started process, and then checks the returned text, the rows left in the
 * tables, or files written under dir.getRoot(). The static id, with small offsets, and the run
 * value keep each test's owners, accounts and days apart from other tests and from earlier runs.
 * createMoreTables runs once before any test, because the tests write into the HBase tables it
 * creates. Most tests end by checking how the command reports a missing or bad argument.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.HBaseBucketOwnerConsistency;
import cn.synoza.oos.hbase.HBaseGlobalOrderBill;
import cn.synoza.oos.hbase.HBaseRole;
import cn.synoza.oos.hbase.HBaseUsageCurrent;
import cn.synoza.oos.hbase.HBaseUserToRole;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta.BucketOwnerConsistencyType;
import cn.synoza.oos.metadata.GlobalOrderBill;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.RoleMeta;
import cn.synoza.oos.metadata.UsageCurrentMeta;
import cn.synoza.oos.metadata.UserToRoleMeta;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The commands over the MySQL billing and account tables (the local MariaDB) and HBase. Each
 * test's rows carry its own owner ids, account ids or days, so that runs do not meet.
 */
public class MySqlCommandsTest extends ToolsTestSupport {
    /**
     * Scales the clock to microseconds and adds nanoTime % 1000, so two runs in the same
     * millisecond still differ. For example, 1700000000000 ms gives 1700000000000000 plus at most
     * 999, far below Long.MAX_VALUE. The tests use id, id + 1, id + 2 and id + 3 as owner ids, and
     * id inside account names.
     */
    static final long id = System.currentTimeMillis() * 1000 + (System.nanoTime() % 1000);

    /**
     * Runs once before any test, so every HBase table the tests write to exists first. The admin
     * is closed as soon as the role and user-to-role tables are made.
     */
    @BeforeClass
    public static void createMoreTables() throws Exception {
        createTable(HBaseUsageCurrent.getTableName(), "fy");
        HBaseGlobalOrderBill.createTable(OosHHZConfig.getConfig());
        HBaseBucketOwnerConsistency.createTable(OosHHZConfig.getConfig());
        try (HBaseAdmin admin = new HBaseAdmin(OosHHZConfig.getConfig())) {
            HBaseRole.createTable(admin);
            HBaseUserToRole.createTable(admin);
        }
    }

    /**
     * Binds values to the 1-based placeholders in order and runs one update on a fresh connection.
     * Both the statement and the connection are closed, even when the update throws.
     */
    static void sql(String sql, Object... values) throws Exception {
        try (Connection c = DbSource.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                st.setObject(i + 1, values[i]);
            st.executeUpdate();
        }
    }

    /**
     * Renders the result as text: the columns of a row are joined by a space and each row ends
     * with "\n". For example, two rows give "2021-04-01 77 77\n2021-04-02 0 0\n". An empty result
     * gives "", and a SQL NULL shows as "null" because StringBuilder appends a null String that
     * way.
     */
    static String query(String sql, Object... values) throws Exception {
        try (Connection c = DbSource.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                st.setObject(i + 1, values[i]);
            StringBuilder sb = new StringBuilder();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next())
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        sb.append(rs.getString(i)).append(i == rs.getMetaData().getColumnCount() ? "\n" : " ");
            }
            return sb.toString();
        }
    }

    /**
     * Dates the order one day after the usage day and uses that day as both dateBegin and dateEnd.
     * For example, "2021-03-01" gives date "2021-03-02". A day that is not in yyyy-MM-dd form
     * makes LocalDate.parse throw before any insert.
     */
    static void order(long ownerId, String day, long totalSize, long peakSize) throws Exception {
        sql("INSERT INTO `order` (ownerId, date, dateBegin, dateEnd, totalSize, peakSize) VALUES (?,?,?,?,?,?)",
                ownerId, LocalDate.parse(day).plusDays(1).toString(), day, day, totalSize, peakSize);
    }

    /**
     * Reads a file written by a command, relative to the test root, as UTF-8.
     */
    String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(dir.getRoot(), path), StandardCharsets.UTF_8);
    }

    /** Two rows a day and two current accounts: both commands keep one of each. */
    void duplicates(long owner, String day1, String day2) throws Exception {
        // Each pass adds one history row for each day, one current account row and one order for
        // day1 only, with size i. After two passes there are two of each, so a count of 1
        // afterwards shows that duplicates were removed.
        for (int i = 0; i < 2; i++) {
            sql("INSERT INTO usageHistory (usrId, date, totalSize) VALUES (?,?,?), (?,?,?)", owner, day1, i, owner, day2, i);
            sql("INSERT INTO account (ownerId, balance, isLast) VALUES (?,?,1)", owner, i);
            order(owner, day1, i, i);
        }
    }

    @Test
    public void deleteRedundantRecordKeepsOneRowADay() throws Exception {
        duplicates(id, "2021-01-01", "2021-01-02");
        // The range covers both seeded days, so every duplicate falls inside it.
        assertTrue(oos("deleteRedundantRecord", "-dateBegin", "2021-01-01", "-dateEnd", "2021-01-02").contains("recovery end"));
        assertEquals("2021-01-01\n2021-01-02\n", query("SELECT date FROM usageHistory WHERE usrId=? ORDER BY date", id));
        assertEquals("1\n", query("SELECT COUNT(*) FROM account WHERE ownerId=?", id));
        assertEquals("1\n", query("SELECT COUNT(*) FROM `order` WHERE ownerId=?", id));
        // An end before the begin must be refused with a message rather than deleting anything.
        String out = oos("deleteRedundantRecord", "-dateBegin", "2021-01-03", "-dateEnd", "2021-01-01");
        assertTrue(out, out.contains("time end is befor time begin."));
    }

    @Test
    public void deleteAccountAndHistoryTableKeepsOneRowADayOfTheRange() throws Exception {
        // Uses id + 1 and February days, so these rows stay apart from the deleteRedundantRecord
        // test.
        duplicates(id + 1, "2021-02-01", "2021-02-02");
        String tool = "cn.synoza.oos.tools.DeleteAccountAndHistoryTable";
        assertTrue(oos(tool, "2021-02-01", "2021-02-02").contains("recovery end"));
        assertEquals("2021-02-01\n2021-02-02\n", query("SELECT date FROM usageHistory WHERE usrId=? ORDER BY date", id + 1));
        assertEquals("1\n", query("SELECT COUNT(*) FROM account WHERE ownerId=?", id + 1));
        assertEquals("1\n", query("SELECT COUNT(*) FROM `order` WHERE ownerId=?", id + 1));
        // With only one date argument, reading the second argument fails, so the out-of-bounds
        // text appears and "recovery end" does not.
        String out = oos(tool, "2021-02-01");
        assertTrue(out, out.contains("Index 1 out of bounds") && !out.contains("recovery end"));
    }

    /**
     * Every bill gets userId "u-" + account, type OOS and flow 2.5. The export test expects these
     * values in its lines.
     */
    static void globalBill(String account, String pool, String day, double peakSize) throws Exception {
        sql("INSERT INTO globalOrderBill (accountId, userId, poolName, date, userType, peakSize, flow) VALUES (?,?,?,?,?,?,?)",
                account, "u-" + account, pool, day, "OOS", peakSize, 2.5);
    }

    @Test
    public void migrateGlobalOrderBillCopiesTheDaysBeforeTheEnd() throws Exception {
        // The HBase row keys read back below have the form date|account|pool.
        String account = "migrate-" + id;
        globalBill(account, "local", "2021-09-22", 1);
        globalBill(account, "local", "2021-09-23", 2);
        String out = oos("migrateGlobalOrderBill", "2021-09-22", "2021-09-23");
        assertTrue(out, out.contains("finished"));
        List<GlobalOrderBill> bills = client.globalOrderBillsBatchSelect(Arrays.asList(
                "2021-09-22|" + account + "|local", "2021-09-23|" + account + "|local"));
        // Only one of the two keys is found, so the end day 2021-09-23 is not copied.
        assertEquals(1, bills.size());
        assertEquals("u-" + account, bills.get(0).userId);
        assertEquals(2.5, bills.get(0).flow, 0);
        // With no arguments the command prints a usage line, which this checks.
        assertTrue(oos("migrateGlobalOrderBill").contains("migrateGlobalOrderBill 2021-09-22 [2021-09-26]"));
        // September has no 31st, so parsing the date fails.
        assertTrue(oos("migrateGlobalOrderBill", "2021-09-31").contains("could not be parsed"));
        // with the database out of reach the run fails, and reports no total
        Process p = startChanged("db.conf", ":3306/", ":1/", "migrateGlobalOrderBill", "2021-09-22", "2021-09-23");
        assertFalse(output(p).contains("finished"));
        assertEquals(1, p.exitValue());
    }

    @Test
    public void exportBSSBillWritesMySqlDaysBeforeTheUpgradeAndHBaseDaysAfter() throws Exception {
        // Maps the account to owner id + 2 and a userId. These show up in the first export line.
        String account = "bss-" + id;
        sql("INSERT INTO initialaccount (accountId, ownerId, userId) VALUES (?,?,?)", account, id + 2, "u-" + account);
        // Two MySQL bills on the same day in different pools. The local-hk one goes to the billHk
        // folder, in a file whose name carries CNHK.
        globalBill(account, "local", "2022-05-04", 7);
        globalBill(account, "local-hk", "2022-05-04", 8);
        // An HBase bill with no userId set. Its exported line below has an empty userId field and
        // flow 0.
        GlobalOrderBill bill = new GlobalOrderBill(account, "local", "2022-05-06");
        bill.peakSize = 9;
        client.globalOrderBillsBatchInsert(Collections.singletonList(bill));
        String out = oos("exportBSSBill", "-beginDate", "2022-05-04", "-endDate", "2022-05-06",
                "-filePath", "bill", "-filePathHk", "billHk");
        assertTrue(out, out.contains("done"));
        // Each line starts with the day without dashes, then account, userId and owner id, all
        // separated by "|".
        String line = "20220504|" + account + "|u-" + account + "|" + (id + 2) + "|";
        assertTrue(read("bill/CT_OOS_OOS_20220504_1.txt").contains(line + "local|OOS|7|2.5|0|0|0|0\n"));
        assertTrue(read("billHk/CT_OOS_OOS_CNHK_20220504_1.txt").contains(line + "local-hk|OOS|8|2.5|0|0|0|0\n"));
        assertTrue(read("bill/CT_OOS_OOS_20220506_1.txt").contains("20220506|" + account + "||" + (id + 2) + "|local||9|0|"));
        // Without an end date the command refuses its arguments.
        assertTrue(oos("exportBSSBill", "-beginDate", "2022-05-04").contains("invalid args"));
    }

    @Test
    public void exportOwnerAndAccountListCollectsAndMerges() throws Exception {
        OwnerMeta owner = owner("list");
        String account = "list-" + id;
        sql("INSERT INTO initialaccount (accountId, ownerId) VALUES (?,?)", account, owner.getId());
        sql("INSERT INTO owner (id, name) VALUES (?,?)", owner.getId(), owner.name);
        client.bucketOwnerConsistencyInsert(new BucketOwnerConsistencyMeta(owner.name, BucketOwnerConsistencyType.OWNER, "local"));
        String tool = "exportOwnerAndAccountListTool";
        // a first page of rows that the tool drops (json rows), before every owner's own row
        OwnerMeta other = owner("list2");
        List<Put> dropped = new ArrayList<>();
        // The keys start with "!", which sorts before digits and letters in HBase byte order. That
        // places these rows ahead of the owners' rows in a scan of oos-owner.
        for (int i = 0; i < 1001; i++)
            dropped.add(new Put(Bytes.toBytes("!-" + id + "-" + i)).add(Bytes.toBytes("sk"), Bytes.toBytes("json"), Bytes.toBytes("{}")));
        try (HTableInterface t = conn.getTable("oos-owner")) {
            t.put(dropped);
            try {
                for (String op : new String[] { "collectOwner", "collectOwnerAndAccount", "collectOwnerGlobal" })
                    assertTrue(oos(tool, "-op", op, "-prefix", "p").contains("done"));
            } finally {
                List<Delete> deletes = new ArrayList<>();
                for (Put row : dropped)
                    deletes.add(new Delete(row.getRow()));
                t.delete(deletes);
            }
        }
        // The other owner appears, which shows the scan went on past the dropped rows.
        assertTrue(read("collect/collectOwner_p.csv").contains(other.name + "\n"));
        file("owners.txt", owner.name + "\n");
        // collectAccount reads owner names from owners.txt and writes its CSV into the in folder.
        assertTrue(oos(tool, "-op", "collectAccount", "-ownerFile", "owners.txt", "-outFolder", "in").contains("done"));
        assertTrue(read("collect/collectOwner_p.csv").contains(owner.name + "\n"));
        assertTrue(read("collect/collectOwnerGlobal_p.csv").contains(owner.name + "\n"));
        assertTrue(read("collect/collectOwnerAccount_p.csv").contains(owner.name + "," + account + "\n"));
        assertEquals("ownerName,accountId\n" + owner.name + "," + account + "\n", read("in/collectAccount_.csv"));
        // A copy of the same CSV gives merge two identical inputs. The exact output below then
        // shows the duplicate row kept only once.
        FileUtils.copyFile(new File(dir.getRoot(), "in/collectAccount_.csv"), new File(dir.getRoot(), "in/again.csv"));
        assertTrue(oos(tool, "-op", "merge", "-inFolder", "in", "-outFolder", "out").contains("done"));
        assertEquals("ownerName,accountId\n" + owner.name + "," + account + "\n", read("out/merge_.csv"));
        // collectAccount without -ownerFile is refused.
        assertTrue(oos(tool, "-op", "collectAccount").contains("ownerFile is invalid."));
    }

    @Test
    public void getUsageByOwnersWritesTheListedDaysOrders() throws Exception {
        OwnerMeta owner = owner("usage");
        for (String day : new String[] { "2021-03-01", "2021-03-02", "2021-03-03" })
            order(owner.getId(), day, 10 + day.charAt(9) - '0', 20);
        file("owners.txt", owner.name + "\n");
        // Only the 1st and the 3rd are listed, so the 2nd must be absent from the result.
        file("dates.txt", "2021-03-01\n2021-03-03\n");
        oos("cn.synoza.oos.tools.GetUsageByOwners", "-ownerFile", "owners.txt", "-dateFile", "dates.txt");
        String result = read("owners.txt-result.txt");
        // The result starts with the first listed day, so lines follow the date file's order.
        assertTrue(result, result.startsWith(owner.getId() + "\t2021-03-01\t11\t20\t0\t"));
        assertTrue(result, result.contains(owner.getId() + "\t2021-03-03\t13\t20\t") && !result.contains("2021-03-02"));
        assertTrue(oos("cn.synoza.oos.tools.GetUsageByOwners").contains("ownerFile is null."));
    }

    @Test
    public void ownerActivityTopNRanksOwnersBetweenTheTwoDays() throws Exception {
        OwnerMeta grows = owner("grows"), shrinks = owner("shrinks");
        // The two days are 20 days apart and end 150 days back, matching -Days 20 and -BeginDays
        // 150 below.
        String today = LocalDate.now().minusDays(150).toString(), before = LocalDate.now().minusDays(170).toString();
        // Peaks: grows goes from 100 to 500 (+400), shrinks from 300 to 200 (-100).
        order(grows.getId(), before, 0, 100);
        order(grows.getId(), today, 0, 500);
        order(shrinks.getId(), before, 0, 300);
        order(shrinks.getId(), today, 0, 200);
        String tool = "cn.synoza.oos.tools.OwnerActivityTopN";
        // The large TopN keeps both owners in the lists, however many other owners exist.
        assertTrue(oos(tool, "-Days", "20", "-BeginDays", "150", "-TopN", "100000").contains("finished."));
        String total = read("OwnerActivityTopN/TotalCapacity-local-100000.txt");
        String increased = read("OwnerActivityTopN/IncrementalCapacity-local-100000.txt");
        String reduced = read("OwnerActivityTopN/ReducedCapacity-local-100000.txt");
        // Each total line carries name, peak on the later day and change, ending in CRLF: 500,400
        // and 200,-100.
        assertTrue(total, total.contains("," + grows.name + ",500,400\r\n") && total.contains("," + shrinks.name + ",200,-100\r\n"));
        assertTrue(total.indexOf(grows.name) < total.indexOf(shrinks.name));
        assertTrue(increased.indexOf(grows.name) < increased.indexOf(shrinks.name));
        // Reduced capacity lists the biggest fall first, so shrinks (-100) comes before grows
        // (+400).
        assertTrue(reduced.indexOf(shrinks.name) < reduced.indexOf(grows.name));
        assertTrue(oos(tool, "-BeginDays", "1").contains("Missing required arguments [-Days xxx]"));
        // A -Days of 200 is over the 180-day limit the command states.
        assertTrue(oos(tool, "-Days", "200").contains("time limit exceeded 180."));
    }

    @Test
    public void repairTriggerSizeRewritesHistoryOrdersAndCurrentUsage() throws Exception {
        // Uses id + 3, so these history and order rows stay apart from other tests.
        long owner = id + 3;
        for (String day : new String[] { "2021-04-01", "2021-04-02" }) {
            sql("INSERT INTO usageHistory (usrId, date) VALUES (?,?)", owner, day);
            order(owner, day, 0, 0);
        }
        UsageCurrentMeta usage = new UsageCurrentMeta(owner);
        client.usageCurrentInsert(usage);
        // The range 2021-04-01 to 2021-04-02 changes only the first day below, so the end day is
        // left as it was.
        oos("cn.synoza.oos.tools.RepairTriggerSize", "-ownerId", String.valueOf(owner), "-triggerSize", "77",
                "-beginDate", "2021-04-01", "-endDate", "2021-04-02");
        assertEquals("2021-04-01 77 77\n2021-04-02 0 0\n",
                query("SELECT date, triggerTotalSize, triggerPeakSize FROM usageHistory WHERE usrId=? ORDER BY date", owner));
        // the order dated the day after the history day
        assertEquals("2021-04-02 77 77\n2021-04-03 0 0\n",
                query("SELECT date, triggerTotalSize, triggerPeakSize FROM `order` WHERE ownerId=? ORDER BY date", owner));
        // The select fills the passed object's fields and returns true when the row exists.
        assertTrue(client.usageCurrentSelect(usage));
        assertEquals(77, usage.triggerTotalSize);
        assertEquals(77, usage.triggerPeakSize);
        // Without -ownerId the command is refused.
        assertTrue(oos("cn.synoza.oos.tools.RepairTriggerSize", "-triggerSize", "1").contains("ownerId is null."));
    }

    @Test
    public void repareObjectSizeCountsAndRepairs() throws Exception {
        OwnerMeta owner = owner("repare");
        BucketMeta bucket = bucket("repare", owner);
        object(bucket, "a", 10, "o1");
        object(bucket, "m", 0, null);
        upload(bucket, "m", new ReplicaMode(3, 0, 3), 3, 4);
        // The count run writes a single line of today's date and the owner's size to sizes.txt.
        assertTrue(oos("repareObjectSizeTool", "-op", "count", "-ownerName", owner.name, "-file", "sizes.txt").contains("done"));
        String today = LocalDate.now().toString();
        assertEquals(today + ":17\n", read("sizes.txt"));

        // 2021-05-01 already has a history row, but 2021-05-02 has none. Both appear after the
        // repair, so missing days are added.
        sql("INSERT INTO usageHistory (usrId, date, totalSize) VALUES (?,?,1)", owner.getId(), "2021-05-01");
        // Each line is day:size. Today's entry sets the current usage to 300 and does not appear
        // in the history table.
        file("repair.txt", "2021-05-01:100\n2021-05-02:250\n" + today + ":300\n");
        assertTrue(oos("repareObjectSizeTool", "-op", "repair", "-ownerName", owner.name, "-file", "repair.txt").contains("done"));
        UsageCurrentMeta usage = new UsageCurrentMeta(owner.getId());
        assertTrue(client.usageCurrentSelect(usage));
        assertEquals(300, usage.totalSize);
        assertEquals(300, usage.peakSize);
        assertEquals("2021-05-01 100 100\n2021-05-02 250 250\n",
                query("SELECT date, totalSize, peakSize FROM usageHistory WHERE usrId=? ORDER BY date", owner.getId()));
        // The repaired orders follow the same rule as the order helper: date is the day after, and
        // dateBegin is the day.
        assertEquals("2021-05-02 2021-05-01 100\n2021-05-03 2021-05-02 250\n",
                query("SELECT date, dateBegin, totalSize FROM `order` WHERE ownerId=? ORDER BY date", owner.getId()));
        // Without -ownerName the count is refused.
        assertTrue(oos("repareObjectSizeTool", "-op", "count").contains("ownerName is null."));
    }

    /**
     * Sets the email from the owner's name and the given frozen date before inserting, because the
     * scan test's CSV includes the email.
     */
    static OwnerMeta owner(String name, String frozenDate) throws Exception {
        OwnerMeta owner = new OwnerMeta(name);
        owner.email = owner.name + "@example.com";
        owner.frozenDate = frozenDate;
        client.ownerInsert(owner);
        return owner;
    }

    @Test
    public void scanOOSUsersListsTheOwnersNotFullyInTheBillingService() throws Exception {
        // plain has one account with no userId, bss has an account with a userId, and twice has
        // two accounts and a frozen date.
        OwnerMeta plain = owner("scan-plain-" + run, ""), bss = owner("scan-bss-" + run, ""),
                twice = owner("scan-twice-" + run, "2021-01-01");
        sql("INSERT INTO initialaccount (accountId, ownerId) VALUES (?,?)", "scan-" + id, plain.getId());
        sql("INSERT INTO initialaccount (accountId, ownerId, userId) VALUES (?,?,?)", "scan-bss-" + id, bss.getId(), "u");
        for (int i = 0; i < 2; i++)
            sql("INSERT INTO initialaccount (accountId, ownerId) VALUES (?,?)", "scan-twice-" + i + "-" + id, twice.getId());
        bucket("scan", plain);
        // An order from yesterday with total 123. That value is expected as plain's totalSize in
        // the CSV.
        order(plain.getId(), LocalDate.now().minusDays(1).toString(), 123, 0);
        try {
            assertTrue(oos("cn.synoza.oos.tools.ScanOOSUsersTool").contains("The scan tool has been done."));
        } finally { // an owner with two accounts stops the other commands that read every owner
            sql("DELETE FROM initialaccount WHERE accountId = ?", "scan-twice-1-" + id);
        }
        String csv = read("countAllOOSUsers/local_AllOOSUsers.csv");
        assertTrue(csv, csv.startsWith("ownerId; email; name; totalSize;"));
        assertTrue(csv, csv.contains("\n" + plain.getId() + ";" + plain.email + ";" + plain.name + ";123;true;false;true;scan-" + id + ";local\n"));
        // The owner with two accounts is listed with "error" where the account id goes, and a
        // totalSize of 0.
        assertTrue(csv, csv.contains("\n" + twice.getId() + ";" + twice.email + ";" + twice.name + ";0;true;true;false;error;local\n"));
        // The owner whose account has a userId is left out of the list.
        assertFalse(csv, csv.contains(bss.name));
    }

    @Test
    public void statisticsOfNoRoleUsersWritesRolesAndEachOwnersRoles() throws Exception {
        // withRole gets a role and an account, while without gets neither. The two rows below
        // differ in the role, Bss/OOS and account fields.
        OwnerMeta withRole = owner("role"), without = owner("norole");
        RoleMeta role = new RoleMeta("role-" + run, "a role", new java.util.HashMap<>(), new java.util.HashMap<>());
        client.roleInsert(role);
        client.userToRoleInsert(new UserToRoleMeta(withRole.getId(), Collections.singletonList(role.getId())));
        sql("INSERT INTO initialaccount (accountId, ownerId) VALUES (?,?)", "role-" + id, withRole.getId());
        oos("cn.synoza.oos.tools.StatisticsOfNoRoleUsers");
        assertTrue(read("CountNoRoleUser/local-role.csv").contains("\"name\":\"role-" + run + "\""));
        String users = read("CountNoRoleUser/local-userToRole.csv");
        // Both expected rows use withRole's createDate, since both owners are created within the
        // same test.
        String date = withRole.createDate;
        assertTrue(users, users.contains(withRole.email + ",Y,\t" + role.getId() + ",Bss," + date + ",\t" + withRole.getId()
                + ",\trole-" + id + ",N,Y,N\n"));
        assertTrue(users, users.contains(without.email + ",N,,OOS," + date + ",\t" + without.getId() + ",\t,N,Y,N\n"));
    }

    @Test
    public void userPackageExportThenMergeSetsInvalidUsersApart() throws Exception {
        OwnerMeta user = owner("pkg-" + run + "@example.com", ""), invalid = owner("pkg-" + run + "<script>", "");
        // The package id is id mod 1000000000, so it fits in an int. For example, 1700000000000123
        // gives 123.
        sql("INSERT INTO package (packageId, storage, flow, ghRequest, otherRequest) VALUES (?,100,200,30,40)", (int) (id % 1000000000));
        sql("INSERT INTO userPackage (usrId, packageId, packageStart, packageEnd, storage, flow, ghRequest, otherRequest) "
                + "VALUES (?,?,?,?,10,20,3,4)", user.getId(), (int) (id % 1000000000), "2020-01-01", "2099-01-01");
        sql("INSERT INTO account (ownerId, balance, isLast) VALUES (?,12.5,1)", user.getId());
        // The export folder must exist before the first export writes into it.
        new File(dir.getRoot(), "export").mkdir();
        String export = "cn.synoza.oos.userpackage.UserPackageExport", merge = "cn.synoza.oos.userpackage.UserPackageFileMerge";
        for (int i = 0; i < 2; i++) {
            oos(export, "export");
            Thread.sleep(2); // a new file name (ms)
        }
        // Two runs give two files, because their names differ by time.
        File[] exported = new File(dir.getRoot(), "export").listFiles();
        assertEquals(2, exported.length);
        String text = FileUtils.readFileToString(exported[0], StandardCharsets.UTF_8);
        assertTrue(text, text.contains(user.name + "\t\t\t\t\t\t"));
        // 70 and 7 in the expected line are 30 + 40 and 3 + 4, the two request counts of the
        // package and of the user's package.
        assertTrue(text, text.contains("\tlocalhost\tactivate\t100\t200\t70\t10\t20\t7\t2020-01-01\t2099-01-01\t12.5\t0\t\n"));
        assertTrue(oos(merge, "export").contains("merge end"));
        String all = "", invalidLines = "";
        // The merge writes its output files into the export folder. The file ending in
        // _invalidUserRec.txt holds the rejected users.
        for (File f : new File(dir.getRoot(), "export").listFiles((d, n) -> n.startsWith("UserPackageMergeFile"))) {
            if (f.getName().endsWith("_invalidUserRec.txt"))
                invalidLines = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
            else
                all = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        }
        assertTrue(all, all.startsWith("用户名\t公司名称"));
        assertTrue(all, all.contains(user.name + "\t") && all.contains("\t12.5\t0\tconflict\n"));
        // The name containing "<script>" is set apart into the invalid file and kept out of the
        // main merge file.
        assertTrue(invalidLines.contains(invalid.name + "\t") && !all.contains(invalid.name));
        // Export without a folder argument is refused.
        assertTrue(oos(export).contains("need logFolder."));
        assertTrue(oos(merge, "none").contains("log dir is not exists."));
    }

    @Test
    public void bssUserPermissionsAreReadAndWrittenBackThroughTheBillingAdapter() throws Exception {
        // Each line is name,account;user. The account id appears in the permission written back.
        file("users.txt", "alice-" + run + ",acc-" + run + ";user-" + run + "\n");
        oos("cn.synoza.oos.tools.BssUserPerssionModify", "-userNameFile", new File(dir.getRoot(), "users.txt").getPath());
        String log = read("log/outLog.bsspermissiontool.log");
        String permission = "\"accountId\":\"acc-" + run + "\"";
        assertTrue(log, log.contains("get user alice-" + run + " permission succeed and permission is {"));
        assertTrue(log, log.contains("put user alice-" + run + " succeed and the permission is {") && log.contains(permission));
        new File(dir.getRoot(), "bad").mkdir();
        file("bad/users.txt", "bob-" + run + ",acc-" + run + "\n");
        // This line lacks the ";user" part, so splitting it fails with exit code 255, and the log
        // file is not created.
        Process p = start("cn.synoza.oos.tools.BssUserPerssionModify", "-userNameFile", new File(dir.getRoot(), "bad/users.txt").getPath());
        assertTrue(output(p).contains("Index 1 out of bounds"));
        assertEquals(255, p.exitValue());
        assertFalse(new File(dir.getRoot(), "bad/log/outLog.bsspermissiontool.log").exists());
        // with the billing adapter out of reach the run fails
        p = startChanged("oos.xml", "<trustedPort>9110<", "<trustedPort>1<", "cn.synoza.oos.tools.BssUserPerssionModify",
                "-userNameFile", new File(dir.getRoot(), "users.txt").getPath());
        assertTrue(output(p).contains("Connection refused"));
        assertEquals(255, p.exitValue());
    }
}
