/*
 * Collects new access times of objects from bucket log records and writes them to metadata in
 * batches of 500 through the global MetaClient. processLogLine filters records and stores one
 * pending entry per object row and metadata timestamp; updateAtime swaps out all pending entries
 * under a write lock and writes them either inline or on a bounded async pool. A flush happens
 * when more than 10000 entries are pending, every five minutes on a scheduler, and once more from
 * a shutdown hook. The single instance is created lazily through a holder class.
 */
package cn.synoza.oos.server.log;

import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.server.conf.LogConfig;

import common.tuple.Triple;
import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectAtimeProcessor {

    private static final Log LOG = LogFactory.getLog(ObjectAtimeProcessor.class);

    private static final String DELIMITER = ",";

    /**
     * Key is row + "," + metadata timestamp, value is the new access time; a repeated key
     * overwrites, so the last record processed wins.
     */
    private final Map<String, Long> OBJECT_WAITING_UPDATE = new ConcurrentHashMap<>(10000);

    /**
     * Puts take the shared read lock so they run concurrently, while the snapshot-and-clear takes
     * the write lock so no put lands between copy and clear and gets lost.
     */
    private final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    private final ScheduledThreadPoolExecutor SCHEDULE_THREAD_POOL;

    private final BlockingExecutor ASYNC_UPDATE_ATIME_THREAD_POOL = new BlockingExecutor(
            LogConfig.getProcessCoreSize() * 2,
            LogConfig.getProcessCoreSize() * 2,
            0,
            TimeUnit.MINUTES.toMillis(1),
            "async-atime-updater-");

    private static final int SHUTDOWN_TIMEOUT = 30;

    private static final TimeUnit SHUTDOWN_TIMEUNIT = TimeUnit.SECONDS;

    public void processLogLine(BucketLog bucketLog) {

        // Only 2xx statuses with a positive metadata timestamp are considered: 204 / 100 = 2
        // passes, 404 / 100 = 4 does not.
        if (bucketLog.status/100 != 2 || bucketLog.objectMetaTimestamp <= 0) {
            return;
        }

        if (StringUtils.isNotBlank(bucketLog.originRequestId) && !bucketLog.originRequestId.equals("-")) {//非主请求跳过
            return;
        }

        long objectLastAccessTime = bucketLog.objectLastAccessTime;
        // Midnight of today's date in the server's default time zone. Together with the check
        // below, each object is updated at most once per such day.
        long todayStartTimestamp = LocalDateTime.of(LocalDate.now(), LocalTime.MIN).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        if (objectLastAccessTime > todayStartTimestamp) {//当天已经更新过跳过
            return;
        }

        String metaRegion = bucketLog.metaRegion;
        String bucket = bucketLog.bucketName;
        String objectName = bucketLog.objectName;
        // The row is the meta region, a slash, then the MD5 of bucket/object.
        String objectMD5Row = metaRegion + "/" + MD5Hash.digest(bucket + "/" + objectName);
        long objectMetaTimestamp = bucketLog.objectMetaTimestamp;
        long newAccessTime = bucketLog.startTime;

        LOCK.readLock().lock();
        try {
            OBJECT_WAITING_UPDATE.put(objectMD5Row + DELIMITER + objectMetaTimestamp, newAccessTime);
            LOG.info("object access time waiting update size : " + OBJECT_WAITING_UPDATE.size());
        } finally {
            LOCK.readLock().unlock();
        }

        // Checked outside the lock, so more than one caller may trigger an async flush; a later
        // one finds fewer or no entries.
        if (OBJECT_WAITING_UPDATE.size() > 10000) {
            updateAtime(false);
        }
    }

    public void updateAtime(boolean sync) {
        // Returns early on an empty map so scheduled runs with nothing pending do no work.
        if (OBJECT_WAITING_UPDATE.isEmpty()) {
            LOG.info("object access time waiting update map is empty.");
            return;
        }

        final Map<String, Long> waitingMap;
        LOCK.writeLock().lock();
        try {
            waitingMap = new HashMap<>(OBJECT_WAITING_UPDATE);
            OBJECT_WAITING_UPDATE.clear();
        } finally {
            LOCK.writeLock().unlock();
        }

        if (!sync) {
            // Async mode hands the snapshot to the blocking pool; sync mode writes on the caller's
            // thread.
            ASYNC_UPDATE_ATIME_THREAD_POOL.submit(() -> batchUpdateObjectAtime(waitingMap));
        } else {
            batchUpdateObjectAtime(waitingMap);
        }
    }

    private void batchUpdateObjectAtime(final Map<String, Long> map) {

        LOG.info("start batch update object access time , size : " + map.size());

        long startTime = System.nanoTime();

        MetaClient client = MetaClient.getGlobalClient();
        List<Triple<String, Long, Long>> objAtimeList = new ArrayList<>(500);

        map.forEach((key, value) -> {
            // Splitting on the delimiter gives the row key and the metadata timestamp back from
            // the map key.
            String[] rowAndTimestamp = StringUtils.split(key, DELIMITER);
            String rowKey = rowAndTimestamp[0];
            long timestamp = Long.parseLong(rowAndTimestamp[1]);
            long accessTime = value;
            Triple<String,Long,Long> t = new Triple<>(rowKey,timestamp,accessTime);
            objAtimeList.add(t);
            // Sends every 500 entries and clears the list whatever the result; an IOException is
            // logged and that batch is not retried.
            if(objAtimeList.size() >= 500){
                try {
                    client.batchUpdateAtime(objAtimeList);
                } catch (IOException e1) {
                    LOG.error("ObjectAtimeProcessor.batchUpdateObjectAtime error!",e1);
                }
                objAtimeList.clear();
            }
        });
        // Sends the remainder smaller than 500 left after the loop.
        if(!objAtimeList.isEmpty()){
            try {
                client.batchUpdateAtime(objAtimeList);
            } catch (IOException e) {
                LOG.error("ObjectAtimeProcessor.batchUpdateObjectAtime error!",e);
            }
        }
        LOG.info("finish batch update object access time , size : " + map.size() + " , cost : " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
    }


    private ObjectAtimeProcessor() {


        SCHEDULE_THREAD_POOL = new ScheduledThreadPoolExecutor(5, new ThreadFactory() {
            private final AtomicInteger i = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "scheduled-atime-updater-" + i.incrementAndGet());
            }
        });

        // First run is immediate, then every five minutes, flushing synchronously on a scheduler
        // thread.
        SCHEDULE_THREAD_POOL.scheduleAtFixedRate(() -> updateAtime(true),0,5, TimeUnit.MINUTES);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {

            boolean rs = false;

            LOG.info("ObjectAtimeProcessor shutting down...");

            // A final synchronous flush before the pools stop writes what is still pending.
            updateAtime(true);

            SCHEDULE_THREAD_POOL.shutdown();
            ASYNC_UPDATE_ATIME_THREAD_POOL.shutdown();

            try {
                // Waits up to 30 seconds for each pool; because of &&, the async pool is not
                // awaited if the scheduler times out.
                rs = SCHEDULE_THREAD_POOL.awaitTermination(SHUTDOWN_TIMEOUT, SHUTDOWN_TIMEUNIT) && ASYNC_UPDATE_ATIME_THREAD_POOL.awaitTermination(SHUTDOWN_TIMEOUT,SHUTDOWN_TIMEUNIT);
            } catch (InterruptedException e) {
                //ignore
            } finally {
                // On timeout or interrupt both pools are forced down with shutdownNow.
                if (!rs) {
                    LOG.info("force shutdown thread pool.");
                    SCHEDULE_THREAD_POOL.shutdownNow();
                    ASYNC_UPDATE_ATIME_THREAD_POOL.shutdownNow();
                }
            }
            LOG.info("ObjectAtimeProcessor shutdown finish.");
        }, "object-atime-processor-shutdown-hook"));
    }

    public static ObjectAtimeProcessor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The instance, its scheduler and shutdown hook are created on the first getInstance call,
     * with class initialisation making that creation thread-safe.
     */
    private static class SingletonHolder {

        private static final ObjectAtimeProcessor INSTANCE = new ObjectAtimeProcessor();
    }
}
