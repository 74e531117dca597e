/*
 * Migrates the metadata of one object, with all its versions and any multipart uploads, from the
 * store read through client5 and hConnection5 into the store written through client6 and
 * hConnection6. run first loads the bucket, the versions, the initial uploads and their parts into
 * the *5 collections and makes working copies of them. It then moves upload parts, then object
 * versions, then initial uploads, and last adds storage for what was moved. Each item that moves
 * is removed from its working copy, and a task built from another task shares those copies and
 * completeUploads, so a later task resumes where an earlier one stopped. Counters in MigrateParams
 * can cap how many items each step moves, and the failure and success counts decide the status
 * written to TaskResult.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;

/**
 * Each instance handles one object name in one bucket; results go into the given TaskResult, whose
 * complete flag is set last in run.
 */
public class MigrateTask2 implements Runnable {

    /**
     * Messages are logged under MigrateTask's logger name, not this class's.
     */
    private static final Log log = LogFactory.getLog(MigrateTask.class);

    /**
     * Static clients shared by every task: client5 reads the source metadata and client6 writes
     * the target metadata.
     */
    private static MetaClient client5 = MetaClient.getInstance();
    private static cn.synoza.oos.hbase.MetaClient client6 =
            cn.synoza.oos.hbase.MetaClient.getGlobalClient();

    /**
     * Used by selectInitialUploads5 and by the replica lookup in moveUploadMeta.
     */
    private HConnection hConnection5;

    /**
     * Used for check-and-put of object metadata and for inserting initial uploads.
     */
    private HConnection hConnection6;

    private TaskResult taskResult;

    private String objectName;

    private String bucketName;

    private MigrateParams params;

    private MigrateState mState;

    /**
     * The finally block in run picks the status from failNum first, then successNum; ignoreNum
     * only counts skipped items.
     */
    private int successNum = 0;

    private int failNum = 0;

    private int ignoreNum = 0;

    /**
     * Passed unchanged to every MetaUtils.increaseStorage call of this task.
     */
    private Pin pin = new Pin();

    /**
     * Set from MetaUtils.selectOwner; it stays 0 when the bucket's owner id is 0, and run then
     * skips increaseStorage.
     */
    private long ownerId;

    /**
     * Upload ids whose completed object version was moved; moveAllInitialUpload reads it to mark
     * those initial uploads complete, so versions must move before initial uploads.
     */
    private Set<String> completeUploads =
            new HashSet<String>();

    /**
     * True when the first returned version has a non-null version field; such objects are checked
     * against versions already in 6 and get storage added as each version moves.
     */
    private boolean isGWObject;

    /**
     * All versions as read from 5; moveUploadMeta passes them to the replica lookup.
     */
    private List<ObjectMeta> objectMetas5;

    /**
     * Versions still to move; entries are removed as each one succeeds.
     */
    private List<ObjectMeta> objectMetas5_copy;

    /**
     * Ordered by Utils.UPLOAD_ID_COMPARATOR, so the working copy and the migration of initial
     * uploads follow that order.
     */
    private TreeMap<String, InitialUploadMeta> initialUploadMetaMap5 =
            new TreeMap<String, InitialUploadMeta>(Utils.UPLOAD_ID_COMPARATOR);

    /**
     * Initial uploads not yet moved.
     */
    private TreeMap<String, InitialUploadMeta> initialUploadMetaMap5_copy =
            new TreeMap<String, InitialUploadMeta>(Utils.UPLOAD_ID_COMPARATOR);

    /**
     * Full part lists per upload id; unlike the working copy it is never emptied, so part sizes
     * can be summed and serialized after the parts have moved.
     */
    private Map<String, List<UploadMeta>> uploadMetaMap5 =
            new HashMap<String, List<UploadMeta>>();

    /**
     * Each list is its own ArrayList, so removing a moved part leaves uploadMetaMap5 intact.
     */
    private Map<String, List<UploadMeta>> uploadMetaMap5_copy =
            new HashMap<String, List<UploadMeta>>();

