/*
 * Counts the objects and bytes in one owner's buckets, or in named buckets, by scanning the object
 * metadata table in HBase, and can later write a counted total back as the owner's current usage.
 * exec has one pool split each bucket's key range into per-region row ranges. Scanner threads turn
 * each range into batches of up to 100 object records on a bounded queue. Getter threads then add
 * up counts and sizes, looking up upload parts for records without a storage id. STATUS_MAP holds
 * pending work per bucket: each task increments it when built and decrements it when done, and
 * exec waits until every counter is zero before writing countSizeInfo.txt, the file the repair
 * operation reads back.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.MetaRegion;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.metadata.UsageCurrentMeta;

import com.google.common.collect.Lists;

import common.time.TimeUtils;
import common.tuple.Pair;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.util.Bytes;

/*
 * 统计一个用户下object的数量和大小
 */
public class UserObjectScanTool implements Program {

    static {
        // Static initializers run in textual order, so this property is set before the log field
        // below is created.
        System.setProperty("log4j.log.app", "UserObjectScanTool");
    }

    /**
     * Used by every ObjectScannerTask but assigned only in the constructor, so an instance must
     * exist before any scanning task runs.
     */
    private static HConnection connection = null;
    private static final Log log = LogFactory.getLog(UserObjectScanTool.class);
    private static final byte[] TABLE_NAME = Bytes.toBytes("oos-objects");
    private static final byte[] FAMILY_NAME = Bytes.toBytes("attributes");
    private static final byte[] COLUMN_NAME = Bytes.toBytes("values");
    private static final MetaClient metaClient = MetaClient.getInstance();
    private static final int MAX_SCANNER_THREAD = 64;
    private static final int DEFAULT_SCANNER_THREAD = 16;
    private static final int MAX_OBJECT_GETTER_THREAD = 64;
    private static final int DEFAULT_OBJECT_GETTER_THREAD = 16;
    /**
     * 1 reads only the newest version of each row; any other value reads every stored version, and
     * each version is then counted as a separate object. exec sets it before any worker is
     * submitted.
     */
    private static int FAST_MODE = 1;

