/*
 * Copies one block from the source ostor to a new storage target and stores the MD5 of the copied
 * bytes as its etag. run settles the meta and timestamp, picks the key form for reading, and
 * streams the data through moveData, which writes to Storage and then calls
 * OstorObjectUtil.writeEtag. ostorTable5 is opened in run and used by moveData, so moveData works
 * only inside run. Outcomes are recorded in taskResult.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.BaseException;
import cn.synoza.oos.migrate.utils.MD5DigestCalculatingInputStream;
import cn.synoza.oos.ostor.OstorClient;
import cn.synoza.oos.ostor.OstorException;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.server.OpObject;
import cn.synoza.oos.server.log.BucketLog;
import cn.synoza.oos.server.storage.Storage;

import common.tuple.Pair;
import common.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 块数据迁移任务类，实现runnable接口，添加到线程池执行。
 * 根据ostor meta读取源块数据，写入到新的存储中，并回写数据的etag。
 */
public class MigrateTask implements Runnable {

    private static final Log log = LogFactory.getLog(MigrateTask.class);

    private HTableInterface ostorTable5;

    private HConnection hConnection;

    /**
     * 源块数据的ostor meta。
     */
    private OstorProxy.OstorObjectMeta ostorMeta5;

    /**
     * HBase cell's timestamp，回写etag时使用。
     */
    private long ostorTimeStamp;

    /**
     * 任务结果。
     */
    private TaskResult taskResult;

    /**
     * 是否是重试的任务。
     */
    private boolean isRetryTask;

    public MigrateTask(OstorProxy.OstorObjectMeta ostorMeta5,
                       long ostorTimeStamp, TaskResult taskResult, boolean isRetryTask, HConnection hConnection) {
        this.ostorMeta5 = ostorMeta5;
        this.ostorTimeStamp = ostorTimeStamp;
        this.taskResult = taskResult;
        this.hConnection = hConnection;
        this.isRetryTask = isRetryTask;
    }

