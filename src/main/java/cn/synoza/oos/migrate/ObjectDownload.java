/*
 * Copies every in-progress multipart upload of one bucket key from an object-storage endpoint into
 * a local file per upload id, checking each part's length and MD5 against the listed part ETag.
 * exec lists the uploads and their parts and hands each upload to downloadUpload. downloadUpload
 * writes parts in list order. Parts that fit in one reusable 31 MiB direct buffer are batched,
 * fetched in parallel by downloadPartGroup into disjoint slices of that buffer, then flushed to
 * the file. Larger parts are streamed straight to the file by downloadPart. Both paths fetch
 * through getMutiUploadPart and feed one whole-file MD5 digest.
 */
package cn.synoza.oos.migrate;

import cn.synoza.common.Program;
import cn.synoza.oos.migrate.rest.AWSAuthConnection;
import cn.synoza.oos.migrate.rest.GetResponse;
import cn.synoza.oos.migrate.utils.ObjectOperateUtil;
import cn.synoza.oos.migrate.utils.ObjectOperateUtil.ObjectOperateException;

import com.amazonaws.services.s3.internal.MD5DigestCalculatingInputStream;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.PartSummary;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;
import common.util.HexUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectDownload implements Program {
    private final static Log log = LogFactory.getLog(ObjectDownload.class);

    /**
     * Pool used by downloadPartGroup; it is only assigned in exec, so downloadUpload must not run
     * before exec has created it.
     */
    private BlockingExecutor exec = null;

    /**
     * Capacity of the shared group buffer, 32505856 bytes; parts larger than this bypass the
     * buffer and are streamed directly.
     */
    private static final int BUFFER_SIZE = 31 * 1024 * 1024;

    /**
     * Each part fetch is attempted at most this many times; the failure on the last attempt is
     * wrapped in an IOException.
     */
    private static final int RETRY_TIMES = 3;

    public static void main(String[] args) {
        try {
            new ObjectDownload().exec(args);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public String usage() {
        return "bin/oos 200m objectDownload -endpoint -ak x -sk x -bucket x -key x -file x";
    }

    @Override
    public void exec(String[] args) throws Exception {
        log.info("decoding params");
        // All options take a value; threadcount defaults to 20 and sets the pool size.
        GetOpt opt = new GetOpt("[endpoint]:[ak]:[sk]:[bucket]:[key]:[file]:[threadcount]:", args);
        String endpoint = opt.getOpt("endpoint");
        String ak = opt.getOpt("ak");
        String sk = opt.getOpt("sk");
        String bucket = opt.getOpt("bucket");
        String key = opt.getOpt("key");
        String file = opt.getOpt("file");
        int threadCount = opt.getInt("threadcount", 20);
        log.info("param endpoint:" + endpoint);
        log.info("param ak:" + ak);
        // The secret key is masked in the log; only whether it was given is visible.
        log.info("param sk:" + (sk == null ? null : "******"));
        log.info("param bucket:" + bucket);
        log.info("param key:" + key);
        log.info("param file:" + file);

        try {
            // Argument errors and every later failure are caught below, so the program logs and
            // prints a message instead of propagating.
            if (endpoint == null || ak == null || sk == null || bucket == null || key == null || file == null) {
                throw new RuntimeException("Invalid Argument.");
            }

            AWSAuthConnection conn = AWSAuthConnection.createNewConnection(endpoint, ak, sk);

            // With no in-progress uploads for the key, nothing is downloaded and no buffer or pool
            // is created.
            List<MultipartUpload> uploads = ObjectOperateUtil.listObjectMutipartUploads(conn, bucket, key);
            log.info("init mutipart upload count:" + uploads.size());
            if (uploads.isEmpty()) {
                System.out.println("Not mutipart upload object.");
                return;
            }
            // Allocated once and reused for every upload and group; reuse is sound because
            // downloadPartGroup waits for all its tasks before the caller writes the buffer out.
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            exec = new BlockingExecutor(threadCount, threadCount, 10, 10000L, "mingrate-pool");
            for (MultipartUpload upload : uploads) {
                log.info("begin download key:" + upload.getKey() + " uploadId:" + upload.getUploadId());
                List<PartSummary> parts = ObjectOperateUtil.listAllParts(conn, ak, bucket, key,
                        upload.getUploadId());
                // Sum of listed part sizes; downloadUpload compares it with the bytes actually
                // written to detect lost or extra data.
                long totalSize = 0;
                for (PartSummary part : parts) {
                    totalSize += part.getSize();
                }
                log.info("key:" + upload.getKey() + " uploadId:" + upload.getUploadId() + " partCount:" + parts.size()
                        + " totalSize:" + totalSize);
                // The upload id is appended so several uploads of the same key land in separate
                // files, e.g. file out.bin and uploadId abc give out.bin.abc.
                String fileName = file + "." + upload.getUploadId();
                downloadUpload(conn, ak, bucket, key, upload.getUploadId(), totalSize, parts, fileName, buffer);
                log.info("finish download key:" + upload.getKey() + " uploadId:" + upload.getUploadId());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            System.out.println("download fail. message:" + e.getMessage());
        }
    }

    /**
     * Pairs each part with a write target: buffered groups go out through the channel and
     * oversized parts through the stream. Both share one file position, so bytes land in part
     * order.
     */
    private void downloadUpload(AWSAuthConnection conn, String ak, String bucket, String key, String uploadId,
            long totalSize, List<PartSummary> parts, String fileName, ByteBuffer buffer) throws IOException {
        File file = new File(fileName);
        log.info("save object to:" + file.getAbsolutePath());
        // An existing file is never overwritten; the whole exec run fails for this and any later
        // uploads.
        if (file.exists()) {
            throw new IOException("File already existed.");
        }
        long objectSize = 0L;
        FileChannel channel = null;
        try (FileOutputStream fou = new FileOutputStream(file)) {
            channel = fou.getChannel();
            MessageDigest digest = MessageDigest.getInstance("MD5");

            int tempLen = 0;
            List<PartSummary> tempGroup = new ArrayList<PartSummary>();
            for (PartSummary partSummary : parts) {
                // Flushes the pending group before a part that would overflow the buffer. With 10
                // MiB parts, three fit (30 MiB ≤ 31 MiB) and the fourth triggers a flush of the
                // first three. A part bigger than the buffer always triggers this when a group is
                // pending, so earlier parts reach the file first.
                if (tempLen + partSummary.getSize() > buffer.capacity() && tempGroup.size() > 0) {
                    downloadPartGroup(conn, ak, bucket, key, uploadId, totalSize, fileName, buffer, tempGroup);
                    // Only the filled prefix [0, tempLen) is written; clear alone would set the
                    // limit to full capacity and write stale bytes.
                    buffer.clear();
                    buffer.position(0);
                    buffer.limit(tempLen);
                    channel.write(buffer);
                    // channel.write advanced the position to the limit, so it is rewound before
                    // the same bytes are fed to the digest.
                    buffer.clear();
                    buffer.position(0);
                    buffer.limit(tempLen);
                    digest.update(buffer);
                    objectSize += tempLen;
                    tempLen = 0;
                    tempGroup = new ArrayList<PartSummary>();
                }

                // Streamed directly, after any pending group was flushed above; the returned total
                // already includes this part.
                if (partSummary.getSize() > buffer.capacity()) {
                    objectSize = downloadPart(conn, ak, bucket, key, uploadId, objectSize, fou, digest, partSummary);
                } else {
                    tempLen += partSummary.getSize();
                    tempGroup.add(partSummary);
                }
            }

            // Writes the last partial group, which the loop leaves pending when the list ends.
            if (tempGroup.size() > 0) {
                downloadPartGroup(conn, ak, bucket, key, uploadId, totalSize, fileName, buffer, tempGroup);
                buffer.clear();
                buffer.position(0);
                buffer.limit(tempLen);
                channel.write(buffer);
                buffer.clear();
                buffer.position(0);
                buffer.limit(tempLen);
                digest.update(buffer);
                objectSize += tempLen;
                tempLen = 0;
                tempGroup = new ArrayList<PartSummary>();
            }

            // Catches the case where the written bytes do not add up to the listed part sizes.
            if (totalSize != objectSize) {
                throw new IOException(
                        "objectSize not equal. totalSize:" + totalSize + " readedObjectSize:" + objectSize);
            }
            // The logged digest is the MD5 of the whole concatenated file, not a multipart-style
            // ETag.
            log.info("object upload download success. key:" + key + " objectSize:" + objectSize + " objectEtag:"
                    + HexUtils.toHexString(digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            // Closed here in addition to the try-with-resources close of the stream.
            if (channel != null) {
                channel.close();
            }
        }
    }

    /**
     * Streams one part into the file and the whole-file digest through an 8 KiB buffer. It checks
     * the byte count and the MD5 against the part ETag and returns objectSize plus the part size.
     * On failure some bytes may already be in the file.
     */
    public long downloadPart(AWSAuthConnection conn, String ak, String bucket, String key, String uploadId,
            long objectSize, FileOutputStream fou, MessageDigest digest, PartSummary partSummary)
            throws MalformedURLException, IOException, NoSuchAlgorithmException {
        log.info("download part. key:" + key + " partNumber:" + partSummary.getPartNumber() + " size:"
                + partSummary.getSize() + " etag:" + partSummary.getETag());
        GetResponse resp = null;
        // Retries only the request and its header checks; errors while reading the body are not
        // retried.
        for (int i = 1;; i++) {
            try {
                resp = getMutiUploadPart(conn, ak, bucket, key, null, uploadId, partSummary);
                break;
            } catch (Exception e) {
                if (i == RETRY_TIMES) {
                    log.error(e.getMessage(), e);
                    throw new IOException(e);
                }
            }
        }
        // Wraps the body so the part's MD5 is computed as it is read, for comparison with the
        // listed ETag.
        MD5DigestCalculatingInputStream md5In = new MD5DigestCalculatingInputStream(
                resp.connection.getInputStream());
        try {
            long readedLen = 0;
            int len = -1;
            byte[] buff = new byte[8192];
            while ((len = md5In.read(buff)) >= 0) {
                fou.write(buff, 0, len);
                digest.update(buff, 0, len);
                readedLen += len;
            }
            // The stream is read to end of file, so a short or long body is detected here even
            // after the Content-Length check.
            if (readedLen != partSummary.getSize()) {
                throw new IOException("length not equal. partSize:" + partSummary.getSize() + " readedSize:"
                        + readedLen);
            }
            objectSize += readedLen;
            String readedEtag = HexUtils.toHexString(md5In.getMd5Digest());
            // Listed ETags carry surrounding quotes, which would make the hex comparison fail if
            // left in.
            String partEtag = partSummary.getETag().replaceAll("\"", "");
            if (!partEtag.equals(readedEtag)) {
                throw new IOException("etag not equal. partEtag:" + partEtag + " readedEtag:" + readedEtag);
            }
            log.info("direct download part success. key:" + key + " partNumber:" + partSummary.getPartNumber()
                    + " size:" + partSummary.getSize() + " etag:" + partSummary.getETag());
        } finally {
            // Close errors are ignored so they cannot hide the outcome or an earlier exception.
            try {
                md5In.close();
            } catch (IOException e) {
                // do nothing
            }
            try {
                resp.connection.getInputStream().close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return objectSize;
    }

    /**
     * Each part gets a duplicate of the buffer that shares its bytes but has its own position and
     * limit, so tasks fill disjoint slices concurrently. Parts of 5 MiB and 8 MiB get [0, 5242880)
     * and [5242880, 13631488). The caller keeps tempLen in step with these offsets.
     */
    private void downloadPartGroup(AWSAuthConnection conn, String ak, String bucket, String key, String uploadId,
            long totalSize, String fileName, ByteBuffer buffer, List<PartSummary> tempGroup) throws IOException {
        List<Future<String>> list = new ArrayList<Future<String>>(tempGroup.size());
        int position = 0;
        for (int i = 0; i < tempGroup.size(); i++) {
            PartSummary partSummary = tempGroup.get(i);
            ByteBuffer tempBuffer = buffer.duplicate();
            tempBuffer.clear();
            tempBuffer.position(position);
            // The limit bounds the slice, so a body longer than the part makes put throw
            // BufferOverflowException and fails the task rather than overwriting the next slice.
            tempBuffer.limit(position + (int) partSummary.getSize());
            position += partSummary.getSize();
            // The anonymous task captures partSummary and tempBuffer from this iteration, so each
            // task writes only its own part.
            Future<String> future = exec.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    log.info("download part. key:" + key + " partNumber:" + partSummary.getPartNumber() + " size:"
                            + partSummary.getSize() + " etag:" + partSummary.getETag());
                    GetResponse resp = null;
                    for (int i = 1;; i++) {
                        try {
                            resp = getMutiUploadPart(conn, ak, bucket, key, null, uploadId, partSummary);
                            break;
                        } catch (Exception e) {
                            if (i == RETRY_TIMES) {
                                log.error(e.getMessage(), e);
                                throw new IOException(e);
                            }
                        }
                    }
                    MD5DigestCalculatingInputStream md5In = new MD5DigestCalculatingInputStream(
                            resp.connection.getInputStream());
                    try {
                        long readedLen = 0;
                        int len = -1;
                        byte[] buff = new byte[8192];
                        while ((len = md5In.read(buff)) >= 0) {
                            tempBuffer.put(buff, 0, len);
                            readedLen += len;
                        }
                        if (readedLen != partSummary.getSize()) {
                            throw new IOException("length not equal. partSize:" + partSummary.getSize() + " readedSize:"
                                    + readedLen);
                        }
                        // Same MD5-versus-ETag check as downloadPart, but the bytes go only to the
                        // buffer; the caller digests the whole group after writing it.
                        String readedEtag = HexUtils.toHexString(md5In.getMd5Digest());
                        String partEtag = partSummary.getETag().replaceAll("\"", "");
                        if (!partEtag.equals(readedEtag)) {
                            throw new IOException("etag not equal. partEtag:" + partEtag + " readedEtag:" + readedEtag);
                        }
                        log.info("buffer download part success. key:" + key + " partNumber:"
                                + partSummary.getPartNumber() + " size:" + partSummary.getSize() + " etag:"
                                + partSummary.getETag());
                        return readedEtag;
                    } finally {
                        try {
                            md5In.close();
                        } catch (IOException e1) {
                            // do nothing
                        }
                        try {
                            resp.connection.getInputStream().close();
                        } catch (IOException e1) {
                            // do nothing
                        }
                    }
                }
            });
            list.add(future);
        }
        // Blocking on every future guarantees the buffer is complete before the caller writes it.
        // The first failure in list order is rethrown as an IOException.
        for (Future<String> future : list) {
            try {
                future.get();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new IOException(e);
            }
        }
    }

    /**
     * Issues a GET for the key with headers selecting the upload id and part number. It accepts
     * the response only if the status is below 300, an ETag header is present, Content-Length
     * equals the listed size and the unquoted ETags match. On success the caller owns the open
     * connection and must close its stream.
     */
    public static GetResponse getMutiUploadPart(AWSAuthConnection connection, String ak, String bucket, String key,
            Map<String, List<String>> getRequestHeaders, String uploadId, PartSummary partSummary)
            throws MalformedURLException, IOException {
        // A caller-supplied map is modified in place by the two puts below.
        if (getRequestHeaders == null) {
            getRequestHeaders = new HashMap<String, List<String>>();
        }
        getRequestHeaders.put("x-synoza-uploadId", Arrays.asList(uploadId));
        getRequestHeaders.put("x-synoza-partNumber", Arrays.asList(String.valueOf(partSummary.getPartNumber())));

        String partEtag = partSummary.getETag().replaceAll("\"", "");
        GetResponse getResponse = connection.get(bucket, key, getRequestHeaders);
        boolean success = false;
        try {
            if (getResponse.connection.getResponseCode() >= 300) {
                throw new ObjectOperateException(ak, bucket, key, "getObjectPart",
                        getResponse.connection.getResponseCode(), getResponse.getErrorMessage());
            }
            String getEtag = getResponse.connection.getHeaderField("ETag");
            long getLength = getResponse.connection.getContentLengthLong();
            if (getEtag == null || getEtag.trim().length() == 0) {
                throw new ObjectOperateException(ak, bucket, key, "getObjectPart",
                        getResponse.connection.getResponseCode(), "get part etag is empty. getEtag:" + getEtag);
            }
            getEtag = getEtag.replaceAll("\"", "");
            if (getLength != partSummary.getSize()) {
                throw new ObjectOperateException(ak, bucket, key, "getPart",
                        getResponse.connection.getResponseCode(),
                        "getPart length not equal. partLength:" + partSummary.getSize() + " but getLength:" + getLength);
            }
            if (!getEtag.equals(partEtag)) {
                throw new ObjectOperateException(ak, bucket, key, "getPart",
                        getResponse.connection.getResponseCode(),
                        "getPart etag not equal. partEtag:" + partEtag + " but getEtag:" + getEtag);
            }
            success = true;
            return getResponse;
        } finally {
            // Disconnects on every rejection, including exceptions thrown by getResponseCode, so
            // failed attempts in the retry loops do not leave connections open.
            if (!success) {
                getResponse.connection.disconnect();
            }
        }
    }

}
