/*
 * Verifies, object by object, that the metadata read through the V5 meta client matches what the
 * V6 client holds, and rewrites V6 table rows that disagree with the V6 record. run loads every
 * version of one object from both sides and pairs them by timestamp. Each pair goes to
 * checkObjectValues, then to checkObject, which repairs the V6 meta and objects tables. For
 * multipart objects it then pairs initial uploads by upload id and parts by part number.
 * checkObjectValues fills completeSet, which checkInitialValues reads later, so object versions
 * must be checked before initial uploads; the outcome goes to the shared TaskResult as a status
 * string.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.common.conf.DataRegion;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.server.OpObject;
import cn.synoza.oos.server.storage.Storage;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * One task checks a single bucket/object pair; completeSet and bucket are per-instance state
 * filled during run, while the two meta clients are static and shared by every task.
 */
public class CheckObjectTask implements Runnable {
    private static final Log logger = LogFactory.getLog(CheckObjectTask.class);
    /**
     * Meta location used to build every V6 ObjectMeta, InitialUploadMeta and UploadMeta lookup;
     * read once from TaskConfig when the class loads.
     */
    static String metaLocation = TaskConfig.metaRegion;

    String bucketName;
    String objectName;
    TaskResult taskResult;

    /**
     * Both clients are static, so all tasks in the process share the same V5 and V6 client
     * instances.
     */
    static MetaClient clientV5 = MetaClient.getInstance();
    static cn.synoza.oos.hbase.MetaClient clientV6 = cn.synoza.oos.hbase.MetaClient.getGlobalClient();

    /**
     * Connections are supplied by the caller and only borrowed: tables obtained from connV6 are
     * closed after use, but neither connection is closed here.
     */
    private HConnection connV5;
    private HConnection connV6;

    /**
     * Loaded in run and reused by checkObject when storage usage is increased after a rewrite.
     */
    BucketMeta bucket;
    /**
     * Upload ids (the V5 object timestamp as a string) of multipart versions found completed in
     * V5; written by checkObjectValues and read by checkInitialValues.
     */
    Set<String> completeSet = new HashSet<>();

    /**
     * Only stores references; no lookups happen until run.
     */
    CheckObjectTask(String bucketName, String objectName, TaskResult taskResult, HConnection connV5, HConnection connV6) {
        this.bucketName = bucketName;
        this.objectName = objectName;
        this.taskResult = taskResult;
        this.connV5 = connV5;
        this.connV6 = connV6;
    }