    /**
     * Versions already in 6 keyed by timestamp; a later version with the same timestamp replaces
     * an earlier one.
     */
    private Map<Long, cn.synoza.oos.metadata.ObjectMeta> objectMetaMap6 =
            new HashMap<Long, cn.synoza.oos.metadata.ObjectMeta>();

    /**
     * Normal objects without versions that were inserted into 6; their storage is added in
     * increaseStorage.
     */
    private List<cn.synoza.oos.metadata.ObjectMeta> migratedObjects =
            new ArrayList<cn.synoza.oos.metadata.ObjectMeta>();

    /**
     * Every part inserted into 6 by this task, counted in increaseStorage.
     */
    private List<cn.synoza.oos.metadata.UploadMeta> migratedUploads =
            new ArrayList<cn.synoza.oos.metadata.UploadMeta>();

    /**
     * Starts with empty collections, so run must be called with MIGRATE_HALF or MIGRATE_START to
     * load them.
     */
    public MigrateTask2(MigrateParams params, MigrateState mState, String objectName, String bucketName,
                       TaskResult taskResult, HConnection hConnection5, HConnection hConnection6) {
        this.objectName = objectName;
        this.bucketName = bucketName;
        this.taskResult = taskResult;
        this.hConnection5 = hConnection5;
        this.hConnection6 = hConnection6;
        this.params = params;
        this.mState = mState;
    }

    /**
     * Copies the counters and takes the same collection references as task, not copies, so
     * removals by either task are seen by both and this task continues with the items left. The
     * mState given here, not the one task had, decides whether run reloads.
     */
    public MigrateTask2(MigrateParams params,MigrateState mState, HConnection hConnection5, HConnection hConnection6,MigrateTask2 task) {
        this.params = params;
        this.mState = mState;
        this.hConnection5 = hConnection5;
        this.hConnection6 = hConnection6;
        this.objectName = task.objectName;
        this.bucketName = task.bucketName;
        this.taskResult = task.taskResult;
        this.successNum = task.successNum;
        this.failNum = task.failNum;
        this.ignoreNum = task.ignoreNum;
        this.ownerId = task.ownerId;
        this.completeUploads = task.completeUploads;
        this.isGWObject = task.isGWObject;
        this.objectMetas5 = task.objectMetas5;
        this.initialUploadMetaMap5 = task.initialUploadMetaMap5;
        this.uploadMetaMap5 = task.uploadMetaMap5;
        this.objectMetaMap6 = task.objectMetaMap6;
        this.migratedObjects = task.migratedObjects;
        this.migratedUploads = task.migratedUploads;
        this.objectMetas5_copy = task.objectMetas5_copy;
        this.initialUploadMetaMap5_copy = task.initialUploadMetaMap5_copy;
        this.uploadMetaMap5_copy = task.uploadMetaMap5_copy;
    }

