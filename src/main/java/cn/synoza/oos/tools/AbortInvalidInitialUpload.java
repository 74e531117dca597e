/*
 * Reads object keys from a UTF-8 file and, for each key, compares the size a HEAD request reports
 * with the size a GET returns. Where they differ and at least two multipart uploads are open for
 * that exact key, it sums each upload's parts and aborts those that stand before the first upload
 * whose sum equals the HEAD size. It then repeats the GET to confirm the size. Each outcome goes
 * to one of three per-run log files and to shared counters that are printed at the end. Both entry
 * points go through run, which must open the log files before any per-object method writes to
 * them.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Consts;
import cn.synoza.common.Program;
import cn.synoza.oos.tools.common.FileLogUtil;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.MultipartUploadListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.S3Object;

import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command-line program whose state is held entirely in static fields, so each run in the same JVM
 * reuses the same log fields and counters.
 */
public class AbortInvalidInitialUpload implements Program {

    static {
        //设置处理日志的名称为 abortInvalidInitialUpload
        System.setProperty("log4j.log.app", "abortInvalidInitialUpload");
    }

    static Log log = LogFactory.getLog(AbortInvalidInitialUpload.class);

    /**
     * Opened by run with a task-id suffix; the write*Log methods dereference them without a null
     * check, so they are only usable after run has assigned them.
     */
    private static FileLogUtil successLog;
    private static FileLogUtil ignoreLog;
    private static FileLogUtil failLog;

    /**
     * The counters are never reset, so a second run in the same JVM adds to the previous totals,
     * except total, which run overwrites with set.
     */
    private static final AtomicLong total = new AtomicLong();
    private static final AtomicLong successCount = new AtomicLong();
    private static final AtomicLong failCount = new AtomicLong();
    private static final AtomicLong ignoreCount = new AtomicLong();

    /**
     * Reports any failure to stdout and the log and then returns normally, whereas exec rethrows
     * the same failure to its caller.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            error("Fail: " + e.getMessage(), e);
        }
    }

    @Override
    public String usage() {
        return "bin/oos 200m abortInvalidInitialUpload -endpoint <endpoint> -ak <ak> -sk <sk> -bucket <bucket> -file <path> -force <0|1>";
    }

    @Override
    public void exec(String[] params) throws Exception {
        try {
            run(params);
        }catch (Throwable e){
            error("Fail: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Validates arguments, checks the bucket, and then processes the objects one by one before
     * printing the summary counts.
     */
    public static void run(String[] args) throws Exception {
        // The arguments are masked first so that the secret key never reaches the log; the ak
        // value is logged in full.
        log.info("Args: " + maskArgs(args));
        GetOpt opt = new GetOpt("[endpoint]:[ak]:[sk]:[bucket]:[file]:[force]:", args);
        String endpoint = opt.getOpt("endpoint");
        String ak = opt.getOpt("ak");
        String sk = opt.getOpt("sk");
        String bucket = opt.getOpt("bucket");
        String path = opt.getOpt("file");
        // Force mode is on only when the value is exactly 1; a missing option gives the default 0,
        // and values such as 2 also leave it off.
        boolean force = opt.getInt("force", 0) == 1;

        log.info("Param endpoint: " + endpoint);
        log.info("Param ak: " + ak);
        log.info("Param bucket: " + bucket);
        log.info("Param file: " + path);
        log.info("Param force: " + force);

        // Runs before new File(path), so a missing -file option is reported as a missing parameter
        // rather than as a null path.
        checkParam(endpoint, ak, sk, bucket, path);

        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("Invalid path. Objects file not exist: " + file.getAbsolutePath());
        }

        // A single connection is enough because objects are handled sequentially, each request
        // finishing before the next one starts.
        AmazonS3Client oosClient = initOOSClient(ak, sk, endpoint, 1);

        // Fails fast on a missing bucket or bad credentials before any log files are created.
        checkBucket(ak, bucket, oosClient);

        String id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        log.info("Task id: " + id);

