/*
 * Copies objects from a COS source bucket to the destination reached through oosClient, either
 * with one put or as a multipart upload, and requests restores for archived source objects before
 * they are copied. Both copy paths read source metadata from cosClient, call checkSameObject to
 * decide whether to skip, copy headers with copyObjectMeta, and read data through ranged GETs
 * wrapped in AutoRetryInputStream. Each upload is checked by comparing the destination ETag with
 * either the source ETag or an MD5 computed while the bytes were streamed. Multipart parts run
 * concurrently on partExecutor and share a stop flag, and the collecting thread reads their
 * results in part order. initClient must run before any copy or restore method so that cosClient
 * is set, and close shuts the client down and clears it so that a later initClient builds a new
 * one.
 */
package cn.synoza.oos.migrateToOOS.mover;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import cn.synoza.oos.migrateToOOS.model.SystemConfig;
import cn.synoza.oos.migrateToOOS.utils.AutoRetryInputStream;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;
import common.util.HexUtils;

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
import com.qcloud.cos.COSClient;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.model.CASJobParameters;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.RestoreObjectRequest;
import com.qcloud.cos.model.StorageClass;
import com.qcloud.cos.model.Tier;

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

/**
 * oosClient, partExecutor and log are not declared in this class, so they come from
 * AbstractObjectMover.
 */
public class COSObjectMover extends AbstractObjectMover {

    /**
     * Null until initClient runs and null again after close; while set, the same instance is used
     * by every part task running on partExecutor.
     */
    private COSClient cosClient = null;

