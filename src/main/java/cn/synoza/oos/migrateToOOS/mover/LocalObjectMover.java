/*
 * Uploads a local file to an OOS bucket, either as a single put or as a multipart upload whose
 * parts run in parallel on the inherited partExecutor. Both copy methods follow the same steps.
 * They refresh the element's size from the file and let checkSameObject decide whether to skip.
 * They then stream the bytes through an MD5-calculating wrapper and compare the local digest with
 * the ETag the service returns. The multipart path initiates an upload and submits one task per
 * byte range. It then collects the results in submission order, and either completes with the part
 * ETags sorted by part number or aborts the upload on any exception thrown inside its try block.
 */
package cn.synoza.oos.migrateToOOS.mover;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import common.util.HexUtils;

import com.ctamz.AmazonClientException;
import com.ctamz.AmazonServiceException;
import com.ctamz.services.s3.internal.InputSubstream;
import com.ctamz.services.s3.internal.MD5DigestCalculatingInputStream;
import com.ctamz.services.s3.model.AbortMultipartUploadRequest;
import com.ctamz.services.s3.model.CompleteMultipartUploadRequest;
import com.ctamz.services.s3.model.InitiateMultipartUploadRequest;
import com.ctamz.services.s3.model.InitiateMultipartUploadResult;
import com.ctamz.services.s3.model.ObjectMetadata;
import com.ctamz.services.s3.model.PartETag;
import com.ctamz.services.s3.model.PutObjectRequest;
import com.ctamz.services.s3.model.PutObjectResult;
import com.ctamz.services.s3.model.UploadPartRequest;
import com.ctamz.services.s3.model.UploadPartResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class LocalObjectMover extends AbstractObjectMover {

    /**
     * Returns normally only when the path names an existing regular file; a missing path or a
     * directory raises an IOException carrying the path.
     */
    protected void checkObject(String bucket, MigrateObjectElement objElement) throws Exception {
        String localFilePath = objElement.getLocalFilePath();
        File file = new File(localFilePath);
        if (file.exists() && file.isFile())
            return;

        throw new IOException("local file is invalid." + localFilePath);
    }


    /**
     * 使用普通模式拷贝单个对象
     *
     * @return (true )拷贝成功 ,(false )已存在，跳过拷贝
     * @throws IOException if any I/O errors occur
     */
    protected boolean copyAsNormalObject(DutyModel duty, MigrateObjectElement objElement, int retryTime) throws Exception {

        String destBucket = duty.getDestBucket();
        String srcKey = objElement.getSrcKey();  // 原来的key
        String destKey = objElement.getDestKey(); // 组装的key

        log.info("copyAsNormalObject. retryTime=" + retryTime + ", key=" + srcKey);

        // The size is refreshed only when the file exists; otherwise objElement keeps its earlier
        // size, and opening the FileInputStream below then fails with FileNotFoundException.
        File file = new File(objElement.getLocalFilePath());
        if (file.exists())
            updateObjectElementSize(objElement, file.length());   // 更新文件对象大小

        // 检查目标中oos中是否有同名对象
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, null, false, objElement.getSize(), retryTime, false))
            return false;

        // Reaching this point means checkSameObject did not ask to skip, so the object is uploaded
        // and true is returned on success.
        InputStream inputStream = null;
        MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = null;
        try {
            //输入输出流
            inputStream = new FileInputStream(file);
            // The wrapper updates its MD5 as the client reads the stream, so the digest is read
            // only after putObject has consumed every byte.
            md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(inputStream);
            ObjectMetadata destMeta = new ObjectMetadata();
            // Content length comes from the file itself rather than from objElement.getSize().
            destMeta.setContentLength(file.length());
            if (StringUtils.isNotEmpty(duty.getContentType()))
                destMeta.setContentType(duty.getContentType());

            // 上传文件
            PutObjectRequest putObjectRequest = new PutObjectRequest(destBucket, destKey, md5DigestCalculatingInputStream, destMeta);
            if (StringUtils.isNotEmpty(duty.getStorageClass()))
                putObjectRequest.setStorageClass(duty.getStorageClass());
            PutObjectResult putResult = oosClient.putObject(putObjectRequest);
            // 校验复制前后etag值是否相等
            String sourceEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
            // A mismatch between the hex MD5 and the returned ETag throws IOException even though
            // the object was already written, so the caller sees a failed copy.
            if (!sourceEtag.equalsIgnoreCase(putResult.getETag())) {
                throw new IOException("copyAsNormalObject faild, etag not equal. sourceEtag:" + sourceEtag + ", targetEtag:" + putResult.getETag());
            }
        } finally {
            // Close failures are only logged, so they cannot replace the ETag exception or the
            // true result; the wrapper is closed before the raw stream.
            if (md5DigestCalculatingInputStream != null)
                try {
                    md5DigestCalculatingInputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
        }
        log.info("copyAsNormalObject success. retryTime=" + retryTime + ", key=" + srcKey);
        return true;

    }


    /**
     * 使用分段模式拷贝单个对象
     *
     * @return (true )拷贝成功
     * @throws IOException if any I/O errors occur
     */
    protected boolean copyAsMulObject(DutyModel duty, MigrateObjectElement objElement, int retryTime) throws Exception {

        final String destBucket = duty.getDestBucket();
        final String srcKey = objElement.getSrcKey();     // 原来的key
        final String destKey = objElement.getDestKey();   // 组装的key

        log.info("copyAsMulObject. retryTime=" + retryTime + ", key=" + srcKey);

        // 源文件对象 大小
        final File file = new File(objElement.getLocalFilePath());
        if (file.exists())
            updateObjectElementSize(objElement, file.length());
        long objSize = objElement.getSize();

        // 检查目标中oos中是否有同名对象
        if (checkSameObject(duty.isSkipExistFile(), destBucket, destKey, null, false, objSize, retryTime, true))
            return false;

        ObjectMetadata destMeta = new ObjectMetadata();
        if (StringUtils.isNotEmpty(duty.getContentType()))
            destMeta.setContentType(duty.getContentType());

        // 初始化文件分段上传,获取uploadId
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(duty.getDestBucket(), destKey, destMeta);
        if (StringUtils.isNotEmpty(duty.getStorageClass()))
            initRequest.setStorageClass(duty.getStorageClass());
        // The initiate call sits outside the try below, so if it fails there is no uploadId and
        // nothing is aborted.
        InitiateMultipartUploadResult initResult = oosClient.initiateMultipartUpload(initRequest);
        final String uploadId = initResult.getUploadId();
        log.info("initiateMultipartUpload success, key=" + destKey + "; uploadId=" + uploadId);

        // 计算分段数
        try {
            List<PartETag> partETags = new ArrayList<PartETag>();

            // 单个分段的大小
            long partSize = getPartSize(objSize, duty.getPartSizeM());
            // Ceiling division. For example, objSize 25 MB with a 10 MB partSize gives 2 full
            // parts, and the remainder adds a third, so partCount is 3.
            int partCount = (int) (objSize / partSize);
            if (objSize % partSize != 0)
                partCount++;

            // 提交分段copy任务
            List<Future<PartETag>> jobs = new ArrayList<Future<PartETag>>(partCount);
            // Shared by all part tasks and the collector: once the collector sees a failed part it
            // sets this flag, and tasks that have not yet started return an error PartETag without
            // uploading.
            final AtomicBoolean failed = new AtomicBoolean(false);
            int partNum = 1;
            // Each pass takes the next byte range. With 25 MB and 10 MB parts this yields part 1
            // at offset 0 with length 10 MB, part 2 at offset 10 MB with length 10 MB, and part 3
            // at offset 20 MB with length 5 MB.
            for (long readed = 0; readed < objSize; ) {
                long curSize = Math.min(partSize, objSize - readed);
                final long start = readed;
                final long length = curSize;
                final int curPartNum = partNum;

                // The task never throws; a failure is returned as a PartETag whose ETag starts
                // with "error:", which is the marker the collector tests.
                Future<PartETag> future = partExecutor.submit(new Callable<PartETag>() {
                    public PartETag call() {
                        int times = 0;
                        String errorMessage = "key:" + srcKey + " partNum: " + curPartNum + " start: " + start + " length: " + length + " times: " + times + " ";
                        if (failed.get())
                            return new PartETag(curPartNum, "error: " + errorMessage);

                        while (true) {
                            try {
                                // Each attempt reopens the file and re-reads the whole range, so a
                                // retry resends the part from its start.
                                PartETag partETag = copyPart(file, duty.getDestBucket(), destKey, start, length, uploadId, curPartNum, curSize, retryTime);
                                log.info("copyPart success ,srcKey=" + srcKey + ", partNum=" + curPartNum + ", eTag=" + partETag.getETag() + ", retry times: " + times);
                                return partETag;
                            } catch (AmazonServiceException oosException) {
                                // Messages from every failed attempt are appended, so the final
                                // error text holds the whole retry history.
                                errorMessage += oosException.getMessage();
                                // Service errors are retried at once, without sleeping, while the
                                // status is not 4xx and the shared counter is below
                                // COPY_PART_RETRY_TIMES. For example, a 503 is retried, but a 403
                                // ends the task at once. Because the check comes before the
                                // increment, this path allows one more attempt than the generic
                                // path.
                                if (times < Consts.COPY_PART_RETRY_TIMES && oosException.getStatusCode() / 100 != 4) {
                                    times++;
                                    log.info(errorMessage, oosException);
                                } else {
                                    log.error(errorMessage, oosException);
                                    break;
                                }
                            } catch (Exception e) {
                                // Other exceptions, including the ETag mismatch from copyPart,
                                // increment first. If only these occur, the part gets
                                // COPY_PART_RETRY_TIMES attempts in total.
                                times++;
                                errorMessage += e.getMessage();
                                if (times < Consts.COPY_PART_RETRY_TIMES) {
                                    log.info(errorMessage, e);
                                    try {
                                        // The backoff grows linearly: 3 s after the first failure,
                                        // 6 s after the second, and so on; an interrupt only cuts
                                        // the sleep short.
                                        Thread.sleep(times * 3000);
                                    } catch (InterruptedException e1) {
                                    }
                                } else {
                                    log.error(errorMessage, e);
                                    break;
                                }
                            }
                        }
                        return new PartETag(curPartNum, "error: " + errorMessage);
                    }
                });
                jobs.add(future);
                readed += curSize;
                partNum++;
            }

            String errorStr = null;
            // The index advances only on success, and get() blocks, so results are consumed
            // strictly in part order and the first failed part ends the scan.
            for (int i = 0; i < jobs.size(); ) {
                PartETag partETag = jobs.get(i).get();
                int partNumTemp = partETag.getPartNumber();
                String etag = partETag.getETag();
                if (!etag.startsWith("error:")) {
                    partETags.add(partETag);
                    ++i;
                } else {
                    errorStr = etag + "partNum:" + partNumTemp;
                    // Setting the flag makes parts that have not started return at once but lets
                    // running uploads finish.
                    failed.set(true);
                    // Each later future is polled once a second until it is done. Their results
                    // are discarded, but no part upload is still running when the upload is
                    // aborted below.
                    for (int j = i + 1; j < jobs.size(); j++) {
                        while (true) {
                            if (!jobs.get(j).isDone()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    log.error(e.getMessage(), e);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // An error string takes precedence. Otherwise the count check guards against
            // completing with fewer parts than were computed.
            if (errorStr != null) {
                log.error(errorStr);
                throw new IOException(errorStr);
            } else if (partETags.size() != partCount) {
                throw new IOException("Upload multiparts fail due to some parts are not finished yet");
            } else {
                log.info("Succeed to upload multiparts to OOS, object named " + destKey);
            }

            // The parts are added in submission order already, but the sort keeps the complete
            // request in ascending part-number order whatever order they arrive in.
            Collections.sort(partETags, new Comparator<PartETag>() {
                public int compare(PartETag p1, PartETag p2) {
                    return p1.getPartNumber() - p2.getPartNumber();
                }
            });

            // 提交分段上传到oos
            CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(duty.getDestBucket(), destKey, uploadId, partETags);
            oosClient.completeMultipartUpload(completeMultipartUploadRequest);
        } catch (Exception e) {
            log.error("copyAsMulObject faild. retryTime=" + retryTime + ", key=" + srcKey + ";" + e.getMessage(), e);
            oosClient.abortMultipartUpload(new AbortMultipartUploadRequest(duty.getDestBucket(), destKey, uploadId));
            throw e;
        }

        log.info("copyAsMulObject succeed. retryTime=" + retryTime + ", key=" + srcKey);
        return true;

    }


    /**
     * Opens its own FileInputStream, so concurrent part tasks never share a file position.
     * InputSubstream restricts reading to length bytes starting at start, and the MD5 wrapper
     * digests exactly those bytes.
     */
    private PartETag copyPart(File file, String destBucket, String destKey, long start, long length, String uploadId, int partNum, long partSize, int retryTime) throws IOException, NoSuchAlgorithmException, AmazonClientException {

        log.info("copyPart,destKey=" + destKey + ",partNum=" + partNum);
        FileInputStream input = null;
        InputSubstream subStream = null;
        MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = null;
        try {
            input = new FileInputStream(file);
            subStream = new InputSubstream(input, start, length, true);
            md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(subStream);  // 包装为摘要流

            // 上传文件分段
            UploadPartRequest part = new UploadPartRequest();
            part.setBucketName(destBucket);
            part.setKey(destKey);
            part.setUploadId(uploadId);
            part.setPartNumber(partNum);
            part.setPartSize(length);
            part.setInputStream(md5DigestCalculatingInputStream);
            UploadPartResult partResule = oosClient.uploadPart(part);

            // 校验
            String partStreamEtag = HexUtils.toHexString(md5DigestCalculatingInputStream.getMd5Digest());
            // A digest mismatch throws IOException, which the calling task treats as a generic
            // failure and retries after a backoff.
            if (!partStreamEtag.equalsIgnoreCase(partResule.getETag())) {
                throw new IOException("put Object Part etag not eqaul.");
            }
            return partResule.getPartETag();
        } finally {
            // Streams are closed from the outermost wrapper inward, and each close failure is
            // logged so the remaining closes still run.
            if (md5DigestCalculatingInputStream != null)
                try {
                    md5DigestCalculatingInputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            if (subStream != null)
                try {
                    subStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
        }
    }

}
