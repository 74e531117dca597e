/*
 * Checks one object's recorded etag, the E value of its JSON, against the etag in the ostor meta
 * row for its ostorKey, and records the verdict in a shared TaskResult. All tasks use one static
 * HConnection and a table name fixed at class initialization from CheckConfig.ostorId, so
 * CheckConfig.load must run first. A failed connection ends the process through
 * ObjectDataMigrate.exit. Each run opens and closes its own table handle.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONObject;

public class CheckTask implements Runnable {

    private static final Log log = LogFactory.getLog(CheckTask.class);

    String ostorKey;

    String objectValue;

    String objectEtag;

    TaskResult taskResult;

    static HConnection hConn;

    CheckTask(String ostorKey, String objectValue, TaskResult taskResult) {
        this.ostorKey = ostorKey;
        this.objectValue = objectValue;
        this.taskResult = taskResult;
    }

    /**
     * Initialized before the static block below, in textual order, and evaluated once, so later
     * changes to CheckConfig.ostorId do not affect it.
     */
    static String tableName = HBaseOstorObject.getTableName(CheckConfig.ostorId);

    static {
        try {
            hConn = HConnectionManager.createConnection(OstorHHZConfig.getConfig());
        } catch (IOException e) {
            log.error("get table failed", e);
            ObjectDataMigrate.exit(-1);
        }
    }

    @Override
    public void run() {
        try (HTableInterface ostorTable = hConn.getTable(tableName)) {
            JSONObject objectValueJson = new JSONObject(objectValue);
            // A missing E key throws here and ends as RETRY through the Throwable handler.
            this.objectEtag = String.valueOf(objectValueJson.get("E"));
            // 根据 ostorKey 获取对应的 ostorMeta
            OstorObjectUtil.OstorMetaInfo ostorMetaInfo = OstorObjectUtil.getOstorMeta(ostorTable, ostorKey.getBytes());
            // A null info and an info with a null meta are handled alike; the presence of an
            // OSTORID key in the object JSON then decides between CHECK_IGNORE and CORRECT.
            if (ostorMetaInfo == null || ostorMetaInfo.ostorObjectMeta == null) {
                if (objectValueJson.has("OSTORID")) {
                    taskResult.status = CheckStatus.CHECK_IGNORE;
                    taskResult.message = "OstorMeta not exist, ostorKey=" + ostorKey;
                    log.error("CHECK_IGNORE, ostorMeta not exist, ostorKey=" + ostorKey);
                } else {
                    taskResult.status = CheckStatus.CORRECT;
                    log.error("CORRECT, ostorMeta not exist, and ostorId is empty, ostorKey=" + ostorKey);
                }
            } else if (ostorMetaInfo.etag == null){
                taskResult.status = CheckStatus.MISS;
                taskResult.message = "OstorMeta.etag not exist, ostorKey=" + ostorKey;
                log.error("MISS, ostorMeta.etag not exist, ostorKey=" + ostorKey);
            } else if (!objectEtag.isEmpty() && !Arrays.equals(ostorMetaInfo.etag, objectEtag.getBytes())){
                // objectEtag 取自 object 数据里的 E 字段
                taskResult.status = CheckStatus.ERROR;
                taskResult.message = "OstorMeta.etag not equal to objectEtag, ostorKey=" + ostorKey
                        + ", ostorMeta.etag = " + Bytes.toString(ostorMetaInfo.etag);
                log.error("ERROR, ostorMeta.etag not equal to objectEtag, ostorKey=" + ostorKey
                        + ", ostorMeta.etag = " + Bytes.toString(ostorMetaInfo.etag));
            } else {
                taskResult.status = CheckStatus.CORRECT;
                if (objectEtag.isEmpty()) {
                    log.info("CORRECT, objectEtag is empty, ostorKey = " + ostorKey);
                } else {
                    log.info("CORRECT, ostorKey=" + ostorKey);
                }
            }
        } catch (IOException e) {
            // Both handlers give RETRY, so a table, HBase or JSON failure is reported as RETRY
            // rather than as a verdict on the data.
            taskResult.status = CheckStatus.RETRY;
            taskResult.message = "IOException. ostorKey=" + ostorKey + ". e = " + e.getMessage();
            log.error("RETRY, IOException. ostorKey=" + ostorKey + ". e = " + e.getMessage(), e);
        } catch (Throwable t) {
            taskResult.status = CheckStatus.RETRY;
            taskResult.message = "UnexpectedException. ostorKey=" + ostorKey + ". e = " + t.getMessage();
            log.error("RETRY, UnexpectedException. ostorKey=" + ostorKey + ". e = " + t.getMessage(), t);
        } finally {
            // complete is set last, after status and message, whatever path run took.
            taskResult.complete = true;
        }
    }
}
