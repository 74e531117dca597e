/*
 * Reads a file of earlier "failObj" lines and takes the third space-separated field of each line
 * as an object key. For each key it lists the bucket's in-progress multipart uploads under that
 * key. When two or more of those uploads have exactly that key, it compares the stored object's
 * content length with the summed part sizes of the last listed upload. If the two lengths match,
 * each earlier upload for that key is aborted. If they differ, nothing is aborted and a new
 * "failObj" line is logged. Settings live in static fields that main overrides from command-line
 * options before getClient reads them, so the options must be applied before the client is built.
 */
package cn.synoza.oos.migrate.utils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.MultipartUploadListing;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.S3Object;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemovePreversionMutiPartCheckFail {
    private static final Log log = LogFactory.getLog(RemovePreversionMutiPartCheckFail.class);
    private static String endPoint="oos-js.ctyunapi.cn";
    private static String ak="";
    private static String sk="";
    private static String bucket = "189cloud001";
    private static String logFolder = "removePreversionMutiPartLog";
    /**
     * Used only to size the BlockingExecutor pool created in main.
     */
    private static int threadCount = 1000;
    /**
     * Caps how many uploads one listing returns, and listByKey reads only that first page.
     */
    private static int listCount = 100;
    private static BlockingExecutor exec;
    /**
     * Has no default, and main stops early when the option is absent.
     */
    private static String failObjLogPath;
    public static void main(String[] args) throws IOException {
        GetOpt opts = new GetOpt("[endPoint]:[ak]:[sk]:[bucket]:[logFolder]:[threadCount]:[failObjLogPath]:", args);
        endPoint = opts.getOpt("endPoint", endPoint);
        ak = opts.getOpt("ak", ak);
        sk = opts.getOpt("sk", sk);
        bucket = opts.getOpt("bucket", bucket);
        logFolder =  opts.getOpt("logFolder", logFolder);
        threadCount = opts.getInt("threadCount",threadCount);
        failObjLogPath = opts.getOpt("failObjLogPath");

        if (failObjLogPath==null){
          System.out.println("failObjLogPath cannot null.");
            return;
        }


        AmazonS3Client client = getClient();
        // The current time in milliseconds goes into the file name, so runs started in different
        // milliseconds write to separate result files, for example
        // removeMutipartLog_b_1700000000000.txt for bucket b.
        FileLogUtil fileLog = new FileLogUtil(logFolder, "removeMutipartLog_" + bucket + "_"
                + System.currentTimeMillis() + ".txt", true);


        exec = new BlockingExecutor(0, threadCount, 1, 10000,
                "mingrate-pool");


        int count = 0;
        try (Scanner scanner = new Scanner(new File(failObjLogPath))){

            // Keys are handled one after another on this thread. An IOException from listByKey is
            // not caught here, so one unlisted key ends the whole run.
            while (scanner.hasNextLine()){
                count++;
                String line = scanner.nextLine();
                //                failObj line:   failObj bucket key uploadId realLen partsLen realLen==partsLen

                String[] fields = line.split(" ");
                String key= fields[2];
                listByKey(client, line, key,fileLog);
            }
        }
        fileLog.close();
        log.info("finish.count:"+count);
    }

    /**
     * Lists uploads under the key's prefix, keeps those whose key is identical, and hands them to
     * disposeParts.
     */
    private static void listByKey(AmazonS3Client client, String line, String key, FileLogUtil fileLog) throws IOException {
        ListMultipartUploadsRequest listMultipartUploadsRequest = new ListMultipartUploadsRequest(bucket);
        listMultipartUploadsRequest.setMaxUploads(listCount);
        // The prefix is the key minus its last character, so an empty key throws. Only returned
        // uploads that equal the key exactly are kept, and any other key is skipped.
        listMultipartUploadsRequest.setPrefix(key.substring(0,key.length()-1));
        MultipartUploadListing uploads = client.listMultipartUploads(listMultipartUploadsRequest);
        // Truncation and the next marker are only logged here and never followed, so uploads
        // beyond the first listCount results are not examined.
        boolean truncated = uploads.isTruncated();
        String nextKeyMarker = uploads.getNextKeyMarker();
        log.info("truncated:"+truncated+" marker:"+nextKeyMarker);
        // An empty listing throws IOException, which is not caught in main, so a key with no open
        // uploads stops processing of all later lines.
        if (uploads.getMultipartUploads()==null || uploads.getMultipartUploads().isEmpty()){
            throw new IOException("list fail. key not found:"+key);
        }else {
            // Keeps the uploads in the order the listing returned them, and disposeParts relies on
            // that order to pick the last one as the reference.
            List<MultipartUpload> sameObjects = new ArrayList<>();
            for (MultipartUpload m : uploads.getMultipartUploads()) {
                log.info(m.getKey() + ":" + m.getUploadId());
                if (m.getKey().equals(key)) {
                    sameObjects.add(m);
                } else {
                    log.info("skip. expect:" + key + " get:" + m.getKey());
                }
            }

            //超过1个的话，检查每个
            try {
                // Errors inside disposeParts are recorded as "aboutException" and the next line is
                // processed. If that write fails, the process exits with status 1.
                disposeParts(client, sameObjects, fileLog);
            }catch (Exception e){
                log.error(bucket + " " + key + " " + e.getMessage(), e);
                try {
                    fileLog.writeLine("aboutException " + bucket + " " + key + " " + e.getMessage());
                } catch (IOException e1) {
                    log.error("exit " + e.getMessage(), e1);
                    System.exit(1);
                }
            }

        }

    }

    /**
     * With zero or one matching upload there is nothing to compare against, so the method returns
     * without touching the server.
     */
    private static void disposeParts(AmazonS3Client client, List<MultipartUpload> sameObjects, FileLogUtil fileLog) throws IOException {
        if (sameObjects.size()<=1) return;
        for (int i=0;i<sameObjects.size();i++){
            MultipartUpload upload = sameObjects.get(i);
            log.info("muti:"+bucket + " " + upload.getKey() + " " + upload.getUploadId());
        }

        // The last listed upload is the reference. For uploads A, B and C, the parts of C are
        // summed, and A and B are aborted only if that sum equals the object length.
        MultipartUpload upload = sameObjects.get(sameObjects.size() - 1);
        // The object is fetched only for its metadata length, and its content stream is closed at
        // once without reading the body.
        S3Object lastObj = client.getObject(bucket, upload.getKey());
        long realLen = lastObj.getObjectMetadata().getContentLength();
        lastObj.getObjectContent().close();

        // truncated starts false, so the first listParts request carries no marker; later pages
        // resume from the marker the previous page returned.
        boolean truncated = false;
        Integer partNumberMarker = null;
        long partsLen = 0;
        do {
            ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, upload.getKey(), upload.getUploadId());
            if (truncated) listPartsRequest.setPartNumberMarker(partNumberMarker);
            PartListing parts = client.listParts(listPartsRequest);
            truncated = parts.isTruncated();
            partNumberMarker = parts.getNextPartNumberMarker();
            for (PartSummary ps: parts.getParts()){
                partsLen+=ps.getSize();
            }

        }while (truncated);
        // The logged line has the same field order as the input format (failObj, bucket, key,
        // uploadId, realLen, partsLen, boolean), so key is again at index 2 and a result file can
        // serve as a later run's input.
        if (realLen != partsLen) {//看一下分片大小相比
            log.error("failObj:" + bucket + " " + upload.getKey() + " "
                    + upload.getUploadId() + " " + realLen + " " + partsLen + " "
                    + (realLen == partsLen));
            fileLog.writeLine("failObj " + bucket + " " + upload.getKey() + " "
                    + upload.getUploadId() + " " + realLen + " " + partsLen + " "
                    + (realLen == partsLen));

            return;
        }

        //这里之和都对齐了，可以安全删除了。
        for (int i = 0; i < sameObjects.size() - 1; i++) {
            MultipartUpload failUpload = sameObjects.get(i);
            boolean isSuccess = false;
            try{
                // isSuccess is only written to the logs; the abort below runs whether it is true
                // or false.
                isSuccess = isSuccessUpload(client, failUpload);
                log.info(
                        "about:" + bucket + " " + failUpload.getKey() + " "
                                + failUpload.getUploadId() + " " + realLen + " "
                                + isSuccess);

                AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(bucket, failUpload.getKey(), failUpload.getUploadId());
                client.abortMultipartUpload(abortMultipartUploadRequest);

                fileLog.writeLine("aboutSuccess "+bucket + " " + failUpload.getKey() + " "
                        + failUpload.getUploadId() + " " + realLen + " "
                        + isSuccess);

            }catch (Exception e){
                log.error(bucket + " " + failUpload.getKey() + " " + e.getMessage(), e);
                try {
                    log.error(failUpload.getKey() + " "
                            + failUpload.getUploadId() + " "+e.getMessage(), e);
                    fileLog.writeLine("aboutException "+bucket + " " + failUpload.getKey() + " "
                            + failUpload.getUploadId() + " " + realLen + " "
                            + isSuccess+ " "+e.getMessage());
                } catch (IOException e1) {
                    log.error("exit "+e.getMessage(), e1);
                    System.exit(1);
                }
            }

        }

    }

    /**
     * Returns true when the object's content length equals the summed sizes of this upload's
     * parts. Only one listParts page is summed, with no marker loop as in disposeParts.
     */
    public static boolean isSuccessUpload(AmazonS3Client client, MultipartUpload upload) throws IOException {

        S3Object lastObj = client.getObject(bucket, upload.getKey());
        long realLen = lastObj.getObjectMetadata().getContentLength();
        lastObj.getObjectContent().close();

        ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, upload.getKey(), upload.getUploadId());
        PartListing parts = client.listParts(listPartsRequest);
        long partsLen = 0;
        for (PartSummary ps: parts.getParts()){
            partsLen+=ps.getSize();
        }
        log.info(""+bucket + " " + upload.getKey() + " "
                + upload.getUploadId() + " " + realLen + " " + partsLen + " "
                + (realLen == partsLen));

        if (realLen != partsLen) {//看一下分片大小相比
         return false;
        }
        return true;
    }

    /**
     * The anonymous credentials return the current static ak and sk whenever the SDK asks for
     * them. The endpoint is taken from endPoint at the moment this method runs.
     */
    public static AmazonS3Client getClient() {
        // The served SDK takes the configuration only when the client is made.
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setProtocol(Protocol.HTTP);
        AmazonS3Client client = new AmazonS3Client(new AWSCredentials() {

            public String getAWSAccessKeyId() {
                return ak;
            }

            public String getAWSSecretKey() {
                return sk;
            }
        }, clientConfiguration);
        // if use oos

        client.setEndpoint(endPoint);
        S3ClientOptions s3opts = new S3ClientOptions();
        // With path-style access the bucket name goes in the request path rather than in the host
        // name.
        s3opts.setPathStyleAccess(true);
        client.setS3ClientOptions(s3opts);
        return client;
    }


}
