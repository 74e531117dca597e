/*
 * Walks the oos-owner table 1000 owners at a time and writes one semicolon-separated line for each
 * owner without a dbInitialAccount row that has both accountId and userId set. For each kept owner
 * it joins the initial-account id, yesterday's order total from the pay database, the frozen flags
 * and whether any bucket exists. Each page is written and flushed as it is processed, and the walk
 * stops at the first empty page.
 */
package cn.synoza.oos.tools;

import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;
import cn.synoza.oos.server.db.DB;
import cn.synoza.oos.server.db.DbInitialAccount;
import cn.synoza.oos.server.db.dbpay.DBPay;
import cn.synoza.oos.server.db.dbpay.DbOrder;

import common.time.TimeUtils;
import common.tuple.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 检索oos所有用户
 * 使用表: oos-owner、oos-bucket、dbInitialAccount、dbOrder
 */
public class ScanOOSUsersTool {

    private static final Log LOG;

    static {
        System.setProperty("log4j.log.app", "scanOOSUsersTool");
        LOG = LogFactory.getLog(ScanOOSUsersTool.class);
    }

    private static final MetaClient CLIENT = MetaClient.getInstance();

    private static final String POOL_NAME = BssAdapterConfig.localPool.name;

    /**
     * The path is relative to the working directory, and writeToCSV creates the folder if needed.
     */
    private static final File OUTPUT_FILE = new File("countAllOOSUsers/"
            + POOL_NAME + "_AllOOSUsers.csv");

    private static final DB DB_INSTANCE = DB.getInstance();

    private static final DBPay DB_PAY = DBPay.getInstance();

    /**
     * The column order matches the fields joined in getOOSData.
     */
    private static final String HEADER_NAME = "ownerId; email; name; totalSize; isVerify; isFrozen; isHasBucket; accountId; poolName";

    private static final String SEMICOLON = ";";

    private long scanUserTotal = 0L;
    private long scanOOSTotal = 0L;

    private BufferedWriter bufferedWriter;

    /**
     * checkOOSUser fills this map and getOOSData reads it for the same owner; it holds an entry
     * for every kept owner for the whole run.
     */
    private final Map<Long, String> accountIdMap = new HashMap<>();