        try {
            successLog = new FileLogUtil("success_" + id + ".log");
            ignoreLog = new FileLogUtil("ignore_" + id + ".log");
            failLog = new FileLogUtil("fail_" + id + ".log");
            List<String> objects;
            try {
                objects = readLines(file);
            } catch (IOException e) {
                throw new IOException("Read objects file fail. path: " + file.getAbsolutePath(), e);
            }

            // Counts every line read, including keys that later end up ignored or failed.
            total.set(objects.size());
            // checkObject catches every Throwable itself, so one bad object is logged as failed
            // and the loop moves on to the next.
            for (String object : objects) {
                checkObject(oosClient, bucket, object, force);
            }

            String message = "Done. Total: "+ total
                    + ", success: " + successCount
                    + ", fail: " + failCount
                    + ", ignore: " + ignoreCount;
            log.info(message);
            System.out.println(message);
        } finally {
            closeFileLog(successLog);
            closeFileLog(failLog);
            closeFileLog(ignoreLog);
        }

    }

    /**
     * Replaces the value that follows each "-sk" flag, checking the flag in the untouched original
     * array; for example, ["-ak","a","-sk","s"] becomes "-ak,a,-sk,******".
     */
    private static String maskArgs(String[] args) {
        String[] masked = args.clone();
        for (int i = 1; i < masked.length; i++) {
            if ("-sk".equals(args[i - 1])) {
                masked[i] = "******";
            }
        }
        return String.join(",", masked);
    }

    private static void closeFileLog(FileLogUtil fileLog) {
        if(fileLog != null){
            fileLog.close();
        }
    }

    /**
     * The IllegalArgumentException for a missing bucket is not an AmazonServiceException, so it
     * passes through the catch unchanged.
     */
    private static void checkBucket(String ak, String bucket, AmazonS3Client oosClient) throws IOException {
        try {
            boolean exist = oosClient.doesBucketExist(bucket);
            if (!exist) {
                throw new IllegalArgumentException("Bucket not exist: " + bucket);
            }
            log.info("Bucket exist: " + bucket);
        } catch (AmazonServiceException e) {
            log.error("Check bucket fail.", e);
            // Maps the two credential error codes to argument errors with readable messages; any
            // other service error becomes an IOException that keeps the original as its cause.
            if("InvalidAccessKeyId".equalsIgnoreCase(e.getErrorCode())) {
                throw new IllegalArgumentException("Access key is invalid: " + ak);
            }else if("SignatureDoesNotMatch".equalsIgnoreCase(e.getErrorCode())){
                throw new IllegalArgumentException("Signature does not match, please check your ak and sk.");
            }else {
                throw new IOException("Check bucket exist fail.", e);
            }
        }
    }

    private static void checkParam(String endpoint, String ak, String sk, String bucket, String path) {
        checkEmpty(endpoint, "endpoint");
        checkEmpty(ak, "ak");
        checkEmpty(sk, "sk");
        checkEmpty(bucket, "bucket");
        checkEmpty(path, "file");
    }

    /**
     * StringUtils.isEmpty rejects null and "", but a value of only spaces passes.
     */
    private static void checkEmpty(String paramValue, String paramName) {
        if(StringUtils.isEmpty(paramValue)){
            throw new IllegalArgumentException("Missing parameter: " + paramName);
        }
    }

    /**
     * Reading stops at end of file or at the first empty line, so any keys after a blank line are
     * silently skipped; lines are kept untrimmed.
     */
    private static List<String> readLines(File file) throws IOException {
        // This local total shadows the static counter and is used only for the log message.
        long total = 0L;
        List<String> objects = new LinkedList<>();
        try (
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(inputStream, Consts.CS_UTF8);
                BufferedReader bufferedReader = new BufferedReader(reader)
        ) {

            String line;
            while ((line = bufferedReader.readLine()) != null && line.length() != 0) {
                objects.add(line);
                total++;
            }

            log.info("Read object file finish. count: " + total);
        }

        return objects;
    }

    private static void error(String message, Throwable e) {
        System.out.println(message);
        log.error(message, e);
    }

    /**
     * Runs a chain of checks in which each early return records exactly one ignore or fail line,
     * and only the path that reaches the end records a success.
     */
    private static void checkObject(AmazonS3Client oosClient,
                                    String bucket,
                                    String object,
                                    boolean force) {
        // Collects the upload ids actually aborted so that a later failure message can list what
        // was already changed.
        List<String> aborted = new LinkedList<>();
        try {
            log.info("Check object: " + bucket + "/" + object);

            long objectSize;
            //Get object meta
            try {
                ObjectMetadata meta = oosClient.getObjectMetadata(bucket, object);
                objectSize = meta.getContentLength();
            } catch (AmazonServiceException e) {
                // A 404 means the key is absent and counts as ignored; any other service error
                // counts as a failure.
                if (e.getStatusCode() == 404) {
                    writeIgnoreLog(object + ", object not exist.");
                } else {
                    writeFailLog(object + ", get object meta fail."
                            + " Request id: " + e.getRequestId()
                            + ", status: " + e.getStatusCode()
                            + ", code: " + e.getErrorCode()
                            + ", message: " + e.getMessage(), e);
                }
                return;
            }

            log.info("Object: " + object + " meta size: " + objectSize);

            //If object size is 0, ignore
            if (objectSize == 0) {
                writeIgnoreLog(object + ", head object size is 0.");
                return;
            }

            //Get the object size
            long getSize = getObjectSize(oosClient, bucket, object);
            log.info("Object: " + object + " get size: " + getSize);

            //If get size is equal object size, return
            if (objectSize == getSize) {
                writeIgnoreLog(object + ", get and head object size are equal. size is " + getSize);
                return;
            }

            //Get object initial upload
            ListMultipartUploadsRequest req = new ListMultipartUploadsRequest(bucket);
            req.setPrefix(object);
            MultipartUploadListing listing = oosClient.listMultipartUploads(req);
            List<String> ids = new LinkedList<>();
            for (MultipartUpload upload : listing.getMultipartUploads()) {
                if (!upload.getKey().equals(object)) {
                    continue;
                }
                ids.add(upload.getUploadId());
            }

            //If initial upload less than 2, return
            if (ids.size() < 2) {
                writeIgnoreLog(object + ", object initial uploads not enough, initial uploads: " + String.join(",", ids));
                return;
            }

            //Calc initial uploads size
            TreeMap<String, Long> uploadIds = new TreeMap<>();
            for (MultipartUpload upload : listing.getMultipartUploads()) {
                if (!upload.getKey().equals(object)) {
                    continue;
                }

                long size = getInitialUploadSize(oosClient, bucket, object, upload);
                uploadIds.put(upload.getUploadId(), size);
                log.info(object + ", uploadId: " + upload.getUploadId() + ", size: " + size);
            }

            //Find abort list
            Iterator<Map.Entry<String, Long>> it = uploadIds.descendingMap().entrySet().iterator();

            boolean find = false;
            List<String> needAbort = new LinkedList<>();
            // For example, with a HEAD size of 100 and ids in descending order c=0, b=100, a=50, c
            // is queued, b matches and the loop stops, so a is never examined or aborted. Without
            // force, a nonzero mismatched size ends the check before anything is aborted.
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                //If initial upload size is 0, add to need abort list, and find the next initial upload
                if (entry.getValue() == 0) {
                    needAbort.add(entry.getKey());
                } else if (entry.getValue() == objectSize) {
                    //Find initial upload size is equal object size, jump out of while
                    find = true;
                    break;
                }
                else {
                    if(!force){
                        writeFailLog(object + ", object size not expect."
                                + " Head object size: " + objectSize
                                + ", but get: " + entry.getValue()
                                + ", uploadId: " + entry.getKey(), null);
                        return;
                    }

                    needAbort.add(entry.getKey());
                    log.warn(object + ", object size not expect."
                            + " Head object size: " + objectSize
                            + ", but get: " + entry.getValue()
                            + ", uploadId: " + entry.getKey());
                }
            }

            // When no upload matched, nothing is aborted, even if some were already queued.
            if (!find) {
                writeFailLog(object + ", object size not expect. Not find initial upload equals expect object size: " + objectSize, null);
                return;
            }

            // An empty list here means the first upload in descending order already matched the
            // HEAD size.
            if (needAbort.isEmpty()) {
                writeIgnoreLog(object + ", object is normal, not need to abort. Upload ids: " + String.join(",", uploadIds.keySet()));
                return;
            }

            log.info("object : " + object + " need abort count: " + needAbort.size());

            //Execute the abort
            for (String uploadId: needAbort) {
                log.info("abort object : " + object + ", uploadId: " + uploadId);
                AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(bucket, object, uploadId);
                oosClient.abortMultipartUpload(abortMultipartUploadRequest);
                aborted.add(uploadId);
                log.info("abort object : " + object + ", uploadId: " + uploadId + ", success");
            }

            // A fresh GET confirms that the object now reports the HEAD size after the aborts.
            long newSize = getObjectSize(oosClient, bucket, object);
            if (newSize != objectSize) {
                String message = object + ", currentSize: " + newSize
                        + ", head size: " + objectSize
                        + ", abort uploads: " + String.join(",", aborted);
                writeFailLog(message, null);
                return;
            }

            String message = object + ", abort uploads: " + String.join(",", aborted);
            writeSuccessLog(message);
        } catch (Throwable e) {
            String message = object + ", reason: " + e.getMessage()
                    + ", abort uploads: " + String.join(",", aborted);
            writeFailLog(message, e);
        }
    }

    /**
     * Reads only the Content-Length from the GET response and closes the body stream without
     * reading it, which frees the single pooled connection for the next request.
     */
    private static long getObjectSize(AmazonS3Client oosClient, String bucket, String object) {
        S3Object s3Object = oosClient.getObject(bucket, object);
        try {
            return s3Object.getObjectMetadata().getContentLength();
        } finally {
            try {
                s3Object.getObjectContent().close();
            } catch (IOException e) {
                log.error("Close stream fail.", e);
            }
        }
    }

    /**
     * Calc initial upload size
     * @param oosClient OOS client
     * @param bucket bucket
     * @param object object
     * @param upload MultipartUpload
     * @return initial upload size
     */
    private static long getInitialUploadSize(AmazonS3Client oosClient, String bucket, String object, MultipartUpload upload) {
        // A null marker makes the first request start from the first part; each truncated page
        // supplies the marker for the next page until the listing is complete.
        Integer partNumberMarker = null;

        int count = 0;
        long size = 0;
        while (true) {
            ListPartsRequest partsRequest = new ListPartsRequest(bucket, object, upload.getUploadId());
            partsRequest.setPartNumberMarker(partNumberMarker);

            PartListing partListing = oosClient.listParts(partsRequest);
            for (PartSummary part : partListing.getParts()) {
                // Sums part sizes across all pages; for example, parts of 5 and 3 bytes give 8,
                // and an upload with no parts gives 0, which the caller treats as abortable.
                size += part.getSize();
                count++;
            }

            if (partListing.isTruncated()) {
                partNumberMarker = partListing.getNextPartNumberMarker();
            } else {
                break;
            }
        }

        log.info(object + ", upload id: " + upload.getUploadId() + ", parts: " + count + ", length: " + size);

        return size;
    }


    /**
     * Each writer increments its counter, logs the message, and then appends it to its file, so
     * the counters always match the number of lines written.
     */
    private static void writeIgnoreLog(String message){
        ignoreCount.incrementAndGet();
        log.info(message);
        ignoreLog.writeLine(message);
    }

    private static void writeSuccessLog(String message){
        successCount.incrementAndGet();
        log.info(message);
        successLog.writeLine(message);
    }

    private static void writeFailLog(String message, Throwable e){
        failCount.incrementAndGet();
        if(e != null) {
            log.error(message, e);
        }else {
            log.error(message);
        }
        failLog.writeLine(message);
    }

    /**
     * Uses 30-second socket and connect timeouts over plain HTTP, and points the client at the
     * given endpoint instead of the default.
     */
    public static AmazonS3Client initOOSClient(String ak, String sk, String endpoint, int maxConnections) {
        ClientConfiguration cc = new ClientConfiguration();
        cc.setSocketTimeout(30000);
        cc.setConnectionTimeout(30000);
        cc.setMaxConnections(maxConnections);
        cc.setProtocol(Protocol.HTTP);

        AmazonS3Client oosClient = new AmazonS3Client(new BasicAWSCredentials(ak, sk), cc);
        oosClient.setEndpoint(endpoint);
        return oosClient;
    }

}
