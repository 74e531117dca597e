/*
 * Copies the metadata of one object in one bucket from the store read through this package's
 * MetaClient and hConnection5 (called 5) to the store written through
 * cn.synoza.oos.hbase.MetaClient and hConnection6 (called 6). run reads the bucket and every
 * object version from 5 and, when a version is multipart, its initial uploads and parts; for
 * objects with a non-null version it also reads the versions already in 6. It then writes parts,
 * object versions and initial uploads in that order, and finally adds the owner's storage usage.
 * The counters and collections are shared by all move methods and never reset, so one instance
 * serves one run, and the finally block turns the counters into the status on TaskResult.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import cn.synoza.common.conf.DataRegion;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.count.Pin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;

public class MigrateTask implements Runnable {
    private static final Log log = LogFactory.getLog(MigrateTask.class);

    /**
     * Both clients are static, so every task instance shares the same 5 and 6 clients.
     */
    private static MetaClient client5 = MetaClient.getInstance();

    private static cn.synoza.oos.hbase.MetaClient client6 = cn.synoza.oos.hbase.MetaClient.getGlobalClient();

    private HConnection hConnection5;

    private HConnection hConnection6;

    private TaskResult taskResult;

    private String objectName;

    private String bucketName;

    /**
     * successNum, failNum and ignoreNum are bumped by every move method; the finally block in run
     * gives FAILED if any failure, else SUCCESS if any success, else IGNORE.
     */
    private int successNum = 0;

    private int failNum = 0;

    private int ignoreNum = 0;

    /**
     * The same pin is passed to every MetaUtils.increaseStorage call made by this task.
     */
    private Pin pin = new Pin();

    /**
     * Stays 0 when the bucket's owner id is 0, and run then skips increaseStorage.
     */
    private long ownerId;

    /**
     * Upload ids whose completing object version was written by moveAllObjectMeta;
     * moveAllInitialUpload reads it, so it must be filled first.
     */
    private Set<String> completeUploads = new HashSet<>();

    private boolean isGWObject;

    private List<ObjectMeta> objectMetas5;

    /**
     * Ordered by Utils.UPLOAD_ID_COMPARATOR, so initial uploads are written to 6 in that order.
     */
    private TreeMap<String, InitialUploadMeta> initialUploadMetaMap5 = new TreeMap<>(Utils.UPLOAD_ID_COMPARATOR);

    /**
     * Upload id to its parts; selectInitialUploads5 fills it with the same keys as
     * initialUploadMetaMap5.
     */
    private Map<String, List<UploadMeta>> uploadMetaMap5 = new HashMap<>();

    //    记录6中现有的objectMeta，通过timestamp判断，防止重复迁移
    private Map<Long, cn.synoza.oos.metadata.ObjectMeta> objectMetaMap6 = new HashMap<>();

    //    完成迁移的object
    private List<cn.synoza.oos.metadata.ObjectMeta> migratedObjects = new ArrayList<>();

    //    完成迁移的uploadMeta
    private List<cn.synoza.oos.metadata.UploadMeta> migratedUploads = new ArrayList<>();

    public MigrateTask(String objectName, String bucketName, TaskResult taskResult, HConnection hConnection5,
                       HConnection hConnection6) {
        this.objectName = objectName;
        this.bucketName = bucketName;
        this.taskResult = taskResult;
        this.hConnection5 = hConnection5;
        this.hConnection6 = hConnection6;
    }

    @Override
    public void run() {
        try {
            taskResult.bucketName = bucketName;
            taskResult.objectName = objectName;

            BucketMeta bucketMeta = new BucketMeta(bucketName);
            if (!client5.bucketSelect(bucketMeta)) {
                String msg = "Bucket not exist";
                taskResult.recordResult("IGNORE", msg);
                ignoreNum++;
                log.warn(msg + ", objectName=" + objectName + ", bucketName=" + bucketName);
                return;
            }
            // The owner id is read from the same bucketMeta after bucketSelect has returned true.
            if (bucketMeta.getOwnerId() != 0) {
                ownerId = MetaUtils.selectOwner(bucketMeta.getOwnerId());
            }
            ObjectMeta tempObj5 = new ObjectMeta(objectName, bucketName);
            objectMetas5 = client5.objectGetAllVersions(tempObj5);
            // With no versions only ignoreNum moves, so the final status is IGNORE.
            if (objectMetas5 == null || objectMetas5.isEmpty()) {
                String msg = "Object in oos-objectsMD5 not exist";
                taskResult.recordResult("IGNORE", msg);
                ignoreNum++;
                log.warn(msg + ", objectName=" + objectName + ", bucketName=" + bucketName);
                return;
            }
//            获取initialUpload和uploadMeta
            boolean hasInitialUpload = false;
            // One multipart version is enough, because selectInitialUploads5 queries by bucket and
            // object name for all uploads; the break keeps it from loading them twice.
            for (ObjectMeta objectMeta : objectMetas5) {
                if (MetaUtils.isMultiPartUpload(objectMeta)) {
                    hasInitialUpload = true;
                    selectInitialUploads5(initialUploadMetaMap5, uploadMetaMap5);
                    break;
                }
            }

            // The first version's version field decides the mode for all versions of the object.
            isGWObject = objectMetas5.get(0).version != null;
//            判断6中是否需要检查存在性，只有globalwin的对象需要检查
            if (isGWObject) {
                // For other objects objectMetaMap6 stays empty and no 6 lookup is made.
                selectObjectMetas6();
            }
//            迁移数据
            if (hasInitialUpload) {
                // Parts go first; if any part fails, no object version or initial upload is
                // written.
                boolean success = moveAllUploadMeta(uploadMetaMap5);
                if (!success) {
                    return;
                }
            }

            boolean success = moveAllObjectMeta(objectMetas5);
            if (!success) {
                return;
            }

            if (hasInitialUpload) {
                // Must follow moveAllObjectMeta, which fills completeUploads.
                moveAllInitialUpload(initialUploadMetaMap5);
            }

            // Deferred storage is added only when nothing failed, including failures in
            // moveAllInitialUpload. For the non-null-version objects migratedObjects stays empty
            // because their storage was already added per version, but their parts are still
            // counted here.
            if (ownerId != 0 && failNum == 0) {
                increaseStorage();
            }
        } catch (IOException e) {
            String msg = String
                    .format("IOException, objectName=%s, bucketName=%s, errMsg=%s", objectName, bucketName,
                            e.getMessage());
            taskResult.recordResult("FAILED", msg);
            failNum++;
            log.error(msg, e);
        } catch (Throwable t) {
            String msg = String
                    .format("UnExpectedException, objectName=%s, bucketName=%s, errMsg=%s", objectName, bucketName,
                            t.getMessage());
            taskResult.recordResult("FAILED", msg);
            failNum++;
            log.error(msg, t);
        } finally {
            // failNum wins over successNum, so a partly migrated object is reported FAILED.
            if (failNum != 0) {
                taskResult.status = "FAILED";
                log.info("Migrate object fail, objectName=" + objectName + ", bucketName=" + bucketName);
            } else if (successNum != 0) {
                taskResult.status = "SUCCESS";
                log.info("Migrate object success, objectName=" + objectName + ", bucketName=" + bucketName);
            } else {
                taskResult.status = "IGNORE";
                log.info("Ignore object, objectName=" + objectName + ", bucketName=" + bucketName);
            }
            // Set after status so a reader seeing complete also sees the final status.
            taskResult.complete = true;
        }
    }

    /**
     * Object versions use their own regions and storage class; parts use the current DataRegion
     * for both region arguments, "STANDARD" and true as the last flag.
     */
    private void increaseStorage() {
        for (cn.synoza.oos.metadata.ObjectMeta objectMeta6 : migratedObjects) {
            MetaUtils.increaseStorage(ownerId, pin, bucketName, objectMeta6.size, objectMeta6.storageClass,
                    objectMeta6.ostorPageSize, objectMeta6.dataRegion, objectMeta6.originalDataRegion,
                    objectMeta6.storageClassString, objectMeta6.lastModified, false);
        }

        String dataRegion = DataRegion.getRegion().getName();
        for (cn.synoza.oos.metadata.UploadMeta upload6 : migratedUploads) {
            MetaUtils.increaseStorage(ownerId, pin, bucketName, upload6.size, upload6.replicaMode,
                    upload6.pageSize, dataRegion, dataRegion, "STANDARD", upload6.lastModified, true);
        }
    }

    private void selectObjectMetas6() throws IOException {
        cn.synoza.oos.metadata.ObjectMeta tempObj6 =
                new cn.synoza.oos.metadata.ObjectMeta(objectName, bucketName, TaskConfig.metaRegion);
        List<cn.synoza.oos.metadata.ObjectMeta> objectMetas6 = client6.objectGetAllVersions(tempObj6);
        // Keyed by timestamp; if two 6 versions share a timestamp the later one in the list is
        // kept.
        objectMetas6.forEach(object6 -> objectMetaMap6.put(object6.timestamp, object6));
    }

    /**
     * Parts are tried upload by upload in HashMap order, stopping at the first failed part so the
     * remaining parts are not written.
     */
    private boolean moveAllUploadMeta(Map<String, List<UploadMeta>> uploadMetaMap5) throws IOException {
        for (Map.Entry<String, List<UploadMeta>> entry : uploadMetaMap5.entrySet()) {
            String uploadId = entry.getKey();
            List<UploadMeta> uploads5 = entry.getValue();
            for (UploadMeta uploadMeta5 : uploads5) {
                if(!moveUploadMeta(uploadMeta5, uploadId)){
                    return false;
                }
            }
        }
        return true;
    }

    private void moveAllInitialUpload(Map<String, InitialUploadMeta> initialUploadMetaMap5) throws IOException {
        for (Map.Entry<String, InitialUploadMeta> entry : initialUploadMetaMap5.entrySet()) {
            String uploadId = entry.getKey();
            InitialUploadMeta initial5 = entry.getValue();
            boolean isComplete = completeUploads.contains(uploadId);
            // Complete uploads carry their serialized parts list as the pageSize argument;
            // incomplete ones pass null.
            byte[] pageSize = isComplete ? MetaUtils.serializeUploads(uploadMetaMap5.get(uploadId)) : null;
            // A failure here only bumps failNum, so the remaining initial uploads are still tried.
            moveInitialUploadMeta(initial5, isComplete, pageSize);
        }
    }

    private boolean moveAllObjectMeta(List<ObjectMeta> objectMetas5) throws IOException {
        // Walks from the last index to the first; for versions [a, b, c] the order is c, b, a.
        for (int i = objectMetas5.size() - 1; i >= 0; i--) {
            ObjectMeta objectMeta5 = objectMetas5.get(i);
            boolean success;
            boolean existIn6;
            // A version whose timestamp is already in 6 is ignored, not rewritten, so rerunning
            // the task does not copy it twice.
            if (isGWObject && (existIn6 = objectMetaMap6.containsKey(objectMeta5.timestamp))) {
                taskResult.recordResult("IGNORE",
                        String.format("ObjectMeta(ts=%s) already exist in 6", objectMeta5.timestamp));
                ignoreNum++;
            } else {
//        迁移normal objectMeta
                if (MetaUtils.isNormal(objectMeta5)) {
                    success = moveNormalObjectMeta(objectMeta5);
//        迁移multiPart objectMeta
                } else {
                    // A multipart version's timestamp is its upload id; timestamp 123 looks up key
                    // "123".
                    String uploadId = String.valueOf(objectMeta5.timestamp);
                    InitialUploadMeta initial5 = initialUploadMetaMap5.get(uploadId);
                    // Only a complete-part version with a matching initial upload is written as
                    // complete; otherwise it is written as incomplete with size 0 and no part
                    // list.
                    if (MetaUtils.isCompletePart(objectMeta5) && initial5 != null) {
                        long size = 0;
                        ArrayList<Integer> partNum = new ArrayList<>();
                        // The list is non-null because both maps got this key together. Parts of
                        // sizes 5 and 3 with numbers 1 and 2 give size 8 and partNum [1, 2].
                        for (UploadMeta uploadMeta : uploadMetaMap5.get(uploadId)) {
                            size = size + uploadMeta.size;
                            partNum.add(uploadMeta.partNum);
                        }
//                      拿到uploadComplete标识后，传给initialUpload用
                        success = moveMultiPartObjectMeta(objectMeta5, true, size, partNum);
                        // Added even if the write failed, but a failure returns at once and
                        // moveAllInitialUpload never runs.
                        completeUploads.add(uploadId);
                    }else {
                        success = moveMultiPartObjectMeta(objectMeta5, false, 0, null);
                    }
                }
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }

    private void selectInitialUploads5(Map<String, InitialUploadMeta> initialUploadMetaMap5,
                                       Map<String, List<UploadMeta>> uploadMetaMap5) throws IOException {
        InitialUploadMeta tempInitial5 = new InitialUploadMeta(bucketName, objectName, null);
        List<InitialUploadMeta> initialUploadMetas5 = MetaUtils.initialSelectAllByObjectId5(tempInitial5, hConnection5);
        for (InitialUploadMeta initial5 : initialUploadMetas5) {
            initialUploadMetaMap5.put(initial5.uploadId, initial5);
            // The part number 0 is only a placeholder; parts are selected by upload id.
            UploadMeta tempUpload5 = new UploadMeta(initial5.uploadId, 0);
            List<UploadMeta> uploadMetas5 = client5.uploadSelectByUploadId(tempUpload5);
            uploadMetaMap5.put(initial5.uploadId, uploadMetas5);
        }
    }


    boolean moveNormalObjectMeta(ObjectMeta objectMeta5) {
        try {
            cn.synoza.oos.metadata.ObjectMeta objectMeta6 =
                    MetaUtils.convertNormalObjectMeta(objectMeta5, TaskConfig.metaRegion);

//      如果是globalwin的对象，通过checkAndPut检查存在性，以保证更新的原子性
            if (isGWObject && MetaUtils.needCheckAndPut(objectMeta5.timestamp, objectMeta5.name)) {
                boolean success = MetaUtils.checkAndPutObjectMeta(null, objectMeta6, hConnection6);
                if (!success) {
                    String msg = String.format("CheckAndPut objectMeta(ts=%s) fail", objectMeta6.timestamp);
                    taskResult.recordResult("FAILED", msg);
                    log.warn(msg + ", objectName=" + objectName + ", bucketName=" + bucketName);
                    failNum++;
                    return false;
                }
            } else {
                client6.objectInsert(objectMeta6);
            }

            // These objects add storage at once, per version and without the ownerId check in run;
            // other objects are queued for increaseStorage, which runs only when the whole task
            // had no failure.
            if (isGWObject) {
                MetaUtils.increaseStorage(ownerId, pin, bucketName, objectMeta6.size, objectMeta6.storageClass,
                        objectMeta6.ostorPageSize, objectMeta6.dataRegion, objectMeta6.originalDataRegion,
                        objectMeta6.storageClassString, objectMeta6.lastModified, false);
            } else {
                migratedObjects.add(objectMeta6);
            }
            successNum++;
            return true;
        } catch (IOException e) {
            String msg = String
                    .format("IOException, object.ts=%d, object.etag=%s, errMsg=%s", objectMeta5.timestamp,
                            objectMeta5.etag, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, e);
        } catch (Throwable t) {
            String msg = String
                    .format("UnExpectedException, object.ts=%d, object.etag=%s, errMsg=%s", objectMeta5.timestamp,
                            objectMeta5.etag, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, t);
        }
        // Shared tail for both catch blocks, so failNum rises once per failed version.
        failNum++;
        return false;
    }

    private boolean moveUploadMeta(UploadMeta upload5, String uploadId) {
        try {
//            判断uploadMeta的元数据是否完整
            if (!StringUtils.isEmpty(upload5.ostorId)
                    || MetaUtils.getReplicaMeta(upload5, uploadId, objectMetas5, hConnection5)) {
                cn.synoza.oos.metadata.UploadMeta upload6 = MetaUtils.converUploadMeta(upload5, uploadId);
                client6.uploadInsert(upload6);
                // Kept so run can add the part's storage once the whole task has succeeded.
                migratedUploads.add(upload6);
                successNum++;
                return true;
            } else {
                String msg = String.format("Can not find replicaMeta for uploadMeta(upload=%s, partNo=%d)",
                        uploadId, upload5.partNum);
                taskResult.recordResult("FAILED", msg);
                log.info(msg + ", objectName=" + objectName + ", bucketName=" + bucketName);
                failNum++;
                return false;
            }
        } catch (IOException e) {
            String msg = String
                    .format("IOException, uploadId=%s, upload.ts=%d, upload.etag=%s, upload.partNo=%s, errMsg=%s",
                            upload5.initialUploadId, upload5.timestamp, upload5.etag, upload5.partNum, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, e);
        } catch (Throwable t) {
            String msg = String
                    .format("UnExpectedException, uploadId=%s, upload.ts=%d, upload.etag=%s, upload.partNo=%s, " +
                                    "errMsg=%s", upload5.initialUploadId, upload5.timestamp, upload5.etag,
                            upload5.partNum, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, t);
        }
        failNum++;
        return false;
    }

    private void moveInitialUploadMeta(InitialUploadMeta initialUploadMeta5, boolean isComplete, byte[] pageSize) {
        try {
            cn.synoza.oos.metadata.InitialUploadMeta initialUploadMeta6 =
                    MetaUtils.convertInitialUploadMeta(initialUploadMeta5, TaskConfig.metaRegion, bucketName,
                            objectName, isComplete, pageSize);
            // Inserted through hConnection6 rather than client6.
            MetaUtils.initialUploadInsert(initialUploadMeta6, hConnection6);
            successNum++;
        } catch (IOException e) {
            String msg = String
                    .format("IOException, initialUpload.uploadId=%s, initialUpload.ts=%d, isComplete=%s, errMsg=%s",
                            initialUploadMeta5.uploadId, initialUploadMeta5.timestamp, isComplete, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            failNum++;
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, e);
        } catch (Throwable t) {
            String msg = String
                    .format("UnExpectedException, initialUpload.uploadId=%s, initialUpload.ts=%d, isComplete=%s, " +
                                    "errMsg=%s", initialUploadMeta5.uploadId, initialUploadMeta5.timestamp,
                            isComplete, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            failNum++;
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, t);
        }
    }

    /**
     * Multipart versions are always plain inserts with no check-and-put, and no storage is added
     * for them here.
     */
    private boolean moveMultiPartObjectMeta(ObjectMeta objectMeta5, boolean isComplete, long size,
                                            ArrayList<Integer> partNum) {
        try {
            cn.synoza.oos.metadata.ObjectMeta objectMeta6 = MetaUtils
                    .convertMultiPartObjectMeta(objectMeta5, isComplete, size, partNum);
            client6.objectInsert(objectMeta6);
            successNum++;
            return true;
        } catch (IOException e) {
            String msg = String
                    .format("IOException, multiPart objectMeta.ts=%d, isComplete=%s, errMsg=%s", objectMeta5.timestamp,
                            isComplete, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, e);
        } catch (Throwable t) {
            String msg = String
                    .format("UnExpectedException, multiPart objectMeta.ts=%d, isComplete=%s, errMsg=%s",
                            objectMeta5.timestamp, isComplete, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, t);
        }
        failNum++;
        return false;
    }
}