    /**
     * The exit status is -1 when produceOOSUser throws and 0 otherwise.
     */
    public void exec() {
        try {
            long startTime = System.currentTimeMillis();
            produceOOSUser();
            long endTime = System.currentTimeMillis();
            LOG.info("spend time: " + (endTime - startTime) + " ms.");
        } catch (Exception e) {
            LOG.error(e.getMessage());
            System.out.println("produceFreeloadingUser happened some error, please check log.");
            System.exit(-1);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    LOG.warn(OUTPUT_FILE + " close happened error.", e);
                }
            }
        }
        System.out.println("The scan tool has been done.");
        System.exit(0);
    }

    /**
     * 分页遍历oos-owner表，将OOS用户写入CSV
     */
    private void produceOOSUser() throws Exception {
        // An empty marker starts from the first owner.
        String marker = "";
        while (true) {
            List<OwnerMeta> ownerMetas = getAllUsers(marker);
            if (ownerMetas.isEmpty()) {
                break;
            }
            List<String> oosData = getOOSUser(ownerMetas);
            writeToCSV(oosData);
            // 换页
            marker = String.valueOf(ownerMetas.get(ownerMetas.size() - 1).getId()) + '\0';
        }
        LOG.info("get owner total size is: " + scanUserTotal);
        LOG.info("get oos users total size is: " + scanOOSTotal);
    }

    private List<OwnerMeta> getAllUsers(String marker) throws Exception {
        Pair<Integer, List<OwnerMeta>> ownerPair;
        List<OwnerMeta> result;
        try {
            // Asks for up to 1000 owners after marker; only the list in the pair is used.
            ownerPair = CLIENT.ownerSelectByColumn("name", 1000, "", marker, false);
        } catch (Exception e) {
            throw new Exception("Failed to query the oos-owner table."
                    + "Tne marker is: " + marker, e);
        }
        result = ownerPair.second();
        scanUserTotal += result.size();
        LOG.info("get owner size is: " + result.size());
        return result;
    }

    private List<String> getOOSUser(List<OwnerMeta> users) {
        List<String> oosData = new ArrayList<>();
        for (OwnerMeta user : users) {
            if (checkOOSUser(user)) {
                scanOOSTotal++;
                oosData.add(getOOSData(user));
            }
        }
        return oosData;
    }

    /**
     * Returns false only when an initial-account row exists with both accountId and userId
     * non-blank. Otherwise the owner is kept and its account id is recorded: empty when no row
     * exists, the stored accountId (possibly blank) when the row is only partly filled, or "error"
     * when the lookup throws.
     */
    private boolean checkOOSUser(OwnerMeta user) {
        long ownerId = user.getId();
        boolean hasInitialAccount;
        DbInitialAccount initialAccount = new DbInitialAccount();
        initialAccount.ownerId = ownerId;
        String accountId = "";
        try {
            hasInitialAccount = DB_INSTANCE.initialAccountSelectByOwnerId(initialAccount);
            if (hasInitialAccount && StringUtils.isNotBlank(initialAccount.accountId)
                    && StringUtils.isNotBlank(initialAccount.userId)) {
                return false;
            } else if (hasInitialAccount) {
                accountId = initialAccount.accountId;
            }
        } catch (Exception e) {
            LOG.warn("Please note that this ownerId may have " +
                            "more than one accountIds in dbInitialAccount table, ownerId: "
                    + ownerId, e);
            accountId = "error";
        }
        accountIdMap.put(ownerId, accountId);
        return true;
    }

    /**
     * The isVerify column holds whether verify is null, and the account id column comes from
     * accountIdMap.
     */
    private String getOOSData(OwnerMeta oosUser) {
        long ownerId = oosUser.getId();
        return ownerId + SEMICOLON + oosUser.email + SEMICOLON + oosUser.getName()
                + SEMICOLON + getTotalSize(ownerId) + SEMICOLON + (oosUser.verify == null)
                + SEMICOLON + checkFrozen(oosUser) + SEMICOLON + checkBucket(ownerId) + SEMICOLON
                + accountIdMap.get(ownerId) + SEMICOLON + POOL_NAME;
    }

    /**
     * 取前一天dbOrder记录中的第4列作为总量
     */
    private String getTotalSize(long ownerId) {
        String totalSize;
        DbOrder dbOrder = new DbOrder(ownerId);
        // Begin and end are both yesterday, so only one day's orders are read.
        dbOrder.dateBegin = TimeUtils.toYYYY_MM_dd(DateUtils.addDays(new Date(), -1));
        dbOrder.dateEnd = dbOrder.dateBegin;
        try {
            DB_PAY.orderSelectRangeByOwnerId(dbOrder, false);
            Iterator<String> lines = dbOrder.orders.iterator();
            String value = "0";
            while (lines.hasNext()) {
                String line = lines.next();
                // Each line is split on single spaces and its fourth token kept, so the last line
                // wins: lines "a b c 10" then "a b c 20" give "20". No lines give "0", and a line
                // with fewer than four tokens throws, which yields "error".
                String[] values = line.split(" ");
                value = values[3];
            }
            totalSize = value;
        } catch (Exception e) {
            LOG.error("Failed to query the dbOrder table, maybe there is no dbOrder table." +
                    "Tne ownerId: " + ownerId, e);
            totalSize = "error";
        }
        return totalSize;
    }

    /**
     * The owner counts as frozen if its own flag or either of the two BSS auth freeze flags is
     * set.
     */
    private boolean checkFrozen(OwnerMeta user) {
        return checkOOSFrozen(user) || checkBSSFrozen(user);
    }

    /**
     * 判断OOS冻结, oos冻结标准有3种
     */
    private boolean checkOOSFrozen(OwnerMeta oosUser) {
        return oosUser.isFrozen();
    }

    /**
     * 判断BSS冻结
     */
    private boolean checkBSSFrozen(OwnerMeta bssUser) {
        return bssUser.auth.allOperationFrozen() || bssUser.auth.violatOperationFrozen();
    }

    /**
     * 根据owner id查询其对应的bucket表，当前只实现有或者没有两种（根据有无数据）
     *
     */
    private String checkBucket(long ownerId) {
        String checkBucket;
        try {
            List<BucketMeta> bucketMetas = CLIENT.bucketList(ownerId);
            // The result is a string so that a failed lookup can be written as "error" alongside
            // "true" and "false".
            checkBucket = bucketMetas.isEmpty() ? "false" : "true";
        } catch (IOException e) {
            LOG.warn("There is an error occurs when querying oos-bucket table," +
                    " maybe there is no oos-bucket table." + "The ownerId: " + ownerId, e);
            checkBucket = "error";
        }
        return checkBucket;
    }

    /**
     * The folder, file and header are created only on the first call, and an existing file is
     * overwritten. The call runs for every non-empty page even when no owner on it was kept, so a
     * header-only file appears if none qualify. Flushing each call puts finished pages on disk.
     */
    private void writeToCSV(List<String> oosData) throws IOException {
        if (null == bufferedWriter) {
            if (!OUTPUT_FILE.getParentFile().exists() && !OUTPUT_FILE.getParentFile().mkdirs()) {
                throw new IOException("Failed to create directories.");
            }
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(OUTPUT_FILE), StandardCharsets.UTF_8));
            bufferedWriter.write(HEADER_NAME);
            bufferedWriter.newLine();
        }
        for (String line : oosData) {
            bufferedWriter.write(line);
            bufferedWriter.newLine();
        }
        bufferedWriter.flush();
    }

    public static void main(String[] args) {
        new ScanOOSUsersTool().exec();
    }

}
