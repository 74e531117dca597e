/*
 * Copies one object from a source bucket, read through obsClient, to a destination bucket, written
 * through the inherited oosClient, and supplies the copy, restore and client hooks of
 * AbstractObjectMover. Each copy reads the source metadata first and returns false without
 * uploading when checkSameObject reports a match. Otherwise it maps the metadata and streams
 * ranged reads, wrapped in AutoRetryInputStream, into either one put or a multipart upload whose
 * parts run on partExecutor. Every upload is checked by comparing an MD5 hex string with the ETag
 * that the destination returns. The copy and restore methods use obsClient, so initClient must run
 * before them; close drops the client so that a later initClient builds a new one.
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
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;
import com.obs.services.model.RestoreObjectRequest;
import com.obs.services.model.RestoreTierEnum;
import com.obs.services.model.StorageClassEnum;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class OBSObjectMover extends AbstractObjectMover {
    /**
     * Source client, created by initClient from the duty's source credentials and endpoint with
     * 10000 as the last argument; it is null before that and again after close.
     */
    private ObsClient obsClient = null;

    /**
     * 拷贝正常对象
     */
    @Override
    protected boolean copyAsNormalObject(DutyModel duty, MigrateObjectElement objElement, int retryTime)
            throws Exception {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsNormalObject. retryTime=" + retryTime + ", key=" + srcKey);

        // The source ETag and length serve both the skip check and the check of the finished
        // upload.
        ObjectMetadata srcMeta = obsClient.getObjectMetadata(srcBucket, srcKey);
        String srcEtag = srcMeta.getEtag();
        long srcLength = srcMeta.getContentLength();
        // The size is recorded before the skip check, so the element carries the real length even
        // when no copy happens.
        updateObjectElementSize(objElement, srcLength);

        // When this is false, the source ETag is not used for the check and an MD5 of the streamed
        // bytes is computed instead.
        boolean checkSourceEtag = checkSourceEtag(srcMeta);
        // A true result from checkSameObject makes this method return false, which tells the
        // caller that nothing was uploaded.
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, srcEtag, checkSourceEtag, srcLength,
            retryTime, false)) {
            return false;
        }

        com.ctamz.services.s3.model.ObjectMetadata destMeta = new com.ctamz.services.s3.model.ObjectMetadata();
        copyObjectMeta(srcMeta, destMeta, duty);

        AutoRetryInputStream arIn = null;
        try {
            // The range 0..srcLength-1 covers the whole object. For an empty object it is 0..-1,
            // which getAutoRetryInputStream reads without a range.
            arIn = getAutoRetryInputStream(obsClient, srcBucket, srcKey, 0, srcLength - 1);

            // 用流上传文件
            PutObjectResult putResult = null;
            // With a checkable source ETag the stream is sent unchanged, and the source ETag is
            // the value the destination must return.
            if (checkSourceEtag) {
                PutObjectRequest put = new PutObjectRequest(destBucket, destKey, arIn, destMeta);
                if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                    put.setStorageClass(duty.getStorageClass());
                }
                putResult = oosClient.putObject(put);
            } else {
                // In this branch the expected value is the MD5 of the bytes actually sent. It
                // replaces srcEtag once putObject has read the whole stream.
                try (MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(
                    arIn)) {
                    PutObjectRequest put = new PutObjectRequest(destBucket, destKey, md5DigestCalculatingInputStream,
                        destMeta);
                    if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                        put.setStorageClass(duty.getStorageClass());
                    }
                    putResult = oosClient.putObject(put);
                    // This must come after putObject, because the digest is only complete once the
                    // stream has been read to the end.
                    srcEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
                }
            }
            // Comparing ignoring case lets upper- and lower-case hex forms of the same digest
            // match.
            if (!srcEtag.equalsIgnoreCase(putResult.getETag())) {
                throw new IOException(
                    "copyAsNormalObject faild, etag not equal." + " sourceEtag:" + srcEtag + ", targetEtag:"
                        + putResult.getETag());
            }
        } finally {
            // Closing in finally releases the source stream on success, on a skipped check and on
            // any exception; the MD5 wrapper above is closed by try-with-resources.
            IOUtils.closeQuietly(arIn);
        }

        log.info("copyAsNormalObject success. retryTime=" + retryTime + ", key=" + srcKey);
        return true;
    }

    /**
     * 拷贝分段对象
     */
    @Override
    protected boolean copyAsMulObject(final DutyModel duty, MigrateObjectElement objElement, final int retryTime)
            throws Exception {
        final String srcKey = objElement.getSrcKey();
        final String destKey = objElement.getDestKey();
        final String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsMulObject. retryTime=" + retryTime + ", key=" + srcKey);

        ObjectMetadata srcMeta = obsClient.getObjectMetadata(srcBucket, srcKey);
        String srcEtag = srcMeta.getEtag();
        long srcLength = srcMeta.getContentLength();
        updateObjectElementSize(objElement, srcLength);

        boolean checkSourceEtag = checkSourceEtag(srcMeta);
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, srcEtag, checkSourceEtag, srcLength,
            retryTime, false)) {
            return false;
        }

        com.ctamz.services.s3.model.ObjectMetadata destMeta = new com.ctamz.services.s3.model.ObjectMetadata();
        copyObjectMeta(srcMeta, destMeta, duty);

        if (StringUtils.isNotEmpty(duty.getContentType())) {
            // 如果拷贝时重置的文件类型，此时更新
            destMeta.setContentType(duty.getContentType());
        }
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(duty.getDestBucket(), destKey,
            destMeta);
        if (StringUtils.isNotEmpty(duty.getStorageClass())) {
            initRequest.setStorageClass(duty.getStorageClass());
        }
        // The upload id now exists on the destination. From this point any exception in the try
        // block leads to an abort request for it before the exception is rethrown.
        InitiateMultipartUploadResult initResult = oosClient.initiateMultipartUpload(initRequest);
        final String uploadId = initResult.getUploadId();
        log.info("initiateMultipartUpload success, key=" + destKey + "; uploadId=" + uploadId);

        try {
            List<PartETag> partETags = new ArrayList<>();
            long objSize = srcMeta.getContentLength();
            // 生成分段信息
            long partSize = getPartSize(objSize, duty.getPartSizeM());
            // Ceiling division. If getPartSize returns 10485760 for an object of 26214400 bytes,
            // 26214400/10485760 gives 2, and the remainder 5242880 raises the count to 3. An
            // object of zero bytes gives zero parts, so nothing is submitted below.
            int partCount = (int) (objSize / partSize);
            if (objSize % partSize != 0) {
                partCount++;
            }
            List<Future<PartETag>> jobs = new ArrayList<>(partCount);
            // Shared by every part task and by the collecting loop. Once it is set, tasks that
            // have not yet started return an error marker instead of copying.
            final AtomicBoolean partFailed = new AtomicBoolean(false);

            int partNum = 1;
            // Each pass submits one task for the inclusive byte range start..end. In the example
            // above the ranges are 0..10485759, 10485760..20971519 and 20971520..26214399, with
            // part numbers 1 to 3.
            for (long readed = 0; readed < objSize; ) {
                final long curSize = Math.min(partSize, objSize - readed);
                final long start = readed;
                final long end = readed + curSize - 1;
                // These values are copied into finals so that the anonymous Callable captures this
                // pass's range and part number.
                final int curPartNum = partNum;
                Future<PartETag> future = partExecutor.submit(new Callable<PartETag>() {
                    @Override
                    public PartETag call() {
                        if (partFailed.get()) {
                            // The task returns a marker instead of throwing, so the collecting
                            // loop can spot failures by the "error:" prefix on the ETag.
                            return new PartETag(curPartNum, "error: skipped after an earlier part failed");
                        }
                        int times = 0;
                        // Each failed attempt appends its exception message, so the final marker
                        // carries the reason for every attempt.
                        String errorMessage =
                            "key:" + srcKey + " partNum: " + curPartNum + " start: " + start + " end: " + end
                                + " times: " + times + " ";
                        while (true) {
                            try {
                                PartETag partETag = copyPart(srcBucket, duty.getDestBucket(), srcKey, destKey, start,
                                    end, uploadId, curPartNum, curSize, retryTime);
                                log.info("copyPart success ,srcKey=" + srcKey + ", partNum=" + curPartNum + ", eTag="
                                    + partETag.getETag() + ", retry times: " + times);
                                return partETag;
                            } catch (ObsException obsException) {
                                errorMessage += obsException.getMessage();
                                // A 4xx response from the source ends the loop on its first
                                // occurrence. Other source errors are retried until times reaches
                                // Consts.COPY_PART_RETRY_TIMES.
                                if (times >= Consts.COPY_PART_RETRY_TIMES || obsException.getResponseCode() / 100 == 4) {
                                    log.error(errorMessage, obsException);
                                    break;
                                }
                                log.info(errorMessage, obsException);
                            } catch (AmazonServiceException oosException) {
                                errorMessage += oosException.getMessage();
                                // The same rule applies to destination service errors, using their
                                // HTTP status code.
                                if (times >= Consts.COPY_PART_RETRY_TIMES || oosException.getStatusCode() / 100 == 4) {
                                    log.error(errorMessage, oosException);
                                    break;
                                }
                                log.info(errorMessage, oosException);
                            } catch (Exception e) {
                                errorMessage += e.getMessage();
                                if (times >= Consts.COPY_PART_RETRY_TIMES) {
                                    log.error(errorMessage, e);
                                    break;
                                }
                                log.info(errorMessage, e);
                            }
                            times++;
                            try {
                                // Linear backoff: the task waits 3 s after the first failure, 6 s
                                // after the second, and so on.
                                Thread.sleep(times * 3000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // This is reached only through a break, after a 4xx or once the retries
                        // are used up; the message collected so far becomes the marker.
                        return new PartETag(curPartNum, "error: " + errorMessage);
                    }
                });
                jobs.add(future);
                readed += curSize;
                partNum++;
            }

            // 校验分段信息，获取拷贝信息
            String errorStr = null;
            // Futures are read in part order, so get blocks on each part in turn.
            for (int i = 0; i < jobs.size(); i++) {
                PartETag partETag = jobs.get(i).get();
                int partNumTemp = partETag.getPartNumber();
                String etag = partETag.getETag();
                if (!etag.startsWith("error:")) {
                    partETags.add(partETag);
                } else {
                    errorStr = etag + "partNum:" + partNumTemp;
                    // Parts not yet started see the flag and return at once; parts already
                    // uploading are not interrupted. The next loop waits for each of them to
                    // finish, so the abort in the catch block runs only once no part upload is
                    // still in flight.
                    partFailed.set(true);
                    for (int j = i + 1; j < jobs.size(); j++) {
                        while (!jobs.get(j).isDone()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                    // The loop stops at the first failed part, so only that part's error is
                    // reported and partETags stays incomplete.
                    break;
                }
            }
            // Throwing here lands in the catch below, which aborts the upload.
            if (errorStr != null) {
                log.error(errorStr);
                throw new IOException(errorStr);
            }
            // Every submitted part must have returned a real ETag before completion is attempted.
            if (partETags.size() != partCount) {
                throw new IOException("Upload multiparts fail due to some parts are not finished yet");
            } else {
                log.info("Succeed to upload multiparts to OOS, object named " + destKey);
            }

            // 排序
            Collections.sort(partETags, new Comparator<PartETag>() {
                @Override
                public int compare(PartETag p1, PartETag p2) {
                    return p1.getPartNumber() - p2.getPartNumber();
                }
            });
            // The completion request carries the parts sorted by part number, that is, the numbers
            // 1..partCount assigned in the submit loop.
            CompleteMultipartUploadRequest completeMultipartUploadRequest =
                new CompleteMultipartUploadRequest(duty.getDestBucket(), destKey, uploadId, partETags);
            // 完成分段上传
            oosClient.completeMultipartUpload(completeMultipartUploadRequest);
        } catch (Exception e) {
            log.error("copyAsMulObject faild. retryTime=" + retryTime + ", key=" + srcKey + ";" + e.getMessage(), e);
            // The abort uses the same upload id, and the original exception is then rethrown to
            // the caller.
            oosClient.abortMultipartUpload(
                new AbortMultipartUploadRequest(duty.getDestBucket(), destKey, uploadId));
            throw e;
        }

        log.info("copyAsMulObject succeed. retryTime=" + retryTime + ", key=" + srcKey);
        return true;
    }

    /**
     * Uploads one part from a ranged source read and returns its part ETag. It throws when the MD5
     * of the bytes read differs from the ETag the destination returns, and every exception reaches
     * the retry loop in copyAsMulObject. The part size is set from the range length, e.g. 10485760
     * for 0..10485759.
     */
    private PartETag copyPart(String srcBucket, String destBucket, String srcKey, String destKey, long start, long end,
            String uploadId, int partNum, long partSize, int retryTime)
            throws NoSuchAlgorithmException, IOException, AmazonClientException, ObsException {
        log.info("copyPart,srcKey=" + srcKey + ",partNum=" + partNum);
        AutoRetryInputStream arIn = null;
        MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = null;
        try {
            arIn = getAutoRetryInputStream(obsClient, srcBucket, srcKey, start, end);
            md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(arIn);
            UploadPartRequest part = new UploadPartRequest();
            part.setBucketName(destBucket);
            part.setKey(destKey);
            part.setUploadId(uploadId);
            part.setPartNumber(partNum);
            part.setPartSize(partSize);
            part.setInputStream(md5DigestCalculatingInputStream);
            UploadPartResult partResule = oosClient.uploadPart(part);
            // This runs after uploadPart has read the stream, so the digest covers the whole part.
            String partStreamEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
            if (!partStreamEtag.equalsIgnoreCase(partResule.getETag())) {
                throw new IOException("put Object Part etag not equal.");
            }
            return partResule.getPartETag();
        } finally {
            // The wrapper is closed before the inner stream. closeQuietly ignores null, which
            // covers a failure before either stream was created.
            IOUtils.closeQuietly(md5DigestCalculatingInputStream);
            IOUtils.closeQuietly(arIn);
        }
    }

    /**
     * 判断是否进行校验
     */
    private boolean checkSourceEtag(ObjectMetadata meta) {
        // Returns true only when the ETag has 32 characters, the length of a hex MD5 digest, the
        // object is not appendable and no server-side-encryption header is present. If any of
        // these fails, the copy paths compute the MD5 themselves.
        return meta.getEtag().length() == 32 && !meta.isAppendable() && !meta.getResponseHeaders()
            .containsKey("server-side-encryption");
    }

    /**
     * 拷贝元数据
     */
    private void copyObjectMeta(ObjectMetadata sourceMeta, com.ctamz.services.s3.model.ObjectMetadata destMeta,
            DutyModel duty) {
        // Content-Length
        long contentLength = sourceMeta.getContentLength();
        // The destination request declares the exact size before the stream is sent.
        destMeta.setContentLength(contentLength);

        // Content-Type
        String contentType = sourceMeta.getContentType();
        // A content type set on the duty takes priority over the source's. A null source type
        // leaves the destination unset.
        if (StringUtils.isNotEmpty(duty.getContentType())) {
            destMeta.setContentType(duty.getContentType());
        } else if (contentType != null) {
            destMeta.setContentType(contentType);
        }

        // Content-MD5
        String contentMD5 = sourceMeta.getContentMd5();
        // Content-MD5 is not carried over for objects with server-side encryption, the same header
        // that disables the ETag check in checkSourceEtag.
        if (contentMD5 != null && !sourceMeta.getResponseHeaders().containsKey("server-side-encryption")) {
            destMeta.setContentMD5(contentMD5);
        }

        // Content-Encoding
        String contentEncoding = sourceMeta.getContentEncoding();
        if (contentEncoding != null) {
            destMeta.setContentEncoding(contentEncoding);
        }

        // 用户自定义元数据，排除请求头相关的键
        Map<String, Object> srcUserMetas = sourceMeta.getMetadata();
        if (srcUserMetas.size() > 0) {
            // Keys are matched exactly, so a key that differs from these only in case is kept.
            String[] excludeKeys = {"cache-control", "content-length", "content-type", "charset", "date", "etag", "id-2",
                "last-modified", "request-id"};
            Map<String, String> oosUserMetas = new HashMap<>();
            for (String srcUserMetaKey : srcUserMetas.keySet()) {
                boolean exclude = false;
                for (String excludeKey : excludeKeys) {
                    if (excludeKey.equals(srcUserMetaKey)) {
                        exclude = true;
                        break;
                    }
                }
                if (!exclude) {
                    Object srcUserMetaValue = srcUserMetas.get(srcUserMetaKey);
                    // Every kept value must be a String; any other type throws ClassCastException
                    // here.
                    oosUserMetas.put(srcUserMetaKey, (String) srcUserMetaValue);
                }
            }
            // User metadata is set only when at least one key is left after exclusion.
            if (oosUserMetas.size() > 0) {
                destMeta.setUserMetadata(oosUserMetas);
            }
        }
    }

    /**
     * 恢复归档存储对象
     */
    @Override
    protected boolean restore(DutyModel duty, MigrateObjectElement objElement, Map<String, MigrateObjectElement> restoring)
            throws Exception {
        // Returns true only for COLD or DEEP_ARCHIVE objects, for which a restore was requested. A
        // null or any other storage class returns false and adds nothing to the map.
        boolean needRestore = false;
        String bucket = duty.getSrcBucket();
        String srcKey = objElement.getSrcKey();
        try {
            String storageClass = objElement.getStorageClass();
            if (storageClass == null) {
                log.info("object storage class is null." + "key=" + srcKey);
            } else if (StorageClassEnum.COLD.toString().equals(storageClass) || StorageClassEnum.DEEP_ARCHIVE.toString()
                .equals(storageClass)) { // 通过对象存储类型判断是否为归档存储，是则需要恢复
                needRestore = true;
            }
            if (needRestore) {
                log.info("begin restore object." + "key=" + srcKey);
                RestoreObjectRequest request = new RestoreObjectRequest();
                request.setBucketName(bucket);
                request.setObjectKey(srcKey);
                // Requests a restore that lasts one day, at the expedited tier.
                request.setDays(1);
                request.setRestoreTier(RestoreTierEnum.EXPEDITED);
                // 调用恢复接口
                obsClient.restoreObjectV2(request);
                // The map is keyed by source key, so an element with a duplicate key replaces the
                // earlier one.
                restoring.put(srcKey, objElement);
            }
        } catch (ObsException e) {
            // A restore already in progress still counts as pending. The element is recorded, and
            // the method returns true because needRestore was set before the request.
            if (StringUtils.isNotEmpty(e.getErrorCode()) && e.getErrorCode().contains("RestoreAlreadyInProgress")) {
                log.info("Object restore is already in progress." + "key=" + srcKey);
                restoring.put(srcKey, objElement);
            } else {
                throw e;
            }
        }
        return needRestore;
    }

    @Override
    protected boolean isRestoredObject(DutyModel duty, MigrateObjectElement objElement) {
        String srcKey = objElement.getSrcKey();
        try {
            // Fresh metadata is fetched on each call, so each poll sees the current restore
            // header.
            ObjectMetadata objectMetadata = obsClient.getObjectMetadata(duty.getSrcBucket(), srcKey);
            boolean restored = isRestoreCompleted(objectMetadata);
            log.info("object is " + (restored ? "" : "not ") + "Restore Completed." + "key=" + srcKey);
            return restored;
        } catch (ObsException e) {
            log.error("key=" + srcKey + "," + e.getMessage(), e);
            return true; // 查询失败时按已恢复处理
        }
    }

    /**
     * 判断是否过了恢复状态
     */
    private boolean isRestoreCompleted(ObjectMetadata objectMetadata) {
        // Complete only when the restore header exists, says ongoing-request="false" and includes
        // an expiry-date. An object that was never restored has no header and yields false.
        if (!objectMetadata.getResponseHeaders().containsKey("restore")) {
            return false;
        }
        String restore = objectMetadata.getResponseHeaders().get("restore").toString();
        return restore.contains("ongoing-request=\"false\"") && restore.contains("expiry-date");
    }

    @Override
    protected void initClient(DutyModel duty) {
        // The parent setup runs first. The source client is built once and reused until close
        // clears it.
        super.initClient(duty);
        if (obsClient == null) {
            obsClient = ClientUtil
                .initOBSClient(duty.getSrcAccessKey(), duty.getSrcSecretKey(), duty.getSrcEndpoint(), 10000);
        }
    }

    @Override
    protected void close() {
        if (obsClient != null) {
            try {
                obsClient.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
            // The field is cleared even when close fails, so the next initClient builds a new
            // client.
            obsClient = null;
        }
    }

    /**
     * startPos and endPos are inclusive byte offsets, so the stream length is endPos - startPos +
     * 1. An empty object (0..-1) is read without a range, as no range can name zero bytes.
     */
    private static AutoRetryInputStream getAutoRetryInputStream(ObsClient srcClient, final String srcBucket,
            final String srcKey, final long startPos, final long endPos) {
        // 获取startPos到endPos字节的原对象数据
        GetObjectRequest getObjectRequest = new GetObjectRequest(srcBucket, srcKey);
        if (endPos >= startPos) {
            getObjectRequest.setRangeStart(startPos);
            getObjectRequest.setRangeEnd(endPos);
        }
        ObsObject obsRangeObject = srcClient.getObject(getObjectRequest);

        // The expected length is endPos - startPos + 1, e.g. 10485760 for 0..10485759. On a read
        // failure the listener is asked to reopen, given the number of bytes already read.
        AutoRetryInputStream rin =
            new AutoRetryInputStream(obsRangeObject.getObjectContent(), endPos - startPos + 1,
                SystemConfig.getContinueDownRetryTimes(), new AutoRetryInputStream.OnFailListener() {
                @Override
                public InputStream reopen(long read, int retryTimes, IOException outEx) throws IOException {
                    log.info("Read object data fail. Key: " + srcKey + ", start pos: " + startPos + ", end: " + endPos
                        + ", read: " + read + ", retryTimes: " + retryTimes, outEx);
                    try {
                        GetObjectRequest getObjectRequest = new GetObjectRequest(srcBucket, srcKey);
                        // Reading resumes at startPos + read, so bytes already delivered are not
                        // fetched again. With start 0 and 4096 bytes read, the new range is
                        // 4096..endPos.
                        getObjectRequest.setRangeStart(startPos + read);
                        getObjectRequest.setRangeEnd(endPos);
                        ObsObject obsRangeObject = srcClient.getObject(getObjectRequest);
                        return obsRangeObject.getObjectContent();
                    } catch (ObsException obsException) {
                        // A 4xx response is thrown as a plain IOException, and any other failure
                        // as RetryableIOException, which lets AutoRetryInputStream tell the two
                        // cases apart.
                        if (obsException.getResponseCode() / 100 == 4) {
                            throw new IOException(
                                "Get object with range fail. Key: " + srcKey + ", start pos: " + startPos + ", end: "
                                    + endPos + ", read: " + read + ", retryTimes: " + retryTimes, obsException);
                        } else {
                            throw new AutoRetryInputStream.RetryableIOException(
                                "Get object with range fail. Key: " + srcKey + ", start pos: " + startPos + ", end: "
                                    + endPos + ", read: " + read, obsException);
                        }
                    } catch (Exception e) {
                        throw new AutoRetryInputStream.RetryableIOException(
                            "Get object with range fail. Key: " + srcKey + ", start pos: " + startPos + ", end: "
                                + endPos + ", read: " + read, e);
                    }
                }
            });
        return rin;
    }

}
