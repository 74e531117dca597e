/*
 * Records customer deletes and overwrites of objects flagged illegal in the metadata store, and
 * blocks access to flagged objects. The public delete and update methods only queue work on one
 * shared background pool, so the caller returns at once; a full queue drops the task with a
 * warning. Each task looks up the object's bucket and loads the object's illegal and history
 * records. It then adds a delete reason and a timestamp, and passes the record to the history,
 * illegal-delete and statistics calls of the metadata client. Errors inside tasks are logged and
 * never reach the caller.
 */
package cn.synoza.oos.server.illegal;

import cn.synoza.common.BaseException;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.IllegalMeta;
import cn.synoza.oos.metadata.IllegalStaticsMeta;
import cn.synoza.oos.metadata.ObjectMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class IllegalService {
    private static final Log log = LogFactory.getLog(IllegalService.class);
    private static final BasicThreadFactory THREAD_FACTORY = new BasicThreadFactory.Builder()
            .namingPattern("illegalServiceThread-").build();
    /**
     * There are 10 core threads, at most 20, and idle extra threads end after 10 seconds. Because
     * the queue holds 100000 tasks, threads beyond the first 10 start only once the queue is full,
     * and any submission after that is rejected.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(10, 20, 10L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(100000), THREAD_FACTORY);
    private static final MetaClient metaClient = MetaClient.getGlobalClient();
    /**
     * Shared by all threads since the class loaded, and read only for the log line in
     * checkObjectValid.
     */
    private static AtomicLong hitCount = new AtomicLong(0);

    public static void objectDelete(ObjectMeta object) {
        // An object without the flag needs no bookkeeping, so nothing is submitted.
        if (object.illegalFlag) {
            try {
                EXECUTOR.submit(() -> {
                    illegalDelete(object, IllegalMeta.DeleteReason.CUSTOMER_DEL);
                });
            } catch (RejectedExecutionException e) {
                // On rejection the task is only logged and not retried.
                log.warn("delete object illegal flag failed. ThreadPool rejected.");
            }
        }
    }

    public static void objectUpdate(ObjectMeta object) {
        if (object.illegalFlag) {
            try {
                EXECUTOR.submit(() -> {
                    illegalDelete(object, IllegalMeta.DeleteReason.CUSTOMER_UPDATE);
                });
            } catch (RejectedExecutionException e) {
                log.warn("update object illegal flag failed. ThreadPool rejected.");
            }
        }
    }

    private static void illegalDelete(ObjectMeta object, IllegalMeta.DeleteReason deleteReason) {
        try {
            BucketMeta bucket = new BucketMeta(object.bucketName);
            // If the bucket is not found, the task returns without writing anything. The bucket
            // that was selected is the one IllegalMeta is built from.
            if (!metaClient.bucketSelect(bucket)) {
                return;
            }
            // Only an overwrite calls objectDelIllegal on the object itself; a customer delete
            // skips that call.
            if (IllegalMeta.DeleteReason.CUSTOMER_UPDATE.equals(deleteReason)) {
                metaClient.objectDelIllegal(object);
            }
            IllegalMeta illegalMeta = new IllegalMeta(bucket, object);
            // The two selects run before the inc calls, so the reason and time are added to the
            // record already loaded from the store.
            metaClient.illegalHistorySelect(illegalMeta);
            metaClient.illegalSelect(illegalMeta);
            illegalMeta.incDelR(deleteReason.getVal());
            illegalMeta.incDelT(String.valueOf(System.currentTimeMillis()));
            metaClient.illegalHistoryInsert(illegalMeta);
            metaClient.illegalDelete(illegalMeta);
            metaClient.illegalStaticInsert(illegalMeta, false);
        }catch (Throwable throwable){
            // Catching Throwable keeps failures visible, because with submit an uncaught error
            // would sit only in the Future, and that Future is discarded.
            log.error("illegal object delete failed. object info: " + Bytes.toString(object.buildRow()), throwable);
        }
    }

    /**
     * The whole list goes to one task, with no flag check here; the worker skips objects that are
     * not flagged.
     */
    public static void objectBatchDelete(List<ObjectMeta> objectList) {
        try {
            EXECUTOR.submit(() -> {
                illegalBatchDelete(objectList);
            });
        } catch (RejectedExecutionException e) {
            log.warn("delete objects illegal flag failed. ThreadPool rejected.");
        }
    }

    private static void illegalBatchDelete(List<ObjectMeta> objects) {
        try {
            // Buckets are cached by name, so many objects in one bucket cause a single select. A
            // bucket that is not found is never cached, so it is selected again for each of its
            // objects.
            Map<String, BucketMeta> bucketsCache = new HashMap<>();
            List<IllegalMeta> illegalMetas = new ArrayList<>();

            for (ObjectMeta object : objects) {
                if (!object.illegalFlag) continue;

                BucketMeta bucket = bucketsCache.get(object.bucketName);
                if (bucket == null) {
                    bucket = new BucketMeta(object.bucketName);
                    if (!metaClient.bucketSelect(bucket)) continue;
                    bucketsCache.put(object.bucketName, bucket);
                }

                IllegalMeta illegal = new IllegalMeta(bucket, object);
                metaClient.illegalHistorySelect(illegal);
                metaClient.illegalSelect(illegal);
                illegal.incDelR(IllegalMeta.DeleteReason.CUSTOMER_DEL.getVal());
                illegal.incDelT(String.valueOf(System.currentTimeMillis()));
                illegalMetas.add(illegal);
            }

            // Both batch calls run after the loop. If either throws, the catch logs the error and
            // no statistics are written.
            metaClient.illegalBatchDelete(illegalMetas);
            metaClient.illegalHistoryBatchInsert(illegalMetas);

            // Grouping by owner id gives one statistics row per owner.
            Map<Long, List<IllegalMeta>> statisticsMap = illegalMetas.stream()
                    .collect(Collectors.groupingBy(IllegalMeta::getOwnerId));
            List<IllegalStaticsMeta> staticsMetas = new ArrayList<>();
            for (List<IllegalMeta> metas : statisticsMap.values()) {
                IllegalStaticsMeta meta = new IllegalStaticsMeta(metas.get(0).getOwnerId(), metas.get(0).getOwnerName());
                // Entries for objects a, a and b give illegalCnt 2, which is stored as -2.
                int illegalCnt = (int) metas.stream().map(IllegalMeta::getFullObjAddress).distinct().count();
                // Counts only entries whose delete-time list holds exactly one time; an object
                // with earlier times already in history has a size above one and is not counted.
                int hisCnt = (int) metas.stream().filter(m -> m.getDelTime().size() == 1).count();
                meta.setHisCnt(hisCnt);
                meta.setIllCnt(-illegalCnt);
                staticsMetas.add(meta);
            }
            metaClient.illegalStaticBatchUpdate(staticsMetas);
        } catch (Throwable e) {
            log.error("batch delete illegalMeta failed.", e);
        }
    }

    /**
     * A flagged object raises a 403 "IllegalObject" error naming the bucket and object; any other
     * object returns normally.
     */
    public static void checkObjectValid(ObjectMeta object) throws BaseException {
        if (object.illegalFlag) {
            long hit = hitCount.incrementAndGet();
            log.info(String.format("filter object %s,%s,hit count = %d", object.bucketName, object.name, hit));
            throw new BaseException(403, "IllegalObject",
                    String.format("The object \"%s/%s\" is illegal, please check.", object.bucketName, object.name));
        }
    }
}
