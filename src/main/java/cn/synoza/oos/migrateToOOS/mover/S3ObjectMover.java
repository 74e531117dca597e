/*
 * Copies objects from an S3-compatible source to OOS, reading through srcClient (the AWS SDK) and
 * writing through the inherited oosClient. copyAsNormalObject sends the whole object in one put,
 * while copyAsMulObject starts a multipart upload, copies fixed-size ranges in parallel on
 * partExecutor, collects their ETags in part order and completes or aborts the upload. Both paths
 * read the source through a range-resumable stream from getAutoRetryInputStream and compare an MD5
 * of the streamed bytes with the ETag the destination returns. srcClient starts null, so
 * initClient must run before any copy or check call. checkObject refuses source objects held in
 * archive storage classes.
 */
package cn.synoza.oos.migrateToOOS.mover;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import cn.synoza.oos.migrateToOOS.model.SystemConfig;
import cn.synoza.oos.migrateToOOS.utils.AutoRetryInputStream;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;
import common.util.HexUtils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.StorageClass;
import com.ctamz.AmazonClientException;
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

/**
 * Moves objects from an S3 source to OOS.
 */
public class S3ObjectMover extends AbstractObjectMover {

    /**
     * Source-side client, built once by initClient and then shared by every copy, part task and
     * reopen callback in this instance.
     */
    protected AmazonS3 srcClient = null;