    /**
     * Returns false when checkSameObject says to skip and true after a verified copy; any failure
     * leaves as an exception, and retryTime is only logged and passed on to checkSameObject.
     */
    @Override
    protected boolean copyAsNormalObject(DutyModel duty, MigrateObjectElement objElement, int retryTime)
            throws Exception {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsNormalObject. retryTime=" + retryTime + ", key=" + srcKey);
        ObjectMetadata srcMeta = cosClient
                .getObjectMetadata(srcBucket, srcKey);

        String srcEtag = srcMeta.getETag();
        long srcLength = srcMeta.getContentLength();
        // The element's size is updated before the skip check, so it holds the real source length
        // even when the object is skipped.
        updateObjectElementSize(objElement, srcLength);

        // Only a 32-character ETag is used directly as the expected MD5; for any other ETag the
        // MD5 is computed from the streamed bytes instead.
        boolean checkSourceEtag = checkSourceEtag(srcMeta);
        if (checkSameObject(duty.isSkipExistFile(), destBucket,
                destKey, srcEtag, checkSourceEtag, srcLength, retryTime, false)) {
            // 跳过
            return false;
        }

        com.ctamz.services.s3.model.ObjectMetadata destMeta = new com.ctamz.services.s3.model.ObjectMetadata();

        copyObjectMeta(srcMeta, destMeta, duty);

        AutoRetryInputStream arIn = null;
        try {
            // The range 0 to srcLength - 1 is inclusive, so it asks for the whole object in one
            // stream.
            arIn = getAutoRetryInputStream(cosClient, srcBucket, srcKey, 0,
                    srcLength - 1, duty.getMaxThroughput());
            PutObjectResult putResult = null;
            if (checkSourceEtag) {
                PutObjectRequest put = new PutObjectRequest(destBucket, destKey, arIn,
                        destMeta);
                if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                    put.setStorageClass(duty.getStorageClass());
                }
                putResult = oosClient.putObject(put);
            } else {
                try (MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(arIn)) {
                    PutObjectRequest put = new PutObjectRequest(destBucket, destKey, md5DigestCalculatingInputStream,
                            destMeta);
                    if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                        put.setStorageClass(duty.getStorageClass());
                    }
                    putResult = oosClient.putObject(put);
                    // The digest is read only after putObject has consumed the stream, so it
                    // covers exactly the bytes that were sent; it replaces srcEtag so the check
                    // below compares the upload with what was actually read.
                    srcEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
                }
            }
            // A mismatch is thrown as an IOException, so the object counts as failed rather than
            // copied.
            if (!srcEtag.equalsIgnoreCase(putResult.getETag())) {
                throw new IOException("copyAsNormalObject faild, etag not equal. sourceEtag:" + srcEtag + ", targetEtag:" + putResult.getETag());
            }
        } finally {
            // Runs on success and on failure, releasing the ranged COS stream even when putObject
            // throws; closeQuietly does nothing on null.
            IOUtils.closeQuietly(arIn);
        }
        log.info("copyAsNormalObject success. retryTime=" + retryTime + ", key=" + srcKey);
        return true;
    }

    /**
     * Returns false when skipped and true after CompleteMultipartUpload succeeds; after the upload
     * has been initiated, any failure aborts that upload id before the exception is rethrown.
     */
    @Override
    protected boolean copyAsMulObject(DutyModel duty, MigrateObjectElement objElement, int retryTime)
            throws Exception {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsMulObject. retryTime=" + retryTime + ", key=" + srcKey);
        ObjectMetadata srcMeta = cosClient
                .getObjectMetadata(srcBucket, srcKey);

        String srcEtag = srcMeta.getETag();
        long srcLength = srcMeta.getContentLength();
        // 更新文件大小
        updateObjectElementSize(objElement, srcLength);

        boolean checkSourceEtag = checkSourceEtag(srcMeta);

        if (checkSameObject(duty.isSkipExistFile(), destBucket,
                destKey, srcEtag, checkSourceEtag, srcLength, retryTime, true)) {
            // 跳过
            return false;
        }

        com.ctamz.services.s3.model.ObjectMetadata destMeta = new com.ctamz.services.s3.model.ObjectMetadata();
        // 复制
        copyObjectMeta(srcMeta, destMeta, duty);
        // The upload is initiated before the try block, and everything after it sits inside the
        // try, so each later failure reaches the abort in the catch.
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(
                duty.getDestBucket(), destKey, destMeta);
        if (StringUtils.isNotEmpty(duty.getStorageClass())) {
            initRequest.setStorageClass(duty.getStorageClass());
        }
        InitiateMultipartUploadResult initResult = oosClient
                .initiateMultipartUpload(initRequest);
        String uploadId = initResult.getUploadId();
        log.info("initiateMultipartUpload success, key=" + destKey + "; uploadId=" + uploadId);
        try {
            final List<PartETag> partETags = new ArrayList<>();
            long objSize = srcMeta.getContentLength();

            long partSize = getPartSize(objSize, duty.getPartSizeM());
            // Ceiling division: with objSize 25 MiB and partSize 10 MiB, 25 / 10 is 2 with
            // remainder 5, so partCount becomes 3.
            int partCount = (int) (objSize / partSize);
            if (objSize % partSize != 0) {
                partCount++;
            }
            List<Future<PartETag>> jobs = new ArrayList<>(partCount);
            final AtomicBoolean stopParts = new AtomicBoolean(false);
            int partNum = 1;
            // Splits the object into inclusive byte ranges; for 26214400 bytes in 10485760-byte
            // parts this gives 0-10485759, 10485760-20971519 and 20971520-26214399, the last with
            // curSize 5242880.
            for (long readed = 0; readed < objSize; ) {
                final long curSize = Math.min(partSize, objSize - readed);
                final long start = readed;
                final long end = readed + curSize - 1;
                // Loop values are copied into final locals because the anonymous Callable captures
                // them after the loop has moved on.
                final int curPartNum = partNum;
                Future<PartETag> future = partExecutor.submit(new Callable<PartETag>() {
                    @Override
                    public PartETag call() {
                        int times = 0;
                        String errorMessage = "key:" + srcKey + " partNum: " + curPartNum
                                + " start: " + start + " end: " + end + " times: " + times;
                        // A part that starts after another part has failed is not uploaded.
                        if (stopParts.get()) {
                            return new PartETag(curPartNum, "error: " + errorMessage);
                        }
                        // Attempts the part until it succeeds or gives up; with N as
                        // Consts.COPY_PART_RETRY_TIMES, at most N + 1 attempts run, and every
                        // failure adds its message to errorMessage.
                        while (true) {
                            try {
                                PartETag partETag = copyPart(srcBucket, duty.getDestBucket(), srcKey, destKey, start, end, uploadId,
                                        curPartNum, curSize, duty.getMaxThroughput(), retryTime);
                                log.info("copyPart success ,srcKey="
                                        + srcKey + ", partNum=" + curPartNum + ", eTag=" + partETag.getETag() + ", retry times: " + times);
                                return partETag;
                            } catch (CosServiceException cosException) {
                                errorMessage += cosException.getMessage();
                                // A status code divided by 100 equals 4 for 400 through 499; such
                                // client errors are not retried because a repeat would fail the
                                // same way.
                                if (times >= Consts.COPY_PART_RETRY_TIMES || cosException.getStatusCode() / 100 == 4) {
                                    log.error(errorMessage, cosException);
                                    break;
                                } else {
                                    log.info(errorMessage, cosException);
                                }
                            } catch (AmazonServiceException oosException) {
                                errorMessage += oosException.getMessage();
                                if (times >= Consts.COPY_PART_RETRY_TIMES || oosException.getStatusCode() / 100 == 4) {
                                    log.error(errorMessage, oosException);
                                    break;
                                } else {
                                    log.info(errorMessage, oosException);
                                }
                            } catch (Exception e) {
                                errorMessage += e.getMessage();
                                if (times >= Consts.COPY_PART_RETRY_TIMES) {
                                    log.error(errorMessage, e);
                                    break;
                                } else {
                                    log.info(errorMessage, e);
                                }
                            }
                            ++times;
                            try {
                                // Linear backoff: the waits are 3 s, 6 s, 9 s and so on as times
                                // grows.
                                Thread.sleep(times * 3000);
                            } catch (InterruptedException e1) {
                            }
                        }
                        // The failure is returned as a PartETag whose ETag starts with "error: "
                        // instead of being thrown, so the collecting loop can spot it by that
                        // prefix.
                        return new PartETag(curPartNum, "error: " + errorMessage);
                    }
                });
                jobs.add(future);
                readed += curSize;
                partNum++;
            }
            String errorStr = null;
            // Results are taken strictly in part-number order, and i advances only on success. At
            // the first part that reports an error, later parts not yet started are stopped by a
            // flag, and every later job is then awaited until done. This guarantees no part upload
            // is still running when the catch block below aborts the multipart upload.
            for (int i = 0; i < jobs.size(); ) {
                // get() blocks until this part's task has finished, which keeps the results in
                // part-number order even though the tasks run concurrently.
                PartETag partETag = jobs.get(i).get();
                int partNumTemp = partETag.getPartNumber();
                String etag = partETag.getETag();
                if (etag.startsWith("error:")) {
                    errorStr = etag + "partNum:" + partNumTemp;
                    // Parts already uploading finish, while parts not yet started return at once.
                    stopParts.set(true);
                    for (int j = i + 1; j < jobs.size(); ++j) {
                        // Jobs are polled once a second with isDone instead of get, since their
                        // results are no longer needed and only their completion matters.
                        while (!jobs.get(j).isDone()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                    break;
                } else {
                    partETags.add(partETag);
                    i++;
                }
            }
            // The error is thrown into the catch block below, which aborts the upload.
            if(errorStr != null) {
                log.error(errorStr);
                throw new IOException(errorStr);
            }
            if (partETags.size() != partCount) {
                throw new IOException(
                        "Upload multiparts fail due to some parts are not finished yet");
            } else {
                log.info("Succeed to upload multiparts to OOS, object named "
                        + destKey);
            }
            // Orders the parts by ascending part number before they are listed in the completion
            // request.
            Collections.sort(partETags, new Comparator<PartETag>() {
                public int compare(PartETag p1, PartETag p2) {
                    return p1.getPartNumber() - p2.getPartNumber();
                }
            });
            oosClient
                    .completeMultipartUpload(new CompleteMultipartUploadRequest(
                            duty.getDestBucket(), destKey, uploadId, partETags));
        } catch (Exception e) {
            log.error(
                    "copyAsMulObject faild. retryTime=" + retryTime + ", key=" + srcKey + ";" + e.getMessage(), e);
            // Aborting releases the parts already uploaded under this upload id; the exception is
            // then rethrown so the caller sees the failure.
            oosClient.abortMultipartUpload(new AbortMultipartUploadRequest(
                    duty.getDestBucket(), destKey, uploadId));
            throw e;
        }
        log.info("copyAsMulObject succeed. retryTime=" + retryTime + ", key=" + srcKey);
        return true;
    }

    /**
     * Opens a ranged read of start to end, streams it through an MD5 calculator into uploadPart,
     * and checks that the digest matches the part ETag the destination returns. Any mismatch or
     * error is thrown to the retry loop in copyAsMulObject.
     */
    private PartETag copyPart(String srcBucket, String destBucket, String srcKey, String destKey, long start, long end, String uploadId, int partNum,
                              long partSize, int limit, int retryTime) throws NoSuchAlgorithmException, IOException, CosClientException,
            AmazonClientException {
        log.info("copyPart,srcKey=" + srcKey
                + ",partNum=" + partNum);
        AutoRetryInputStream arIn = null;
        MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = null;
        try {
            arIn = getAutoRetryInputStream(cosClient, srcBucket, srcKey, start,
                    end, limit);
            md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(arIn);
            UploadPartRequest part = new UploadPartRequest();
            part.setBucketName(destBucket);
            part.setKey(destKey);
            part.setUploadId(uploadId);
            part.setPartNumber(partNum);
            // partSize is end - start + 1, the exact number of bytes the ranged stream will
            // deliver.
            part.setPartSize(partSize);
            part.setInputStream(md5DigestCalculatingInputStream);
            UploadPartResult partResule = oosClient.uploadPart(part);
            // Read after uploadPart has drained the stream, so the digest covers exactly the
            // part's bytes.
            String partStreamEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
            if (!partStreamEtag.equalsIgnoreCase(partResule.getETag())) {
                throw new IOException("put Object Part etag not eqaul.");
            }
            return partResule.getPartETag();
        } finally {
            // Both streams are closed in every case, outer wrapper first, so a failed part does
            // not leave its COS connection open.
            IOUtils.closeQuietly(md5DigestCalculatingInputStream);
            IOUtils.closeQuietly(arIn);
        }
    }

    /**
     * A plain MD5 in hex is 32 characters long, so only an ETag of that length can be compared
     * with the destination's MD5-based ETag.
     */
    private boolean checkSourceEtag(ObjectMetadata srcMeta) {
        return srcMeta.getETag().length() == 32;
    }

    /**
     * Builds the destination metadata from the source metadata, with a content type set on the
     * duty taking precedence over the source's. Headers that are null on the source are left
     * unset, and user metadata is copied only when the source has entries.
     */
    private void copyObjectMeta(ObjectMetadata sourceMeta, com.ctamz.services.s3.model.ObjectMetadata destMeta, DutyModel duty) {
        long contentLength = sourceMeta.getContentLength();
        // The content length comes from the source metadata and equals the number of bytes the
        // copy streams will deliver.
        destMeta.setContentLength(contentLength);

        String contentType = sourceMeta.getContentType();
        // 设置contentType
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

        Map<String, String> srcUserMetas = sourceMeta.getUserMetadata();
        if (srcUserMetas.size() > 0) {
            destMeta.setUserMetadata(srcUserMetas);
        }
    }

    /**
     * Returns true when the element's storage class is one of the four archive classes, after a
     * restore has been requested or found already running, and records such elements in restoring.
     * A null or non-archive class returns false and no request is sent.
     */
    @Override
    protected boolean restore(DutyModel duty, MigrateObjectElement objElement, Map<String, MigrateObjectElement> restoring) throws Exception {
        boolean needRestore = false;

        String bucket = duty.getSrcBucket();
        String srcKey = objElement.getSrcKey();
        try {

            String storageClass = objElement.getStorageClass();
            if (storageClass == null) {
                log.info("object storage class is null.key=" + srcKey);
            } else if (StorageClass.Archive.toString().equalsIgnoreCase(storageClass) ||
                    StorageClass.Deep_Archive.toString().equalsIgnoreCase(storageClass) ||
                    StorageClass.Maz_Archive.toString().equalsIgnoreCase(storageClass) ||
                    StorageClass.Maz_Deep_Archive.toString().equalsIgnoreCase(storageClass)
            ) {
                needRestore = true;
            }
            if (needRestore) {
                log.info("begin restore object.key=" + srcKey);
                long size = objElement.getSize();
                RestoreObjectRequest request = new RestoreObjectRequest(bucket, srcKey);
                // The restored copy lasts one day, so the object has to be copied within that
                // time.
                request.setExpirationInDays(1);
                CASJobParameters cas = new CASJobParameters();
                // Deep archive classes always use the Standard tier, whatever the object's size.
                if (StorageClass.Deep_Archive.toString().equalsIgnoreCase(storageClass) || StorageClass.Maz_Deep_Archive.toString().equalsIgnoreCase(storageClass)) {
                    log.info("object is deep archive, and restore with standard mode.");
                    cas.setTier(Tier.Standard);
                } else {
                    // Inclusive limit of 268435456 bytes: a 100 MiB Archive object is restored
                    // with Expedited and a 300 MiB one with Standard.
                    if (size <= 256L * 1024 * 1024) {
                        log.info("object less than 256M, and restore with expedited mode.");
                        cas.setTier(Tier.Expedited);
                    } else {
                        log.info("object more than 256M, and restore with standard mode.");
                        cas.setTier(Tier.Standard);
                    }
                }
                request.setCASJobParameters(cas);
                cosClient.restoreObject(request);
                restoring.put(srcKey, objElement);
            }
        } catch (CosServiceException e) {
            // A restore that is already running counts the same as a new request, so the element
            // is still tracked; every other service error propagates.
            if (!e.getErrorCode().contains("RestoreAlreadyInProgress")) {
                throw e;
            } else {
                log.info("object restore is already in progress.key=" + srcKey);
                restoring.put(srcKey, objElement);
            }
        }
        return needRestore;
    }

    /**
     * Issues a HEAD on the source object and reports whether its restore has finished. A client
     * error is logged and reported as restored, so the caller does not keep waiting on that
     * object.
     */
    @Override
    protected boolean isRestoredObject(DutyModel duty, MigrateObjectElement objElement) {
        String srcKey = objElement.getSrcKey();
        try {
            boolean restored;
            ObjectMetadata objectMetadata = cosClient.getObjectMetadata(duty.getSrcBucket(), srcKey);
            restored = isRestoreCompleted(objectMetadata);
            log.info("object is " + (restored ? "" : "not ") + "Restore Completed.key=" + srcKey);
            return restored;
        } catch (CosClientException e) {
            log.error("key=" + srcKey + "," + e.getMessage(), e);
            return true;
        }
    }

    /**
     * All three conditions must hold: the ongoing-restore flag is present, the flag is false, and
     * an expiration time is set. When the metadata has no ongoing-restore value, the result is
     * false.
     */
    private boolean isRestoreCompleted(ObjectMetadata objectMetadata) {
        return objectMetadata.getOngoingRestore() != null &&
                !objectMetadata.getOngoingRestore() && //当 restore 未完成时，true;对象的复制恢复已完成，false
                objectMetadata.getRestoreExpirationTime() != null;
    }

    /**
     * The COS client is created only when none exists, so repeated calls reuse it until close
     * clears it.
     */
    @Override
    protected void initClient(DutyModel duty) {
        super.initClient(duty);
        if (cosClient == null) {
            cosClient = ClientUtil.initCOSClient(duty.getSrcAccessKey(), duty.getSrcSecretKey(), duty.getSrcRegionName(), 10000);
        }
    }

    @Override
    protected void close() {
        if (cosClient != null) {
            cosClient.shutdown();
            cosClient = null;
        }
    }

    /**
     * Opens an inclusive ranged GET and wraps it so that a read failure reopens the stream from
     * the first byte not yet delivered. A limit of zero or less sends no traffic limit; otherwise
     * the value sent is limit * 8 * 1024, so 100 becomes 819200.
     */
    private static AutoRetryInputStream getAutoRetryInputStream(
            COSClient srcClient, String srcBucket, final String srcKey,
            final long startPos, final long endPos, final int limit) {
        GetObjectRequest getObjectRequest = new GetObjectRequest(srcBucket,
                srcKey);
        getObjectRequest.setRange(startPos, endPos);
        if (limit > 0) {
            getObjectRequest.setTrafficLimit(limit * 8 * 1024);
        }
        COSObject cosObject = srcClient.getObject(getObjectRequest);
        // The expected length is endPos - startPos + 1, so a range of 0 to 9 is 10 bytes.
        AutoRetryInputStream rin = new AutoRetryInputStream(
                cosObject.getObjectContent(), endPos - startPos + 1,
                SystemConfig.getContinueDownRetryTimes(),
                new AutoRetryInputStream.OnFailListener() {

                    @Override
                    public InputStream reopen(long read, int retryTimes,
                                              IOException outEx) throws IOException {
                        log.info("Read object data fail. Key: " + srcKey
                                + ", start pos: " + startPos + ", end: " + endPos
                                + ", read: " + read + ", retryTimes: " + retryTimes, outEx);
                        try {
                            GetObjectRequest getObjectRequest = new GetObjectRequest(
                                    srcBucket, srcKey);
                            // Resumes after the bytes already delivered: with startPos 1000 and
                            // read 300, the new range is 1300 to endPos, so no data is read twice.
                            getObjectRequest.setRange(startPos + read, endPos);
                            if (limit > 0) {
                                getObjectRequest.setTrafficLimit(limit * 8 * 1024);
                            }
                            COSObject cosObject = srcClient
                                    .getObject(getObjectRequest);
                            return cosObject.getObjectContent();
                        } catch (CosServiceException e) {
                            // A 4xx reply is thrown as a plain IOException instead of
                            // RetryableIOException, since asking again would get the same answer.
                            if (e.getStatusCode() / 100 == 4) {
                                throw new IOException(
                                        "Get object with range fail. Key: " + srcKey
                                                + ", start pos: " + startPos + ", end: "
                                                + endPos + ", read: " + read
                                                + ", retryTimes: " + retryTimes, e);
                            }

                            throw new AutoRetryInputStream.RetryableIOException(
                                    "Get object with range fail. Key: " + srcKey
                                            + ", start pos: " + startPos + ", end: "
                                            + endPos + ", read: " + read, e);
                        } catch (Exception e) {
                            // Every other failure, including non-4xx service errors, is wrapped as
                            // RetryableIOException.
                            throw new AutoRetryInputStream.RetryableIOException(
                                    "Get object with range fail. Key: " + srcKey
                                            + ", start pos: " + startPos + ", end: "
                                            + endPos + ", read: " + read, e);
                        }
                    }
                });
        return rin;
    }
}
