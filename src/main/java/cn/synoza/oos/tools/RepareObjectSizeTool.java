/*
 * Rebuilds an owner's daily storage usage from object metadata and writes it back to the usage and
 * billing records, in two separate runs. The count operation lists the objects of one named bucket
 * or of all the owner's buckets, sums their sizes per last-modified day on worker threads, turns
 * the daily sums into running totals and saves them to a file as "day:bytes" lines. The repair
 * operation reads such a file into the same sorted map, then writes today's total into the
 * current-usage record and each earlier day's total into the usage history and order tables. The
 * map totalSize is the state shared by every step.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.metadata.UsageCurrentMeta;
import cn.synoza.oos.server.db.dbpay.DBPay;
import cn.synoza.oos.server.db.dbpay.DbOrder;
import cn.synoza.oos.server.db.dbpay.DbUsageHistory;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepareObjectSizeTool implements Program {
    static {
        // Static initializers run in textual order, so this property is already set when the
        // logger field below is created.
        System.setProperty("log4j.log.app", "tools");
    }
    private static Log log = LogFactory.getLog(RepareObjectSizeTool.class);
    private static final DateFormat timeFormatter = new SimpleDateFormat(
            "yyyy-MM-dd");

    /**
     * Created only by the count operation; repair never uses it.
     */
    BlockingExecutor executor = null;
    private static MetaClient metaClient = MetaClient.getInstance();
    /**
     * Keys are yyyy-MM-dd day strings, so the TreeMap's string order is also day order, which the
     * running-total loop and the early returns in the repair methods rely on. Worker threads
     * update it under its own lock.
     */
    Map<String,Long> totalSize = new TreeMap<String,Long>();
    /**
     * Set by any worker whose object count throws; read by the main thread only after the executor
     * has terminated.
     */
    volatile boolean countFailed = false;

    /**
     * The exit status is -1 when exec throws and 0 otherwise.
     */
    public static void main(String[] args) {
        try {
            new RepareObjectSizeTool().exec(args);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            System.exit(-1);
        }
        System.exit(0);
    }

    @Override
    public String usage() {
        return "bin/oos 100m repareObjectSizeTool \n" +
                "-op count|repair -ownerName xx -file xx [-bucket xx] [threadNum] \n";
    }

    @Override
    public void exec(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(this.usage());
            return;
        }
        GetOpt opt = new GetOpt("[op]:[ownerName]:[file]:[bucket]:[threadNum]:", args);
        String op = opt.getOpt("op");
        String ownerStr = opt.getOpt("ownerName");
        if (ownerStr == null){
            throw new IllegalArgumentException("ownerName is null.");
        }
        OwnerMeta ownerMeta = new OwnerMeta(ownerStr);
        // An unknown owner ends the run without error and without touching the file.
        if(!metaClient.ownerSelect(ownerMeta)){
            log.info("owner not found.");
            return;
        }
        long ownerId = ownerMeta.getId();

        String filePath = opt.getOpt("file");
        if(filePath ==null || filePath.isEmpty() ){
            throw new IllegalArgumentException("file is null.");
        }
        File file = new File(filePath);
        String bucket = opt.getOpt("bucket");

        // A missing or non-positive threadNum falls back to 3000 before it is passed to the
        // executor.
        int threadNum = opt.getInt("threadNum", 3000);
        if ( threadNum <= 0)
        	threadNum = 3000;
        if (op.equals("count")){
            executor = new BlockingExecutor(1, threadNum, 10000, 5000,
                    "RepareObjectSizeTool");
            // The output file is opened, and so truncated, before counting starts; a failed count
            // leaves it empty.
            try (FileOutputStream output = new FileOutputStream(file);){
                count(ownerId, bucket);
                StringBuilder sb = new StringBuilder();
                // Each line is "day:running total", the format the repair branch parses back.
                for(String key: totalSize.keySet()) {
                    sb.append(key).append(":").append(totalSize.get(key)).append(System.lineSeparator());
                }
                output.write(sb.toString().getBytes());
            }
            log.info("count success: file = " + file.getPath());
        } else if(op.equals("repair")){
            try(BufferedReader reader = new BufferedReader(new FileReader(file))){
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines that do not split into exactly two parts on ":" are skipped; a
                    // non-numeric second part makes parseLong throw, which stops the run before
                    // any record is written.
                    String[] values = line.split(":");
                    if(values.length != 2){
                        continue;
                    }
                    totalSize.put(values[0],Long.parseLong(values[1]));
                }
            }
            // Each repair step reads the whole map; an exception in one stops the steps after it.
            repairUsageCurrent(ownerId);
            repairUsageHistory(ownerId);
            repairOrder(ownerId);
        } else {
            throw new IllegalArgumentException("op is invalid.");
        }
        System.out.println("done");
        return;
    }

    /**
     * Needs the executor built in exec; blocks until every queued task ends and leaves running
     * totals, not daily sums, in totalSize.
     */
    private void count(long ownerId, String bucketName) throws Exception {
        log.info("begin count: " + ownerId);
        long timeB = System.currentTimeMillis();
        List<BucketMeta> buckets = new ArrayList<>();
        // A named bucket is used as given, without checking it against the owner's bucket list.
        if(StringUtils.isNotBlank(bucketName)){
            buckets.add(new BucketMeta(bucketName));
        } else {
            buckets = metaClient.bucketList(ownerId);
        }

        // count
        for (BucketMeta bucketMeta : buckets) {
            final String bucket = bucketMeta.getName();
            String marker = "";
            // Objects are listed 1000 per page; each next page starts at the marker the previous
            // listing returned, until a listing is not truncated.
            while (true) {
                ObjectListing objects = metaClient.objectList(bucket, null,
                        marker, null, 1000);
                for (S3ObjectSummary o : objects.getObjectSummaries()) {
                    final String objectName = o.getKey();
                    // The day is taken from the listing's last-modified time on the listing
                    // thread, so each task carries only plain strings.
                    final String date = timeFormatter.format(o.getLastModified());
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                countObj(bucket,objectName,date);
                            } catch (Exception e) {
                                countFailed = true;
                                log.error(e.getMessage(), e);
                            }
                        }
                    });
                }
                if (!objects.isTruncated()) {
                    break;
                }
                marker = objects.getNextMarker();
            }
        }
        // every queued object is counted before the totals are made
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.DAYS);
        // An object whose metadata is missing is only logged by countObj, so it does not make the
        // count fail.
        if (countFailed) {
            throw new Exception("count failed for some objects.");
        }
        long timeE = System.currentTimeMillis();
        log.info("count time: " + (timeE - timeB));

        // Turns per-day sums into running totals in day order: daily sums of 100, 50 and 20 become
        // 100, 150 and 170, so each value is the stored total at the end of that day.
        long size = 0;
        for(String key : totalSize.keySet()) {
            size += totalSize.get(key);
            totalSize.put(key,size);
        }
    }
    /**
     * 统计对象大小（无存储的分段上传对象按已上传分片累加），计入该日期的总量
     * @param bucket
     * @param objectName
     * @param date
     * @throws Exception
     */
    private void countObj(String bucket,String objectName,String date) throws Exception {
        // If the object's metadata cannot be found, it adds nothing to any day.
        ObjectMeta objectMeta = new ObjectMeta(objectName, bucket);
        if(!metaClient.objectSelect(objectMeta)){
            log.error("object not found.objectName="+ objectName);
            return;
        }
        long size = 0;
        // An object with a storage id uses its recorded size; otherwise the parts of every initial
        // upload found for the object are summed, at most 10000 parts per upload.
        if(objectMeta.storageId != null && !objectMeta.storageId.isEmpty()){
            size = objectMeta.size;
        } else {
            InitialUploadMeta initialUpload = new InitialUploadMeta(bucket,objectName,null);
            List<InitialUploadMeta> initialUploadMetas = metaClient.initialSelectAllByObjectId(initialUpload);
            for(InitialUploadMeta initialUploadMeta : initialUploadMetas){
                UploadMeta upload = new UploadMeta(initialUploadMeta.uploadId, 0);
                List<UploadMeta> uploads = metaClient.uploadListAllParts(upload, -1, 10000);
                for(UploadMeta part : uploads){
                    size += part.size;
                }
            }
        }
        // Several workers can hit the same day, so reading, adding to and writing back the day's
        // total must happen under the map's lock.
        synchronized (totalSize) {
            if(totalSize.containsKey(date)) {
                size += totalSize.get(date);
            }
            totalSize.put(date,size);
        }
    }

    private void repairUsageCurrent(long ownerId) throws Exception {
        log.info("begin repairUsageCurrent: " + ownerId);

        String CurDate = timeFormatter.format(new Date());
        UsageCurrentMeta usageCurrent = new UsageCurrentMeta(ownerId);
        // Loads the owner's existing current-usage fields; only date, totalSize and peakSize are
        // overwritten below.
        metaClient.usageCurrentSelect(usageCurrent);
        boolean needInsert = false;

        // Only the entry for today's date is used; if there is none, nothing is written.
        for(String key: totalSize.keySet()) {
            if(!CurDate.equals(key)) {
                continue;
            }
            needInsert = true;
            usageCurrent.date = key;
            usageCurrent.totalSize = totalSize.get(key);
            usageCurrent.peakSize = usageCurrent.totalSize;
            break;
        }
        if(needInsert) {
            metaClient.usageCurrentInsert(usageCurrent);
        }
    }

    /**
     * Writes each day before today into the usage history, updating that day's existing row or
     * inserting a new one.
     */
    private void repairUsageHistory(long ownerId) throws Exception {
        log.info("begin repairUsageHistory: " + ownerId);
        String CurDate = timeFormatter.format(new Date());
        DbUsageHistory dbHistory = new DbUsageHistory(ownerId);

        Connection conn = null;
        try {
            conn = DbSource.getConnection();
            // With auto-commit off, each day is committed on its own after its write, so earlier
            // days stay written if a later day fails.
            conn.setAutoCommit(false);
            for(String key: totalSize.keySet()) {
                // Keys are sorted, so once a key reaches today every remaining key does too, and
                // the method ends.
                if(key.compareTo(CurDate) >= 0) {
                    return;
                }
                dbHistory.date = key;
                boolean isExist = dbHistory.selectByDate(conn);
                dbHistory.totalSize = totalSize.get(key);
                dbHistory.peakSize = totalSize.get(key);
                if (isExist)
                    dbHistory.updateRecord(conn);
                else
                    dbHistory.insert(conn);
                conn.commit();
            }

        } finally {
            if (conn != null) {
                // Auto-commit is switched back on before the connection is closed.
                conn.setAutoCommit(true);
                conn.close();
            }
        }

    }

    /**
     * Writes each day before today into the order table: an order with that dateBegin gets its
     * totalSize and peakSize updated, otherwise a new single-day order is inserted.
     */
    private void repairOrder(long ownerId) throws Exception {
        log.info("begin repairOrder: " + ownerId);
        String CurDate = timeFormatter.format(new Date());

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        DBPay dbPay = DBPay.getInstance();
        try {
            conn = DbSource.getConnection();
            for (String key : totalSize.keySet()) {
                if (key.compareTo(CurDate) >= 0) {
                    return;
                }
                st = conn.prepareStatement("SELECT id FROM `"
                        + DbOrder.getTableName() + "` WHERE ownerId=? AND dateBegin=?");
                st.setLong(1, ownerId);
                st.setString(2, key);
                rs = st.executeQuery();
                // Only whether a row exists matters; the selected id is not read.
                boolean exist = rs.next();
                if (exist) {
                    st = conn.prepareStatement("UPDATE `"
                            + DbOrder.getTableName() + "` SET totalSize=?,peakSize=? WHERE ownerId=? AND dateBegin=?");
                    st.setLong(1, totalSize.get(key));
                    st.setLong(2, totalSize.get(key));
                    st.setLong(3, ownerId);
                    st.setString(4, key);
                    st.executeUpdate();
                    continue;
                }
                // A new order covers exactly the key day: dateBegin and dateEnd are the key and
                // date is the following day, with month and year rollover handled by Calendar.
                DbOrder dbOrder = new DbOrder(ownerId);
                java.util.Date keyDate = timeFormatter.parse(key);
                Calendar cal = Calendar.getInstance();
                cal.setTime(keyDate);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                java.util.Date nextDay = cal.getTime();
                dbOrder.date = timeFormatter.format(nextDay);
                dbOrder.dateEnd = key;
                dbOrder.dateBegin = key;
                dbOrder.totalSize = dbOrder.peakSize = totalSize.get(key);
                dbPay.orderInsert(dbOrder);
            }
        } finally {
            // The connection is closed first, then the statement and result set held in st and rs,
            // each in its own finally so one failing close does not skip the others.
            try {
                if (conn != null)
                    conn.close();
            } finally {
                try {
                    if (st != null)
                        st.close();
                } finally {
                    if (rs != null)
                        rs.close();
                }
            }
        }

    }


}
