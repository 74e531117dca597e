/*
 * Copies a single source object per call into the destination bucket through the inherited
 * oosClient, for a migration duty. Data is read through srcClient or a cached per-data-region
 * client. copyAsNormalObject normally streams the whole object into one put, or uses a server-side
 * copy when accelerated migration is on. copyAsMulObject splits the object into byte ranges,
 * uploads them in parallel on partExecutor, then completes or aborts the multipart upload. When
 * multi-version migration is on, both entry points instead copy the newest version not above a
 * configured maximum. initClient must run first, because it creates srcClient, the region-client
 * cache and the accelerate flag that the copy paths read.
 */
package cn.synoza.oos.migrateToOOS.mover;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.common.OOSEndpoints;
import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateConfig;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import cn.synoza.oos.migrateToOOS.model.SystemConfig;
import cn.synoza.oos.migrateToOOS.utils.AutoRetryInputStream;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;
import common.util.HexUtils;
import cn.synoza.oos.migrateToOOS.utils.OOSPair;

import com.ctamz.AmazonClientException;
import com.ctamz.AmazonServiceException;
import com.ctamz.services.s3.AmazonS3;
import com.ctamz.services.s3.internal.MD5DigestCalculatingInputStream;
import com.ctamz.services.s3.model.AbortMultipartUploadRequest;
import com.ctamz.services.s3.model.AmazonS3Exception;
import com.ctamz.services.s3.model.CompleteMultipartUploadRequest;
import com.ctamz.services.s3.model.CopyObjectRequest;
import com.ctamz.services.s3.model.CopyObjectResult;
import com.ctamz.services.s3.model.CopyPartRequest;
import com.ctamz.services.s3.model.CopyPartResult;
import com.ctamz.services.s3.model.GetObjectRequest;
import com.ctamz.services.s3.model.InitiateMultipartUploadRequest;
import com.ctamz.services.s3.model.InitiateMultipartUploadResult;
import com.ctamz.services.s3.model.ObjectMetadata;
import com.ctamz.services.s3.model.PartETag;
import com.ctamz.services.s3.model.PutObjectRequest;
import com.ctamz.services.s3.model.PutObjectResult;
import com.ctamz.services.s3.model.S3Object;
import com.ctamz.services.s3.model.UploadPartRequest;
import com.ctamz.services.s3.model.UploadPartResult;
import com.ctamz.services.s3.model.VersionOpt;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Source-side mover: it keeps its own source client state, while destination writes use the
 * inherited oosClient, partExecutor and log.
 */
public class OOSObjectMover extends AbstractObjectMover {
    /**
     * Set once in initClient; it is true only when the config enables accelerated migration and
     * isSupportAccelerateMigration agrees. When true, copyAsNormalObject uses a server-side copy
     * instead of download-and-put.
     */
    protected boolean acceleratedMigration;
    /**
     * Stays POOL_UNKNOWN until initClient derives it from the duty's source endpoint.
     * getDirectSrcClient and isSupportAccelerateMigration both branch on it.
     */
    protected OOSEndpoints.OOSPoolType srcPoolType = OOSEndpoints.OOSPoolType.POOL_UNKNOWN;
    /**
     * Null until the first initClient call. That null check is also what makes the rest of
     * initClient run only once.
     */
    protected AmazonS3 srcClient = null;
    /**
     * Maps a data-location value from source metadata to the client used to read that data. It is
     * created in initClient, so getDirectSrcClient must not run before it.
     */
    private ConcurrentHashMap<String, AmazonS3> dataRegionClients = null;

    /**
     * The listed size is kept unless the listed ETag is null or empty. In that case a GET is
     * issued only to read the Content-Length header, and the body is closed in finally without
     * being read. A service error is logged with its request id and rethrown, so the caller sees
     * the failure rather than a guessed size.
     */
    @Override
    protected long getObjectRealSize(String srcBucket, MigrateObjectElement objElement) {
        long size = objElement.getSize();
        if (isNotCompleteObject(objElement.getEtag())) {
            log.info("OOS not complete mutipart upload object. " + objElement);
            S3Object s3Object = null;
            try {
                GetObjectRequest getRequest = new GetObjectRequest(srcBucket, objElement.getSrcKey());
                s3Object = srcClient.getObject(getRequest);
                size = s3Object.getObjectMetadata().getContentLength();
                log.info("object: " + objElement.getSrcKey() + " real size: " + size);
            } catch (AmazonServiceException e) {
                log.info("Get object real size fail. object: " + objElement.getSrcKey()
                        + " requestId: " + e.getRequestId()
                        + " status: " + e.getStatusCode()
                        + " errorCode: " + e.getErrorCode(), e);
                throw e;
            } finally {
                closeS3Object(s3Object);
            }
        }
        return size;
    }

    /**
     * Null and "" both count as incomplete, because StringUtils.isEmpty covers both cases.
     */
    public static boolean isNotCompleteObject(String eTag) {
        return StringUtils.isEmpty(eTag);
    }

    /**
     * This is a length test only. A null ETag, or one shorter than 32 characters, is treated as
     * non-standard. Callers then compare by MD5 of the streamed bytes or by length instead of
     * trusting the ETag.
     */
    private static boolean isNormalObject(String eTag) {
        // OOS目前的etag都是32的hex32字符串
        return eTag != null && eTag.length() >= 32;
    }