    @Override
    public void run() {
        try {
            bucket = new BucketMeta(bucketName);
            // A bucket missing on the V5 side ends the task as CHECK_IGNORE before any object
            // metadata is read.
            if (!clientV5.bucketSelect(bucket)) {
                String msg = "Bucket not exist";
                taskResult.recordResult("CHECK_IGNORE", msg);
                taskResult.status = "CHECK_IGNORE";
                logger.warn(msg + ", bucketName=" + bucketName + ", objectName=" + objectName);
                return;
            }
            boolean hasMultipart = false;
            // All versions are loaded from both sides, but only the V5 list drives the check, so
            // versions present only in V6 are never reported.
            List<ObjectMeta> objectListV6 = clientV6.objectGetAllVersions(new ObjectMeta(objectName, bucketName, metaLocation));
            List<cn.synoza.oos.metadata.ObjectMeta> objectListV5 = clientV5.objectGetAllVersions(new cn.synoza.oos.metadata.ObjectMeta(objectName, bucketName));
            if (objectListV5 != null && !objectListV5.isEmpty()) {
                // Versions are matched by timestamp; if two V6 versions share a timestamp, the
                // later one in the list replaces the earlier in the map.
                Map<Long, ObjectMeta> objectMapV6 = new HashMap<>();
                for (ObjectMeta objV6 : objectListV6) {
                    objectMapV6.put(objV6.timestamp, objV6);
                }
                for (cn.synoza.oos.metadata.ObjectMeta objV5 : objectListV5) {
                    // Remembers whether any version is multipart, which decides whether the
                    // upload-level checks below run at all.
                    if (MetaUtils.isMultiPartUpload(objV5) && !hasMultipart) {
                        hasMultipart = true;
                    }
                    // The first failing version ends the task, so later versions are neither
                    // checked nor rewritten.
                    if (!objectMapV6.containsKey(objV5.timestamp)) {
                        String msg = "Miss migrate objectMeta, timestamp=" + objV5.timestamp;
                        taskResult.recordResult("MISS", msg);
                        taskResult.status = "MISS";
                        logger.warn(msg + ", bucketName=" + bucketName + ", objectName=" + objectName);
                        return;
                    }
                    boolean success = checkObjectValues(objV5, objectMapV6.get(objV5.timestamp));
                    if (!success) {
                        String msg = "Error objectMeta, timestamp=" + objV5.timestamp + ",objV5=" + Bytes.toString(objV5.getValue()) + ",objV6=" + Bytes.toString(objectMapV6.get(objV5.timestamp).getValue());
                        taskResult.recordResult("ERROR", msg);
                        taskResult.status = "ERROR";
                        logger.warn(msg + ", bucketName=" + bucketName + ", objectName=" + objectName);
                        return;
                    }
                    // Runs only after the values matched, so a version whose V6 metadata differs
                    // from V5 is never written back into the V6 tables.
                    checkObject(objectMapV6.get(objV5.timestamp));
                }
                if (hasMultipart) {
                    // A null upload id is passed, so initial uploads are looked up by bucket and
                    // object; this runs after the version loop, so completeSet is already
                    // populated.
                    List<InitialUploadMeta> initialListV6 = MetaUtils.initialSelectAllByObjectId6(new InitialUploadMeta(metaLocation, bucketName, objectName, null), connV6);
                    List<cn.synoza.oos.metadata.InitialUploadMeta> initialListV5 = MetaUtils.initialSelectAllByObjectId5(new cn.synoza.oos.metadata.InitialUploadMeta(bucketName, objectName, null), connV5);
                    Map<String, InitialUploadMeta> initialMapV6 = new HashMap<>();
                    for (InitialUploadMeta iniV6 : initialListV6) {
                        initialMapV6.put(iniV6.uploadId, iniV6);
                    }
                    for (cn.synoza.oos.metadata.InitialUploadMeta iniV5 : initialListV5) {
                        if (!initialMapV6.containsKey(iniV5.uploadId)) {
                            String msg = "Miss migrate initialUpload, uploadId=" + iniV5.uploadId;
                            taskResult.recordResult("MISS", msg);
                            taskResult.status = "MISS";
                            logger.warn(msg + ", bucketName= " + bucketName + ", objectName= " + objectName);
                            return;
                        }
                        boolean success = checkInitialValues(iniV5, initialMapV6.get(iniV5.uploadId));
                        if (!success) {
                            String msg = "Error initialUploadMeta, initialUploadId=" + iniV5.uploadId + "," +
                                    "iniV5=" + Bytes.toString(iniV5.write()) + "," +
                                    "iniV6=" + Bytes.toString(initialMapV6.get(iniV5.uploadId).write());
                            taskResult.recordResult("ERROR", msg);
                            taskResult.status = "ERROR";
                            logger.warn(msg + ", bucketName=" + bucketName + ", objectName=" + objectName);
                            return;
                        }

                        // Parts are fetched per upload id on both sides and matched by part
                        // number; as with versions, only V5 parts are iterated.
                        List<UploadMeta> uploadListV6 = clientV6.uploadSelectByUploadId(new UploadMeta(metaLocation, iniV5.uploadId, 0));
                        List<cn.synoza.oos.metadata.UploadMeta> uploadListV5 = clientV5.uploadSelectByUploadId(new cn.synoza.oos.metadata.UploadMeta(iniV5.uploadId, 0));
                        Map<Integer, UploadMeta> partNumMapV6 = new HashMap<>();
                        for (UploadMeta partV6 : uploadListV6) {
                            partNumMapV6.put(partV6.partNum, partV6);
                        }
                        for (cn.synoza.oos.metadata.UploadMeta partV5 : uploadListV5) {
                            if (!partNumMapV6.containsKey(partV5.partNum)) {
                                String msg = "Miss migrate uploadMeta, uploadId=" + iniV5.uploadId + ",partNum=" + partV5.partNum;
                                taskResult.recordResult("MISS", msg);
                                taskResult.status = "MISS";
                                logger.warn(msg + ", bucketName= " + bucketName + ", objectName= " + objectName);
                                return;
                            }
                            // The full V5 object list is passed so a part lacking an ostorId can
                            // be resolved against it.
                            boolean success2 = checkUploadValues(partV5, partNumMapV6.get(partV5.partNum), objectListV5, iniV5.uploadId);
                            if (!success2) {
                                String msg = "Error uploadMeta, uploadId=" + iniV5.uploadId + ", partNum=" + partV5.partNum + ", partV5=" + Bytes.toString(partV5.write()) + ", partV6=" + Bytes.toString(partNumMapV6.get(partV5.partNum).write());
                                taskResult.recordResult("ERROR", msg);
                                taskResult.status = "ERROR";
                                logger.warn(msg + ", bucketName=" + bucketName + ", objectName=" + objectName);
                                return;
                            }
                        }
                    }
                }
                // Reached only when every version, initial upload and part matched; rewrites
                // recorded as FIXED by checkObject do not change this status.
                taskResult.status = "CORRECT";
                logger.info("CORRECT, bucketName= " + bucketName + ", objectName= " + objectName);
            } else {
                String msg = "ObjectMD5 not exist";
                taskResult.recordResult("CHECK_IGNORE", msg);
                taskResult.status = "CHECK_IGNORE";
                logger.warn(msg + ", bucketName=" + bucketName + ", objectName=" + objectName);
                return;
            }
        } catch (IOException e) {
            String msg = String.format("IOException, bucketName=%s, objectName=%s, errMsg=%s", bucketName, objectName, e.getMessage());
            taskResult.recordResult("RETRY", msg);
            taskResult.status = "RETRY";
            logger.error(msg,e);
            return;
        } catch (Throwable e) {
            String msg = String.format("UnExpectedException, bucketName=%s, objectName=%s, errMsg=%s", bucketName, objectName, e.getMessage());
            taskResult.recordResult("RETRY", msg);
            taskResult.status = "RETRY";
            logger.error(msg,e);
            return;
        } finally {
            // Set on every exit path, including the early returns and caught exceptions.
            taskResult.complete = true;
        }
    }