    /**
     * Returns false without uploading when checkSameObject reports the destination already
     * matches, and true only after the put succeeds and the destination ETag matches the expected
     * MD5; a mismatch throws IOException.
     */
    @Override
    protected boolean copyAsNormalObject(final DutyModel duty, final MigrateObjectElement objElement, final int retryTime)
            throws Exception {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsNormalObject. retryTime=" + retryTime + ", key=" + srcKey);
        ObjectMetadata srcMeta = srcClient.getObjectMetadata(srcBucket, srcKey);
        String srcEtag = srcMeta.getETag();
        long srcLength = srcMeta.getContentLength();

        // update objElement
        updateObjectElementSize(objElement, srcLength);

        // A 32-character ETag is read as the hex MD5 of the whole body; S3 multipart ETags carry a
        // "-N" suffix (for example 32 hex chars plus "-3"), so they fail this test and the MD5 is
        // computed while streaming instead.
        boolean checkSourceEtag = srcEtag != null && srcEtag.length() == 32;//etag=md5(s3), still reliable
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, srcEtag, checkSourceEtag, srcLength,
                retryTime, false)) {
            return false;
        } else {
            com.ctamz.services.s3.model.ObjectMetadata destMeta = new com.ctamz.services.s3.model.ObjectMetadata();
            copyObjectMeta(srcMeta, destMeta, duty); //同步文件的属性
            PutObjectResult putResult;
            AutoRetryInputStream arIn = null;
            try {
                // The range is 0..srcLength-1; for an empty object this is 0..-1, which the helper
                // sends without a Range header.
                arIn = getAutoRetryInputStream(srcClient, srcBucket, srcKey, 0, srcLength - 1);
                if (checkSourceEtag) {
                    PutObjectRequest put = new PutObjectRequest(destBucket, destKey, arIn, destMeta);
                    if (StringUtils.isNotEmpty(duty.getStorageClass()))
                        put.setStorageClass(duty.getStorageClass());
                    putResult = oosClient.putObject(put);
                } else {
                    // The digest is only complete once putObject has consumed the stream, so
                    // srcEtag is replaced after the put and then becomes the value the destination
                    // ETag is checked against.
                    try (MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(arIn)) {
                        PutObjectRequest put = new PutObjectRequest(destBucket, destKey, md5DigestCalculatingInputStream, destMeta);
                        if (StringUtils.isNotEmpty(duty.getStorageClass()))
                            put.setStorageClass(duty.getStorageClass());
                        putResult = oosClient.putObject(put);
                        // 数据流读完了才可以获取到其Md5值
                        srcEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
                    }
                }
                // Both branches reach this check with srcEtag holding an MD5 hex string, and the
                // case-insensitive compare tolerates either hex case.
                if (!srcEtag.equalsIgnoreCase(putResult.getETag())) {
                    throw new IOException("copyAsNormalObject faild, etag not equal. sourceEtag:" + srcEtag + ", targetEtag:" + putResult.getETag());
                }
            } finally {
                // closeQuietly ignores a null stream, which covers the case where opening the
                // source read threw before arIn was assigned.
                IOUtils.closeQuietly(arIn);
            }
            log.info("copyAsNormalObject success. retryTime=" + retryTime + ", key=" + srcKey);
            return true;
        }
    }

    /**
     * Returns false when checkSameObject reports a match, and true once every part is verified and
     * the upload is completed; any failure after initiation aborts the upload and rethrows.
     */
    @Override
    protected boolean copyAsMulObject(final DutyModel duty, final MigrateObjectElement objElement, final int retryTime) throws Exception {
        String srcKey = objElement.getSrcKey();
        String destKey = objElement.getDestKey();
        String srcBucket = duty.getSrcBucket();
        String destBucket = duty.getDestBucket();
        log.info("copyAsMulObject. retryTime=" + retryTime + ", key=" + srcKey);
        ObjectMetadata srcMeta = srcClient.getObjectMetadata(srcBucket, srcKey);
        String srcEtag = srcMeta.getETag();
        long srcLength = srcMeta.getContentLength();

        // update objElement
        updateObjectElementSize(objElement, srcLength);

        // Same rule as the single-put path: only a 32-character ETag is treated as a whole-object
        // MD5 for the existence check.
        boolean checkSourceEtag = srcEtag != null && srcEtag.length() == 32;
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, srcEtag, checkSourceEtag, srcLength, retryTime, true)) {
            return false;
        } else {
            com.ctamz.services.s3.model.ObjectMetadata destMeta = new com.ctamz.services.s3.model.ObjectMetadata();
            copyObjectMeta(srcMeta, destMeta, duty);
            // The uploadId returned here is shared by every part task, the completion and the
            // abort, so all later OOS calls must use this same destination key.
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(destBucket, destKey, destMeta);
            if (StringUtils.isNotEmpty(duty.getStorageClass()))
                initRequest.setStorageClass(duty.getStorageClass());
            InitiateMultipartUploadResult initResult = oosClient.initiateMultipartUpload(initRequest);
            String uploadId = initResult.getUploadId();
            log.info("initiateMultipartUpload success, key=" + destKey + "; uploadId=" + uploadId);

            // Everything from here to completion is inside one try, so any thrown exception,
            // including one from Future.get or completeMultipartUpload, leads to
            // abortMultipartUpload.
            try {
                List<PartETag> partETags = new ArrayList<PartETag>();
                long objSize = srcMeta.getContentLength();
                long partSize = getPartSize(objSize, duty.getPartSizeM());
                // Ceiling division: a 25 MB object with 10 MB parts gives 25/10 = 2, the remainder
                // 5 is non-zero, so partCount becomes 3.
                int partCount = (int) (objSize / partSize);
                if ((objSize % partSize) != 0) {
                    partCount++;
                }

                List<Future<PartETag>> jobs = new ArrayList<Future<PartETag>>(partCount);
                // Shared by all part tasks of this object; once set, each task stops at its next
                // loop check instead of starting another attempt.
                final AtomicBoolean stopParts = new AtomicBoolean(false);
                int partNum = 1;//记录分块序号
                // Walks the object in partSize steps with the last part taking the remainder; for
                // 25 MB and 10 MB parts the inclusive ranges are part 1 [0, 10M-1], part 2 [10M,
                // 20M-1] and part 3 [20M, 25M-1].
                for (long readed = 0; readed < objSize; ) {
                    final long curSize = Math.min(partSize, (objSize - readed));
                    final long start = readed;
                    final long end = readed + curSize - 1;
                    // Copied into final locals because the anonymous Callable captures them while
                    // the loop variables keep changing.
                    final int curPartNum = partNum;
                    Future<PartETag> future = this.partExecutor.submit(new Callable<PartETag>() {
                        @Override
                        public PartETag call() {
                            int times = 0;//记录当前重试次数
                            // Each failed attempt appends its exception message here, so the final
                            // error text carries the history of every attempt for this part.
                            String errorMessage = "key:" + srcKey + " partNum: " + curPartNum
                                    + " start: " + start + " end: " + end + " times: " + times + " ";
                            while (true) {
                                if (stopParts.get()) {
                                    break;
                                }
                                try {
                                    PartETag partETag = copyPart(srcBucket, duty.getDestBucket(), srcKey, destKey, start,
                                            end, uploadId, curPartNum, curSize, retryTime);
                                    log.info("copyPart success ,srcKey=" + srcKey + ", partNum=" + curPartNum +
                                            ", eTag=" + partETag.getETag() + ", retry times: " + times);
                                    return partETag;
                                } catch (AmazonServiceException awsException) {
                                    errorMessage = errorMessage + awsException.getMessage();
                                    //源端错误码为4xx（客户端请求错误）时不再重试
                                    if (times >= Consts.COPY_PART_RETRY_TIMES || awsException.getStatusCode() / 100 == 4) {
                                        log.error(errorMessage, awsException);
                                        break;
                                    }
                                    log.info(errorMessage, awsException);
                                } catch (com.ctamz.AmazonServiceException oosException) {
                                    //目标端错误码为4xx（客户端请求错误或参数错误）时不再重试
                                    errorMessage = errorMessage + oosException.getMessage();
                                    // The same cut-off applies to errors from OOS, which come as a
                                    // separate exception type from a different SDK package.
                                    if (times >= Consts.COPY_PART_RETRY_TIMES || oosException.getStatusCode() / 100 == 4) {
                                        log.error(errorMessage, oosException);
                                        break;
                                    }
                                    log.info(errorMessage, oosException);
                                } catch (Exception e) {
                                    errorMessage = errorMessage + e.getMessage();
                                    // Anything else, including the IOException from an MD5
                                    // mismatch in copyPart, is retried with no status-code check.
                                    if (times >= Consts.COPY_PART_RETRY_TIMES) {
                                        log.error(errorMessage, e);
                                        break;
                                    }
                                    log.info(errorMessage, e);
                                }
                                times++;
                                try {
                                    // Linear backoff: waits 3 s after the first failure, 6 s after
                                    // the second, 9 s after the third, and so on.
                                    Thread.sleep(times * 3000);
                                } catch (InterruptedException e1) {
                                }
                            }
                            // Reached only through a break; the "error: " prefix is the marker the
                            // collecting loop tests with startsWith.
                            return new PartETag(curPartNum, "error: " + errorMessage);
                        }

                    });
                    jobs.add(future);
                    readed += curSize;
                    partNum++;
                }

                String errorStr = null;
                // Futures are read in submission order and get() blocks until that part finishes;
                // i advances only on success, so the first failed part number is the one reported.
                for (int i = 0; i < jobs.size(); ) {
                    PartETag partETag = jobs.get(i).get();
                    int partNumTemp = partETag.getPartNumber();
                    String etag = partETag.getETag();
                    if (!etag.startsWith("error:")) {
                        partETags.add(partETag);
                        i++;
                    } else {
                        errorStr = etag + "partNum:" + partNumTemp;
                        // Later parts stop at their next attempt once the flag is set. The loop below
                        // waits until every later job is done, so no part upload is still running
                        // when the upload is aborted.
                        stopParts.set(true);
                        for (int j = i + 1; j < jobs.size(); ) {
                            if (!jobs.get(j).isDone()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    log.error(e.getMessage(), e);
                                }
                            } else {
                                j++;
                            }
                        }
                        // Leaving here stops collection, so partETags stays short, but errorStr is
                        // set and the throw below is taken before the count check.
                        break;
                    }
                }

                if (errorStr != null) {
                    log.error(errorStr);
                    throw new IOException(errorStr);
                }

                // Guards against completing an upload that lacks parts; each successful future
                // adds exactly one entry, so a shortfall means a part result was lost.
                if (partETags.size() != partCount) {
                    throw new IOException("Upload multiparts fail due to some parts are not finished yet");
                } else {
                    log.info("Succeed to upload multiparts to OOS, object named " + destKey);
                }

                // Completion lists parts in ascending part number; subtraction is safe because
                // part numbers are small positive ints starting at 1.
                Collections.sort(partETags, new Comparator<PartETag>() {

                    @Override
                    public int compare(PartETag p1, PartETag p2) {
                        return p1.getPartNumber() - p2.getPartNumber();
                    }

                });
                oosClient.completeMultipartUpload(new CompleteMultipartUploadRequest(destBucket, destKey, uploadId, partETags));

            } catch (Exception e) {
                log.error("copyAsMulObject faild. retryTime=" + retryTime + ", key=" + srcKey + ";" + e.getMessage(), e);
                // Aborting discards the parts already stored under this uploadId; the original
                // exception is then rethrown to the caller.
                oosClient.abortMultipartUpload(new AbortMultipartUploadRequest(destBucket, destKey, uploadId));
                throw e;
            }
            log.info("copyAsMulObject succeed. retryTime=" + retryTime + ", key=" + srcKey);

            return true;
        }
    }

    /**
     * Uploads one inclusive source range as part partNum, declaring partSize bytes, and returns
     * the destination PartETag only when the MD5 of the bytes streamed equals the returned ETag;
     * otherwise it throws IOException.
     */
    private PartETag copyPart(String srcBucket, String destBucket, final String srcKey, final String destKey, final long start,
                              final long end, String uploadId, final int partNum, final long partSize, final int retryTime)
            throws NoSuchAlgorithmException, IOException, AmazonClientException {
        log.info("copyPart,srcKey=" + srcKey + ",partNum=" + partNum);
        AutoRetryInputStream arIn = null;
        MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = null;
        try {
            arIn = getAutoRetryInputStream(srcClient, srcBucket, srcKey, start, end);
            md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(arIn);

            UploadPartRequest part = new UploadPartRequest();
            part.setBucketName(destBucket);
            part.setKey(destKey);
            part.setUploadId(uploadId);
            part.setPartNumber(partNum);
            part.setPartSize(partSize);
            part.setInputStream(md5DigestCalculatingInputStream);
            UploadPartResult partResule = oosClient.uploadPart(part);

            // Read only after uploadPart has drained the stream, since the digest covers just the
            // bytes read so far.
            String partStreamEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
            if (partStreamEtag.equalsIgnoreCase(partResule.getETag())) {
                return partResule.getPartETag();
            } else {
                throw new IOException("put Object Part etag not eqaul.");
            }
        } finally {
            // Closes the digest wrapper first and then the resumable stream; both calls accept
            // null if opening failed partway.
            IOUtils.closeQuietly(md5DigestCalculatingInputStream);
            IOUtils.closeQuietly(arIn);
        }
    }

    /**
     * Reads only the source metadata and throws for Glacier or Deep Archive objects, since S3 does
     * not serve their data through a plain GET without a restore.
     */
    @Override
    protected void checkObject(String bucket, MigrateObjectElement objElement) throws Exception {
        String key = objElement.getSrcKey();
        ObjectMetadata objMeta = srcClient.getObjectMetadata(bucket, key);
        String storageClass = objMeta.getStorageClass();
        if (StorageClass.Glacier.toString().equals(storageClass)
                || StorageClass.DeepArchive.toString().equals(storageClass)) {
            throw new IOException("Archive object not migrate.");
        }
    }


    /**
     * Builds destination metadata from source metadata: the duty's content type overrides the
     * source one, other headers are copied only when non-null, and user metadata only when the map
     * is non-empty.
     */
    private void copyObjectMeta(com.amazonaws.services.s3.model.ObjectMetadata sourceMeta,
                                com.ctamz.services.s3.model.ObjectMetadata destMeta, DutyModel duty) {

        long contentLength = sourceMeta.getContentLength();
        // The content length tells the OOS client how many bytes to read from the upload stream.
        destMeta.setContentLength(contentLength);

        String contentType = sourceMeta.getContentType();
        if (StringUtils.isNotEmpty(duty.getContentType()))
            destMeta.setContentType(duty.getContentType());
        else if (contentType != null)
            destMeta.setContentType(contentType);

        String contentMD5 = sourceMeta.getContentMD5();
        if (contentMD5 != null)
            destMeta.setContentMD5(contentMD5);

        String contentDisposition = sourceMeta.getContentDisposition();
        if (contentDisposition != null)
            destMeta.setContentDisposition(contentDisposition);

        String contentEncoding = sourceMeta.getContentEncoding();
        if (contentEncoding != null)
            destMeta.setContentEncoding(contentEncoding);

        String cacheControl = sourceMeta.getCacheControl();
        if (cacheControl != null)
            destMeta.setCacheControl(cacheControl);

        Map<String, String> srcUserMetas = sourceMeta.getUserMetadata();
        if (srcUserMetas.size() > 0)
            destMeta.setUserMetadata(srcUserMetas);
    }

    /**
     * Calls the parent first and then creates the source client only if none exists, so repeated
     * calls reuse the first client built.
     */
    @Override
    protected void initClient(DutyModel duty) {
        super.initClient(duty);

        if (srcClient == null) {
            srcClient = ClientUtil.initS3Client(duty.getSrcAccessKey(), duty.getSrcSecretKey(), duty.getSrcEndpoint(), duty.getSrcRegionName(), 10000);
        }
    }

    /**
     * Opens an inclusive range read of startPos..endPos, wrapped so that a broken read can resume.
     * The expected length is endPos - startPos + 1. An empty object (0..-1) is read without a
     * range, as no range can name zero bytes.
     */
    private static AutoRetryInputStream getAutoRetryInputStream(final AmazonS3 srcClient, final String srcBucket, final String srcKey,
                                                                final long startPos, final long endPos) {
        GetObjectRequest getObjectRequest = new GetObjectRequest(srcBucket, srcKey);
        // Only a non-empty range is set; for an empty object 0..-1 the whole (empty) object is
        // requested.
        if (endPos >= startPos) {
            getObjectRequest.setRange(startPos, endPos);
        }
        S3Object rangeObject = srcClient.getObject(getObjectRequest);
        // The expected byte count is endPos - startPos + 1; for the range 10..19 that is 10 bytes.
        AutoRetryInputStream rin = new AutoRetryInputStream(rangeObject.getObjectContent(),
                endPos - startPos + 1, SystemConfig.getContinueDownRetryTimes(),
                new AutoRetryInputStream.OnFailListener() {

                    @Override
                    public InputStream reopen(long read, int retryTimes, IOException outEx) throws IOException {
                        log.info("Read object data fail. Key: " + srcKey + ", start pos: " + startPos + ", end: "
                                + endPos + ", read: " + read + ", retryTimes: " + retryTimes, outEx);
                        try {
                            GetObjectRequest getObjectRequest = new GetObjectRequest(srcBucket, srcKey);
                            getObjectRequest.setRange(startPos + read, endPos);
                            S3Object rangeObject = srcClient.getObject(getObjectRequest);
                            return rangeObject.getObjectContent();
                        } catch (AmazonServiceException awsException) {
                            // A 4xx status from the source becomes a plain IOException, while
                            // other service errors and any other exception are wrapped in
                            // RetryableIOException.
                            if (awsException.getStatusCode() / 100 == 4) {
                                throw new IOException("Get object with range fail. Key: " + srcKey + ", start pos: "
                                        + startPos + ", end: " + endPos + ", read: " + read + ", retryTimes: "
                                        + retryTimes, awsException);
                            } else {
                                throw new AutoRetryInputStream.RetryableIOException("Get object with range fail. Key: "
                                        + srcKey + ", start pos: " + startPos + ", end: " + endPos + ", read: " + read,
                                        awsException);
                            }
                        } catch (Exception e) {
                            throw new AutoRetryInputStream.RetryableIOException("Get object with range fail. Key: "
                                    + srcKey + ", start pos: " + startPos + ", end: " + endPos + ", read: " + read, e);
                        }
                    }

                });
        return rin;
    }

}