    // 预留10条线程池用来做桶的分组
    private static final ThreadPoolExecutor GENERATE_GROUP_THREAD_POOL = new ThreadPoolExecutor(10, 10, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                // Gives the pool's threads the suffixes 0, 1, 2 and so on, in creation order.
                final AtomicInteger i = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "GENERATE_GROUP_THREAD_" + i.getAndIncrement());
                }
            });

    // 桶下的ObjectName分组扫描，预留64线程池
    private static final ThreadPoolExecutor SCANNER_THREAD_POOL = new ThreadPoolExecutor(MAX_SCANNER_THREAD, MAX_SCANNER_THREAD,
            1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                final AtomicInteger i = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "SCANNER_THREAD_" + i.getAndIncrement());
                }
            });

    /**
     * Unbounded; filled by the group-generation pool with one task per row range and drained by
     * the scanner loops.
     */
    private static final LinkedBlockingQueue<Task> SCANNER_TASK_QUEUE = new LinkedBlockingQueue<Task>();

    /**
     * Core and maximum size are both 64, but exec submits only as many endless polling loops as
     * requested, capped at 64.
     */
    private static final ThreadPoolExecutor OBJECT_GETTER_THREAD_POOL = new ThreadPoolExecutor(MAX_OBJECT_GETTER_THREAD,
            MAX_OBJECT_GETTER_THREAD, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                final AtomicInteger i = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "OBJECT_GETTER_THREAD_" + i.getAndIncrement());
                }
            });
    // OBJECT_GETTER_TASK_QUEUE的容量：最大堆内存除以平均每个对象大小(按1400字节估算)，再除以每个任务的对象数(100)
    private static final int MAX_TASK_COUNT = (int) (Runtime.getRuntime().maxMemory() / 1400 / 100);
    /**
     * With a 4 GiB maximum heap, 4294967296 / 1400 = 3067833 and then / 100 = 30678 tasks. When
     * the queue is full, put blocks the scanner threads until getter threads take tasks off.
     */
    private static final LinkedBlockingQueue<Task> OBJECT_GETTER_TASK_QUEUE = new LinkedBlockingQueue<>(MAX_TASK_COUNT);
    // key的格式为 [bucketName]/ALL，value中第一个为字节数，第二个为对象个数
    private static final Map<String, List<LongAdder>> USAGE_MAP = new LinkedHashMap<>(1024);
    /**
     * Joins the parts of row keys and result keys; repair also recognizes the header line of the
     * result file by its leading delimiter.
     */
    private static final String KEY_DELIMITER = "/";
    // object row keys are "region/bucketName/objectName"
    private static final String ROW_REGION = MetaRegion.getRegion().getName() + KEY_DELIMITER;
    /**
     * 0 means no owner was given. The value is written into the result file header and is used by
     * repair as the key of the usage record.
     */
    long ownerId = 0;

    /**
     * Entries are created only in initResultCollector, before any worker starts, and afterwards
     * only their LongAdder values change. getOrDefault on a name that was never registered returns
     * a new counter that is not stored, so that name's work is not waited for.
     */
    private static final Map<String, LongAdder> STATUS_MAP = new LinkedHashMap<>(1024);
    private static final LongAdder finishedTaskCount = new LongAdder();
    /**
     * Running mean of task durations in nanoseconds, updated in Task.execute and used only for the
     * time estimate.
     */
    private static final LongAdder avgCostInNanos = new LongAdder();
    /**
     * Holds bucket/objectName keys, so the parts of a multipart object are summed once, even when
     * several records or versions share that name across getter threads.
     */
    private static final Set<String> SET_OF_MULTIPART_OBJECTS = Collections.synchronizedSet(new HashSet<>());
    /**
     * volatile so that the main thread, checking after the wait loop, sees a failure flagged by
     * any worker thread.
     */
    private static volatile boolean countIncomplete = false;

    /**
     * Opens the shared HBase connection; on any failure it logs and exits the process with -1
     * instead of throwing.
     */
    public UserObjectScanTool() {
        try {
            // 打印任务队列容量
            log.info("UserObjectScanTool.constructor() OBJECT_GETTER_TASK_QUEUE max size is : " + MAX_TASK_COUNT);
            connection = HConnectionManager.createConnection(OosHHZConfig.getConfig());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            System.exit(-1);
        }
    }

    /**
     * The worker loops never return and their threads inherit non-daemon status from the main
     * thread, so System.exit(0) is what ends the process after a successful run.
     */
    public static void main(String[] args) {
        try {
            new UserObjectScanTool().exec(args);
        } catch (Exception e) {
            log.error("count/repair has wrong.", e);
            System.exit(-1);
        }
        System.exit(0);
    }

    public String usage() {
        return "-ownerId xxx -operate count/repair -bucketName AAA,BBB,CCC -rowPair start,end -scannerThreads xx -objectGetterThread xx -fastMode 1";
    }

    /**
     * Parses the options, then either runs repair and returns, or runs the counting pipeline and
     * blocks until every registered bucket has no pending work. Any parsing or validation failure
     * is logged and rethrown as InvalidArgument.
     */
    public void exec(String[] args) throws Exception {
        String startRow = null;
        String stopRow = null;
        boolean needGenerateScannerGroup = true;
        List<String> bucketNames = new ArrayList<>();
        int inputObjectGetterThread = 0;
        int inputScannerThreads = 0;
        try {
            GetOpt opt = new GetOpt(
                    "[ownerId]:[operate]:[bucketName]:[rowPair]:[scannerThreads]:[objectGetterThread]:[fastMode]:", args);
            String ownerIdStr = opt.getOpt("ownerId", "");
            String operate = opt.getOpt("operate", "count"); // 默认是count
            String bucketNameStr = opt.getOpt("bucketName", "");
            String rowPair = opt.getOpt("rowPair", "");
            String scannerThreadsStr = opt.getOpt("scannerThreads", "");
            String objectGetterThreadStr = opt.getOpt("objectGetterThread", "");
            String fastModeStr = opt.getOpt("fastMode", "");
            // 0 表示未指定ownerId
            ownerId = NumberUtils.toLong(ownerIdStr, 0);
            // Repair needs an owner. A non-numeric value such as "abc" parses to 0 and is rejected
            // here.
            if (operate.equals("repair") && ownerId == 0) {
                log.info("ownerId:" + ownerIdStr);
                throw new Exception("InvalidArgument");
            }
            // Repair only reads an existing countSizeInfo.txt; no scan is done.
            if (operate.equals("repair")) {
                // 恢复usage_current数据，以ownerId为单位
                log.info("repair start.");
                long t1 = System.currentTimeMillis();
                repairUsageCurrent(ownerIdStr);
                long t2 = System.currentTimeMillis();
                log.info("repair end,spend time:" + (t2 - t1) + " ms.");
                return;
            }
            // Counting needs either an owner whose buckets can be listed or explicit bucket names.
            // When both are given, the named buckets are used.
            if (ownerId == 0 && StringUtils.isBlank(bucketNameStr)) {
                log.error("error args ownerId : " + ownerIdStr + " bucketName : " + bucketNameStr);
                throw new Exception("InvalidArgument");
            }
            // Missing or non-numeric values fall back to defaults; for example "x" gives fast mode
            // 1.
            FAST_MODE = NumberUtils.toInt(fastModeStr, 1);
            // 默认的线程数
            inputScannerThreads = NumberUtils.toInt(scannerThreadsStr, DEFAULT_SCANNER_THREAD);
            inputObjectGetterThread = NumberUtils.toInt(objectGetterThreadStr, DEFAULT_OBJECT_GETTER_THREAD);
            // row区间必须通过桶名指定
            if (StringUtils.isNotEmpty(rowPair)) {
                // rowPair is "start,stop", with stop exclusive. Both must begin with the meta
                // region, the single bucket name and "/". A value without a comma fails here and
                // is reported as InvalidArgument.
                startRow = rowPair.split(",")[0];
                stopRow = rowPair.split(",")[1];
                if (bucketNameStr.contains(",")) {
                    log.error("error args bucketName : " + bucketNameStr);
                    throw new IllegalArgumentException(bucketNameStr);
                }
                // For a region named r and a bucket b, both keys must begin with "r/b/", which
                // keeps every scanned row inside that bucket.
                if (!startRow.startsWith(ROW_REGION + bucketNameStr + KEY_DELIMITER)
                        || !stopRow.startsWith(ROW_REGION + bucketNameStr + KEY_DELIMITER)) {
                    log.error("rowPair : " + startRow + "," + stopRow + " not match bucketName : " + bucketNameStr);
                    throw new Exception("InvalidArgument");
                }
                // 指定rowpair的统计，就不需要生成group了
                needGenerateScannerGroup = false;
            }
            // A blank name list takes every bucket of the owner from metadata. Otherwise the list
            // is split on commas, so "A,B" gives two buckets in that order.
            bucketNames = StringUtils.isBlank(bucketNameStr)
                    ? metaClient.bucketList(ownerId).stream().map(BucketMeta::getName).collect(Collectors.toList())
                    : Lists.newArrayList(bucketNameStr.split(","));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new Exception("InvalidArgument");
        }
        // Must run before any task is built, because Task constructors and getter tasks look up
        // these per-bucket entries.
        initResultCollector(bucketNames);
        // Effectively final copies, so the lambda below can capture them.
        boolean finalNeedGenerateScannerGroup = needGenerateScannerGroup;
        String finalStartRow = startRow;
        String finalStopRow = stopRow;
        for (String b : bucketNames) {
            // 注册桶, before the task runs, so the wait loop below cannot find all counters at 0
            // while the groups are still to be generated
            STATUS_MAP.getOrDefault(b, new LongAdder()).increment();
            // 生成每个桶内的row group
            GENERATE_GROUP_THREAD_POOL.submit(() -> {
                try {
                    List<Pair<byte[], byte[]>> group;
                    if (finalNeedGenerateScannerGroup) {
                        group = generateScannerGroup(b);
                    } else {
                        group = Collections.singletonList(
                                new Pair<>(Bytes.toBytes(finalStartRow), Bytes.toBytes(finalStopRow)));
                    }
                    for (Pair<byte[], byte[]> pair : group) {
                        ObjectScannerTask task = new ObjectScannerTask(b, pair);
                        SCANNER_TASK_QUEUE.add(task);
                    }
                } finally {
                    // 取消注册
                    STATUS_MAP.getOrDefault(b, new LongAdder()).decrement();
                }
            });
        }
        // 入参最大scanners为64，默认是16

        final int scannerThreads = Math.min(inputScannerThreads, MAX_SCANNER_THREAD);
        // A value of 0 or less starts no scanner loop, so queued ranges are never run and the wait
        // loop below does not end.
        for (int i = 0; i < scannerThreads; i++) {
            SCANNER_THREAD_POOL.submit(() -> {
                try {
                    while (true) {
                        // The five-minute timeout only decides how often an idle thread logs. The
                        // loop leaves only on interruption.
                        Task task = SCANNER_TASK_QUEUE.poll(5, TimeUnit.MINUTES);
                        if (task == null) {
                            log.info("SCANNER_TASK_QUEUE has no task now! waiting for new task! thread name : "
                                    + Thread.currentThread().getName());
                            continue;
                        }
                        try {
                            task.execute();
                        } catch (RuntimeException e) {
                            countIncomplete = true;
                            log.error("SCANNER_THREAD_POOL task error!", e);
                        }
                    }
                } catch (InterruptedException e) {
                    log.error("SCANNER_THREAD_POOL InterruptedException error!", e);
                }
            });
        }

        // 入参最大object getter 为64 默认是16

        final int objectGetterThreads = Math.min(inputObjectGetterThread, MAX_OBJECT_GETTER_THREAD);
        for (int i = 0; i < objectGetterThreads; i++) {
            OBJECT_GETTER_THREAD_POOL.submit(() -> {
                try {
                    while (true) {
                        // Same loop shape as the scanner workers, draining the bounded batch
                        // queue.
                        Task task = OBJECT_GETTER_TASK_QUEUE.poll(5, TimeUnit.MINUTES);
                        if (task == null) {
                            log.info("OBJECT_GETTER_TASK_QUEUE has no task now! waiting for new task! thread name : "
                                    + Thread.currentThread().getName());
                            continue;
                        }
                        try {
                            task.execute();
                        } catch (RuntimeException e) {
                            countIncomplete = true;
                            log.error("OBJECT_GETTER_THREAD_POOL task error!", e);
                        }
                    }
                } catch (InterruptedException e) {
                    log.error("OBJECT_GETTER_THREAD_POOL InterruptedException error!", e);
                }
            });
        }
        // A bucket's counter stays above zero while its groups are generated, its ranges scanned
        // or its batches counted, because each stage builds the next stage's tasks before its own
        // counter drops. Progress is logged once a minute.
        while (STATUS_MAP.values().stream().anyMatch(l -> l.longValue() > 0)) {
            printProcessInfo();
            TimeUnit.MINUTES.sleep(1);
        }
        // Partial counts are never written, so an existing countSizeInfo.txt is not overwritten by
        // an incomplete run.
        if (countIncomplete) {
            throw new Exception("count incomplete, see error log");
        }
        // Relative path in the working directory; repair reads the same path.
        try (BufferedWriter countSizeWriter = new BufferedWriter(new FileWriter("countSizeInfo.txt"))) {
            printResult(countSizeWriter);
        }
    }

    /**
     * Checks the header of countSizeInfo.txt against today's date and the given owner, takes the
     * userTotalSize value, and stores it as both totalSize and peakSize of the owner's usage
     * record. A header mismatch throws before anything is written.
     */
    private void repairUsageCurrent(String ownerIdStr) throws Exception {
        long ownerPeakSize = 0L;
        try (BufferedReader reader = new BufferedReader(new FileReader("countSizeInfo.txt"))) {
            String usageInfo = "";
            while ((usageInfo = reader.readLine()) != null) {
                // printResult writes the header as delimiter, date, delimiter, ownerId, so
                // splitting on "/" gives an empty first element, then the date, then the id. The
                // id is compared as text, so "007" does not match the written "7".
                if (usageInfo.startsWith(KEY_DELIMITER)) {
                    String timeCal = TimeUtils.toYYYY_MM_dd(new Date());// 计算当天日期
                    String[] checkInfo = usageInfo.split(KEY_DELIMITER);// 分割比较信息
                    String timeInTxt = checkInfo[1];// 获得日期
                    String idInTxt = checkInfo[2];// 获得id
                    // 输出文件中记录了统计日期以及id，两者与当天日期和ownerId一致后再做数据修改
                    if (timeCal.equals(timeInTxt) && ownerIdStr.equals(idInTxt)) {
                        continue;
                    } else {
                        log.info("timeCal:" + timeCal + " timeInTxt:" + timeInTxt + " idInTxt:" + idInTxt + " ownerIdStr:"
                                + ownerIdStr);
                        System.out.println("attention. check your ownerId and date");
                        throw new Exception("check your ownerId and date");
                    }
                }
                // For "userTotalSize:123 totalObjectCount:4", splitting on a space and then on a
                // colon yields 123. Without such a line the size stays 0 and 0 is written.
                if (usageInfo.startsWith("userTotalSize:")) {
                    ownerPeakSize = Long.parseLong(usageInfo.split(" ")[0].split(":")[1]);
                }
            }
        }
        UsageCurrentMeta usageCurrent = new UsageCurrentMeta(ownerId);
        metaClient.usageCurrentSelect(usageCurrent);
        // The old sizes are logged before both are replaced by the counted total.
        log.info("old totalSize is : " + usageCurrent.totalSize + " old peakSize is:" + usageCurrent.peakSize);
        usageCurrent.totalSize = ownerPeakSize;
        usageCurrent.peakSize = ownerPeakSize;
        metaClient.usageCurrentInsert(usageCurrent);
        log.info("end repairUsageCurrent: " + ownerId + " new totalSize and peakSize is :" + ownerPeakSize);
    }

    /**
     * Registers one result entry and one status counter per bucket. For example, bucket "photos"
     * gets the key "photos/ALL". put replaces the entries of a repeated name.
     */
    private void initResultCollector(List<String> bucketNames) {
        // 注册，防止出现脏数据
        // 第一个LongAdder字节数，第二个LongAdder对象个数
        for (String bucketName : bucketNames) {
            USAGE_MAP.put(StringUtils.join(new String[] { bucketName, "ALL" }, KEY_DELIMITER),
                    Lists.newArrayList(new LongAdder(), new LongAdder()));
            STATUS_MAP.put(bucketName, new LongAdder());
        }
        log.info("UserObjectScanTool.initResultCollector init result collector size : " + USAGE_MAP.size());
    }

    /**
     * Writes the header, then one line per bucket that has a nonzero size or count, then the total
     * line. For two buckets with 10 and 5 bytes and 2 and 1 objects, that is "userTotalSize:15
     * totalObjectCount:3".
     */
    private void printResult(BufferedWriter countSizeWriter) throws IOException {
        long total = 0;
        long totalCount = 0;
        String userAndDatemessage = KEY_DELIMITER + TimeUtils.toYYYY_MM_dd(new Date()) + KEY_DELIMITER + ownerId;
        writeInfo(countSizeWriter, userAndDatemessage);
        for (Map.Entry<String, List<LongAdder>> entry : USAGE_MAP.entrySet()) {
            if ((entry.getValue().get(0).longValue() == 0 && entry.getValue().get(1).longValue() == 0)) {
                continue;
            }
            String message = "key " + entry.getKey() +
                    " size:" + entry.getValue().get(0).longValue() + " objectCount:" + entry.getValue().get(1).longValue();
            writeInfo(countSizeWriter, message);

            // 最后的value为 ALL 时才添加统计数
            if (entry.getKey().endsWith("/ALL")) {
                total += entry.getValue().get(0).longValue();
                totalCount += entry.getValue().get(1).longValue();
            }
        }
        String totalSizeMesage = "userTotalSize:" + total + " totalObjectCount:" + totalCount;
        writeInfo(countSizeWriter, totalSizeMesage);
    }

    /**
     * Flushes after each line, so lines written before a failure stay in the file; a write error
     * is logged and rethrown.
     */
    private void writeInfo(BufferedWriter writer, String message) throws IOException {
        try {
            log.info(message);
            writer.write(message);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            log.error("writeInfo has error," + e.getMessage() + "," + message, e);
            throw e;
        }
    }

    /**
     * Sums the pending counts over all buckets and estimates the time as if the remaining tasks
     * ran one after another.
     */
    private void printProcessInfo() {
        long totalRemainingTask = 0;
        for (Map.Entry<String, LongAdder> entry : STATUS_MAP.entrySet()) {
            long remainingTasks = entry.getValue().longValue();
            if (remainingTasks <= 0) {
                continue;
            }
            log.info("processInfo key : " + entry.getKey() + " remaining tasks : " + remainingTasks);
            totalRemainingTask += remainingTasks;
        }
        // With an average of 2,000,000,000 ns and 90 tasks, the product is 180,000,000,000 ns,
        // which is 180 s and therefore 3 minutes.
        long minutes = (avgCostInNanos.longValue() * (totalRemainingTask)) / 1000000 / 1000 / 60;
        log.info("processInfo Estimated to take at least " + minutes + " minutes , remain task : " + totalRemainingTask
                + " , ObjectGetterTask QUEUE is " + OBJECT_GETTER_TASK_QUEUE.size() + " , max queue size is : " + MAX_TASK_COUNT);
    }

    /**
     * Finds the first and last existing rows of the bucket and splits that span at HBase region
     * boundaries, one row range per region. Returns an empty list when the bucket has no rows, and
     * also on an I/O error, after flagging the count as incomplete.
     */
    private List<Pair<byte[], byte[]>> generateScannerGroup(String bucketName) {
        List<Pair<byte[], byte[]>> rs = new ArrayList<>();
        byte[] start = Bytes.toBytes(ROW_REGION + bucketName + KEY_DELIMITER);
        // The prefix followed by U+FFFF serves as the upper bound for the reverse search of the
        // bucket's last row.
        byte[] end = Bytes.toBytes(ROW_REGION + bucketName + KEY_DELIMITER + Character.MAX_VALUE);
        // Uses its own table handle built from the configuration instead of the shared connection;
        // try-with-resources closes it.
        try (HTable table = new HTable(OosHHZConfig.getConfig(), TABLE_NAME)) {
            // startkey, endkey 可能不存在，找到真正存在的startrowkey endrowkey
            String firstRow = findFirstStartRow(start, table);
            // 说明此桶中无对象
            if (!firstRow.startsWith(ROW_REGION + bucketName + KEY_DELIMITER)) {
                // The first row found may belong to a later bucket, or be "" when no row follows;
                // neither starts with this bucket's prefix.
                log.info("UserObjectScanTool.generateScannerGroup " + bucketName + KEY_DELIMITER
                        + " does not exist rows in HBase");
                return Collections.emptyList();
            }
            String lastRow = findLastEndRow(end, table);
            // 和第一个row的逻辑相同
            if (!lastRow.startsWith(ROW_REGION + bucketName + KEY_DELIMITER)) {
                log.info("UserObjectScanTool.generateScannerGroup " + bucketName + KEY_DELIMITER
                        + " does not exist rows in HBase");
                return Collections.emptyList();
            }
            // HBase中endRow本身不包含在扫描范围内，修正lastRow使最后一个row也能被扫描到
            lastRow = lastRow.substring(0, lastRow.length() - 1) + Character.MAX_VALUE;
            // For a last row "r/b/abc", the substring step gave "r/b/ab" followed by U+FFFF, which
            // sorts after "r/b/abc", so that row falls before the exclusive stop.
            start = Bytes.toBytes(firstRow);
            end = Bytes.toBytes(lastRow);
            log.info("UserObjectScanTool.generateScannerGroup real startRow : " + firstRow + " endRow : " + lastRow);
            // 获得指定桶范围内的所有region
            List<HRegionLocation> locations = table.getRegionsInRange(start, end);
            // 只需要对比 scan范围与 region本身范围的交集即可
            for (HRegionLocation location : locations) {
                // For the range [r/b/a, r/b/z…) with a region split at r/b/m, the first region
                // yields (r/b/a, r/b/m) and the second yields (r/b/m, r/b/z…).
                byte[] localStart = location.getRegionInfo().getStartKey();
                byte[] localEnd = location.getRegionInfo().getEndKey();
                // A new pair per region, starting from the whole bucket span and then narrowed to
                // the region's bounds.
                Pair<byte[], byte[]> p = new Pair<>(start, end);
                if (Bytes.equals(localStart, HConstants.EMPTY_START_ROW)
                        && Bytes.equals(localEnd, HConstants.EMPTY_END_ROW)) {
                    // 没有分region的情况
                    rs.add(p);
                    // A single region covers the whole table, so the whole span is one range and
                    // no other region can follow.
                    break;
                }
                // 只需要看region的start和end是否缩小了扫描区间
                if (Bytes.compareTo(localStart, start) > 0) {
                    // Raises the start to the region start only when the region begins inside the
                    // span.
                    p.first(localStart);
                }
                // 判断localEnd大还是end大，最后一个region的endkey为空，需单独判断
                // 注意，hbase中endkey是不允许scan到的行
                boolean endKeyIsEndOfTable = Bytes.equals(localEnd, HConstants.EMPTY_END_ROW);
                // The last region's end key is empty and compares lower than any key, so it is
                // excluded explicitly and the span's end is kept.
                if ((Bytes.compareTo(localEnd, end) < 0) && !endKeyIsEndOfTable) {
                    p.second(localEnd);
                }
                rs.add(p);
            }
        } catch (IOException e) {
            // Without any ranges this bucket would look finished, so the flag stops the result
            // file from being written.
            countIncomplete = true;
            log.error("UserObjectScanTool.generateScannerGroup error!! need retry bucket : " + bucketName, e);
            return Collections.emptyList();
        }
        log.info("UserObjectScanTool.generateScannerGroup finished group size : " + rs.size());
        return rs;
    }

    /**
     * Returns the key of the first row at or after start, which may lie in another bucket, or ""
     * if there is none. On error it returns start itself, which still carries the bucket prefix,
     * so the caller goes on using the computed bound.
     */
    private String findFirstStartRow(byte[] start, HTableInterface table) {
        try {
            Scan scan = new Scan();
            scan.setStartRow(start);
            scan.setMaxVersions(1);
            scan.setCaching(1);
            scan.setFilter(new PageFilter(1));
            scan.addColumn(FAMILY_NAME, COLUMN_NAME);
            try (ResultScanner scanForStart = table.getScanner(scan)) {
                Result scanForStartRs = scanForStart.next();
                if (scanForStartRs == null) {
                    return "";
                }
                return Bytes.toString(scanForStartRs.getRow());
            }
        } catch (Exception e) {
            log.error("UserObjectScanTool.findFirstStartRow [start : " + Bytes.toString(start) +
                    "]", e);
            return Bytes.toString(start);
        }
    }

    /**
     * A reversed scan from end returns the last row at or before end, or "" if there is none. On
     * error it returns end, which keeps the bucket prefix.
     */
    private String findLastEndRow(byte[] end, HTableInterface table) {
        try {
            Scan scan = new Scan();
            scan.setStartRow(end);
            scan.setMaxVersions(1);
            scan.setCaching(1);
            // 设置反向scan，为了获得不大于end的最后一个row
            scan.setReversed(true);
            scan.setFilter(new PageFilter(1));
            scan.addColumn(FAMILY_NAME, COLUMN_NAME);
            try (ResultScanner scanForEnd = table.getScanner(scan)) {
                Result scanForEndRs = scanForEnd.next();
                if (scanForEndRs == null) {
                    return "";
                }
                return Bytes.toString(scanForEndRs.getRow());
            }
        } catch (Exception e) {
            log.error("UserObjectScanTool.findLastEndRow [end : " + Bytes.toString(end) +
                    "]", e);
            return Bytes.toString(end);
        }
    }

    /**
     * Scans one row range and turns each attributes:values cell into an ObjectMeta. These are
     * queued in batches of 100 for getter tasks, and the bucket stays pending until the whole
     * range is queued.
     */
    static class ObjectScannerTask extends Task {
        private final Pair<byte[], byte[]> rowRange;

        public ObjectScannerTask(String bucketName, Pair<byte[], byte[]> rowRange) {
            super(bucketName);
            this.rowRange = rowRange;
        }

        @Override
        void doTask() {
            byte[] startRow = rowRange.first();
            byte[] stopRow = rowRange.second();
            log.info("ObjectScannerTask.doTask start from : " + Bytes.toString(startRow) + " to :"
                    + Bytes.toString(stopRow));
            // Tracks the last completed row, so an error message shows how far the scan got.
            String currentRow = Bytes.toString(rowRange.first());
            try (HTableInterface table = connection.getTable(TABLE_NAME)) {
                Scan scan = new Scan();
                scan.setCaching(1000);
                scan.setStartRow(startRow);
                scan.setStopRow(stopRow);
                scan.addColumn(FAMILY_NAME, COLUMN_NAME);
                // Fast mode reads one version per row; otherwise all stored versions are returned
                // as separate cells.
                scan.setMaxVersions(FAST_MODE == 1 ? 1 : Integer.MAX_VALUE);
                // 每个区间只需要scan一次，关闭blockCache
                scan.setCacheBlocks(false);
                try (ResultScanner scanner = table.getScanner(scan)) {
                    List<ObjectMeta> objectMetaList = new ArrayList<>(100);
                    for (Result result : scanner) {
                        // key为 region/bucket_name/objectName 的row
                        String row = Bytes.toString(result.getRow());
                        // 获得当前row中属性cell
                        List<Cell> cellList = result.getColumnCells(FAMILY_NAME, COLUMN_NAME);
                        // 构造ObjectMeta对象
                        for (Cell cell : cellList) {
                            // With all versions read, one row yields several records that share
                            // the same name.
                            ObjectMeta objMeta = new ObjectMeta();
                            // The object name is the row key with its "region/bucket/" prefix removed.
                            // Every row in the range carries that prefix because both ends of each
                            // group do.
                            objMeta.name = row.substring((ROW_REGION + bucketName + KEY_DELIMITER).length());
                            // 这些对象都属于指定桶
                            byte[] value = cell.getValueArray();
                            // getValueArray is the cell's backing array; the offset and length
                            // select this cell's value within it.
                            if (value != null) {
                                objMeta.readFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                                objectMetaList.add(objMeta);
                            }
                            // 每100个对象组成一个task
                            if (objectMetaList.size() >= 100) {
                                // The batch is copied because the list is cleared and reused. put
                                // blocks while the queue is full, which slows the scan.
                                ObjectGetterTask task = new ObjectGetterTask(bucketName, new ArrayList<>(objectMetaList));
                                OBJECT_GETTER_TASK_QUEUE.put(task);
                                objectMetaList.clear();
                            }
                        }
                        // Updated after all cells of the row are handled.
                        currentRow = row;
                    }
                    // 统计最后不足100对象的task
                    if (CollectionUtils.isNotEmpty(objectMetaList)) {
                        // With 250 records, two batches of 100 were queued inside the loop and the
                        // remaining 50 are queued here.
                        ObjectGetterTask task = new ObjectGetterTask(bucketName, new ArrayList<>(objectMetaList));
                        OBJECT_GETTER_TASK_QUEUE.put(task);
                        objectMetaList.clear();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // An interrupted put also ends this range. Batches queued before it are still
                // counted, but the run is flagged incomplete.
                countIncomplete = true;
                log.error("ObjectScannerTask.doTask error at row : " + currentRow + " stopRow : "
                        + Bytes.toString(stopRow), e);
            }
            log.info("ObjectScannerTask.doTask finished from : " + Bytes.toString(startRow) + " to :"
                    + Bytes.toString(stopRow));
        }

    }

    /**
     * Adds one batch of records to the bucket's totals. Every record increments the count, while
     * sizes come from the record or, for multipart objects, from their upload parts.
     */
    static class ObjectGetterTask extends Task {
        private final List<ObjectMeta> objectMetas;

        public ObjectGetterTask(String bucketName, List<ObjectMeta> objectMetas) {
            super(bucketName);
            this.objectMetas = objectMetas;
        }

        @Override
        void doTask() {
            // Used only in log messages; it lacks the region prefix of the real row keys.
            String rowPrefix = bucketName + KEY_DELIMITER;
            String currentRow = rowPrefix + objectMetas.get(0).name;
            // The batch is never empty, because scanner tasks only queue non-empty lists, so
            // get(0) and the last index are valid.
            String stopRow = rowPrefix + objectMetas.get(objectMetas.size() - 1).name;
            log.info("ObjectGetterTask.doTask start from : " + currentRow + " to :" + stopRow);
            try {
                // The count is incremented for every record before the size checks, so a repeated
                // multipart record adds to the count but not to the size.
                for (ObjectMeta object : objectMetas) {
                    // 对整体的对象数的增加
                    USAGE_MAP.get(StringUtils.join(new String[] { bucketName, "ALL" }, KEY_DELIMITER)).get(1).increment();
                    currentRow = rowPrefix + object.name;
                    long wholeSize = 0L;
                    // A non-blank storage id means the record's own size is used; otherwise it is
                    // treated as a multipart object.
                    if (object.ostorId != null && object.ostorId.trim().length() != 0) {
                        wholeSize = object.size;
                    } else {
                        // 对于多部件上传，需要计算多部件上传的size
                        // 同一个多部件对象只统计一次
                        if (!SET_OF_MULTIPART_OBJECTS.add(bucketName + KEY_DELIMITER + object.name)) {
                            // 这里需要注意，加到set中并不代表统计完size
                            continue;
                        }
                        // Sums the parts of every initial upload of this name. For example,
                        // uploads with parts of 5 and 3 bytes plus another with 4 bytes give 12.
                        InitialUploadMeta initialUpload = new InitialUploadMeta(bucketName, object.name, null);
                        List<InitialUploadMeta> initialUploads = metaClient.initialSelectAllByObjectId(initialUpload);
                        for (InitialUploadMeta initial : initialUploads) {
                            UploadMeta upload = new UploadMeta(initial.uploadId, true);
                            long size = 0;
                            List<UploadMeta> uploads = metaClient.uploadSelectByUploadId(upload);
                            for (UploadMeta u : uploads) {
                                size += u.size;
                            }
                            wholeSize += size;
                        }
                    }
                    // 对整体的size的增加
                    USAGE_MAP.get(StringUtils.join(new String[] { bucketName, "ALL" }, KEY_DELIMITER)).get(0).add(wholeSize);
                }
            } catch (IOException e) {
                // A metadata error stops the rest of this batch; objects already added stay
                // counted, and the run is flagged incomplete.
                countIncomplete = true;
                log.error("ObjectGetterTask.doTask error!! stopped at : " + currentRow + " the group end row is : "
                        + stopRow, e);
            }
            log.info("ObjectGetterTask.doTask finished from : " + rowPrefix + objectMetas.get(0).name + " to :"
                    + stopRow);
        }
    }

    /**
     * Base for both task kinds. The constructor adds one pending unit to the bucket, and execute
     * removes it after doTask, so queued but unrun tasks keep the bucket pending.
     */
    static abstract class Task {
        protected final String bucketName;

        public Task(String bucketName) {
            this.bucketName = bucketName;
            // 任务个数累加
            STATUS_MAP.getOrDefault(bucketName, new LongAdder()).increment();
        }

        /**
         * Implementations catch their own checked failures and set countIncomplete.
         */
        abstract void doTask();

        /**
         * Times doTask, folds the time into the running mean and releases the pending unit, even
         * when doTask throws.
         */
        protected final void execute() {
            long start = System.nanoTime();
            try {
                doTask();
            } finally {
                long cost = System.nanoTime() - start;
                finishedTaskCount.increment();
                long finishedCount = finishedTaskCount.longValue();
                // avg += (cost − avg) / n. With a first task of 1000 ns, avg becomes 1000. A
                // second task of 3000 ns adds (3000 − 1000) / 2 = 1000, giving 2000.
                avgCostInNanos.add((cost - avgCostInNanos.longValue()) / finishedCount);
                // 任务个数递减
                STATUS_MAP.getOrDefault(bucketName, new LongAdder()).decrement();
            }
        }
    }
}
