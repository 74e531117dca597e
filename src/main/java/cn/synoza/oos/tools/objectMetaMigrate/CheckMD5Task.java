/*
 * Checks one object MD5 row in the old metadata store against the new one and copies over any
 * versions the new store lacks. run reads every normal version from the old MD5 row, using a
 * Result given to the constructor or one fetched through connV5, and collects the timestamps
 * already present under metaLocation/md5RowKey in the new MD5 table. Each version whose timestamp
 * is absent is converted, and its bucket and object names are looked up in the ostor table. The
 * bucket is then checked against the exclude list and the old bucket table, and each version is
 * inserted as object metadata, or written straight back into the new MD5 table when the names are
 * unknown. Every outcome is recorded in the shared TaskResult, whose complete flag is set however
 * run ends.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import static cn.synoza.oos.tools.objectMetaMigrate.CheckStatus.CHECK_IGNORE;
import static cn.synoza.oos.tools.objectMetaMigrate.CheckStatus.CORRECT;
import static cn.synoza.oos.tools.objectMetaMigrate.CheckStatus.EXCLUDE;
import static cn.synoza.oos.tools.objectMetaMigrate.CheckStatus.FIXED;
import static cn.synoza.oos.tools.objectMetaMigrate.CheckStatus.RETRY;

import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.server.storage.Storage;
import cn.synoza.oos.tools.objectMetaMigrate.TableConsts.ObjectMD5Table5;
import cn.synoza.oos.tools.objectMetaMigrate.TableConsts.ObjectMD5Table6;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class CheckMD5Task implements Runnable {
    private static final Log log = LogFactory.getLog(CheckMD5Task.class);
    /**
     * Read once when the class loads, so every task prefixes its new-store row keys with the same
     * region.
     */
    static String metaLocation = TaskConfig.metaRegion;
    String bucketName;
    String objectName;
    String md5RowKey;
    TaskResult taskResult;
    /**
     * Both clients are static, so every task of this class uses the same client objects.
     */
    static MetaClient clientV5 = MetaClient.getInstance();
    static cn.synoza.oos.hbase.MetaClient clientV6 = cn.synoza.oos.hbase.MetaClient.getGlobalClient();
    /**
     * Either handed in by the first constructor or filled lazily by getAllVersionV5 from the old
     * MD5 table.
     */
    private Result result;
    private HConnection connV5;
    private HConnection connV6;
    private HConnection regionConnV6;
    BucketMeta bucket;

    /**
     * Use when the old-store row has already been read; connV5 stays null, so getAllVersionV5
     * never fetches.
     */
    CheckMD5Task(String md5RowKey, Result result, TaskResult taskResult, HConnection connV6, HConnection regionConnV6) {
        this.md5RowKey = md5RowKey;
        this.taskResult = taskResult;
        this.result = result;
        this.connV6 = connV6;
        this.regionConnV6 = regionConnV6;
    }

    /**
     * Use when only the row key is known; result stays null and getAllVersionV5 reads the row
     * through connV5.
     */
    CheckMD5Task(String md5RowKey, TaskResult taskResult, HConnection connV5, HConnection connV6, HConnection regionConnV6) {
        this.md5RowKey = md5RowKey;
        this.taskResult = taskResult;
        this.connV5 = connV5;
        this.connV6 = connV6;
        this.regionConnV6 = regionConnV6;
    }

    @Override
    public void run() {
        // New-store MD5 row key; for example, metaLocation "r1" and md5RowKey "ab12" give
        // "r1/ab12".
        String rowKeyV6 = metaLocation + "/" + md5RowKey;
        try {
            // 获取md5RowKey下所有版本数据
            List<ObjectMeta> objectListV5 = getAllVersionV5();
            // 获取数据在oos6中对应的所有版本
            List<Long> objectExistListV6 = getAllVersionV6(rowKeyV6);
            // 待迁移的oos6版本
            List<cn.synoza.oos.metadata.ObjectMeta> toMigrateObjectV6 = new ArrayList<>();
            // Checked after getAllVersionV5 because that call fills result when the constructor
            // left it null; an empty row leaves nothing to check.
            if (result == null || result.isEmpty()) {
                String msg = "ObjectMD5 not exist";
                taskResult.recordResult(CHECK_IGNORE, msg);
                taskResult.status = CHECK_IGNORE;
                log.warn(msg + ", md5RowKey=" + md5RowKey 
                         + ", bucketName= " + bucketName + ", objectName= " + objectName);
                return;
            }

            for (ObjectMeta objectV5 : objectListV5) {
                // The primitive timestamp is boxed to Long, so contains compares by value; a
                // version is migrated only if no name-column cell in the new row has the same
                // timestamp.
                if (!objectExistListV6.contains(objectV5.timestamp)) {
                    // convert
                    cn.synoza.oos.metadata.ObjectMeta objectV6 = MetaUtils.convertNormalObjectMeta(objectV5, metaLocation);
                    // for next put
                    toMigrateObjectV6.add(objectV6);
                        
                    // 只查询一次
                    if (StringUtils.isEmpty(bucketName) || StringUtils.isEmpty(objectName)) {
                        // The lookup runs again for later missing versions while either name is
                        // still empty, so one version without ostor metadata does not stop names
                        // being found from another.
                        Pair<String, String> pair = getBucketAndObject(objectV5, objectV6);
                        bucketName = pair.first();
                        objectName = pair.second();
                        taskResult.bucketName = bucketName;
                        taskResult.objectName = objectName;
                   }
                }
            }
            
            // Without a bucket name neither check can run, and the pending versions fall through
            // to putMD5 below.
            if (StringUtils.isNotEmpty(bucketName)) {
                //检查bucket是否需要迁移
                if (TaskConfig.excludeBuckets.containsKey(bucketName)) {
                    String msg = "Not Migrate Buckets";
                    taskResult.recordResult(EXCLUDE, msg);
                    taskResult.status = EXCLUDE;
                    log.warn(msg + ", md5RowKey=" + md5RowKey 
                            + ", bucketName= " + bucketName + ", objectName= " + objectName);
                    return;
                }
                //检查bucket是否存在
                bucket = new BucketMeta(bucketName);
                if(!clientV5.bucketSelect(bucket)) {
                    String msg = "Bucket not exist";
                    taskResult.recordResult(CHECK_IGNORE, msg);
                    taskResult.status = CHECK_IGNORE;
                    log.warn(msg + ", md5RowKey=" + md5RowKey 
                            + ", bucketName= " + bucketName + ", objectName= " + objectName);
                    return;
                }
            }

            for (cn.synoza.oos.metadata.ObjectMeta objectV6 : toMigrateObjectV6) {
                // The names are resolved once and applied to every pending version, because all of
                // them share this MD5 row.
                if (StringUtils.isNotEmpty(bucketName) && StringUtils.isNotEmpty(objectName)) {
                    objectV6.bucketName = bucketName;
                    objectV6.name = objectName;
                    // A plain insert is used when the version field is null or MetaUtils says no
                    // conditional put is needed; otherwise checkAndPutObjectMeta writes only if
                    // its condition holds.
                    if (objectV6.version == null 
                            || !MetaUtils.needCheckAndPut(objectV6.timestamp, objectV6.name)) {
                        clientV6.objectInsert(objectV6);
                    } else {
                        boolean success = MetaUtils.checkAndPutObjectMeta(null, objectV6, connV6); 
                        if (!success) {
                            String msg = "CheckAndPut object failed, "
                                + "rowKey=" + rowKeyV6 + ", value=" + Bytes.toString(objectV6.getValue());
                            taskResult.recordResult(RETRY, msg);
                            taskResult.status = RETRY;
                            log.error(msg + ", md5RowKey=" + md5RowKey 
                                    + ", bucketName= " + bucketName + ", objectName= " + objectName
                                    + ", md5TS=" + objectV6.timestamp);
                            // Returning here leaves the later versions unwritten while the earlier
                            // ones from this loop stay written; the finally block still marks the
                            // task complete.
                            return;
                        }
                    }
                    String msg = "Insert object, rowKey=" + rowKeyV6 + ", value=" + Bytes.toString(objectV6.getValue());
                    taskResult.recordResult(FIXED, msg);
                    log.info(msg + ", md5RowKey=" + md5RowKey 
                            + ", bucketName= " + bucketName + ", objectName= " + objectName
                            + ", md5TS=" + objectV6.timestamp);
                 
                    // 增加存储量
                    MetaUtils.increaseStorageByObject(objectV6, bucket);
                } else {
                    // bucketName 或 objectName为空，修复MD5
                    putMD5(rowKeyV6, objectV6);
                    String msg = "Put objectMD5Table, " + "rowKey=" + rowKeyV6 + ", value=" + Bytes.toString(objectV6.getValue());
                    taskResult.recordResult(FIXED,  msg);
                    log.info(msg + ", md5RowKey=" + md5RowKey + ", md5TS=" + objectV6.timestamp);
                }
            }
            // The status ends as CORRECT even when versions were fixed; the FIXED entries stay in
            // the recorded results.
            taskResult.status = CORRECT;
            log.info(CORRECT + ", md5RowKey=" + md5RowKey 
                    + ", bucketName= " + bucketName + ", objectName= " + objectName);
        } catch (IOException e) {
            String msg = String.format("IOException, md5RowKey=%s, bucketName=%s, objectName=%s, errMsg=%s", 
                md5RowKey, bucketName, objectName, e.getMessage());
            taskResult.recordResult(RETRY, msg);
            taskResult.status = RETRY;
            log.error(msg, e);
        } catch (Throwable e) {
            String msg = String.format("UnExpectedException, md5RowKey=%s, bucketName=%s, objectName=%s, errMsg=%s", 
                md5RowKey, bucketName, objectName, e.getMessage());
            taskResult.recordResult(RETRY, msg);
            taskResult.status = RETRY;
            log.error(msg, e);
        } finally {
            // Set on success, on every early return and after either catch, so complete is true
            // once run has returned by any path.
            taskResult.complete = true;
        }
    }

    // 解析出该md5下的所有版本
    List<ObjectMeta> getAllVersionV5() throws IOException {
        // Fetch only when no Result was supplied; the fetched Result is kept in the field, which
        // run then tests for emptiness.
        if (result == null) {
            try (HTableInterface md5TableV5 = connV5.getTable(HBaseObject.getObjectMD5TableName())) {
                result = HBaseUtil.get(md5TableV5, md5RowKey.getBytes(), ObjectMD5Table5.FAMILY_NAME, null, Integer.MAX_VALUE);
            }
        }
        
        List<ObjectMeta> objectList = new ArrayList<>();
        // An empty row gives an empty list, so run's loop migrates nothing.
        if (result.isEmpty()) {
            log.info("HBase result is empty, md5RowKey=" + md5RowKey);
            return objectList;
        }
        
        CellScanner scanner = result.cellScanner();
        // 为了对多版本排序
        TreeMap<Long, ObjectMeta> treeObjs = new TreeMap<>();
        // Cells of one version share its timestamp, so the map merges the version and meta columns
        // into one ObjectMeta per timestamp; cells at 100, 100 and 200 give two objects, iterated
        // as 100 then 200.
        while (scanner.advance()) {
            Cell cell = scanner.current();
            long versionTimestamp = cell.getTimestamp();
            ObjectMeta obj = treeObjs.get(versionTimestamp);
            if (obj == null) { 
                obj = new ObjectMeta();
                obj.timestamp = versionTimestamp;
                treeObjs.put(versionTimestamp, obj);
            }
            // The qualifier is compared with the version-column constant; any cell whose qualifier
            // differs from it is parsed with readFields.
            if (Bytes.equals(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength(), 
                ObjectMD5Table6.COLUMN_VERSION, 0, ObjectMD5Table6.COLUMN_VERSION.length)) {
                // version column
                obj.readVersionFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
            } else {
                // meta column
                obj.readFields(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
            }
        }

        for (Map.Entry<Long, ObjectMeta> entry: treeObjs.entrySet()) {
            // Versions that fail MetaUtils.isNormal are logged as multipart and dropped, so they
            // are never migrated.
            if (MetaUtils.isNormal(entry.getValue())) {
                objectList.add(entry.getValue());
            } else {
                log.info("SKIP, multipart. " + "md5RowKey=" + md5RowKey + ", ts=" + entry.getKey());
            }
        }
        return objectList;
    }

    /**
     * Returns only the timestamps of name-column cells; a version stored only in other columns
     * counts as missing.
     */
    List<Long> getAllVersionV6(String rowKeyV6) throws IOException {
        List<Long> objectListV6 = new ArrayList<>();

        Result md5V6 = null;
        try (
            HTableInterface md5TableV6 = connV6.getTable(cn.synoza.oos.hbase.HBaseObject.getObjectMD5TableName());
        ){
            md5V6 = cn.synoza.oos.hbase.HBaseUtil.get(md5TableV6, rowKeyV6.getBytes(), 
                ObjectMD5Table6.FAMILY_NAME, null, Integer.MAX_VALUE);
        }
        
        List<Cell> colV = md5V6.getColumnCells(ObjectMD5Table6.FAMILY_NAME, ObjectMD5Table6.COLUMN_NAME);
        for (Cell cell : colV) {
            objectListV6.add(cell.getTimestamp());
        }
       
        return objectListV6;
    }

    Pair<String, String> getBucketAndObject(ObjectMeta objectV5, cn.synoza.oos.metadata.ObjectMeta objectV6) throws IOException {
        // The ostor row key comes from the old object's storageId, while the table is chosen by
        // the converted object's ostorId.
        String ostorKey = Storage.getStorageId(objectV5.storageId);
        // Empty objects have no ostor record, so an empty pair is returned without a read.
        if (objectV5.size == 0) {
            // 大小为0, ostor元数据不存在
            log.warn("object.size==0, ostorMeta not exist, ostorKey=" + ostorKey 
                     + ", md5RowKey=" + md5RowKey + ", md5TS=" + objectV5.timestamp);
            return new Pair<String, String>();
        }
        Result ostorResult = null;
        
        try (
            HTableInterface ostorTableV6 = regionConnV6.getTable(HBaseOstorObject.getTableName(objectV6.ostorId));
        ){
            ostorResult = cn.synoza.oos.hbase.HBaseUtil.get(ostorTableV6, ostorKey.getBytes());
        }

        if (ostorResult != null && !ostorResult.isEmpty()) {
            OstorProxy.OstorObjectMeta ostorMeta = new OstorProxy.OstorObjectMeta(ostorKey);
            // Only the newest cell of the ostor column is read; if it is absent the meta is not
            // filled and the name check below decides.
            Cell cell = ostorResult.getColumnLatestCell(HBaseOstorObject.getFamilyName(), HBaseOstorObject.getColumnName());
            if (cell != null) {
                byte[] value = cell.getValue();
                HBaseOstorObject.readFields(ostorMeta, value, 0, value.length);
            }
            // Both names are required; if either is empty the pair is empty, and run tries again
            // with a later version.
            if (StringUtils.isEmpty(ostorMeta.bucketName) || StringUtils.isEmpty(ostorMeta.objectName)) {
                log.warn("BucketName or objectName not exist, ostorKey=" + ostorKey 
                         + ", md5RowKey=" + md5RowKey + ", md5TS=" + objectV5.timestamp);
                return new Pair<String, String>();
            } else {
                return new Pair<String, String>(ostorMeta.bucketName, ostorMeta.objectName);
            }
        } else {
            log.warn("OstorMeta not exist, ostorKey=" + ostorKey + ", md5RowKey=" + md5RowKey + ", md5TS=" + objectV5.timestamp);
            return new Pair<String, String>();
        }
   }
    
    void putMD5(String rowKeyV6, cn.synoza.oos.metadata.ObjectMeta objectV6) throws IOException {
        Put put = new Put(rowKeyV6.getBytes());
        // Each cell carries the version's own timestamp, so on a later run getAllVersionV6 sees
        // this version through the name column and skips it.
        put.add(ObjectMD5Table6.FAMILY_NAME, ObjectMD5Table6.COLUMN_NAME, objectV6.timestamp, objectV6.getValue());
        put.add(ObjectMD5Table6.FAMILY_NAME, ObjectMD5Table6.COLUMN_COMPLETEPART, objectV6.timestamp, objectV6.getCompletePartValue());
        byte[] versionValue = objectV6.getVersionValue();
        // The version and access-time cells are added only when a version value exists and
        // lastAccessTime is positive.
        if(versionValue != null)
            put.add(ObjectMD5Table6.FAMILY_NAME, ObjectMD5Table6.COLUMN_VERSION, objectV6.timestamp, versionValue);
        if(objectV6.lastAccessTime > 0)
            put.add(ObjectMD5Table6.FAMILY_NAME, ObjectMD5Table6.COLUMN_ATIME, objectV6.timestamp, Bytes.toBytes(objectV6.lastAccessTime));
        try (HTableInterface md5TableV6 = connV6.getTable(cn.synoza.oos.hbase.HBaseObject.getObjectMD5TableName());){
            md5TableV6.put(put);
        }
    }
}