    /**
     * Returns false only when an equal object is already at the destination and the copy is
     * skipped. Otherwise it returns true after a verified write, or after an unfinished source
     * upload is mirrored by an immediate abort. Any other failure is thrown so the caller can
     * retry with a higher retryTime.
     */
    @Override
    protected boolean copyAsNormalObject(DutyModel duty, MigrateObjectElement objElement, int retryTime)
            throws Exception {
        if (MigrateConfig.getInstance().isMigrateMultiVersion()) {
            return copyAsNormalObjectMulGW(duty, objElement, retryTime);
        }
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsNormalObject. retryTime=" + retryTime + ", key=" + srcKey);

        // The HEAD request supplies the ETag and headers. The next line overwrites the header
        // length with the listed size, so srcLength below is the listing's value.
        ObjectMetadata srcMeta = srcClient.getObjectMetadata(srcBucket, srcKey);
        srcMeta.setContentLength(objElement.getSize());
        String srcEtag = srcMeta.getETag();
        long srcLength = srcMeta.getContentLength();

        // 当源小文件不完整时，以下载到的ContentLength为准， ObjectSummary的ContentLength有可能不准确
        if (!isNotCompleteObject(srcEtag)) {
            updateObjectElementSize(objElement, srcLength);
        }

        // checkSourceEtag decides two things: how the skip check compares, and whether the put
        // result is checked against the source ETag or against a locally computed MD5.
        boolean checkSourceEtag = isNormalObject(srcEtag);
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, srcEtag, checkSourceEtag, srcLength, retryTime, false)) {
            // SkipExistFile is true && endpoint is same && objects has same size.
            return false;
        }

        // The skip check above runs before the accelerated branch, so an accelerated copy never
        // overwrites an object judged identical.
        if (acceleratedMigration) {
            return copyAsNormalObjectAccelerate(duty, objElement, retryTime);
        }

        ObjectMetadata destMeta = new ObjectMetadata();
        // destMeta takes its content length from srcMeta, which now holds the listed size.
        copyObjectMeta(srcMeta, destMeta, duty);

        // This local shadows the srcClient field, so the GET below and every reopen in the
        // auto-retry stream read from the data-region client when one applies.
        AmazonS3 srcClient = getDirectSrcClient(srcMeta, duty);
        S3Object s3Object = null;
        AutoRetryInputStream arIn = null;
        try {
            // getObject turns errors into status strings: "success", "abort", "nofound" or
            // "error". A 4xx other than 404 is thrown instead.
            OOSPair<S3Object, String> pair = getObject(srcClient, srcBucket, srcKey);
            String status = pair.getSecond();
            // "abort" means the source answered 404 NoSuchUpload. The destination then gets a
            // started-and-aborted upload instead of data, and the method reports success.
            if (status.equals("abort")) {
                //如果获取的源对象为分段未结束, 则初始化一个分段, 然后马上终止
                initialAndAbortMulObject(destBucket, destKey, retryTime);
                return true;
            } else if (!status.equals("success")) {
                //error for get
                throw new IOException("get object error. status: " + status);
            }
            s3Object = pair.getFirst();

            // The range 0..srcLength-1 gives the stream an expected length of srcLength, and a
            // resumed read continues from the offset already read.
            arIn = getAutoRetryInputStream(srcClient, srcBucket, srcKey, 0, srcLength - 1, s3Object.getObjectContent());
            // This applies only to incomplete source objects whose listed size is 0. For example,
            // a listed size of 0 with an empty ETag and a GET Content-Length of 512 sets both
            // destMeta and objElement to 512 before the put.
            if (destMeta.getContentLength() == 0 && (srcMeta.getETag() == null || srcMeta.getETag().trim().isEmpty())) {
                long realSize = s3Object.getObjectMetadata().getContentLength();
                destMeta.setContentLength(realSize); // 所有的Object的contentLength应该都对的，目前发现小文件不完整情况下contentLength都是0
                objElement.setSize(realSize);
            }
            PutObjectResult putResult = null;
            // A standard source ETag is compared directly with the put result.
            if (checkSourceEtag) {
                PutObjectRequest put = new PutObjectRequest(destBucket, destKey, arIn, destMeta);
                if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                    put.setStorageClass(duty.getStorageClass());
                }
                putResult = oosClient.putObject(put);
            } else {
                // A non-standard source ETag cannot be compared, so the MD5 of the bytes actually
                // sent replaces srcEtag. The result is then compared with the ETag the destination
                // returns.
                try (MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(arIn)) {
                    PutObjectRequest put = new PutObjectRequest(destBucket, destKey, md5DigestCalculatingInputStream, destMeta);
                    if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                        put.setStorageClass(duty.getStorageClass());
                    }
                    putResult = oosClient.putObject(put);
                    srcEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
                }
            }
            // 如果etag 不相同则抛出exception
            if (!srcEtag.equalsIgnoreCase(putResult.getETag())) {
                throw new IOException("copyAsNormalObject failed, etag not equal. sourceEtag:" + srcEtag + ", targetEtag:" + putResult.getETag());
            }
        } finally {
            // The auto-retry stream is closed before the S3Object, and both closes run even when
            // the put or the ETag check throws.
            IOUtils.closeQuietly(arIn);
            closeS3Object(s3Object);
        }
        log.info("copyAsNormalObject success. retryTime=" + retryTime + ", key=" + srcKey);
        return true;
    }

    /**
     * This is a server-side copy issued with the destination client, so the destination
     * credentials must be allowed to read the source bucket.
     */
    private boolean copyAsNormalObjectAccelerate(DutyModel duty, MigrateObjectElement objElement, int retryTime)
            throws IOException, AmazonClientException {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        String srcEtag = objElement.getEtag();
        log.info("copyAsNormalObjectAccelerate. retryTime=" + retryTime + ", key=" + srcKey);
        CopyObjectRequest request = new CopyObjectRequest(srcBucket, srcKey, destBucket, destKey);
        try {
            CopyObjectResult result = oosClient.copyObject(request);
            // The ETag is verified only when the listed source ETag is standard. Otherwise any
            // returned ETag is accepted.
            if (isNormalObject(srcEtag) && !srcEtag.equalsIgnoreCase(result.getETag())) {
                throw new IOException("copyAsNormalObjectAccelerate failed, etag not equal. sourceEtag:" + srcEtag
                        + ", targetEtag:" + result.getETag());
            }
            log.info("copyAsNormalObjectAccelerate success. retryTime=" + retryTime + ", key=" + srcKey
                    + ", sourceEtag:" + srcEtag + ", targetEtag:" + result.getETag());
        } catch (AmazonS3Exception e) {
            // On 403 a permission hint is stored on objElement for reporting. Every
            // AmazonS3Exception, 403 or not, is still rethrown.
            if (e.getStatusCode() == 403) {
                String errorMessage  ="Accelerate copy object fail. "
                        + "Please check your dest access key has permission to get object from source bucket and put to destination bucket.";
                log.error(errorMessage + " src object: " + srcBucket + "/" + srcKey
                        + ", dest object: " + destBucket + "/" + destKey, e);
                objElement.setErrorMessage(errorMessage);
            }
            throw e;
        }
        return true;
    }

    /**
     * 按不大于最大版本号的版本复制一个key
     *
     * @return 目标已存在相同对象而跳过时返回false, 否则返回true
     */
    private boolean copyAsNormalObjectMulGW(DutyModel duty, MigrateObjectElement objElement, int retryTime)
            throws NoSuchAlgorithmException, IOException, AmazonClientException {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        // 调用接口获取 srckey 的 curentversion
        long srcMaxVersion = MigrateConfig.getInstance().getObjectMaxVersion(srcKey);
        long getVersion = -1;
        log.info("copyAsNormalObjectMulGW. retryTime=" + retryTime + ", key=" + srcKey + " maxVersion:" + srcMaxVersion);
        S3Object s3Object = null;
        try {
            // 使用返回的curentversion参数去获取源头对象
            GetObjectRequest getRequest = new GetObjectRequest(srcBucket, srcKey);
            getRequest.setGwVersion(srcMaxVersion);
            getRequest.setVersionOpt(VersionOpt.EQUAL_OR_LESS);
            s3Object = srcClient.getObject(getRequest);
            ObjectMetadata srcMeta = s3Object.getObjectMetadata();
            getVersion = srcMeta.getSynozaGwVersion();
            // The returned version and size are written back to objElement, replacing the listed
            // values, so later reporting reflects what was copied.
            objElement.setVersion(getVersion);
            String srcEtag = srcMeta.getETag();
            long srcLength = srcMeta.getContentLength();
            objElement.setSize(srcLength);
            boolean checkSourceEtag = isNormalObject(srcEtag);
            // 去目标oos获取 同名key的对象,然后比较version, etag
            if (duty.isSkipExistFile()
                    && checkSameObject(getVersion, destBucket, destKey, srcEtag, checkSourceEtag, srcLength, retryTime)) {
                return false;
            }
            ObjectMetadata destMeta = new ObjectMetadata();
            copyObjectMeta(srcMeta, destMeta, duty);
            // The destination copy carries the same version number as the source version it was
            // read from, and checkSameObject compares against that number.
            destMeta.setSynozaGwVer(getVersion);
            PutObjectResult putResult = null;
            if (checkSourceEtag) {
                // The response body is put directly, without an auto-retry wrapper. A read failure
                // mid-stream therefore fails the whole put and leaves retrying to the caller.
                PutObjectRequest put = new PutObjectRequest(destBucket, destKey, s3Object.getObjectContent(), destMeta);
                if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                    put.setStorageClass(duty.getStorageClass());
                }
                putResult = oosClient.putObject(put);
            } else {
                try (MD5DigestCalculatingInputStream md5DigestCalculatingInputStream
                             = new MD5DigestCalculatingInputStream(s3Object.getObjectContent())) {
                    PutObjectRequest put =
                            new PutObjectRequest(destBucket, destKey, md5DigestCalculatingInputStream, destMeta);
                    if (StringUtils.isNotEmpty(duty.getStorageClass())) {
                        put.setStorageClass(duty.getStorageClass());
                    }
                    putResult = oosClient.putObject(put);
                    srcEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
                }
            }
            // 如果etag 不相同则抛出exception
            if (!srcEtag.equalsIgnoreCase(putResult.getETag())) {
                throw new IOException("copyAsNormalObjectMulGW failed, etag not equal. sourceEtag:" + srcEtag
                        + ", targetEtag:" + putResult.getETag());
            }
        } finally {
            closeS3Object(s3Object);
        }
        log.info("copyAsNormalObjectMulGW success. retryTime=" + retryTime + ", key=" + srcKey
                + ", maxVersion=" + srcMaxVersion + ", getVersion=" + getVersion);
        return true;
    }

    /**
     * Returns true only when a destination object exists at a version ≥ maxVersion and it matches.
     * It matches when both ETags are standard and equal ignoring case, or, if either ETag is
     * non-standard, when the lengths are equal. Every lookup error, including 404, leaves the
     * metadata null and returns false, so the object is copied again. Example: with maxVersion 5,
     * a destination version of 4 returns false at once, and version 5 goes on to the ETag or
     * length test.
     */
    protected boolean checkSameObject(long maxVersion, String destBucket, String destKey,
                                      String srcEtag, boolean checkSourceEtag, long srcLength, int retryTime) {
        ObjectMetadata oosObjectMeta = null;
        S3Object s3Object = null;
        try {
            GetObjectRequest getRequest = new GetObjectRequest(destBucket, destKey);
            getRequest.setGwVersion(maxVersion);
            getRequest.setVersionOpt(VersionOpt.EQUAL_OR_LESS);
            // A full GET is used so that the version options can be passed. Only its metadata is
            // read, and finally closes the body.
            s3Object = oosClient.getObject(getRequest);
            oosObjectMeta = s3Object.getObjectMetadata();
        } catch (AmazonServiceException e) {
            if (e.getStatusCode() == 404) {
                log.info("get object meta, not in oos.bucket=" + destBucket + ",destKey=" + destKey + ",version=" + maxVersion);
            } else {
                log.error("get object meta,"
                                + ",statusCode=" + e.getStatusCode() + ",errorCode=" + e.getErrorCode() + ",errorMessage=" + e.getMessage() + "."
                                + "bucket=" + destBucket + ",destKey=" + destKey + ",version=" + maxVersion,
                        e);
            }
        } catch (AmazonClientException e) {
            // 所有的异常都返回false, 后续重试或者强制覆盖吧
            log.error("get object meta," + e.getMessage() + "."
                    + "bucket=" + destBucket + ",destKey=" + destKey + ",version=" + maxVersion, e);
        } finally {
            closeS3Object(s3Object);
        }
        if (oosObjectMeta != null) {
            // 在目标oos找到对象
            long destVersion = oosObjectMeta.getSynozaGwVersion();
            log.info("object in oos, retryTime=" + retryTime + ", destKey=" + destKey + ",version=" + maxVersion
                    + ", destVersion=" + destVersion);
            if (destVersion < maxVersion) {
                // version 比较小, 不跳过
                return false;
            }
            //version 比较大或者等于, 继续比较etag或长度
            String destEtag = oosObjectMeta.getETag();
            boolean checkDestEtag = isNormalObject(destEtag);
            if (checkSourceEtag && checkDestEtag) {
                if (destEtag.equalsIgnoreCase(srcEtag)) {
                    log.info("object in oos and etag is equal, retryTime=" + retryTime + ", destKey=" + destKey + ",version=" + maxVersion
                            + ", destVersion=" + destVersion);
                    return true;
                }
                log.info("object in oos but etag is not equal, retryTime=" + retryTime + ", destKey=" + destKey + ",version=" + maxVersion
                        + ", destVersion=" + destVersion);
            } else {
                // src或dest有一个为非标准Etag，比较size
                if (oosObjectMeta.getContentLength() == (srcLength)) {
                    log.info("object in oos and length is equal, retryTime=" + retryTime + ", destKey=" + destKey + ",version=" + maxVersion
                            + ", destVersion=" + destVersion);
                    return true;
                }
                log.info("object in oos but length not equal, retryTime=" + retryTime + ", destKey=" + destKey + ",version=" + maxVersion
                        + ", destVersion=" + destVersion);
            }
        } else {
            log.info("object not in oos, retryTime=" + retryTime + ", destKey=" + destKey + ",version=" + maxVersion);
        }
        // 目标中不存在或不一致，需要重新复制
        return false;

    }

    /**
     * Returns false only when the skip check finds an equal object. Otherwise it returns true
     * after completing the upload, or after a part finds that the source upload no longer exists.
     * Failures abort the destination upload and are rethrown.
     */
    @Override
    protected boolean copyAsMulObject(DutyModel duty, final MigrateObjectElement objElement, final int retryTime) throws Exception {
        if (MigrateConfig.getInstance().isMigrateMultiVersion()) {
            return copyAsNormalObjectMulGW(duty, objElement, retryTime);
        }
        final String srcKey = objElement.getSrcKey();
        final String destKey = objElement.getDestKey();
        final String srcBucket = duty.getSrcBucket();
        final String destBucket = duty.getDestBucket();
        log.info("copyAsMulObject. retryTime=" + retryTime + ", key=" + srcKey);

        ObjectMetadata srcMeta = srcClient.getObjectMetadata(srcBucket, srcKey);
        srcMeta.setContentLength(objElement.getSize());
        String srcEtag = srcMeta.getETag();
        long srcLength = srcMeta.getContentLength();

        // 当源小文件不完整时，以下载到的ContentLength为准， ObjectSummary的ContentLength有可能不准确
        if (!isNotCompleteObject(srcEtag)) {
            updateObjectElementSize(objElement, srcLength);
        }

        boolean checkSourceEtag = isNormalObject(srcEtag);
        // The last argument is true here and false in copyAsNormalObject, so the inherited check
        // can tell the two paths apart.
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, srcEtag, checkSourceEtag, srcLength, retryTime, true)) {
            // SkipExistFile is true && endpoint is same && objects has same size.
            return false;
        }

        ObjectMetadata destMeta = new ObjectMetadata();
        copyObjectMeta(srcMeta, destMeta, duty);

        // The upload starts before any part is read. From here on, the catch below must abort it
        // on failure so that no unfinished upload is left at the destination.
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(destBucket, destKey, destMeta);
        if (StringUtils.isNotEmpty(duty.getStorageClass())) {
            initRequest.setStorageClass(duty.getStorageClass());
        }
        InitiateMultipartUploadResult initResult = oosClient.initiateMultipartUpload(initRequest);
        final String uploadId = initResult.getUploadId();
        log.info("initiateMultipartUpload success, key=" + destKey + "; uploadId=" + uploadId);

        // Parts read through the data-region client when the source metadata names one. The skip
        // check and the HEAD above used the field srcClient.
        AmazonS3 directSrcClient = getDirectSrcClient(srcMeta, duty);
        try {
            List<PartETag> partETags = new ArrayList<PartETag>();
            long objSize = srcMeta.getContentLength();
            long partSize = getPartSize(objSize, duty.getPartSizeM());
            // This is ceiling division. For example, if getPartSize gave 10 MiB for a 25 MiB
            // object, the result is 2 with remainder 5 MiB, so 3 parts: bytes 0–10485759,
            // 10485760–20971519 and 20971520–26214399.
            int partCount = (int) (objSize / partSize);
            if (objSize % partSize != 0)
                partCount++;
            List<Future<PartETag>> jobs = new ArrayList<Future<PartETag>>(partCount);
            final AtomicBoolean stopParts = new AtomicBoolean(false);

            int partNum = 1;
            long readed = 0L;
            while (readed < objSize) {
                // Only the last part can be shorter than partSize. end is inclusive, which is why
                // one is subtracted.
                final long curSize = Math.min(partSize, objSize - readed);
                final long start = readed;
                final long end = readed + curSize - 1;
                // Copies into final locals so that each task keeps its own range and part number
                // after the loop variables change.
                final int curPartNum = partNum;
                Future<PartETag> future = partExecutor.submit(new Callable<PartETag>() {
                    @Override
                    public PartETag call() {
                        int times = 0;
                        String errorMessage = "key:" + srcKey + " partNum: " + curPartNum + " start: " + start + " end: " + end
                                + " times: " + times + " ";
                        // A part that starts after another part has failed is not uploaded.
                        if (stopParts.get()) {
                            // A skipped part returns an "error:"-prefixed ETag. It is never
                            // collected, because the collector has already stopped at an earlier
                            // failure.
                            return new PartETag(curPartNum, "error: " + errorMessage);
                        }
                        while (true) {
                            try {
                                // The destination bucket is taken from the duty again. destBucket
                                // holds the same value.
                                PartETag partETag = copyPart(directSrcClient, srcBucket, duty.getDestBucket(), srcKey, destKey, start, end, uploadId, curPartNum, curSize, retryTime);
                                log.info("copyPart success ,srcKey=" + srcKey + ", partNum=" + curPartNum + ", eTag="
                                        + partETag.getETag() + ", retry times: " + times);
                                return partETag;
                            } catch (AmazonServiceException oosException) {
                                errorMessage += oosException.getMessage();
                                // A 4xx service error is not retried. Other failures retry until
                                // times reaches COPY_PART_RETRY_TIMES, so there are at most that
                                // many plus one attempts.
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
                            // The wait grows linearly: 3 s after the first failure, 6 s after the
                            // second, and so on. An interrupted sleep is only logged and the retry
                            // goes on.
                            times++;
                            try {
                                Thread.sleep(times * 3000);
                            } catch (InterruptedException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                        // Reached only after the retry loop breaks. The "error:" prefix is what
                        // the collector below tests for.
                        return new PartETag(curPartNum, "error: " + errorMessage);
                    }
                });
                jobs.add(future);
                readed += curSize;
                partNum++;
            }

            boolean isAbort = false;
            String errorStr = null;
            // Parts are collected in submission order. At the first failed part, later parts not yet
            // started are stopped by a flag, running ones are not interrupted, and the loop then
            // waits until all of them are done. This way no part upload is still running when the
            // upload is aborted in the catch below.
            for (int i = 0; i < jobs.size(); i++) {
                PartETag partETag = jobs.get(i).get();
                int partNumTemp = partETag.getPartNumber();
                String etag = partETag.getETag();
                // A null ETag comes from copyPart when the source upload was gone and the
                // destination upload was already aborted there. A string beginning with "error:"
                // is a part that failed after its retries.
                if (etag == null || etag.startsWith("error:")) {
                    if (etag == null) {
                        isAbort = true;
                    } else {
                        errorStr = etag + " partNum:" + partNumTemp;
                    }
                    stopParts.set(true);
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
            }
            if (isAbort) {
                // The upload was already aborted inside copyPart, so this returns without
                // completing. It is inside the try, so the catch does not abort it a second time.
                return true;
            }
            if (errorStr != null) {
                log.error(errorStr);
                // Thrown inside the try, so the catch below aborts the upload before rethrowing.
                throw new IOException(errorStr);

            }

            // This guards against collecting fewer ETags than the parts computed from objSize.
            if (partETags.size() != partCount) {
                throw new IOException("Upload multiparts fail due to some parts are not finished yet");
            }
            log.info(
                    "Succeed to upload multiparts to OOS, object named " + destKey);
            //对partTags进行升序排序
            Collections.sort(partETags, new Comparator<PartETag>() {
                @Override
                public int compare(PartETag p1, PartETag p2) {
                    return p1.getPartNumber() - p2.getPartNumber();
                }
            });
            oosClient.completeMultipartUpload(
                    new CompleteMultipartUploadRequest(destBucket, destKey, uploadId, partETags));
        } catch (Exception e) {
            log.error("copyAsMulObject failed. retryTime=" + retryTime + ", key=" + srcKey + ";" + e.getMessage(), e);
            oosClient.abortMultipartUpload(new AbortMultipartUploadRequest(destBucket, destKey, uploadId));
            throw e;
        }
        log.info("copyAsMulObject succeed. retryTime=" + retryTime + ", key=" + srcKey);
        return true;
    }

    /**
     * Returns the destination's PartETag for the range start..end, or a PartETag with a null ETag
     * after aborting the upload because the source reported NoSuchUpload. A "nofound" or "error"
     * read throws IOException, which the calling task treats as retryable.
     */
    private PartETag copyPart(AmazonS3 srcClient, String srcBucket, String destBucket, String srcKey, String destKey, long start, long end, String uploadId, int partNum, long partSize, int retryTime) throws IOException, NoSuchAlgorithmException, AmazonClientException {
        String message = "srcBucket=" + srcBucket + ", srcKey=" + srcKey + ", uploadId=" + uploadId
                + ", partNum=" + partNum + ", start=" + start + ", end=" + end
                + ", retryTime=" + retryTime;
        log.info("Upload part. " + message);
        OOSPair<S3Object, String> pair = getObject(srcClient, srcBucket, srcKey, start, end);
        if (pair.getSecond().equals("abort")) {
            AbortMultipartUploadRequest abortRequest =
                    new AbortMultipartUploadRequest(destBucket, destKey, uploadId);
            oosClient.abortMultipartUpload(abortRequest);
            log.info("abort success. " + message);
            return new PartETag(partNum, null);
        }
        if (!pair.getSecond().equals("success")) {
            throw new IOException("get object error.");
        }
        S3Object oosRangeObject = pair.getFirst();

        AutoRetryInputStream arIn = null;
        MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = null;
        try {
            arIn = getAutoRetryInputStream(srcClient, srcBucket, srcKey, start, end, oosRangeObject.getObjectContent());
            // The MD5 is taken over the bytes handed to uploadPart. Comparing it with the returned
            // part ETag proves the part arrived intact.
            md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(arIn);

            UploadPartRequest part = new UploadPartRequest();
            part.setBucketName(destBucket);
            part.setKey(destKey);
            part.setUploadId(uploadId);
            part.setPartNumber(partNum);
            // partSize is this part's own length, curSize, and it matches end-start+1 of the
            // requested range.
            part.setPartSize(partSize);
            part.setInputStream(md5DigestCalculatingInputStream);

            UploadPartResult partResult = oosClient.uploadPart(part);
            String partStreamEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
            if (!partStreamEtag.equalsIgnoreCase(partResult.getETag())) {
                log.error("Part etag not equal. Stream etag: " + partStreamEtag + ", return etag: " + partResult);
                throw new IOException("put Object Part etag not equal.");
            }
            return partResult.getPartETag();
        } finally {
            // Streams are closed from the outside in, and then the range object. closeQuietly and
            // closeS3Object both tolerate null.
            IOUtils.closeQuietly(md5DigestCalculatingInputStream);
            IOUtils.closeQuietly(arIn);
            closeS3Object(oosRangeObject);
        }
    }

    /**
     * Used when the source object is an upload that never finished. The destination ends with a
     * started-then-aborted upload at the key and no written data. Either call may throw, and the
     * exception goes to the caller.
     */
    private void initialAndAbortMulObject(String bucket, String key, int retryTime) throws AmazonClientException {
        log.info("initialAndAbortMulObject. retryTime=" + retryTime + ", bucket=" + bucket + ", key=" + key);
        InitiateMultipartUploadRequest initRequest =
                new InitiateMultipartUploadRequest(bucket, key);
        InitiateMultipartUploadResult initResult = oosClient.initiateMultipartUpload(initRequest);
        String uploadId = initResult.getUploadId();
        log.info("initialMulObject success. retryTime=" + retryTime + ", key=" + key + ", uploadId=" + uploadId);

        AbortMultipartUploadRequest abortRequest =
                new AbortMultipartUploadRequest(bucket, key, uploadId);
        oosClient.abortMultipartUpload(abortRequest);
        log.info("abort success. retryTime=" + retryTime + ", key=" + key + ", uploadId=" + uploadId);
    }

    /**
     * The content length always comes from sourceMeta. A non-empty duty content type overrides the
     * source one.
     */
    private void copyObjectMeta(ObjectMetadata sourceMeta, ObjectMetadata destMeta, DutyModel duty) {
        long contentLength = sourceMeta.getContentLength();
        destMeta.setContentLength(contentLength);


        String contentType = sourceMeta.getContentType();
        if (StringUtils.isNotEmpty(duty.getContentType())) {
            destMeta.setContentType(duty.getContentType());
        } else if (contentType != null) {
            destMeta.setContentType(contentType);
        }

        String contentMD5 = sourceMeta.getContentMD5();
        // Content-MD5 is copied only for a standard source ETag. For a non-standard ETag the
        // source digest is not passed on to the destination put.
        if (contentMD5 != null && isNormalObject(sourceMeta.getETag())) {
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
        // An empty user metadata map is not set, which leaves destMeta's own user metadata as it
        // was.
        if (srcUserMetas.size() > 0) {
            destMeta.setUserMetadata(srcUserMetas);
        }
    }

    /**
     * -1, -1 fails the range test in the overload, so the whole object is requested.
     */
    protected OOSPair<S3Object, String> getObject(AmazonS3 client, String bucket, String key) {
        return getObject(client, bucket, key, -1, -1);
    }

    /**
     * Never returns a null pair. For example, a 404 with NoSuchUpload gives ("abort"), any other
     * 404 gives ("nofound"), a 403 is rethrown, and a 500 or a client-side failure gives
     * ("error"). The S3Object is non-null only for "success".
     */
    protected OOSPair<S3Object, String> getObject(AmazonS3 client, String bucket, String key, long start, long end) {
        S3Object s3Object = null;
        try {
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, key);
            // The range is applied only when it is valid and inclusive. For example, start 0 and
            // end 0 asks for one byte, while a negative start asks for the whole object.
            if (start >= 0 && end >= start) {
                getObjectRequest.setRange(start, end);
            }
            s3Object = client.getObject(getObjectRequest);
            return new OOSPair<>(s3Object, "success");
        } catch (AmazonServiceException e) {
            if (e.getStatusCode() == 404) {
                if (e.getErrorCode() != null && "NoSuchUpload".equals(e.getErrorCode())) {
                    log.info("get object in oos but is multipart object and abort." + "bucket=" + bucket + ",key=" + key);
                    return new OOSPair<>(s3Object, "abort");
                }

                log.info("get object, not in oos." + "bucket=" + bucket + ",key=" + key);
                return new OOSPair<>(s3Object, "nofound");
            }
            if (e.getStatusCode() / 100 == 4) {
                log.error("get object,"
                                + "statusCode=" + e.getStatusCode() + ",errorCode=" + e.getErrorCode() + ",errorMessage=" + e.getMessage() + "."
                                + "bucket=" + bucket + ",key=" + key,
                        e);
                throw e;
            }

            log.error("get object,"
                            + "statusCode=" + e.getStatusCode() + ",errorCode=" + e.getErrorCode() + ",errorMessage=" + e.getMessage() + "."
                            + "bucket=" + bucket + ",key=" + key,
                    e);
            return new OOSPair<>(s3Object, "error");
        } catch (AmazonClientException e) {
            log.error("get object," + e.getMessage() + "."
                    + "bucket=" + bucket + ",key=" + key, e);
            return new OOSPair<>(s3Object, "error");
        }
    }

    /**
     * Same status mapping as above, with one difference: the caller builds the request, and every
     * non-404 service error, 4xx included, becomes "error" instead of being thrown.
     */
    protected OOSPair<S3Object, String> getObject(AmazonS3 client, GetObjectRequest getObjectRequest, String bucket, String key) {
        S3Object s3Object = null;
        try {
            s3Object = client.getObject(getObjectRequest);
            return new OOSPair<>(s3Object, "success");
        } catch (AmazonServiceException e) {
            if (e.getStatusCode() == 404) {
                if (e.getErrorCode() != null && "NoSuchUpload".equals(e.getErrorCode())) {
                    log.info("get object in oos but is multipart object and abort." + "bucket=" + bucket + ",key=" + key);
                    return new OOSPair<>(s3Object, "abort");
                }

                log.info("get object, not in oos." + "bucket=" + bucket + ",key=" + key);
                return new OOSPair<>(s3Object, "nofound");
            }

            log.error("get object,"
                            + "statusCode=" + e.getStatusCode() + ",errorCode=" + e.getErrorCode() + ",errorMessage=" + e.getMessage() + "."
                            + "bucket=" + bucket + ",key=" + key,
                    e);
            return new OOSPair<>(s3Object, "error");
        } catch (AmazonClientException e) {
            log.error("get object," + e.getMessage() + "."
                    + "bucket=" + bucket + ",key=" + key, e);
            return new OOSPair<>(s3Object, "error");
        }
    }


    @Override
    protected void initClient(DutyModel duty) {
        super.initClient(duty);
        if (srcClient == null) {
            srcClient = ClientUtil.initOOSClient(
                    duty.getSrcAccessKey(), duty.getSrcSecretKey(), duty.getSrcEndpoint(), 10000);
            dataRegionClients = new ConcurrentHashMap<>();
            srcPoolType = OOSEndpoints.getPoolType(duty.getSrcEndpoint());
            log.info("Source pool type is " + srcPoolType + ".");
            // isUseAcceleratedMigration reads srcPoolType, so the pool type must be set on the
            // line before this one.
            acceleratedMigration = isUseAcceleratedMigration();
            dutyPoolManager.setSupportAccelerate(true);
            dutyPoolManager.setAcceleratedMigration(acceleratedMigration);
        }
    }

    private String getDataLocation(ObjectMetadata srcMeta) {
        // The raw value is cast directly to String. A missing header yields null, and the caller
        // falls back to srcClient.
        return (String)srcMeta.getRawMetadata().get("x-synoza-data-location");
    }

    /**
     * Only a POOL_V6 source whose metadata names a data location can get a different client.
     * computeIfAbsent builds at most one client per location, even when parts run in parallel.
     */
    private AmazonS3 getDirectSrcClient(ObjectMetadata srcMeta, DutyModel duty) {
        if (srcPoolType != OOSEndpoints.OOSPoolType.POOL_V6) {
            return srcClient;
        }
        String dataLocation = getDataLocation(srcMeta);
        if (dataLocation == null) {
            return srcClient;
        }
        return dataRegionClients.computeIfAbsent(dataLocation, location -> {
            AmazonS3 tmpClient = srcClient;
            // An unknown region falls back to srcClient, and that fallback is cached for the
            // location, so the warning is logged once per location.
            OOSEndpoints.OOSDataRegion oosDataRegion = OOSEndpoints.getV6Endpoint(dataLocation);
            if (oosDataRegion == null) {
                log.warn("Unknown data region: " + dataLocation);
            } else {
                // The first endpoint listed for the region is used. If it equals the duty's source
                // endpoint, srcClient is reused instead of creating a second client.
                String endpoint = oosDataRegion.getEndpoints()[0];
                if (!duty.getSrcEndpoint().equalsIgnoreCase(endpoint)) {
                    tmpClient = ClientUtil.initOOSClient(duty.getSrcAccessKey(), duty.getSrcSecretKey(), endpoint, 10000);
                    log.info("Create new client. Endpoint: " + endpoint);
                }
            }
            return tmpClient;
        });
    }

    /**
     * Both conditions must hold: the config switch is on and the endpoints support it. The config
     * switch is checked first.
     */
    private boolean isUseAcceleratedMigration() {
        if (!MigrateConfig.getInstance().isAcceleratedMigration()) {
            log.info("Accelerate migration is off.");
            return false;
        }
        boolean isSupport = isSupportAccelerateMigration();
        log.info("Accelerate migration support is: " + isSupport + ".");
        return isSupport;
    }


    protected void closeS3Object(S3Object s3Object) {
        // Null-safe for both the object and its content. A close failure is logged, not thrown, so
        // it never hides an exception from the caller's try block.
        if (s3Object != null && s3Object.getObjectContent() != null) {
            try {
                s3Object.getObjectContent().close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 判断是否支持加速迁移
     */
    protected boolean isSupportAccelerateMigration() {
        // The endpoints come from MigrateConfig, not from the duty. For a POOL_V6 source only the
        // pool types are compared, and otherwise the two endpoints must be equal ignoring case.
        String srcEndPoint = MigrateConfig.getInstance().getSrcEndpoint();
        String destEndpoint = MigrateConfig.getInstance().getDestEndpoint();
        if (srcPoolType == OOSEndpoints.OOSPoolType.POOL_V6) {
            if (srcPoolType == destPoolType) {
                return true;
            }
            return false;
        }
        if (srcEndPoint.equalsIgnoreCase(destEndpoint)) {
            return true;
        }
        return false;

    }

    /**
     * This is the server-side form of copyPart, copying the range start..end of the source object
     * into part partNum. It uses the same null-ETag marker after aborting when the source reports
     * NoSuchUpload. Any other 404 becomes an IOException, and other errors are logged and
     * rethrown.
     */
    private PartETag copyPartAccelerate(String srcBucket, String destBucket, String srcKey, String destKey, long start,
                                        long end, String uploadId, int partNum, int retryTime)
            throws IOException, AmazonClientException {
        String message = "srcBucket=" + srcBucket + ", srcKey=" + srcKey + ", uploadId=" + uploadId
                + ", partNum=" + partNum + ", start=" + start + ", end=" + end
                + ", retryTime=" + retryTime;
        log.info("Copy part. " + message);
        try {
            CopyPartRequest copyPartRequest = new CopyPartRequest();
            copyPartRequest.setSourceBucketName(srcBucket);
            copyPartRequest.setSourceKey(srcKey);
            copyPartRequest.setDestinationBucketName(destBucket);
            copyPartRequest.setDestinationKey(destKey);
            copyPartRequest.setUploadId(uploadId);
            copyPartRequest.setPartNumber(partNum);
            copyPartRequest.setFirstByte(start);
            copyPartRequest.setLastByte(end);
            CopyPartResult result = oosClient.copyPart(copyPartRequest);
            return result.getPartETag();
        } catch (AmazonS3Exception e) {
            if (e.getStatusCode() == 404) {
                if (e.getErrorCode() != null && "NoSuchUpload".equals(e.getErrorCode())) {
                    log.info("get object in oos but is multipart object and abort. " + message);
                    AbortMultipartUploadRequest abortRequest =
                            new AbortMultipartUploadRequest(destBucket, destKey, uploadId);
                    oosClient.abortMultipartUpload(abortRequest);
                    log.info("abort success. " + message);
                    return new PartETag(partNum, null);
                }

                log.info("get object, not in oos. " + message);
                throw new IOException("get object error. " + message, e);
            }

            log.error("Copy part fail. requestId: " + e.getRequestId()
                            + ", statusCode=" + e.getStatusCode() + ", errorCode=" + e.getErrorCode() + ". " + message, e);
            throw e;
        } catch (AmazonClientException e) {
            log.error("Copy part fail. " + message, e);
            throw e;
        }
    }

    /**
     * Expected length is endPos-startPos+1, so a whole object read with 0..size-1 expects size
     * bytes.
     */
    private static AutoRetryInputStream getAutoRetryInputStream(AmazonS3 srcClient, String srcBucket, String srcKey,
                                                                long startPos, long endPos, InputStream in) {
        AutoRetryInputStream rin = new AutoRetryInputStream(in, endPos - startPos + 1, SystemConfig.getContinueDownRetryTimes(),
                new AutoRetryInputStream.OnFailListener() {
                    @Override
                    public InputStream reopen(long read, int retryTimes, IOException outEx) throws IOException {
                        log.info("Read object data fail. Key: " + srcKey + ", start pos: " + startPos +
                                ", end: " + endPos + ", read: " + read + ", retryTimes: " + retryTimes, outEx);
                        try {
                            GetObjectRequest getObjectRequest = new GetObjectRequest(srcBucket, srcKey);
                            // The retry resumes after the bytes already read. For example,
                            // startPos 10485760 with read 4096 requests from 10489856 to endPos.
                            getObjectRequest.setRange(startPos + read, endPos);
                            S3Object s3Object = srcClient.getObject(getObjectRequest);
                            return s3Object.getObjectContent();
                        } catch (AmazonServiceException oosException) {
                            // A 4xx on the retry request is thrown as a plain IOException. A
                            // non-4xx service error, or any other exception, is wrapped as
                            // RetryableIOException instead.
                            if (oosException.getStatusCode() / 100 == 4) {
                                throw new IOException("Get object with range fail. Key: " + srcKey +
                                        ", start pos: " + startPos +
                                        ", end: " + endPos + ", read: " + read + ", retryTimes: " + retryTimes,
                                        oosException);
                            }
                            throw new AutoRetryInputStream.RetryableIOException(
                                    "Get object with range fail. Key: " + srcKey +
                                            ", start pos: " + startPos + ", end: " + endPos + ", read: " + read,
                                    oosException);
                        } catch (Exception e) {
                            throw new AutoRetryInputStream.RetryableIOException(
                                    "Get object with range fail. Key: " + srcKey +
                                            ", start pos: " + startPos + ", end: " + endPos + ", read: " + read,
                                    e);
                        }
                    }
                });
        return rin;
    }
}
