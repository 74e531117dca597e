/*
 * Copies object metadata rows from the HBase table "oos-objects-lgl5" into the object table, over
 * key ranges read from a JSON file. doTask walks each range page by page through produce, which
 * lists up to 1000 rows that have a values cell, cuts them into batches of 50 and hands each batch
 * to the shared mergeObjPool as a MergeObjects task. Each task writes its batch and looks every
 * object up again through client.objectSelect. It then deletes the cells it just wrote for objects
 * that are not found or whose timestamp differs. Counts go into the static Statistical adders,
 * which a daemon thread logs every 30 seconds. The static connection and maxMergeSpeed are shared
 * by all tasks, and the pool must be built in doTask before any page is produced.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.ObjectMeta;

import org.json.JSONArray;
import org.json.JSONObject;

import common.tuple.Pair;
import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class MergeOosObjectsTableTool {

        static {
            // Static initializers run in text order, so this property is set before the logger
            // below is created.
            System.setProperty("log4j.log.app", "tools");
        }

        private final static Log log = LogFactory.getLog(MergeOosObjectsTableTool.class);
        private static HConnection connection;
        static HBaseClient client;
        private static byte[] familyName1;
        private static byte[] columnName1;
        private static byte[] columnVersion;
        /**
         * Rows per page returned by list; a page of exactly this size makes produce return a next
         * marker instead of null.
         */
        private static final int maxkeys = 1000;
        /**
         * Rows per MergeObjects task.
         */
        private static final int batchSize = 50;
        /**
         * Allowed rows per second for each worker thread, enforced by speedLimit; the MaxSpeed
         * option overrides it.
         */
        private static int maxMergeSpeed = 100;
        /**
         * Built in doTask. Both produce and the retry path in MergeObjects.run submit to it, so it
         * must be set before either runs.
         */
        private static BlockingExecutor mergeObjPool = null;

        static {
            try {
                // The connection is opened once when the class loads and is shared by all tasks;
                // failing here makes class initialization fail, so the tool cannot start.
                connection = HConnectionManager.createConnection(OosHHZConfig.getConfig());
            } catch (IOException e) {
                throw new RuntimeException("Create connection to hbase failed.", e);
            }
            client = HBaseClient.getInstance();
            familyName1 = Bytes.toBytes("attributes");
            columnName1 = Bytes.toBytes("values");
            columnVersion = Bytes.toBytes("mv");
        }

        /**
         * Returns up to maxKeys rows that carry attributes:values, starting at marker. Each scan
         * asks for maxKeys + 1 rows; rows lacking the values column are skipped, and scanning
         * goes on until maxKeys rows are found or the range ends.
         */
        private List<ObjectMeta> list(HTableInterface table, String marker, String stopRow, int maxKeys) throws IOException {
            String prefix = "";
            if (marker == null) {
                // 这样来说，marker等于""就等于prefix
                marker = "";
            }
            // One row more than wanted is asked for per scan, so a full scan result shows that
            // more rows may follow.
            int truncated = maxKeys + 1;
            int i = 0;
            List<ObjectMeta> objMetas = new ArrayList<ObjectMeta>();
            while (true) {
                Result[] results = HBaseUtil.scan(table, Bytes.toBytes(prefix), Bytes.toBytes(marker), Bytes.toBytes(stopRow), familyName1, null, truncated, truncated, 1);
                for (Result result : results) {
                    i++;
                    ObjectMeta objMeta = new ObjectMeta();
                    // Row keys are "region/bucket/name", so "r/b/dir/x" gives bucket "b" and name
                    // "dir/x". A key with fewer parts throws.
                    objMeta.readFieldFromObjectRow(result.getRow());
                    byte[] value = result.getValue(familyName1, columnName1);
                    if (value != null) {
                        objMeta.readFields(value, 0, value.length);
                        value = result.getValue(familyName1, columnVersion);
                        if (value != null) {
                            objMeta.readVersionFields(value, 0, value.length);
                        }
                        objMetas.add(objMeta);
                        // Returns as soon as maxKeys rows are kept, even in the middle of a scan
                        // result; the rest are reached again from the marker that produce builds.
                        if (objMetas.size() == maxKeys) {
                            return objMetas;
                        }
                    }
                }
                // A scan that returned fewer rows than asked for reached stopRow, so what was
                // gathered is final, possibly empty.
                if (results.length < truncated) {
                    return objMetas;
                }
                // Appending a zero byte gives the smallest key greater than the last row, so the
                // next scan starts right after it: "r/b/a" continues from "r/b/a\0".
                marker = Bytes.toString(results[results.length - 1].getRow()) + '\0';
            }
        }

        /**
         * Errors are logged and rethrown, so run() resubmits the whole batch.
         */
        private static void batchInsertObjects(List<ObjectMeta> objMetas) {
            HTableInterface objectTable = null;
            try {
                objectTable = connection.getTable(HBaseObject.getObjectTableName());
                objectTable.setAutoFlush(true, true);
                List<Put> puts = new ArrayList<Put>(objMetas.size());
                for (ObjectMeta objMeta : objMetas) {
                    byte[] row = objMeta.buildRow();
                    Put put = new Put(row);
                    // The cell is written at the object's own timestamp, which lets
                    // batchDeleteObjects later remove exactly this version.
                    put.add(familyName1, columnName1, objMeta.timestamp, objMeta.getValue());
                    // Without version fields no mv cell is written: an empty one is not readable
                    // as version fields when the objects are listed.
                    byte[] versionValue = objMeta.getVersionValue();
                    if (versionValue != null) {
                        put.add(familyName1, columnVersion, objMeta.timestamp, versionValue);
                    }
                    puts.add(put);
                }
                HBaseUtil.put(objectTable, puts);
                objectTable.flushCommits();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            } finally {
                closeTable(objectTable);
            }
        }

        /**
         * As with the insert, exceptions propagate here, so run() resubmits the whole batch.
         */
        private static void batchDeleteObjects(List<ObjectMeta> objMetas) throws Exception {
            HTableInterface objectTable = null;
            try {
                objectTable = connection.getTable(HBaseObject.getObjectTableName());
                objectTable.setAutoFlush(true, true);
                List<Delete> deletes = new ArrayList<Delete>();
                for (ObjectMeta objMeta : objMetas) {
                    Delete delete = new Delete(objMeta.buildRow());
                    // Only the versions at objMeta.timestamp are removed, so cells with other
                    // timestamps in the same row stay.
                    delete.deleteColumn(familyName1, columnName1, objMeta.timestamp);
                    delete.deleteColumn(familyName1, columnVersion, objMeta.timestamp);
                    deletes.add(delete);
                }
                HBaseUtil.delete(objectTable, deletes);
            } finally {
                closeTable(objectTable);
            }
        }

    /**
     * Holds one batch of rows; it is handed to mergeObjPool, which calls run on a pool thread.
     */
    static class MergeObjects extends Thread {
            List<ObjectMeta> objMetas = null;

            public MergeObjects(List<ObjectMeta> objMetas) {
                this.objMetas = objMetas;
            }
            /**
             * Time of the last speedLimit check, kept per pool thread; -1 marks a thread that has
             * not checked yet.
             */
            private static ThreadLocal<Long> lastLimit = new ThreadLocal<Long>() {
                protected Long initialValue(){
                    return new Long(-1);
                }
            };
            @Override
            public void run() {
                try {
                    // The batch is written before any lookup, so the deletes below remove rows
                    // that are already in the table.
                    batchInsertObjects(objMetas);
                    List<ObjectMeta> deleteMetas = new ArrayList<ObjectMeta>();
                    List<ObjectMeta> timestampNotMatchMetas = new ArrayList<ObjectMeta>();
                    for (ObjectMeta meta : objMetas) {

                        try {
                            // Looks up each object by name and bucket. A miss puts it in
                            // deleteMetas, and a hit with another timestamp puts it in
                            // timestampNotMatchMetas.
                            ObjectMeta md5object = new ObjectMeta(meta.name, meta.bucketName);
                            if (!client.objectSelect(md5object)) {
                                deleteMetas.add(meta);
                            } else {
                                if(meta.timestamp != md5object.timestamp){
                                    timestampNotMatchMetas.add(meta);
                                }
                            }
                        } catch (Exception e) {
                            // A failed lookup fails the batch, which is then queued again.
                            log.error(meta.bucketName + "/" + meta.name + " " + e.getMessage(), e);
                            throw e;
                        }
                    }
                    if (deleteMetas.size() > 0 || timestampNotMatchMetas.size() > 0) {
                        List<ObjectMeta> list = new ArrayList<ObjectMeta>();
                        list.addAll(deleteMetas);
                        list.addAll(timestampNotMatchMetas);
                        // Both groups are removed in one call, each row by its own timestamp.
                        MergeOosObjectsTableTool.batchDeleteObjects(list);
                        Statistical.deletedNum.add(deleteMetas.size());
                        Statistical.updateNum.add(timestampNotMatchMetas.size());
                    }
                    // Rows that were kept count as inserts: a batch of 50 with 3 misses and 2
                    // timestamp mismatches adds 45 here, 3 to deletedNum and 2 to updateNum.
                    Statistical.insertNum.add(objMetas.size() - deleteMetas.size() - timestampNotMatchMetas.size());
                    Statistical.totalNum.add(objMetas.size());
                    speedLimit(objMetas.size());

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // The same list is queued again as a new task, so the insert, lookups and
                    // deletes all run again; counters are only added once a pass gets past its
                    // deletes.
                    mergeObjPool.execute(new MergeObjects(objMetas));
                }
            }
            /**
             * Throttles a pool thread to about maxMergeSpeed rows per second, measured in whole
             * seconds since its last check. With maxMergeSpeed 10, 50 rows and 2 seconds elapsed,
             * 50 / 2 = 25 exceeds 10, so the thread sleeps 50 / 10 - 2 = 3 seconds.
             */
            private static void speedLimit(int num) {
                Long lastTime = lastLimit.get();
                // The first call on a thread only records the time.
                if (-1 == lastTime) {
                    lastLimit.set(System.currentTimeMillis());
                    return;
                }
                long now = System.currentTimeMillis();
                long intervalTime = (now - lastTime.longValue()) / 1000L;
                // If less than one second has passed, nothing is done and lastLimit is kept, so
                // elapsed time keeps adding up until a later call.
                if (intervalTime <= 0L) {
                    return;
                }
                if (num / intervalTime > maxMergeSpeed) {
                    try {
                        // Because num / intervalTime exceeds maxMergeSpeed, num / maxMergeSpeed is
                        // at least intervalTime, so the sleep is never negative, though it can be
                        // zero.
                        long time = num / maxMergeSpeed - intervalTime ;
                        Thread.sleep(time * 1000L);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
                lastLimit.set(System.currentTimeMillis());
            }
        }

        /**
         * Scans one page from startKey and submits it as batches. For example, 120 rows give
         * ceil(2.4) = 3 batches, the last covering rows 100 to 119. Returns the key just after the
         * last row as the next marker, since a page starts at its marker. Returns null when the page is shorter than maxkeys, and doTask then
         * treats the range as finished. On any error it returns startKey so the page is scanned again.
         */
        private String produce(String startKey, String stopKey) {
            HTableInterface objectTable = null;
            try {
                // The source table name is fixed here; list reads from it, while
                // batchInsertObjects writes to HBaseObject.getObjectTableName().
                objectTable = connection.getTable("oos-objects-lgl5");
                List<ObjectMeta> list = list(objectTable, startKey, stopKey, maxkeys);
                int count = (int) Math.ceil(list.size() / (double) batchSize);
                for (int i = 0; i < count; i++) {
                    final int endindex = (i + 1) * batchSize > list.size() ? list.size() : (i + 1) * batchSize;
                    // Each batch is a subList view over the page list, which is not changed
                    // afterwards, so all batches share its backing storage.
                    List<ObjectMeta> sublist = list.subList(i * batchSize, endindex);
                    MergeObjects mergeObject = new MergeObjects(sublist);
                    mergeObjPool.execute(mergeObject);
                }
                // A short page means list reached stopKey; an empty page also returns null.
                if (list.size() < maxkeys) {
                    return null;
                }

                ObjectMeta lastMeta = list.get(list.size() - 1);
                // Uses the same zero-byte step as list, so the next page begins just after the
                // last kept row.
                return Bytes.toString(lastMeta.buildRow()) + '\0';
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                closeTable(objectTable);
            }
            // Reached only after an exception. Returning startKey makes doTask scan the same page
            // again, and any batches submitted before the failure are submitted a second time.
            return startKey;
        }
        /**
         * Close failures are only logged, so they never replace the caller's result or exception.
         */
        private static void closeTable(HTableInterface objectTable) {
            try {
                if (objectTable != null)
                    objectTable.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        public void doTask(String[] args) {

            // Takes four named options. MaxSpeed is optional; the thread counts are parsed as
            // integers, and an unparsable value throws.
            GetOpt opt = new GetOpt("[filePath]:[CoreThread]:[MaxThread]:[MaxSpeed]:", args);
            String filePath = opt.getOpt("filePath");
            int coreThread = Integer.parseInt(opt.getOpt("CoreThread"));
            int maxThread = Integer.parseInt(opt.getOpt("MaxThread"));
            if(null != opt.getOpt("MaxSpeed")){
                maxMergeSpeed = Integer.parseInt(opt.getOpt("MaxSpeed"));
            }
            mergeObjPool = new BlockingExecutor(coreThread, maxThread, 10000, 3000L, "mergeObjPool");
            log.info("\u914d\u7f6e\u6587\u4ef6\u5730\u5740filePath\uff1a" + filePath);
            List<Pair<String, String>> list = getKeyRange(filePath);

            for (Pair<String, String> pair : list) {
                String startkey = pair.first();
                String endKey = pair.second();
                log.info("\u672c\u5c0f\u8282\u4efb\u52a1\u4e3a : startkey " + startkey + " -- endKey: " + endKey);
                // Appending the highest char makes the stop key sort after keys that begin with
                // endKey, so a range whose endKey is "r/b" also covers "r/b/x".
                endKey = endKey + Character.MAX_VALUE;
                while (true) {
                    // The result is a next marker, null when the range is done, or the same
                    // startKey after an error, in which case the same page is read again.
                    String nextMarker = produce(startkey, endKey);
                    if (null != nextMarker) {
                        log.info(Thread.currentThread().getName() + " nextMarker is : " + nextMarker);
                        startkey = nextMarker;
                    }
                    if (null == nextMarker) {
                        log.info("\u672c\u5c0f\u8282\u4efb\u52a1\u5b8c\u6210\uff1astartkey " + pair.first() + " -- endKey: " + pair.second());
                        break;
                    }
                    // Back-pressure: production pauses while more than 20 tasks are queued,
                    // checking every 500 ms.
                    while (mergeObjPool.getQueue().size() > 20) {
                        try {
                            Long sleep = Long.valueOf(500);
                            log.warn("busy task, sleep " + sleep);
                            Thread.sleep(sleep.longValue());
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }
            // After all ranges are produced, this polls every 5 seconds until no task is running,
            // then logs the final counts.
            while (mergeObjPool.getActiveCount() != 0) {
                try {
                    Thread.sleep(5000L);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            log.info("mession complete and quit : " + Statistical.toStr());
        }

        /**
         * Expects a JSON array of objects, each with string fields startKey and endKey, returned
         * in file order. Any read or parse error is logged and exits the JVM with status 0, so the
         * final null is not returned after a failure.
         */
        private List<Pair<String, String>> getKeyRange(String filePath) {
            try {
                File file = new File(filePath);
                String config;
                try (FileInputStream fis = new FileInputStream(file)) {
                    config = IOUtils.toString(fis);
                }
                JSONArray json = new JSONArray(config);
                List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jt = json.getJSONObject(i);
                  Pair<String, String> pair = new Pair<String, String>(jt.getString("startKey"), jt.getString("endKey"));
                    list.add(pair);
                }
                return list;
            } catch (Exception e) {
                log.fatal("read config error ,system exit ", e);
                System.exit(0);
            }

            return null;
        }

        public static void main(String[] args) {
            MergeOosObjectsTableTool tool = new MergeOosObjectsTableTool();

            // StdOut is an inner class and needs the tool instance; as a daemon it does not keep
            // the JVM alive once doTask returns.
            StdOut so = tool.new StdOut(); //标准输出printlog
            so.setDaemon(true);
            so.start();

            tool.doTask(args);

        }

        public class StdOut extends Thread {

            public StdOut() {

            }

            public void run() {
                while (true) {
                    try {
                        log.info(Statistical.toStr());
                        // Logs the current counts every 30 seconds until the JVM exits; an
                        // exception is logged and the loop goes on.
                        Thread.sleep(30 * 1000);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Counters shared by all pool threads; LongAdder lets them add concurrently without
         * locking.
         */
        private static class Statistical {
            public static LongAdder totalNum = new LongAdder();
            public static LongAdder deletedNum = new LongAdder();
            public static LongAdder insertNum = new LongAdder();
            public static LongAdder updateNum = new LongAdder();

            public static String toStr() {
                StringBuilder sb = new StringBuilder();
                sb.append("totalNum:").append(totalNum.sum()).append(" ");
                // deletedNum is printed under the label repeatedNum.
                sb.append("repeatedNum:").append(deletedNum.sum()).append(" ");
                sb.append("insertNum:").append(insertNum.sum()).append(" ");
                sb.append("updateNum:").append(updateNum.sum());
                return sb.toString();
            }
        }


    }
