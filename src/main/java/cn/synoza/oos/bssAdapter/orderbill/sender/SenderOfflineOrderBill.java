/*
 * Once a month, at a configured day, hour and minute in Shanghai time, this thread builds a
 * pipe-delimited offline usage bill for the whole previous month and uploads it. The flow runs
 * from run through doWork. doWork first fills the region lists and the owner-to-region map, then
 * prunes that map against the owner and account tables and notes regions whose usage fill has not
 * ended. selectAndWriteCsv then builds daily row keys per owner, batch-reads minute usage and sums
 * it per region and storage type into OfflineOrder lines. Those lines go to a file that is closed
 * before upload. The static map and region lists are shared state, rebuilt on each run, so
 * doWork's call order must be kept.
 */
package cn.synoza.oos.bssAdapter.orderbill.sender;

import cn.synoza.common.Consts;
import cn.synoza.common.region.DataRegions;
import cn.synoza.common.utils.TimeFormatUtils;
import cn.synoza.oos.bssAdapter.server.BssAdapterClient;
import cn.synoza.oos.bssAdapter.userpackage.UserCustomerFile;
import cn.synoza.oos.common.Utils;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.InitialAccount;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;
import cn.synoza.oos.server.conf.BssConfig;
import cn.synoza.oos.server.usage.UsageResult;
import cn.synoza.oos.server.util.Misc;