    @Override
    public void run() {
        boolean hasInitialUpload = false;
        try {
            taskResult.bucketName = bucketName;
            taskResult.objectName = objectName;
            // Both states reload everything from 5; any other state works on the collections taken
            // from an earlier task.
            if (mState == MigrateState.MIGRATE_HALF || mState == MigrateState.MIGRATE_START) {
                BucketMeta bucketMeta = new BucketMeta(bucketName);
                // bucketSelect fills bucketMeta; a missing bucket marks the object IGNORE and ends
                // the task.
                if (!client5.bucketSelect(bucketMeta)) {
                    String msg = "Bucket not exist";
                    taskResult.recordResult("IGNORE", msg);
                    ignoreNum++;
                    log.warn(msg + ", objectName=" + objectName + ", bucketName=" + bucketName);
                    return;
                }

                if (bucketMeta.getOwnerId() != 0) {
                    ownerId = MetaUtils.selectOwner(bucketMeta.getOwnerId());
                }

                ObjectMeta tempObj5 = new ObjectMeta(objectName, bucketName);
                objectMetas5 = client5.objectGetAllVersions(tempObj5);
                // A null or empty version list ends the task as IGNORE.
                if (objectMetas5 == null || objectMetas5.isEmpty()) {
                    String msg = "Object in oos-objectsMD5 not exist";
                    taskResult.recordResult("IGNORE", msg);
                    ignoreNum++;
                    log.warn(msg + ", objectName=" + objectName + ", bucketName=" + bucketName);
                    return;
                }



                // One multipart version is enough, since selectInitialUploads5 loads every initial
                // upload of the object, so the loop stops at the first.
                for (ObjectMeta objectMeta : objectMetas5) {
                    if (MetaUtils.isMultiPartUpload(objectMeta)) {
                        hasInitialUpload = true;
                        selectInitialUploads5(initialUploadMetaMap5, uploadMetaMap5);
                        break;
                    }
                }

                // Only the first version decides this for the whole object.
                isGWObject = objectMetas5.get(0).version != null;
                if (isGWObject) {
                    selectObjectMetas6();
                }

                // Working copies are taken after all loading so they start with every item; part
                // lists are copied one by one so removals never reach uploadMetaMap5.
                objectMetas5_copy = new ArrayList<ObjectMeta>(objectMetas5);
                initialUploadMetaMap5_copy.putAll(initialUploadMetaMap5);
                uploadMetaMap5.forEach((key,list)-> uploadMetaMap5_copy.put(key,new ArrayList<UploadMeta>(list)));
            }else{
                    // With state from an earlier task, the upload steps run whenever initial
                    // uploads were loaded, even if some were already moved.
                    hasInitialUpload = !initialUploadMetaMap5.isEmpty();
            }

            // MIGRATE_START only loads; the finally block still runs and reports IGNORE unless
            // counters were carried over from another task.
            if(mState == MigrateState.MIGRATE_START){
                return;
            }

            // Parts move first, then versions, then initial uploads; a false result, from a
            // failure or from a move limit, ends the task at that step.
            if (hasInitialUpload) {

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
                moveAllInitialUpload(initialUploadMetaMap5);
            }

            // Storage is added only when no step failed and the bucket has a nonzero owner.
            if (ownerId != 0 && failNum == 0) {
                increaseStorage();
            }

        }catch (IOException e) {
            // Any exception ends the task as FAILED; items already moved stay in 6 and are already
            // gone from the working copies.
            String msg = String.format("IOException, objectName=%s, bucketName=%s, errMsg=%s",
                    objectName, bucketName, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            failNum++;
            log.error(msg, e);
        } catch (Throwable t) {
            String msg = String.format("UnExpectedException, objectName=%s, bucketName=%s, errMsg=%s",
                    objectName, bucketName, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            failNum++;
            log.error(msg, t);
        }finally {
            // Any failure wins, then any success, else IGNORE; e.g. 3 parts moved and one version
            // failed gives FAILED. A stop from a move limit adds no failure, so a stop after
            // moving items gives SUCCESS.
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
            taskResult.complete = true;
        }

    }

    /**
     * Objects with versions are not in migratedObjects because moveNormalObjectMeta adds their
     * storage at once, and multipart versions are never recorded, their data being counted through
     * migratedUploads.
     */
    private void increaseStorage() {
        for (cn.synoza.oos.metadata.ObjectMeta objectMeta6 : migratedObjects) {
            MetaUtils.increaseStorage(ownerId, pin, bucketName, objectMeta6.size, objectMeta6.storageClass,
                    objectMeta6.ostorPageSize, objectMeta6.dataRegion, objectMeta6.originalDataRegion,
                    objectMeta6.storageClassString, objectMeta6.lastModified, false);
        }
        // Parts carry no region of their own, so both region arguments use the current DataRegion,
        // with class "STANDARD" and the last flag true.
        String dataRegion = DataRegion.getRegion().getName();
        for (cn.synoza.oos.metadata.UploadMeta upload6 : migratedUploads) {
            // increase storage for upload meta
            MetaUtils.increaseStorage(ownerId, pin, bucketName, upload6.size, upload6.replicaMode,
                    upload6.pageSize, dataRegion, dataRegion, "STANDARD", upload6.lastModified, true);
        }

    }

    /**
     * Reads versions from 6 in TaskConfig.metaRegion so moveAllObjectMeta can skip timestamps
     * already there.
     */
    private void selectObjectMetas6() throws IOException {
        cn.synoza.oos.metadata.ObjectMeta tempObj6 = new cn.synoza.oos.metadata.ObjectMeta(objectName,
                bucketName, TaskConfig.metaRegion);
        List<cn.synoza.oos.metadata.ObjectMeta> objectMetas6 = client6.objectGetAllVersions(tempObj6);
        objectMetas6.forEach(object6 -> objectMetaMap6.put(object6.timestamp, object6));
    }

    /**
     * Moves every part left in the working lists, removing each after it succeeds; a failed part
     * returns false at once and stays, with the parts after it, for a later run.
     */
    private boolean moveAllUploadMeta(Map<String, List<UploadMeta>> uploadMetaMap5) throws IOException {
        for(Map.Entry<String,List<UploadMeta>> entry:  uploadMetaMap5_copy.entrySet()){
            String uploadId = entry.getKey();
            List<UploadMeta> uploads5 = entry.getValue();
            Iterator<UploadMeta> iterator = uploads5.iterator();
            while (iterator.hasNext()) {
                UploadMeta uploadMeta5 = iterator.next();
                if (!moveUploadMeta(uploadMeta5, uploadId)) {
                    return false;
                }
                iterator.remove();
                // A positive params.uploadNum caps the moves, e.g. 2 returns false right after the
                // second part; a positive limit still left after all parts also returns false, so
                // run stops before versions.
                if(params.uploadNum>0){
                    if(--params.uploadNum<=0){
                        return false;
                    }
                }
            }

        }
        if(params.uploadNum>0){
            return false;
        }
        return true;
    }

    /**
     * A failure does not stop this loop: the entry stays in the working map and the next upload is
     * tried.
     */
    private void moveAllInitialUpload(Map<String, InitialUploadMeta> initialUploadMetaMap5) throws IOException {
        Iterator<Map.Entry<String, InitialUploadMeta>> iterator = initialUploadMetaMap5_copy.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, InitialUploadMeta> entry = iterator.next();

            String uploadId = entry.getKey();
            InitialUploadMeta initial5 = entry.getValue();
            boolean isComplete = completeUploads.contains(uploadId);

            // For a completed upload the full list from uploadMetaMap5 is serialized, not the
            // emptied working list; incomplete uploads pass null.
            byte[] pageSize = isComplete ? MetaUtils.serializeUploads(uploadMetaMap5.get(uploadId)) : null;
            // moveInitialUploadMeta returns nothing, so a failure is seen only as a change in
            // failNum.
            int failBefore = failNum;
            moveInitialUploadMeta(initial5, isComplete, pageSize);
            if (failNum != failBefore) {
                continue;
            }
            iterator.remove();
            // A positive params.initialNum caps the moves; unlike the other steps no leftover
            // limit is checked after the loop.
            if(params.initialNum>0){
                if(--params.initialNum<=0){
                    return;
                }
            }

        }
    }

    /**
     * Walks the working list from the end so remove(i) never shifts an index still to visit;
     * returns false at the first failed version, and params.objVersions caps moves the same way
     * uploadNum does for parts.
     */
    private boolean moveAllObjectMeta(List<ObjectMeta> objectMetas5) throws IOException {
        ObjectMeta objectMeta5;
        for (int i = objectMetas5_copy.size()-1; i>= 0; i--) {
            objectMeta5 = objectMetas5_copy.get(i);

            boolean existIn6;
            // A version whose timestamp is already in 6 is counted as ignored but stays in the
            // working list and does not use up objVersions.
            if (isGWObject && (existIn6 = objectMetaMap6.containsKey(objectMeta5.timestamp))) {
                taskResult.recordResult("IGNORE",
                        String.format("ObjectMeta(ts=%s) already exist in 6", objectMeta5.timestamp));
                ignoreNum++;
            } else {
                boolean success;
                if (MetaUtils.isNormal(objectMeta5)) {
                    success = moveNormalObjectMeta(objectMeta5);
                } else {
                    // A multipart version's timestamp, as a string, is its upload id.
                    String uploadId = String.valueOf(objectMeta5.timestamp);
                    InitialUploadMeta initial5 = initialUploadMetaMap5.get(uploadId);
                    // Size and part numbers come from all parts of the upload; e.g. parts 1, 2 and
                    // 3 of sizes 5, 5 and 3 give size 13 and [1, 2, 3].
                    if (MetaUtils.isCompletePart(objectMeta5) && initial5 != null) {
                        long size = 0L;
                        ArrayList<Integer> partNum = new ArrayList<Integer>();
                        for(UploadMeta uploadMeta:uploadMetaMap5.get(uploadId)){
                            size += uploadMeta.size;
                            partNum.add(uploadMeta.partNum);
                        }
                        success = moveMultiPartObjectMeta(objectMeta5, true, size, partNum);
                        // 记录complete upload, 只需要迁移一次
                        completeUploads.add(uploadId);
                    } else {
                        // Other multipart versions move with isComplete false, size 0 and no part
                        // list.
                        success = moveMultiPartObjectMeta(objectMeta5, false, 0, null);
                    }
                }
                // 只要有一个失败,就return false
                if (!success) {
                    return false;
                }
                // Removed only after success, so a failed version stays for a later run.
                objectMetas5_copy.remove(i);
                if(params.objVersions>0){
                    if(--params.objVersions<=0){
                        return false;
                    }
                }
            }
        }
        if(params.objVersions>0){
            return false;
        }
        return true;
    }

    /**
     * Loads each initial upload of the object through hConnection5, then its parts from client5
     * under the same upload id; a repeated upload id keeps the last entry in both maps.
     */
    private void selectInitialUploads5(Map<String, InitialUploadMeta> initialUploadMetaMap5,
                                       Map<String, List<UploadMeta>> uploadMetaMap5) throws IOException {
        InitialUploadMeta tempInitial5 = new InitialUploadMeta(bucketName, objectName, null);
        List<InitialUploadMeta> initialUploadMetas5 = MetaUtils.initialSelectAllByObjectId5(tempInitial5, hConnection5);
        for (InitialUploadMeta initial5 : initialUploadMetas5) {
            initialUploadMetaMap5.put(initial5.uploadId, initial5);
            UploadMeta tempUpload5 = new UploadMeta(initial5.uploadId, 0);
            List<UploadMeta> uploadMetas5 = client5.uploadSelectByUploadId(tempUpload5);
            uploadMetaMap5.put(initial5.uploadId, uploadMetas5);
        }
    }

    /**
     * For objects with versions, MetaUtils.needCheckAndPut decides between check-and-put, whose
     * false result counts as a failure, and a plain insert; storage for such objects is added at
     * once, while others are recorded for increaseStorage. Each failure adds one to failNum and
     * returns false.
     */
    boolean moveNormalObjectMeta(ObjectMeta objectMeta5) {
        try {
            cn.synoza.oos.metadata.ObjectMeta objectMeta6 =
                    MetaUtils.convertNormalObjectMeta(objectMeta5, TaskConfig.metaRegion);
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
            String msg = String.format("IOException, object.ts=%d, object.etag=%s, errMsg=%s",
                    objectMeta5.timestamp, objectMeta5.etag, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, e);
        } catch (Throwable t) {
            String msg = String.format("UnExpectedException, object.ts=%d, object.etag=%s, errMsg=%s",
                    objectMeta5.timestamp, objectMeta5.etag, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, t);
        }
        failNum++;
        return false;
    }

    /**
     * A part with an empty ostorId needs MetaUtils.getReplicaMeta to succeed, given the versions
     * from 5 and hConnection5, before it is converted; otherwise the part fails, logged at info
     * level.
     */
    private boolean moveUploadMeta(UploadMeta upload5, String uploadId) {
        try {
            if ((StringUtils.isEmpty(upload5.ostorId)) &&
                    !MetaUtils.getReplicaMeta(upload5, uploadId, objectMetas5, hConnection5)) {
                String msg = String.format("Can not find replicaMeta for uploadMeta(upload=%s, partNo=%d)",
                        uploadId, upload5.partNum);
                taskResult.recordResult("FAILED", msg);
                log.info(msg + ", objectName=" + objectName + ", bucketName=" + bucketName);
                failNum++;
                return false;
            }

            cn.synoza.oos.metadata.UploadMeta upload6 = MetaUtils.converUploadMeta(upload5, uploadId);
            client6.uploadInsert(upload6);
            // Recorded so increaseStorage counts this part.
            migratedUploads.add(upload6);
            successNum++;
            return true;
        } catch (IOException e) {
            String msg = String.format("IOException, uploadId=%s, upload.ts=%d, upload.etag=%s, upload.partNo=%s, errMsg=%s",
                    upload5.initialUploadId, upload5.timestamp, upload5.etag, upload5.partNum, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, e);
        } catch (Throwable t) {
            String msg = String.format("UnExpectedException, uploadId=%s, upload.ts=%d, upload.etag=%s, upload.partNo=%s, errMsg=%s",
                    upload5.initialUploadId, upload5.timestamp, upload5.etag, upload5.partNum, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, t);
        }
        failNum++;
        return false;
    }

    /**
     * Returns nothing: success adds to successNum and failure to failNum, which
     * moveAllInitialUpload compares before and after the call.
     */
    private void moveInitialUploadMeta(InitialUploadMeta initialUploadMeta5, boolean isComplete, byte[] pageSize) {
        try {
            cn.synoza.oos.metadata.InitialUploadMeta initialUploadMeta6 =
                    MetaUtils.convertInitialUploadMeta(initialUploadMeta5, TaskConfig.metaRegion,
                            bucketName, objectName, isComplete, pageSize);

            MetaUtils.initialUploadInsert(initialUploadMeta6, hConnection6);
            successNum++;

        } catch (IOException e) {
            String msg = String.format("IOException, initialUpload.uploadId=%s, initialUpload.ts=%d, isComplete=%s, errMsg=%s",
                    initialUploadMeta5.uploadId, initialUploadMeta5.timestamp, isComplete, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            failNum++;
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, e);
        } catch (Throwable t) {
            String msg = String.format("UnExpectedException, initialUpload.uploadId=%s, initialUpload.ts=%d, isComplete=%s, errMsg=%s",
                    initialUploadMeta5.uploadId, initialUploadMeta5.timestamp, isComplete, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            failNum++;
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, t);
        }

    }

    /**
     * Complete versions carry the total size and part numbers summed by moveAllObjectMeta; no
     * storage is added here.
     */
    private boolean moveMultiPartObjectMeta(ObjectMeta objectMeta5, boolean isComplete, long size, ArrayList<Integer> partNum) {
        try {
            cn.synoza.oos.metadata.ObjectMeta objectMeta6 = MetaUtils.convertMultiPartObjectMeta(objectMeta5,
                    isComplete, size, partNum);
            client6.objectInsert(objectMeta6);
            successNum++;
            return true;
        } catch (IOException e) {
            String msg = String.format("IOException, multiPart objectMeta.ts=%d, isComplete=%s, errMsg=%s",
                    objectMeta5.timestamp,isComplete, e.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, e);
        } catch (Throwable t) {
            String msg = String.format("UnExpectedException, multiPart objectMeta.ts=%d, isComplete=%s, errMsg=%s",
                    objectMeta5.timestamp,isComplete, t.getMessage());
            taskResult.recordResult("FAILED", msg);
            log.error(msg + ", objectName=" + objectName + ", bucketName=" + bucketName, t);
        }
        failNum++;
        return false;
    }
}