    /**
     * Returns false on the first field that differs; fields are compared with Objects.equals, so
     * two nulls count as equal. Common fields are checked first, then one branch handles normal
     * objects and the other multipart versions.
     */
    private boolean checkObjectValues(cn.synoza.oos.metadata.ObjectMeta objV5, ObjectMeta objV6) throws IOException {
        // When MetaUtils.needCheckAndPut answers true for this timestamp and name, the version
        // passes without any field comparison.
        if (MetaUtils.needCheckAndPut(objV5.timestamp, objV5.name)) {
            return true;
        }
        if (!Objects.equals(objV5.lastModified, objV6.lastModified)) {
            return false;
        }
        if (!Objects.equals(objV5.getProperties(), objV6.getProperties())) {
            return false;
        }
        if (!Objects.equals(objV5.cacheControl, objV6.cacheControl)) {
            return false;
        }
        if (!Objects.equals(objV5.contentMD5, objV6.contentMD5)) {
            return false;
        }
        if (!Objects.equals(objV5.contentEncoding, objV6.contentEncoding)) {
            return false;
        }
        if (!Objects.equals(objV5.contentType, objV6.contentType)) {
            return false;
        }
        if (!Objects.equals(objV5.contentDisposition, objV6.contentDisposition)) {
            return false;
        }
        if (!Objects.equals(objV5.expires, objV6.expires)) {
            return false;
        }
        if (!Objects.equals(objV5.websiteRedirectLocation, objV6.websiteRedirectLocation)) {
            return false;
        }
        // These V6 values are compared with fixed expectations rather than with V5: storage class
        // must be STANDARD, and both region fields must equal the current DataRegion name.
        if (!Objects.equals("STANDARD", objV6.storageClassString)){
            return false;
        }
        if (!Objects.equals(DataRegion.getRegion().getName(), objV6.dataRegion)) {
            return false;
        }
        if (!Objects.equals(DataRegion.getRegion().getName(), objV6.originalDataRegion)) {
            return false;
        }
        // Normal objects carry data location fields that must match; the else branch handles
        // multipart versions.
        if (MetaUtils.isNormal(objV5)) {
            if (!Objects.equals(objV5.ostorPageSize, objV6.ostorPageSize)) {
                return false;
            }
            // The V5 storage id is normalised through getStorageId and then setStorageId before
            // comparison, so V6 must hold that converted form, not the raw V5 string.
            if (!Objects.equals(cn.synoza.oos.server.storage.Storage.setStorageId(Storage.getStorageId(objV5.storageId)), objV6.storageId)) {
                return false;
            }
            if (!Objects.equals(objV5.size, objV6.size)) {
                return false;
            }
            if (!Objects.equals(objV5.etag, objV6.etag)) {
                return false;
            }
            // For ids from Ostor5, the expected V6 ostorId and replica mode are derived from the
            // storage id and storage class by OpObject.getOstorIdAndMode6; otherwise they are
            // compared directly.
            if (OOSConfig.isFromOstor5(objV5.ostorId)) {
                //check ostorId and storageClass
                Pair<String, ReplicaMode> ostorIdAndMode6 = OpObject.getOstorIdAndMode6(Storage.getStorageId(objV5.storageId),objV5.storageClass);
                String ostorId6 = ostorIdAndMode6.first();
                ReplicaMode replicaMode5 = ostorIdAndMode6.second();
                if (!Objects.equals(ostorId6, objV6.ostorId)) {
                    return false;
                }
                // ReplicaMode is rebuilt from ec_n, ec_m and minReplicaNum for the equals check,
                // and minReplicaNum is compared again on its own in the next check.
                if (!Objects.equals(new cn.synoza.common.ReplicaMode(replicaMode5.ec_n,replicaMode5.ec_m, replicaMode5.minReplicaNum), objV6.storageClass)) {
                    return false;
                }
                if (!Objects.equals(replicaMode5.minReplicaNum, objV6.storageClass.minReplicaNum)) {
                    return false;
                }
                logger.info("check old object:" + bucketName + "/" + objectName + ", ts:" + objV5.timestamp);
            } else {
                if (!Objects.equals(objV5.ostorId, objV6.ostorId)) {
                    return false;
                }
                // A null V5 storage class skips the replica checks entirely, so any V6 storage
                // class is accepted in that case.
                if (objV5.storageClass != null) {
                    if (!Objects.equals(new cn.synoza.common.ReplicaMode(objV5.storageClass.ec_n, objV5.storageClass.ec_m, objV5.storageClass.minReplicaNum), objV6.storageClass)) {
                        return false;
                    }
                    if (!Objects.equals(objV5.storageClass.minReplicaNum, objV6.storageClass.minReplicaNum)) {
                        return false;
                    }
                }
                logger.info("check new object:" + bucketName + "/" + objectName + ", ts:" + objV5.timestamp);
            }
        } else {
            // Multipart versions must have no ostorId, a zero page size and no storage class in
            // V6.
            if (!objV6.ostorId.isEmpty()) {
                return false;
            }
            if (objV6.ostorPageSize != 0) {
                return false;
            }
            if (objV6.storageClass != null) {
                return false;
            }
            // The V5 timestamp doubles as the upload id, so a version with timestamp 42 is looked
            // up as upload "42".
            String uploadId = String.valueOf(objV5.timestamp);
            cn.synoza.oos.metadata.InitialUploadMeta initial5 = new cn.synoza.oos.metadata.InitialUploadMeta(bucketName, objectName, uploadId);
            // 完成但未更新为normal
            if (MetaUtils.isCompletePart(objV5) && clientV5.initialUploadSelect(initial5)) {
                // Added before the remaining checks run; if one of them fails, run returns on this
                // version anyway.
                completeSet.add(uploadId);
                // The size and part list expected in V6 are rebuilt from the V5 parts: sizes 5, 5
                // and 3 for parts 1, 2 and 3 give size 13 and part list [1, 2, 3].
                List<cn.synoza.oos.metadata.UploadMeta> uploadList = clientV5.uploadSelectByUploadId(new cn.synoza.oos.metadata.UploadMeta(uploadId, -1));
                long size = 0;
                ArrayList<Integer> partNum = new ArrayList<>();
                for (cn.synoza.oos.metadata.UploadMeta uploadMeta : uploadList) {
                    size += uploadMeta.size;
                    partNum.add(uploadMeta.partNum);
                }
                if (!Objects.equals(size, objV6.size)) {
                    return false;
                }
                // List equality depends on order, so V6 must list part numbers in the same order
                // the V5 upload query returned them.
                if (!Objects.equals(partNum, objV6.partNum)) {
                    return false;
                }
                // A version completed but not updated to normal must carry the placeholder etag
                // "-", its own upload id and a non-empty storage id.
                if (!"-".equals(objV6.etag)) {
                    return false;
                }
                if (!Objects.equals(uploadId, objV6.initialUploadId)) {
                    return false;
                }
                if (StringUtils.isEmpty(cn.synoza.oos.server.storage.Storage.getStorageId(objV6.storageId))) {
                    return false;
                }
                logger.info("check complete object:" + bucketName + "/" + objectName + ", ts:" + objV5.timestamp);
            } else {
                // Any other multipart version must have every size, part and location field empty
                // in V6.
                if (objV6.size != 0) {
                    return false;
                }
                if (!objV6.partNum.isEmpty()) {
                    return false;
                }
                if (!"".equals(objV6.etag)) {
                    return false;
                }
                if (!"".equals(objV6.initialUploadId)) {
                    return false;
                }
                if (!"".equals(objV6.storageId)) {
                    return false;
                }
                logger.info("check uncomplete object:" + bucketName + "/" + objectName + ", ts:" + objV5.timestamp);
            }
        }

        return true;
    }