import common.tuple.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SenderOfflineOrderBill extends Thread {
    private final static Log LOG = LogFactory.getLog(SenderOfflineOrderBill.class);
    /**
     * Evaluated once at class load, so the local pool name is fixed into every file name this
     * class creates.
     */
    private final static String FILE_NAME_PREFIX = "OOS_offline_" + BssAdapterConfig.localPool.name + "_";
    /**
     * 10 * 1024 * 1024 = 10485760, handed to UserCustomerFile.init together with MAX_FILE_ROW.
     */
    private final static int MAX_FILE_SIZE = 10 * 1024 * 1024;
    private final static int MAX_FILE_ROW = 10000;
    /**
     * Separates row key segments; selectMinutesUsage relies on the date being the segment after
     * the last one.
     */
    private static final String DELIMITER = "/";
    private final static String PIPE_SYMBOL = "|";
    /**
     * Written as the third column of every bill line.
     */
    private static final String USAGE_STYLE = "商用";
    /**
     * Joined as the last element, so every bill line ends with the storage class, then "|", then
     * this separator.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    private static MetaClient metaClient = MetaClient.getGlobalClient();
    /**
     * Keyed by owner; a null value means the config line gave no regions and monthlyBillRegions is
     * used instead. Filled by readConfigFile and pruned by checkConfigFile.
     */
    private static Map<OwnerMeta, List<String>> ownerAndRegion = new HashMap<>();
    private static List<String> allDataRegion;//所有的datapool
    /**
     * Regions that buildKey skips, because UsageResult reports their usage fill as not ended.
     */
    private static List<String> unCompleteFillRegion = new ArrayList<>();  //收集用量没完成的datapool
    private List<String> monthlyBillRegions = new ArrayList<String>(); //zk上的datapool
    /**
     * Both are yyyy-MM-dd strings. run overwrites them with the previous month's bounds before
     * each doWork.
     */
    private String beginDate;
    private String endDate;
    private Properties mappingProperty;

    public SenderOfflineOrderBill(Properties mappingProperty) {
        this.mappingProperty = mappingProperty;
    }

    public SenderOfflineOrderBill(Properties mappingProperty, String beginDate, String endDate) {
        this.mappingProperty = mappingProperty;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    @Override
    public void run() {
        // Never exits. Any Throwable, including a bad number in the config, is logged and followed
        // by a five-minute pause.
        while (true) {
            try {
                // 配置格式：日,时,分
                String[] fields = BssConfig.offlineSenderStartTime.split(",", -1);
                // The -1 limit keeps trailing empty fields, so "1,2," yields three fields with an
                // empty third and is rejected here rather than failing later.
                if (fields.length != 3 || fields[0].trim().isEmpty() || fields[1].trim().isEmpty()
                        || fields[2].trim().isEmpty()) {
                    LOG.error("BssConfig.offlineSenderStartTime is:" + BssConfig.offlineSenderStartTime);
                    wait5Minutes();
                    continue;
                }
                // Fields are parsed without trimming, so a value such as " 2" throws
                // NumberFormatException, which the outer catch handles.
                int dateOfRunTime = Integer.parseInt(fields[0]);
                int hourOfRunTime = Integer.parseInt(fields[1]);
                int minuteOfRunTime = Integer.parseInt(fields[2]);// 用于计算结束时间

                Instant instant = Instant.now();
                ZonedDateTime now = ZonedDateTime.ofInstant(instant, TimeFormatUtils.ASIA_SHANGHAI);
                // With the setting "1,2,30", work starts on day 1 at 02:30–02:34. The five-minute
                // wait after doWork then moves the clock past the window, so a month runs once. A
                // day number the month lacks, such as 31, skips that month.
                if (now.getDayOfMonth() == dateOfRunTime && now.getHour() == hourOfRunTime
                        && now.getMinute() < minuteOfRunTime + 5 && now.getMinute() >= minuteOfRunTime) {  //多等4分钟容错
                    Pair<String, String> pair = getMonthBeginEndDate();
                    beginDate = pair.first();
                    endDate = pair.second();
                    LOG.info("get offline order bill start and beginDate is:" + beginDate + " endDate is:" + endDate);
                    doWork();
                    wait5Minutes();
                } else {
                    // Looks again in a minute, so the five-minute window is not missed.
                    Thread.sleep(Consts.ONE_MINITE);
                }
            } catch (Throwable e) {
                LOG.error(e.getMessage(), e);
                wait5Minutes();
            }
        }
    }

    /**
     * Interruption is logged and swallowed, so the pause can end early and the caller continues.
     */
    private void wait5Minutes() {
        try {
            Thread.sleep(5 * Consts.ONE_MINITE);
        } catch (InterruptedException e) {
            LOG.error("sleep has error." + e.getMessage(), e);
        }
    }

    /**
     * Keeps configured regions that also exist, in configured order and without duplicates. For
     * example, config "r1,r1,rX" with existing regions [r1, r2] gives [r1]. An empty result falls
     * back to all regions.
     */
    private void initDataRegion() {
        this.monthlyBillRegions.clear();
        allDataRegion = DataRegions.getAllRegions();
        if (!BssConfig.monthlyBillRegions.isEmpty()) {
            this.monthlyBillRegions.addAll(Arrays.asList(BssConfig.monthlyBillRegions.split(",")));
            this.monthlyBillRegions = this.monthlyBillRegions.stream().distinct().filter(allDataRegion::contains)
                    .collect(Collectors.toList()); //去重,取共同值
        }
        if (this.monthlyBillRegions.size() == 0) {
            this.monthlyBillRegions.addAll(allDataRegion);
        }
        LOG.info("get regions in zk:" + this.monthlyBillRegions);
    }

    /**
     * allDataRegion must be set before checkConfigFile validates regions, and unCompleteFillRegion
     * before buildKey reads it. A missing config file leaves the owner map empty and ends here.
     */
    public void doWork() throws Exception {
        initDataRegion();
        readConfigFile();
        checkConfigFile();
        //可能存在没有离线计费账户用户需要跳出。
        if (ownerAndRegion.isEmpty()) {
            LOG.info("no user need transfer offline order. " + BssAdapterConfig.localPool.name);
            return;
        }
        findUnCompleteRegion();
        // selectAndWriteCsv closes the file in its finally block, so it is complete before upload.
        UserCustomerFile aFile = selectAndWriteCsv();
        BssAdapterClient.uploadOfflineOrderBillFile(aFile);
    }

    /**
     * For each owner: build keys, read usage, group it, then append one line per non-empty group.
     * The file is closed even when a lookup throws.
     */
    private UserCustomerFile selectAndWriteCsv() throws Exception {
        UserCustomerFile aFile = initialFile();
        try {
        //遍历用户
        for (Entry<OwnerMeta, List<String>> owner : ownerAndRegion.entrySet()) {
            List<String> resultRowKeys = new ArrayList<>();
            //查詢DataRegion
            if (owner.getValue() == null) {
                buildKey(monthlyBillRegions, resultRowKeys, owner.getKey().getId());
            } else {
                buildKey(owner.getValue(), resultRowKeys, owner.getKey().getId());
            }
            List<OfflineOrder> offlineOrders = selectMinutesUsage(resultRowKeys);
            if (offlineOrders.size() == 0) {
                LOG.info("ownerName " + owner.getKey().name + " no statistic.");
                continue;
            }
            buildOrder(offlineOrders, aFile);
        }
        } finally {
            if (aFile != null) {
                aFile.close();
            }
        }
        return aFile;
    }

    /**
     * For example, tempFilePath "/tmp" becomes "/tmp/offLineOrderSenderPath". A trailing separator
     * is added only if missing.
     */
    private UserCustomerFile initialFile() throws IOException {
        String offLineOrderFilePath = BssConfig.tempFilePath;
        if (!offLineOrderFilePath.endsWith(File.separator)) {
            offLineOrderFilePath += File.separator;
        }
        offLineOrderFilePath = offLineOrderFilePath + "offLineOrderSenderPath";
        UserCustomerFile aFile = new UserCustomerFile().init(offLineOrderFilePath, true, MAX_FILE_ROW,
                MAX_FILE_SIZE, FILE_NAME_PREFIX, "");
        return aFile;
    }

    /**
     * Checks every existing region, not only those selected for billing.
     */
    private void findUnCompleteRegion() {
        unCompleteFillRegion.clear();
        for (String regionName : allDataRegion) {
            if (!UsageResult.isFillEnd(regionName)) {
                unCompleteFillRegion.add(regionName);
            }
        }
    }

    /**
     * Drops the last key segment, the date, so all days of one region and storage type for an
     * owner add into a single OfflineOrder.
     */
    private List<OfflineOrder> selectMinutesUsage(List<String> resultRowKeys) throws Exception {
        Map<String, OfflineOrder> offlineUsageMap = new HashMap<>();
        Map<String, MinutesUsageMeta> minutesUsageResult = metaClient.minutesUsageBatchSelect(resultRowKeys);
        for (Entry<String, MinutesUsageMeta> usage : minutesUsageResult.entrySet()) {
            int index = usage.getKey().lastIndexOf(DELIMITER);
            String key = usage.getKey().substring(0, index);
            MinutesUsageMeta metaValue = usage.getValue();

            OfflineOrder offlineOrder = offlineUsageMap.get(key);
            if (offlineOrder == null) {
                // The owner is found by matching the usage row's user id. get() throws
                // NoSuchElementException if no owner in the map matches.
                OwnerMeta owner = ownerAndRegion.keySet().stream()
                        .filter(ownerMeta -> ownerMeta.getId() == metaValue.getUsrId())
                        .findFirst().get();
                // Maps the region name to the pool id printed in the bill. An unmapped region
                // prints its own name.
                String poolId = mappingProperty.getProperty(metaValue.regionName, metaValue.regionName);
                offlineOrder = new OfflineOrder(owner.name, owner.companyName, poolId);
                offlineUsageMap.put(key, offlineOrder);
            }
            offlineOrder.addUsage(metaValue);
        }
        return new ArrayList<>(offlineUsageMap.values());
    }

    private void buildOrder(List<OfflineOrder> offlineUsages, UserCustomerFile aFile) throws Exception {
        for (OfflineOrder offlineOrder : offlineUsages) {
            // Groups whose size, flow and both request counts all read "0" produce no line.
            if (isEmptySize(offlineOrder)) {
                LOG.info(offlineOrder.getOwnerName() + " all data is 0, don't need bill.");
                continue;
            }
            // Columns: company, owner, usage style, yyyyMM month, size, flow, GH requests, other
            // requests, pool id, owner id, storage class.
            String result = StringUtils.join(
                    Stream.of((Serializable) offlineOrder.getCompanyName(),
                            offlineOrder.getOwnerName(),
                            USAGE_STYLE,
                            getMonth(),
                            offlineOrder.getSize(),
                            offlineOrder.getFlow(),
                            offlineOrder.getGHRequest(),
                            offlineOrder.getOtherRequest(),
                            offlineOrder.getPoolId(),
                            offlineOrder.getOwnerId(),
                            offlineOrder.getStorageClass(),
                            LINE_SEPARATOR)
                            .collect(Collectors.toList()),
                    PIPE_SYMBOL);
            LOG.info("offlineOrderBill:" + result);
            aFile.addMsg(result);
        }
    }

    /**
     * Keys have the form region/DAY_OWNER/ownerId/[type/]date. The type segment is left out for
     * STANDARD. A 30-day month with 3 storage types and 2 regions gives 180 keys.
     */
    private void buildKey(List<String> regionNames, List<String> resultRowKeys, Long ownerId) throws ParseException {
        Date begin = Misc.formatyyyymmdd(this.beginDate);
        Date end = Misc.formatyyyymmdd(this.endDate);
        // The end date is inclusive, because the loop stops only once begin is after end.
        while (!begin.after(end)) {
            String dateTime = Misc.formatyyyymmdd(begin);
            for (String type : Utils.STORAGE_TYPES) {

                for (String regionName : regionNames) {
                    if (unCompleteFillRegion.contains(regionName)) {
                        continue;
                    }
                    resultRowKeys.add(
                            regionName + DELIMITER + MinutesUsageMeta.UsageMetaType.DAY_OWNER
                                    + DELIMITER + ownerId + DELIMITER + (type.equalsIgnoreCase("STANDARD") ? "" : type + DELIMITER) + dateTime
                    );
                }

            }
            begin = DateUtils.addDays(begin, 1);
        }
    }

    private boolean isEmptySize(OfflineOrder offlineOrder) {
        return offlineOrder.getSize().equals("0")
                && offlineOrder.getFlow().equals("0")
                && offlineOrder.getGHRequest().equals("0")
                && offlineOrder.getOtherRequest().equals("0");
    }

    /**
     * Takes the yyyy-MM part of beginDate and removes the dash, giving yyyyMM.
     */
    private String getMonth() {
        return this.beginDate.substring(0, 7).replace("-", "");
    }

    /**
     * Both bounds come from the previous calendar month in Shanghai time. Run in January, it
     * covers the whole preceding December, so the year changes too.
     */
    private Pair<String, String> getMonthBeginEndDate() {
        Instant instant = Instant.now();
        DateTimeFormatter minutesFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        ZonedDateTime statsBjTime = ZonedDateTime.ofInstant(instant, TimeFormatUtils.ASIA_SHANGHAI);
        //上月第一天
        LocalDate firstDay = statsBjTime.toLocalDate().minusMonths(1).with(TemporalAdjusters.firstDayOfMonth());
        //上月最后一天
        LocalDate lastDay = statsBjTime.toLocalDate().minusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
        String startTime = firstDay.format(minutesFormatter);
        String endTime = lastDay.format(minutesFormatter);
        return new Pair<>(startTime, endTime);
    }

    /**
     * Each non-blank line holds either an owner email alone, or an email and comma-separated
     * regions split at the last space. A missing file is only logged and leaves the map empty. Any
     * other failure is rethrown.
     */
    private static void readConfigFile() throws IOException {
        ownerAndRegion.clear();
        try (BufferedReader br = new BufferedReader(new FileReader(Consts.SYSTEM_ENV_OOS_HOME + "/conf/offlineOrderEmail.conf"))) {
            String in;
            while ((in = br.readLine()) != null) {
                String line = in.trim();
                if (!line.contains(" ") && line.length() > 0) {
                    ownerAndRegion.put(new OwnerMeta(line), null);
                } else {
                    if (line.length() > 0) {
                        int index = line.lastIndexOf(" ");
                        String email = line.substring(0, index);
                        String regionName = line.substring(index).trim();
                        List<String> regionList = new ArrayList<>(Arrays.asList(regionName.split(",")));
                        ownerAndRegion.put(new OwnerMeta(email), regionList);
                    }
                }
            }
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                LOG.error("poolName:" + BssAdapterConfig.localPool.name + " " + e.getMessage(), e);
            } else {
                LOG.error(e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * Drops configured regions that do not exist. It then drops owners that ownerSelect rejects,
     * and owners whose account entry, joined as accountId + "," + userId, does not end with a
     * comma. Owners with no account entry are kept.
     */
    private static void checkConfigFile() throws Exception {
        //bss 用户表
        HashMap<Long, String> bssUsers = new HashMap<>();
        List<InitialAccount> initialAccounts = metaClient.initialAccountListAll("");
        initialAccounts.forEach(account -> bssUsers.put(account.ownerId, account.accountId + "," + account.userId));
        //校验配置文件、解析region、owner校验、bss用户校验
        Iterator<Entry<OwnerMeta, List<String>>> it = ownerAndRegion.entrySet().iterator();
        while (it.hasNext()) {
            Entry<OwnerMeta, List<String>> entry = it.next();
            OwnerMeta ownerMeta = entry.getKey();
            List<String> regionList = entry.getValue();
            if (regionList != null) {
                // Mutates the list held in the map, so selectAndWriteCsv sees the pruned regions.
                regionList.removeIf(region -> {
                    if (!allDataRegion.contains(region)) {
                        LOG.error(ownerMeta.getName() + " configuring regionName invalid. " + region);
                        return true;
                    }
                    return false;
                });
            }
            if (!metaClient.ownerSelect(ownerMeta)) {
                LOG.warn(ownerMeta.getName() + " not in owner table.don't need monthly bill.");
                // Removal goes through the iterator so the ongoing iteration of the map stays
                // valid.
                it.remove();
            } else {
                // getId is read only after ownerSelect has run for this OwnerMeta.
                String itId = bssUsers.get(ownerMeta.getId());
                if (itId != null && !itId.endsWith(",")) {
                    LOG.warn(ownerMeta.getName() + " is it account.don't need monthly bill.");
                    it.remove();
                }
            }
        }

    }

}
