/*
 * Copies objects from an OSS source bucket to an OOS destination through an S3-style client,
 * implementing the object-specific hooks of the parent mover. Small objects go up as one streamed
 * put. Large ones go up as a multipart upload whose byte ranges are fetched and uploaded
 * concurrently on partExecutor. Every upload is checked by comparing the returned ETag with the
 * source ETag or with an MD5 computed while streaming. restore() resolves symlinks and records the
 * target key, size and type on the element; the size, type and restore-polling calls later reuse
 * these. ossClient only exists between initClient and close, so initClient must run before any
 * other call.
 */
package cn.synoza.oos.migrateToOOS.mover;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import cn.synoza.oos.migrateToOOS.model.ObjectTypeEnum;
import cn.synoza.oos.migrateToOOS.model.SystemConfig;
import cn.synoza.oos.migrateToOOS.utils.AutoRetryInputStream;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;
import common.util.HexUtils;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSSymlink;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.RestoreConfiguration;
import com.aliyun.oss.model.RestoreJobParameters;
import com.aliyun.oss.model.RestoreTier;
import com.aliyun.oss.model.StorageClass;
import com.ctamz.AmazonClientException;
import com.ctamz.AmazonServiceException;
import com.ctamz.services.s3.internal.MD5DigestCalculatingInputStream;
import com.ctamz.services.s3.model.AbortMultipartUploadRequest;
import com.ctamz.services.s3.model.CompleteMultipartUploadRequest;
import com.ctamz.services.s3.model.InitiateMultipartUploadRequest;
import com.ctamz.services.s3.model.InitiateMultipartUploadResult;
import com.ctamz.services.s3.model.PartETag;
import com.ctamz.services.s3.model.PutObjectRequest;
import com.ctamz.services.s3.model.PutObjectResult;
import com.ctamz.services.s3.model.UploadPartRequest;
import com.ctamz.services.s3.model.UploadPartResult;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class OSSObjectMover extends AbstractObjectMover {
    /**
     * Stays null until initClient creates it and is reset to null by close. The same instance is
     * shared by the part tasks running on partExecutor threads.
     */
    private OSS ossClient = null;

    /**
     * Returns the listed size for ordinary objects. For a symlink it returns the length that the
     * metadata request on the symlink key reports, and caches it in targetSize so later calls make
     * no request. OSS errors are logged with the request id and error code, then rethrown
     * unchanged.
     */
    @Override
    protected long getObjectRealSize(String srcBucket, MigrateObjectElement objElement) {
        long size = objElement.getSize();
        
        if (ObjectTypeEnum.Symlink == objElement.getSrcType()) {
            // 如果是链接对象，取链接对象所指对象的大小
            log.info("OSS symlink object. " + objElement);
            try {
                // restore() may already have filled targetSize from the target's metadata, in
                // which case no request is made here.
                if (objElement.getTargetSize() != null) {
                    size = objElement.getTargetSize();
                } else {
                    ObjectMetadata meta = ossClient.getObjectMetadata(srcBucket, objElement.getSrcKey());
                    objElement.setTargetSize(meta.getContentLength());
                    size = meta.getContentLength();
                }
                log.info("object: " + objElement.getSrcKey() + " real size: " + size);
            } catch (OSSException e) {
                log.info("Get symlink object real size fail. object: " + objElement.getSrcKey() + " requestId: "
                        + e.getRequestId() + " errorCode: " + e.getErrorCode() + " errorMessage:" + e.getErrorMessage(), e);
                throw e;
            } catch (ClientException e) {
                log.info("Get symlink object real size fail. object: " + objElement.getSrcKey() + " requestId: "
                        + e.getRequestId() + " errorCode: " + e.getErrorCode() + " errorMessage:" + e.getErrorMessage(), e);
                throw e;
            }
        }
        return size;
    }

    /**
     * Copies the whole object with a single put. Returns false when checkSameObject reports the
     * destination already matches, so nothing is uploaded. Returns true only after the destination
     * ETag matches the expected value. Source metadata is read again on every attempt, so
     * retryTime only affects logging and the same-object check.
     */
    @Override
    protected boolean copyAsNormalObject(DutyModel duty,
            MigrateObjectElement objElement, int retryTime) throws Exception {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsNormalObject. retryTime=" + retryTime + ", key=" + srcKey);
        
        ObjectMetadata srcMeta = ossClient.getObjectMetadata(srcBucket, srcKey);
        String srcEtag = srcMeta.getETag();
        long srcLength = srcMeta.getContentLength();

        // Keeps the element's size in line with the source length as it is now, which may differ
        // from the listed size.
        updateObjectElementSize(objElement, srcLength);
        
        // 链接对象使用目标对象的类型判断
        ObjectTypeEnum targetType = objElement.getTargetKey() != null ? objElement.getTargetType() :
        	ObjectTypeEnum.parse(srcMeta.getObjectType());
        // OSS ETags of Multipart and Appendable objects are not the MD5 of the content, so they
        // cannot be compared with the destination ETag. For those types the MD5 is computed during
        // the upload instead. If restore() recorded a symlink target, the target's type decides;
        // otherwise the source metadata decides.
        boolean checkSourceEtag =
        	targetType != ObjectTypeEnum.Multipart && targetType != ObjectTypeEnum.Appendable;
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, srcEtag, checkSourceEtag,
                srcLength, retryTime, false)) {
            return false;
        }
        
        com.ctamz.services.s3.model.ObjectMetadata destMeta = new com.ctamz.services.s3.model.ObjectMetadata();
        /*
         * copy meta to destMeta
         */
        copyObjectMeta(srcMeta, destMeta, duty);
        
        AutoRetryInputStream arIn = null;
        try {
            // The range is inclusive at both ends, so 0 to srcLength - 1 covers the whole object;
            // for 1000 bytes that is 0..999.
            arIn = getAutoRetryInputStream(ossClient, srcBucket, srcKey, 0, srcLength -1, duty.getMaxThroughput());
            PutObjectResult putResult = null;
            if (checkSourceEtag) {
            	PutObjectRequest put = new PutObjectRequest(destBucket, destKey, arIn,
            			destMeta);
            	if (StringUtils.isNotEmpty(duty.getStorageClass())) {
            		put.setStorageClass(duty.getStorageClass());
            	}
            	putResult = oosClient.putObject(put);
            } else {
            	// 逻辑分段对象在oos与oss的etag是不同的，需要自己计算etag再比较
                    try (MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(
    					arIn)) {
            		PutObjectRequest put = new PutObjectRequest(destBucket, destKey,
            				md5DigestCalculatingInputStream, destMeta);
            		if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                		put.setStorageClass(duty.getStorageClass());
                	}
                	putResult = oosClient.putObject(put);
                        // The digest covers only the bytes putObject actually read, so it must be
                        // taken after the put returns. It replaces srcEtag for the comparison
                        // below.
                        srcEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
            	}
            }
            // The comparison ignores case because the hex digest and the server ETag may differ in
            // letter case. A mismatch throws an IOException after the object has already been
            // written.
            if (!srcEtag.equalsIgnoreCase(putResult.getETag())) {
                throw new IOException("copyAsNormalObject faild, etag not equal. sourceEtag:"
                        + srcEtag + ", targetEtag:" + putResult.getETag());
            }
        } finally {
            // closeQuietly ignores a null stream, which happens when the ranged GET itself failed.
            IOUtils.closeQuietly(arIn);
        }
        log.info("copyAsNormalObject success. retryTime=" + retryTime + ", key=" + srcKey);
        return true;
    }
    
    /**
     * Copies a large object as an OOS multipart upload. Ranges are read from OSS and each part is
     * uploaded by a task on partExecutor, with its own retries. Results are collected in part
     * order; on the first failed part, the remaining tasks are told to stop and waited for. Any
     * exception after initiation aborts the upload and is rethrown. Returns false without
     * uploading when checkSameObject reports the destination already matches.
     */
    @Override
    protected boolean copyAsMulObject(DutyModel duty, MigrateObjectElement objElement, int retryTime)
            throws Exception {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsMulObject. retryTime=" + retryTime + ", key=" + srcKey);
        ObjectMetadata srcMeta = ossClient.getObjectMetadata(srcBucket, srcKey);
        String srcEtag = srcMeta.getETag();
        long srcLength = srcMeta.getContentLength();
        updateObjectElementSize(objElement, srcLength);

        // 链接对象使用目标对象的类型判断
        ObjectTypeEnum targetType = objElement.getTargetKey() != null ? objElement.getTargetType() :
            ObjectTypeEnum.parse(srcMeta.getObjectType());
        boolean checkSourceEtag = targetType != ObjectTypeEnum.Multipart &&
                targetType != ObjectTypeEnum.Appendable;
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, srcEtag,
                checkSourceEtag, srcLength, retryTime, false)) {
            return false;
        }

        com.ctamz.services.s3.model.ObjectMetadata destMeta =
                new com.ctamz.services.s3.model.ObjectMetadata();

        // init
        copyObjectMeta(srcMeta, destMeta, duty);
        InitiateMultipartUploadRequest initRequest =
                new InitiateMultipartUploadRequest(duty.getDestBucket(), destKey, destMeta);
        if (StringUtils.isNotEmpty(duty.getStorageClass())) {
            initRequest.setStorageClass(duty.getStorageClass());
        }

        // Every part, the completion and the abort all need this uploadId. From here on, any
        // exception leads to abortMultipartUpload in the catch below.
        InitiateMultipartUploadResult initResult = oosClient.initiateMultipartUpload(initRequest);
        String uploadId = initResult.getUploadId();
        log.info("initiateMultipartUpload success, key=" + destKey + "; uploadId=" + uploadId);
        try {
            List<PartETag> partETags = new ArrayList<>();

            long objSize = srcMeta.getContentLength();
            long partSize = getPartSize(objSize, duty.getPartSizeM());

            // Ceiling division. With objSize 25 MB and partSize 10 MB it gives 2, then 3 after the
            // remainder check, so the parts are 10, 10 and 5 MB.
            int partCount = (int) (objSize / partSize);
            if ((objSize % partSize) != 0) {
                partCount++;
            }
            // 保存每块part的future
            List<Future<PartETag>> jobs = new ArrayList<Future<PartETag>>(partCount);
            // Shared by every part task and set by the collecting thread. It only keeps tasks that
            // have not started yet from uploading.
            final AtomicBoolean stopParts = new AtomicBoolean(false);

            int partNum = 1;
            long readed = 0;
            while (readed < objSize) {
                // The last part takes whatever remains. With the example above, readed = 20 MB
                // gives curSize = 5 MB.
                final long curSize = Math.min(partSize, objSize - readed);
                final long start = readed;
                // 0开始
                final long end = readed + curSize - 1;
                // Copied into finals so the anonymous Callable can capture the loop's current
                // values.
                final int curPartNum = partNum;
                Future<PartETag> future = partExecutor.submit(new Callable<PartETag>() {
                    @Override
                    public PartETag call() {
                        int times = 0;
                        // The prefix is built once; each failed attempt appends its exception
                        // message, so the final text lists every error in order.
                        String errorMessage = "key:" + srcKey + " partNum: " + curPartNum + " start: " + start + " end: " + end + " times: " + times + " ";
                        // A part that starts after another part has failed is not uploaded.
                        if (stopParts.get()) {
                            // The "error: " prefix in the ETag field is how a failure is reported;
                            // the collecting loop tests for it with startsWith.
                            return new PartETag(curPartNum, "error: " + errorMessage);
                        }
                        while (true) {
                            try {
                                PartETag partETag = copyPart(srcBucket, duty.getDestBucket(), srcKey, destKey, start, end,
                                        uploadId, curPartNum, curSize, duty.getMaxThroughput(), retryTime);
                                log.info("copyPart success ,srcKey=" + srcKey + ", partNum=" + curPartNum
                                        + ", eTag=" + partETag.getETag() + ", retry times: " + times);
                                return partETag;
                            } catch (OSSException ossException) {
                                errorMessage += ossException.getMessage();
                                // OSS errors that isClientException classes as client errors stop
                                // retrying at once. Other errors are retried until the count
                                // reaches COPY_PART_RETRY_TIMES.
                                if (times >= Consts.COPY_PART_RETRY_TIMES || isClientException(ossException)) {
                                    log.error(errorMessage, ossException);
                                    break;
                                }
                                log.info(errorMessage, ossException);
                            } catch (AmazonServiceException oosException) {
                                errorMessage += oosException.getMessage();
                                // OOS responses with a 4xx status stop at once; 5xx and others are
                                // retried up to the same limit.
                                if (times >= Consts.COPY_PART_RETRY_TIMES || oosException.getStatusCode() / 100 == 4) {
                                    log.error(errorMessage, oosException);
                                    break;
                                }
                                log.info(errorMessage, oosException);
                            } catch (Exception e) {
                                errorMessage += e.getMessage();
                                // Any other failure, including the ETag mismatch thrown by
                                // copyPart, is retried only on the attempt count.
                                if (times >= Consts.COPY_PART_RETRY_TIMES) {
                                    log.error(errorMessage, e);
                                    break;
                                }
                                log.info(errorMessage, e);
                            }
                            times++;
                            try {
                                // Linear backoff: 3 s after the first failure, 6 s after the
                                // second, and so on. An interrupt is swallowed and the retry loop
                                // continues.
                                Thread.sleep(times * 3000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // Failures are returned rather than thrown, so future.get below sees them
                        // as a PartETag and not as an ExecutionException.
                        return new PartETag(curPartNum, "error: " + errorMessage);
                    }
                });
                jobs.add(future);
                readed += curSize;
                ++partNum;
            }

            String errorStr = null;
            // Futures are read in submission order, and i only advances on success. The loop
            // therefore ends either after all parts succeed or at the first failed one.
            for (int i = 0; i < jobs.size();) {
                Future<PartETag> future = jobs.get(i);
                // Blocks until this part's task has finished, including its retries and backoff
                // sleeps.
                PartETag partETag = future.get();
                int partNumTemp = partETag.getPartNumber();
                String etag = partETag.getETag();

                if (etag.startsWith("error:")) {
                    errorStr = etag + "partNum:" + partNumTemp;
                    // Parts not yet started see the flag and return at once; running ones are
                    // not interrupted.
                    stopParts.set(true);
                    // Waits until every later task is done, so no part upload is still running
                    // when the catch below aborts the upload.
                    for (int j = i + 1; j < jobs.size(); j++) {
                        while (!jobs.get(j).isDone()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                    break;
                }
                partETags.add(partETag);
                i++;
            }
            if (errorStr != null) {
                log.error(errorStr);
                throw new IOException(errorStr);
            } else if (partETags.size() != partCount) {
                throw new IOException("Upload multiparts fail due to some parts are not finished yet");
            } else {
                log.info("Succeed to upload multiparts to OOS, object named " + destKey);
            }
            // Sorts ascending by part number for the completion request. The list already follows
            // submission order, which is also part order.
            Collections.sort(partETags, new Comparator<PartETag>() {
                @Override
                public int compare(PartETag p1, PartETag p2) {
                    return p1.getPartNumber() - p2.getPartNumber();
                }
            });
            
            // complete 
            oosClient.completeMultipartUpload(new CompleteMultipartUploadRequest(
                    duty.getDestBucket(), destKey, uploadId, partETags));
        } catch (Exception e) {
            // Also catches the IOExceptions thrown above for failed parts. The upload is aborted
            // so its parts are discarded, then the original exception is rethrown.
            log.error("copyAsMulObject faild. retryTime=" + retryTime + ", key=" + srcKey + ";"
                    + e.getMessage(), e);
            oosClient.abortMultipartUpload(new AbortMultipartUploadRequest(duty.getDestBucket(),
                    destKey, uploadId));
            throw e;
        }
        log.info("copyAsMulObject succeed. retryTime=" + retryTime + ", key=" + srcKey);
        return true;
    }
    
    /**
     * Uploads one inclusive byte range as part partNum. The MD5 of the bytes sent is computed
     * while streaming and must match the ETag returned for the part; otherwise an IOException is
     * thrown, and the calling task retries it. limit is the traffic limit passed to the ranged
     * GET.
     */
    private PartETag copyPart(String srcBucket, String destBucket, String srcKey, String destKey,
            long start, long end, String uploadId, int partNum, long partSize, int limit,
            int retryTime) throws NoSuchAlgorithmException, IOException,
            AmazonClientException {
        
        log.info("copyPart,srcKey=" + srcKey + ",partNum=" + partNum);
        AutoRetryInputStream arIn = null;
        MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = null;
        try {
            arIn = getAutoRetryInputStream(ossClient, srcBucket, srcKey, start, end, limit);
            md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(arIn);
            UploadPartRequest part = new UploadPartRequest();
            part.setBucketName(destBucket);
            part.setKey(destKey);
            part.setUploadId(uploadId);
            part.setPartNumber(partNum);
            // partSize equals end - start + 1, the exact number of bytes in the range.
            part.setPartSize(partSize);
            part.setInputStream(md5DigestCalculatingInputStream);
            UploadPartResult partResule = oosClient.uploadPart(part);
            // Valid only after uploadPart has consumed the whole stream.
            String partStreamEtag =  HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
            if(!partStreamEtag.equalsIgnoreCase(partResule.getETag())) {
                throw new IOException("put Object Part etag not eqaul.");
            }
            return partResule.getPartETag();
        } finally {
            // The digest wrapper is closed before the stream it reads from; both calls ignore null
            // and close errors.
            IOUtils.closeQuietly(md5DigestCalculatingInputStream);
            IOUtils.closeQuietly(arIn);
        }
    }
    
    /**
     * 拷贝Object Meta。
     * 
     * @param sourceMeta
     * @param destMeta
     * @param duty
     */
    private void copyObjectMeta(ObjectMetadata sourceMeta,
            com.ctamz.services.s3.model.ObjectMetadata destMeta, DutyModel duty) {
        // The length is always copied, so the upload's size is declared up front. For a symlink
        // this is the length the metadata request reported.
        long contentLength = sourceMeta.getContentLength();
        destMeta.setContentLength(contentLength);
        
        String contentType = sourceMeta.getContentType();
        // A content type configured on the duty overrides the source one; otherwise the source
        // type is copied when present.
        if (StringUtils.isNotEmpty(duty.getContentType())) {
        	destMeta.setContentType(duty.getContentType());
        } else if (contentType != null) {
            destMeta.setContentType(contentType);
        }

        String contentMD5 = sourceMeta.getContentMD5();
        if (contentMD5 != null) {
            destMeta.setContentMD5(contentMD5);
        }

        String contentDisposition = sourceMeta.getContentDisposition();
        if (contentDisposition != null) {
            destMeta.setContentDisposition(contentDisposition);
        }

        String contentEncoding = sourceMeta.getContentEncoding();
        if (contentEncoding != null) {
            destMeta.setContentEncoding(contentEncoding);
        }

        String cacheControl = sourceMeta.getCacheControl();
        if (cacheControl != null) {
            destMeta.setCacheControl(cacheControl);
        }
        
        // 设置自定义元数据
        Map<String, String> ossUserMetas = sourceMeta.getUserMetadata();
        // User metadata is set only when the source has any entries.
        if (ossUserMetas.size() > 0) {
            destMeta.setUserMetadata(ossUserMetas);
        }
    }
    
    /**
     * Asks OSS to restore an Archive or ColdArchive object, or the target of a symlink, and adds
     * the element to restoring under its source key. For a symlink it looks up the target and
     * records its key, size and type on the element; the other methods then use the target instead
     * of the link. RestoreAlreadyInProgress counts as requested. Returns needRestore, which is set
     * before the restore call, so that case also returns true.
     */
    @Override
    protected boolean restore(DutyModel duty, MigrateObjectElement objElement,
            Map<String, MigrateObjectElement> restoring) throws Exception {
    	boolean needRestore = false;
    	String bucket = duty.getSrcBucket();
    	String srcKey = objElement.getSrcKey();
    	try {
                String storageClass = objElement.getStorageClass();
                if (ObjectTypeEnum.Symlink == objElement.getSrcType()) {
                    // 获取链接指向对象的存储类型
                    OSSSymlink symbolicLink = ossClient.getSymlink(bucket, srcKey);
                    String targetKey = symbolicLink.getTarget();
                    ObjectMetadata objectMetadataTarget = ossClient.getObjectMetadata(bucket, targetKey);
                    String targetType = objectMetadataTarget.getObjectType();
                    objElement.setTargetSize(objectMetadataTarget.getContentLength());
                    objElement.setTargetKey(targetKey);
                    objElement.setTargetType(ObjectTypeEnum.parse(targetType));
                    // The target's storage class replaces the one listed for the link when
                    // deciding whether to restore.
                    storageClass = objectMetadataTarget.getObjectStorageClass().toString();
                }
                if (StorageClass.Archive.toString().equals(storageClass) ||
                		StorageClass.ColdArchive.toString().equals(storageClass)) {
                    needRestore = true;
                }
                if (needRestore) {
                    //  restore
                    String targetKey = objElement.getTargetKey() != null ?
                            objElement.getTargetKey() : objElement.getSrcKey();
                    log.info("begin restore object.key=" + targetKey
                    		+ ", storageClass=" + storageClass);
                    // ColdArchive objects get a one-day restore at the expedited tier; Archive
                    // objects use the client's default restore call.
                    if (StorageClass.ColdArchive.toString().equals(storageClass)) {
                    	RestoreConfiguration configuration = new RestoreConfiguration(1);
                    	RestoreJobParameters parameters = new RestoreJobParameters(RestoreTier.RESTORE_TIER_EXPEDITED);
                        configuration.setRestoreJobParameters(parameters);
                        ossClient.restoreObject(duty.getSrcBucket(), targetKey, configuration);
                    } else{
                    	ossClient.restoreObject(duty.getSrcBucket(), targetKey);
                    }
                    restoring.put(objElement.getSrcKey(), objElement);
                }
        } catch (OSSException e) {
            // Matched with contains on the error code. Any other OSS error propagates, and the
            // element is then not added to restoring.
            if (!e.getErrorCode().contains("RestoreAlreadyInProgress")) {
                throw e;
            }
            log.info("Object restore is already in progress." + "key=" + srcKey);
            restoring.put(srcKey, objElement);
        }
    	
    	return needRestore;
    }
    
    /**
     * Checks restore status on the symlink target when restore() recorded one, otherwise on the
     * source key. Any failure while reading metadata is logged and reported as restored (true),
     * not as still pending.
     */
    @Override
    protected boolean isRestoredObject(DutyModel duty, MigrateObjectElement objElement) {
        String srcKey = objElement.getSrcKey();
        String targetKey = objElement.getTargetKey() != null ? objElement.getTargetKey() : srcKey;
        try {
            ObjectMetadata objectMetadata = ossClient.getObjectMetadata(duty.getSrcBucket(),
                    targetKey);
            boolean restored = isRestoreCompleted(objectMetadata);
            log.info("Object is " + (restored ? "" : "not ") + "restore finish. Key: " + targetKey);
            return restored;
        } catch (Exception e) {
            log.error("key=" + srcKey + "," + e.getMessage(), e);
            return true;
        }
    }
    
    /**
     * A NullPointerException from the metadata check is logged and read as not yet restored.
     */
    private boolean isRestoreCompleted(ObjectMetadata objectMetadata) {
        try {
            return objectMetadata.isRestoreCompleted();
        } catch (NullPointerException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }
    
    @Override
    protected void initClient(DutyModel duty) {
    	// Parent setup runs first. The OSS client is created only when none exists, so repeated
    	// calls reuse it until close.
    	super.initClient(duty);
    	
        if (ossClient == null) {
            ossClient = ClientUtil.initOSSClient(duty.getSrcAccessKey(), duty.getSrcSecretKey(),
                    duty.getSrcEndpoint(), 10 * 1000);
        }
    }
    
    @Override
    protected void close() {
        // Shutting down and clearing the field lets a later initClient build a new client.
        if (ossClient != null) {
            ossClient.shutdown();
            ossClient = null;
        }
    }
    
    /**
     * Opens a ranged GET for startPos..endPos inclusive and wraps it with the expected length
     * endPos - startPos + 1. When a read fails, reopen issues a new GET starting after the bytes
     * already read: with startPos 100, endPos 199 and 40 bytes read, the new range is 140..199.
     * Errors that isClientException classes as client errors become a plain IOException; all
     * others are wrapped in RetryableIOException.
     */
    private static AutoRetryInputStream getAutoRetryInputStream(final OSS srcClient,
            final String srcBucket, final String srcKey, final long startPos,
            final long endPos, final int limit) {
        GetObjectRequest getObjectRequest = new GetObjectRequest(srcBucket, srcKey);
        getObjectRequest.setRange(startPos, endPos);
        // A limit of zero or below sends no traffic limit. Otherwise the limit is converted to
        // bits with Consts.BIT_KB, as the header expects.
        if (limit > 0) {
            // 单位bit
            getObjectRequest.setTrafficLimit(limit * Consts.BIT_KB);
        }
        OSSObject ossRangeObject = srcClient.getObject(getObjectRequest);
        AutoRetryInputStream rin = new AutoRetryInputStream(ossRangeObject.getObjectContent(),
                endPos - startPos + 1, SystemConfig.getContinueDownRetryTimes(),
                new AutoRetryInputStream.OnFailListener() {
                    @Override
                    public InputStream reopen(long read, int retryTimes, IOException outEx)
                            throws IOException {
                        log.info("Read object data fail. Key: " + srcKey + ", start pos: " + startPos
                                + ", end: " + endPos + ", read: " + read + ", retryTimes: "
                                + retryTimes, outEx);
                        try {
                            GetObjectRequest getObjectRequest =
                                    new GetObjectRequest(srcBucket, srcKey);
                            // Resumes from the first unread byte, keeping the original end and
                            // traffic limit.
                            getObjectRequest.setRange(startPos + read, endPos);
                            if (limit > 0) {
                                // 单位bit
                                getObjectRequest.setTrafficLimit(limit * Consts.BIT_KB);
                            }
                            OSSObject ossRangeObject = srcClient.getObject(getObjectRequest);
                            return ossRangeObject.getObjectContent();
                        } catch (OSSException ossException) {
                            if (isClientException(ossException)) {
                                throw new IOException("Get object with range fail. Key: " + srcKey
                                        + ", start pos: " + startPos + ", end: " + endPos
                                        + ", read: " + read + ", retryTimes: " + retryTimes,
                                        ossException);
                            } else {
                                throw new AutoRetryInputStream.RetryableIOException("Get object with range fail. Key: "
                                        + srcKey + ", start pos: " + startPos + ", end: " + endPos
                                        + ", read: " + read, ossException);
                            }
                        } catch (Exception e) {
                            throw new AutoRetryInputStream.RetryableIOException("Get object with range fail. Key: "
                                    + srcKey + ", start pos: " + startPos + ", end: " + endPos
                                    + ", read: " + read, e);
                        }
                    }
                });
        return rin;
    }
    
    /**
     * Returns true for errors that retrying cannot fix: messages naming HTTP status 400, 403 or
     * 404, or one of the listed error codes, all compared by exact match. The part retry loop and
     * reopen both stop retrying when this returns true.
     */
    public static boolean isClientException(OSSException e) {
        if (e.getMessage().contains("http status code 404")
                || e.getMessage().contains("http status code 403")
                || e.getMessage().contains("http status code 400")
                || e.getErrorCode().equals("AccessDenied")
                || e.getErrorCode().equals("AccessForbidden")
                || e.getErrorCode().equals("InvalidAccessKeyId")
                || e.getErrorCode().equals("SignatureDoesNotMatch")
                || e.getErrorCode().equals("NoSuchBucket") || e.getErrorCode().equals("NoSuchKey")
                || e.getErrorCode().equals("InvalidArgument")
                || e.getErrorCode().equals("Not Found")
                || e.getErrorCode().equals("NoSuchUpload")
                || e.getErrorCode().equals("InvalidObjectState")) {
            return true;
        }
        return false;
    }
}