    /**
     * Compares one initial upload; a timestamp mismatch returns true at once, so the remaining
     * fields are only checked when both sides share a timestamp.
     */
    private boolean checkInitialValues(cn.synoza.oos.metadata.InitialUploadMeta iniV5, InitialUploadMeta iniV6) throws IOException {

        if (!Objects.equals(iniV5.timestamp, iniV6.timestamp)) {
            return true;
        }
        if (!Objects.equals(iniV5.initiator, iniV6.initiator)) {
            return false;
        }
        if (!Objects.equals(iniV5.initiated, iniV6.initiated)) {
            return false;
        }
        // As for objects, V6 must have storage class STANDARD and an empty ostorIds list, whatever
        // the V5 record holds.
        if (!Objects.equals("STANDARD", iniV6.storageClass)){
            return false;
        }
        if (!iniV6.ostorIds.isEmpty()) {
            return false;
        }
        // the isComplete flag must match the completed uploads found in the object metas
        if ((completeSet.contains(iniV6.uploadId) && !iniV6.isComplete) || (!completeSet.contains(iniV6.uploadId) && iniV6.isComplete)) {
            // For example, upload "42" marked complete in V6 fails when no completed V5 version
            // added "42" to completeSet, and an upload in completeSet fails if V6 still shows it
            // incomplete.
            return false;
        }
        logger.info("check initial:" + bucketName + "/" + objectName + "/" + iniV5.uploadId);
        return true;
    }