    @Override
    public void run() {
        // The HBase row key is Bytes.toBytes of this hex string, the form that writeEtag in
        // moveData also uses. Without a meta, the key comes from taskResult.ostorRowKey.
        String ostorKey = taskResult.ostorMeta != null ?
                HexUtils.toHexString(taskResult.ostorMeta.ostorKey) : taskResult.ostorRowKey;
        InputStream inputStream5 = null;
        try {
            // Opened per task and closed in finally; moveData writes the etag through this same
            // handle.
            ostorTable5 = hConnection.getTable(HBaseOstorObject.getTableName(MigrateConfig.ostorId));
            OstorProxy proxy5 = OstorClient.getProxy(MigrateConfig.ostorId); // 根据ostorId得到对应的代理
            // A retry also copies the fresh meta into taskResult. If the row or its meta is gone,
            // the task ends as IGNORE and the finally block still marks it complete.
            if (isRetryTask) {
                // 重试任务重新查询 ostor meta 及其时间戳
                OstorObjectUtil.OstorMetaInfo ostorMetaInfo =
                        OstorObjectUtil.getOstorMeta(ostorTable5, Bytes.toBytes(ostorKey));
                if (ostorMetaInfo == null || ostorMetaInfo.ostorObjectMeta == null) {
                    // 此 ostorKey 对应的 ostor meta 不存在
                    taskResult.status = MigrateStatus.IGNORE;
                    taskResult.message = "OstorMeta not exist, ostorKey=" + ostorKey;
                    log.info(taskResult.message);
                    return;
                } else {
                    this.ostorMeta5 = ostorMetaInfo.ostorObjectMeta;
                    this.ostorTimeStamp = ostorMetaInfo.timeStamp;
                    taskResult.ostorMeta = this.ostorMeta5;
                }
            }
            // Both values are epoch milliseconds, and the test is strict, so a cell timestamp
            // equal to ostorUpdateTime takes the 64B-first path.
            if (ostorTimeStamp > MigrateConfig.ostorUpdateTime) {
                // 更新时间之后写入的数据不使用64B key
                ostorMeta5.use64BKey = false;
                inputStream5 = proxy5.get(ostorMeta5); // 从源集群拿到块数据的输入流
                moveData(inputStream5, ostorMeta5); // 根据inputStream写入到新的块数据中

            } else {
                // 更新时间之前的数据先按64B key读取，失败再按旧key读取
                try {
                    // Only an OstorException from the 64B read triggers the old-key read. If that
                    // second read fails too, its exception reaches the outer handler and the task
                    // is FAILED. use64BKey stays set on ostorMeta5 at whichever value was tried
                    // last.
                    ostorMeta5.use64BKey = true;
                    inputStream5 = proxy5.get(ostorMeta5); // 源集群拿到块数据的输入流
                } catch (OstorException e) {
                    ostorMeta5.use64BKey = false;
                    inputStream5 = proxy5.get(ostorMeta5); // 源集群拿到块数据的输入流
                }
                moveData(inputStream5, ostorMeta5);
            }
            // Reached only when moveData returns normally, after the etag is written.
            taskResult.status = MigrateStatus.SUCCESS;
            log.info("Migrate ostor data success, ostorKey=" + ostorKey);
        } catch (OstorException e) {
            taskResult.status = MigrateStatus.FAILED;
            taskResult.message = "OstorException, ostorKey=" + ostorKey + ", msg=" + e.getMessage();
            log.error(taskResult.message, e);
        } catch (BaseException e) {
            taskResult.status = MigrateStatus.FAILED;
            taskResult.message = "BaseException, ostorKey=" + ostorKey + ", msg=" + e.getMessage();
            log.error(taskResult.message, e);
        } catch (IOException e) {
            taskResult.status = MigrateStatus.FAILED;
            taskResult.message = "IOException, ostorKey=" + ostorKey + ", msg=" + e.getMessage();
            log.error(taskResult.message, e);
        } catch (Throwable t) {
            // A NoSuchAlgorithmException from moveData has no handler of its own and is reported
            // here as UnKnownException.
            taskResult.status = MigrateStatus.FAILED;
            taskResult.message = "UnKnownException, ostorKey=" + ostorKey + ", msg=" + t.getMessage();
            log.error(taskResult.message, t);
        } finally {
            // complete is set before the stream and table are closed, so a waiter may see the task
            // done while those closes are still running.
            taskResult.complete = true;
            if (inputStream5 != null) {
                try {
                    inputStream5.close();
                } catch (IOException e) {
                    log.error("Close inputStream error", e);
                }
            }
            if (ostorTable5 != null) {
                try {
                    ostorTable5.close();
                } catch (IOException e) {
                    log.error("Close ostor table error", e);
                }
            }
        }
    }

    /**
     * 将数据流写入到新的存储中，并回写数据的etag。
     * @param inputStream5 数据流
     * @param ostorMeta5 源块数据的ostor meta
     */
    private void moveData(InputStream inputStream5, OstorProxy.OstorObjectMeta ostorMeta5) throws IOException,
            BaseException, NoSuchAlgorithmException {
        String ostorKey = HexUtils.toHexString(ostorMeta5.ostorKey);
        // Looks up the target ostorId and replica mode from the key and the source replica
        // setting. The mode's ec_n, ec_m and minReplicaNum are copied into a new ReplicaMode for
        // create.
        Pair<String, ReplicaMode> ostorIdAndMode6 = OpObject.getOstorIdAndMode6(ostorKey, ostorMeta5.replica);
        String ostorId6 = ostorIdAndMode6.first();
        ReplicaMode replicaMode5 = ostorIdAndMode6.second();
        cn.synoza.common.ReplicaMode replicaMode6 = new cn.synoza.common.ReplicaMode(
                replicaMode5.ec_n, replicaMode5.ec_m, replicaMode5.minReplicaNum);

        Storage storage6 = new Storage(new BucketLog(0), ostorId6);
        // The wrapper computes the MD5 while Storage.create reads the stream, so getMd5Digest must
        // come after create. The digest is stored as a hex string.
        MD5DigestCalculatingInputStream md5InputStream = new MD5DigestCalculatingInputStream(inputStream5);
        storage6.create(md5InputStream, ostorMeta5.length, ostorMeta5.userMeta, ostorMeta5.objectName, ostorKey,
                ostorMeta5.pageSize, replicaMode6, ostorMeta5.bucketName, -1);
        String etag = HexUtils.toHexString(md5InputStream.getMd5Digest());
        OstorObjectUtil.writeEtag(ostorTable5, Bytes.toBytes(ostorKey), ostorTimeStamp, Bytes.toBytes(etag));
    }
}