    /**
     * Compares one part pair; as in checkInitialValues, a timestamp mismatch counts as a pass and
     * skips every other check. The remaining fields follow the object rules: converted storage id,
     * then an ostor id and replica mode that are either derived for Ostor5 ids or compared
     * directly.
     */
    private boolean checkUploadValues(cn.synoza.oos.metadata.UploadMeta partV5, UploadMeta partV6, List<cn.synoza.oos.metadata.ObjectMeta> objectListV5, String uploadId) throws IOException {

        if (!Objects.equals(partV5.timestamp, partV6.timestamp)) {
            return true;
        }
        if (!Objects.equals(partV5.size, partV6.size)) {
            return false;
        }
        if (!Objects.equals(partV5.etag, partV6.etag)) {
            return false;
        }
        if (!Objects.equals(partV5.lastModified, partV6.lastModified)) {
            return false;
        }
        // Same storage id normalisation as for normal objects.
        if (!Objects.equals(cn.synoza.oos.server.storage.Storage.setStorageId(Storage.getStorageId(partV5.storageId)), partV6.storageId)) {
            return false;
        }
        if (!Objects.equals(partV5.contentMD5, partV6.contentMD5)) {
            return false;
        }

        // A part without an ostorId must be resolved by MetaUtils.getReplicaMeta against the V5
        // object list; the comparisons below read partV5 after that call.
        if (StringUtils.isEmpty(partV5.ostorId)) {
            if (!MetaUtils.getReplicaMeta(partV5, uploadId, objectListV5, connV5)) {
                return false;
            }
        }
        if (!Objects.equals(partV5.pageSize, partV6.pageSize)) {
            return false;
        }
        // Ostor5 parts get their expected V6 ostor id and replica mode from
        // OpObject.getOstorIdAndMode6, using the part's storage id and replica mode.
        if (OOSConfig.isFromOstor5(partV5.ostorId)) {
            Pair<String, ReplicaMode> ostorIdAndMode6 = OpObject.getOstorIdAndMode6(Storage.getStorageId(partV5.storageId),partV5.replicaMode);
            String ostorId6 = ostorIdAndMode6.first();
            ReplicaMode replicaMode5 = ostorIdAndMode6.second();
            if (!Objects.equals(ostorId6, partV6.ostorId)) {
                return false;
            }
            if (!Objects.equals(new cn.synoza.common.ReplicaMode(replicaMode5.ec_n,replicaMode5.ec_m, replicaMode5.minReplicaNum), partV6.replicaMode)) {
                return false;
            }
            if (!Objects.equals(replicaMode5.minReplicaNum, partV6.replicaMode.minReplicaNum)) {
                return false;
            }
            logger.info("check old upload:" + bucketName + "/" + objectName + "/" + partV5.initialUploadId + "/" + partV5.partNum);
        } else {
            if (!Objects.equals(partV5.ostorId,partV6.ostorId)) {
                return false;
            }
            // Other parts must carry the same ostor id and a replica mode equal to one rebuilt
            // from the V5 ec_n, ec_m and minReplicaNum.
            ReplicaMode replicaMode5 = partV5.replicaMode;
            if (!Objects.equals(new cn.synoza.common.ReplicaMode(replicaMode5.ec_n, replicaMode5.ec_m,replicaMode5.minReplicaNum),partV6.replicaMode)){
                return false;
            }
            if (!Objects.equals(replicaMode5.minReplicaNum, partV6.replicaMode.minReplicaNum)) {
                return false;
            }
            logger.info("check new upload:" + bucketName + "/" + objectName + "/" + partV5.initialUploadId + "/" + partV5.partNum);
        }
        return true;
    }
    /**
     * Makes the V6 meta table and objects table hold exactly what objV6 encodes, rewriting a row
     * when it is missing or its cell value differs. Each read asks for one cell version, and each
     * rewrite is recorded as FIXED in taskResult. Bucket storage usage is then increased once if
     * either table was rewritten.
     */
    void checkObject(ObjectMeta objV6) throws Exception {
        // True when at least one of the two tables was rewritten.
        boolean fixed = false;
        try (HTableInterface metaTable = connV6.getTable(HBaseObject.getMetaTableName())) {
            // The meta table is keyed by buildMetaRow; the objects table below is keyed by
            // buildRow.
            byte[] row = Bytes.toBytes(objV6.buildMetaRow());
            Result result = null;
            // directories (names ending in "/") are read without a timestamp
            if (!objV6.name.endsWith("/")) {
                // Reads the single cell version stored at this object's timestamp.
                result = HBaseUtil.get(metaTable,
                        row,
                        TableConsts.ObjectMetaTable6.FAMILY_NAME,
                        TableConsts.ObjectMetaTable6.COLUMN_NAME,
                        1, objV6.timestamp);
            } else {
                // Reads the latest cell version, whatever its timestamp.
                result = HBaseUtil.get(metaTable,
                        row,
                        TableConsts.ObjectMetaTable6.FAMILY_NAME,
                        TableConsts.ObjectMetaTable6.COLUMN_NAME,
                        1);
            }
            Result resultMv = null;
            // versioned objects also have an mv column
            if (objV6.version != null && !objV6.name.endsWith("/")) {
                // The mv cell is read at the same timestamp as the main cell.
                resultMv = HBaseUtil.get(metaTable,
                        row,
                        TableConsts.ObjectMetaTable6.FAMILY_NAME,
                        TableConsts.ObjectMetaTable6.COLUMN_MV,
                        1, objV6.timestamp);
            }
            // A rewrite happens on a missing row, a main value unequal to valueForList, or, for a
            // versioned non-directory, a missing or unequal mv value.
            if (result == null
                    || result.isEmpty()
                    // compare values, skipped for directories
                    || (!objV6.name.endsWith("/") && Bytes.compareTo(objV6.valueForList(), result.value()) != 0)
                    || (objV6.version != null && !objV6.name.endsWith("/")
                    && (resultMv == null || resultMv.isEmpty()
                    || Bytes.compareTo(objV6.getVersionValue(), resultMv.value()) != 0))) {
                fixed = true;
                // The whole V6 metadata is put back through MetaUtils, and the old and new values
                // are then recorded.
                MetaUtils.putToObjectMetaTable(objV6, connV6);
                String msg = String.format("Update 6.0 metaTable, rowKey=%s, oldValue=%s, newValue=%s, oldMvValue=%s, newMvValue=%s",
                        Bytes.toString(row), Bytes.toString(result.value()), Bytes.toString(objV6.valueForList()),
                        resultMv == null ? null : Bytes.toString(resultMv.value()), Bytes.toString(objV6.getVersionValue()));
                taskResult.recordResult("FIXED", msg);
                logger.info(msg + ", bucketName= " + bucketName + ", objectName= " + objectName);
            }
        }
        try (HTableInterface objectTable = connV6.getTable(HBaseObject.getObjectTableName())) {
            byte[] row = objV6.buildRow();
            // Unlike the meta table, this lookup always uses the object's timestamp with no
            // directory special case, and the value is compared with getValue instead of
            // valueForList.
            Result result = HBaseUtil.get(objectTable,
                    row,
                    TableConsts.ObjectsTable6.FAMILY_NAME,
                    TableConsts.ObjectsTable6.COLUMN_NAME,
                    1, objV6.timestamp);
            Result resultMv = null;
            // versioned objects also have an mv column
            if (objV6.version != null) {
                resultMv = HBaseUtil.get(objectTable,
                        row,
                        TableConsts.ObjectsTable6.FAMILY_NAME,
                        TableConsts.ObjectsTable6.COLUMN_MV,
                        1, objV6.timestamp);
            }
            if (result == null || result.isEmpty()
                    || Bytes.compareTo(objV6.getValue(), result.value()) != 0
                    || (objV6.version != null
                    && (resultMv == null || resultMv.isEmpty()
                    || Bytes.compareTo(objV6.getVersionValue(), resultMv.value()) != 0))) {
                fixed = true;
                MetaUtils.putToObjectsTable(objV6, connV6);
                String msg = String.format("Update 6.0 objectTable, rowKey=%s, oldValue=%s, newValue=%s, oldMvValue=%s, newMvValue=%s",
                        Bytes.toString(row), Bytes.toString(result.value()), Bytes.toString(objV6.getValue()),
                        resultMv == null ? null : Bytes.toString(resultMv.value()), Bytes.toString(objV6.getVersionValue()));
                taskResult.recordResult("FIXED", msg);
                logger.info(msg + ", bucketName= " + bucketName + ", objectName= " + objectName);
            }
        }

        // Storage is added only for non-multipart objects, and at most once even if both tables
        // were rewritten.
        if (fixed && !objV6.isMultipartObject()) {
            MetaUtils.increaseStorageByObject(objV6, bucket);
        }
    }


}
