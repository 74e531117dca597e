/*
 * Writes an inventory of a source bucket's objects as gzip-compressed CSV files on local disk,
 * then uploads them with a JSON manifest and its MD5 checksum to a destination bucket. A caller
 * calls open once, feeds objects through write (which keeps only names under the configured prefix
 * and starts a new part file every maxLines lines), then calls close to register the last part in
 * outFiles. uploadFiles then sends every registered part, the manifest and the checksum, retrying
 * failed uploads with a growing delay. Scan and upload timings and any failure code are kept on
 * the instance for later reporting.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.region.DataRegions;
import cn.synoza.common.utils.ServiceUtils;
import cn.synoza.oos.common.UploadToOOSUtil;
import cn.synoza.oos.common.Utils;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketInventoryMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.s3model.InventoryConfiguration;

import common.util.HexUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryWriter {
    private static final Log log = LogFactory.getLog(InventoryWriter.class);
    private static final int WRITE_BUFFER_SIZE = 16 * 1024;
    private static final String MANIFEST_NAME = "manifest.json";
    private static final String MANIFEST_MD5_NAME = "manifest.checksum";
    final BucketInventoryMeta inventoryMeta;
    final InventoryConfiguration configuration;
    final BucketMeta destBucket;
    private final String prefix;
    /**
     * Number of CSV lines a part file may hold before write rolls over to a new part.
     */
    private final long maxLines;
    /**
     * One random id shared by all part files of a run, so parts differ only by their numeric
     * suffix.
     */
    private final String fileUuid;
    private boolean hasOptionalFields;
    private boolean exportSize, exportLastModified, exportEtag,
            exportStorageClass, exportIsMutipartUploaded;
    /**
     * Parts are added here by close, in the order they were written; upload, manifest and deletion
     * all walk this list.
     */
    private final List<InventoryFileEntry> outFiles = new LinkedList<>();
    private File folderFile;
    private String fileName;
    private File currentFile;
    private MessageDigest digest;
    private OutputStream out;
    private long totalCount;
    /**
     * Index the next open call will use; after open it also equals the number of parts opened so
     * far.
     */
    private int fileNo;
    private long lineCount;
    /**
     * Counts uncompressed CSV bytes written to the current part, not the gzip bytes on disk.
     */
    private long currentFileLen;

    public InventoryException.ErrorCode errorCode;
    public String userErrorMessage;
    public String detailErrorMessage;
    final BucketMeta srcBucket;
    private final OwnerMeta ownerMeta;
    /**
     * -1 means the moment has not happened yet; the getters show it as "-" and the duration
     * methods return -1.
     */
    long startScanTime = -1, endScanTime = -1, startUploadTime = -1, endUploadTime = -1;

    public InventoryWriter(InventoryTask inventoryTask, BucketInventoryMeta inventoryMeta,
                           long maxLines) {
        this.inventoryMeta = inventoryMeta;
        this.configuration = inventoryMeta.configuration;

        String bucketARN = configuration.getDestination().getBucketARN();
        destBucket = new BucketMeta(Utils.getBucketNameFromARN(bucketARN));
        prefix = StringUtils.defaultString(configuration.getPrefix(), "");

        this.maxLines = maxLines;
        fileUuid = UUID.randomUUID().toString();
        srcBucket = inventoryTask.bucketMeta;
        ownerMeta = inventoryTask.ownerMeta;

        // Unknown field names are skipped, yet hasOptionalFields still becomes true whenever the
        // list is non-empty.
        List<String> fields = configuration.getOptionalFields();
        if (fields != null && !fields.isEmpty()) {
            hasOptionalFields = true;
            for (String field : fields) {
                switch (field) {
                    case "Size":
                        exportSize = true;
                        break;

                    case "LastModifiedDate":
                        exportLastModified = true;
                        break;

                    case "ETag":
                        exportEtag = true;
                        break;

                    case "StorageClass":
                        exportStorageClass = true;
                        break;

                    case "IsMultipartUploaded":
                        exportIsMutipartUploaded = true;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Must be called before the first write, because write uses out without checking it; the
     * output directory is resolved once and reused for later parts.
     */
    public void open() throws IOException {
        if (folderFile == null) {
            folderFile = getBasePath();
        }
        fileName = generateFileName(fileUuid, fileNo);
        ++fileNo;

        // Local names start with the configuration id and end in .tmp, e.g. "daily_" + uuid +
        // "_1.csv.gz.tmp" for the second part.
        String localFileName = configuration.getId() + "_" + fileName + ".tmp";
        currentFile = new File(folderFile, localFileName);
        currentFileLen = 0;
        lineCount = 0;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Can't happen
            throw new RuntimeException(e);
        }
        // Stream order is buffer, gzip, MD5 digest, file, so the digest covers the compressed
        // bytes exactly as stored on disk.
        FileOutputStream fileOutputStream = new FileOutputStream(currentFile);
        DigestOutputStream digestOutputStream = new DigestOutputStream(fileOutputStream, digest);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(digestOutputStream);
        out = new BufferedOutputStream(gzipOutputStream, WRITE_BUFFER_SIZE);
    }

    /**
     * Part 0 gets no suffix: fileNo 0 gives uuid.csv.gz and fileNo 2 gives uuid_2.csv.gz.
     */
    private String generateFileName(String fileUuid, int fileNo) {
        return fileUuid + (fileNo == 0 ? "" : "_" + fileNo) + ".csv.gz";
    }

    public File getBasePath() throws IOException {
        // One subdirectory per bucket id under the configured export path; it is created if absent
        // and an IOException is thrown if creation fails.
        File folderFile = new File(InventoryConfig.getExportFilePath(), String.valueOf(inventoryMeta.bucketId));
        if (!folderFile.exists()) {
            if (!folderFile.mkdirs()) {
                throw new IOException("Create dir fail: " + folderFile.getAbsolutePath());
            }
        }
        return folderFile;
    }

    /**
     * Close current file
     */
    public void close() throws IOException {
        // out is not cleared here, so close should be called once per open, or the same part would
        // be registered again.
        if (out != null) {
            try {
                out.close();
            } finally {
                // The digest is read only after out.close has flushed the gzip trailer through the
                // digest stream; the finally block registers the part even when closing throws.
                String md5 = HexUtils.toHexString(digest.digest());
                String key = getUploadKey(fileName);
                InventoryFileEntry inventoryFileEntry = new InventoryFileEntry(currentFile, key, md5, currentFileLen);
                outFiles.add(inventoryFileEntry);
                log.info("Add entry: " + inventoryFileEntry);
            }
        }
    }

    public void write(List<ObjectMeta> objectMetas) throws IOException {
        for (ObjectMeta objectMeta : objectMetas) {
            write(objectMeta);
        }
    }

    public void write(ObjectMeta objectMeta) throws IOException {
        // Objects outside the prefix write nothing; once scanning has started, each one moves
        // endScanTime forward to the current time.
        if (!objectMeta.name.startsWith(prefix)) {
            if (startScanTime != -1) {
                endScanTime = System.currentTimeMillis();
            }
            return;
        }

        if (startScanTime == -1) {
            startScanTime = System.currentTimeMillis();
        }

        // Rollover happens lazily on the next matching object, e.g. with maxLines 3 the fourth
        // object closes part 0 and opens part 1, so a part is never opened empty by rollover.
        if (lineCount >= maxLines) {
            close();
            open();
        }

        String line = generateLine(objectMeta);
        final byte[] bytes = line.getBytes(Consts.CS_UTF8);
        out.write(bytes);
        currentFileLen += bytes.length;

        ++lineCount;
        ++totalCount;
    }

    /**
     * With destination prefix "inv", source bucket "photos" and id "daily" this gives
     * "inv/photos/daily"; with an empty or null prefix it gives "photos/daily".
     */
    private String getUploadBasePath() {
        String prefix = configuration.getDestination().getPrefix();
        String inventoryId = configuration.getId();

        if (StringUtils.isEmpty(prefix)) {
            return String.join("/", srcBucket.name, inventoryId);
        }

        return String.join("/", prefix, srcBucket.name, inventoryId);
    }

    private String getUploadKey(String fileName) {
        // Data keys look like "inv/photos/daily/data/" + uuid + "_1.csv.gz".
        return String.join("/", getUploadBasePath(), "data", fileName);
    }

    private String getManifestBasePath(long processingTime) {
        // Hyphens stand in for the colons of the hour and minute, and the zone is fixed to GMT so
        // the folder name does not depend on the server's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        String date = sdf.format(processingTime);
        return String.join("/", getUploadBasePath(), date);
    }

    /**
     * The timestamp is written as a string of epoch milliseconds, and the file list keeps the
     * order of the entries given.
     */
    public JSONObject generateManifest(String bucketName, long beginTime,
                                       InventoryConfiguration config, List<InventoryFileEntry> files) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("sourceBucket", bucketName);
            obj.put("destinationBucket", destBucket.name);
            obj.put("version", "2023-08-30");
            obj.put("creationTimestamp", String.valueOf(beginTime));
            obj.put("fileFormat", config.getDestination().getFormat());
            obj.put("fileSchema", generateFileSchema());

            JSONArray arr = new JSONArray();
            for (InventoryFileEntry entry : files) {
                JSONObject fileJo = new JSONObject();
                fileJo.put("MD5checksum", entry.md5);
                fileJo.put("key", entry.key);
                // Size here is the gzip file length on disk, unlike entry.size, which counts
                // uncompressed bytes.
                fileJo.put("size", entry.localFile.length());
                arr.put(fileJo);
            }
            obj.put("files", arr);
            return obj;
        } catch (JSONException e) {
            throw new RuntimeException("Generate manifest json fail.", e);
        }
    }

    /**
     * Column order is fixed by this code, not by the order in the configuration, and it must match
     * the order used in generateLine.
     */
    private String generateFileSchema() {
        List<String> values = new LinkedList<>();
        values.add("Bucket");
        values.add("Key");
        if (exportSize) values.add("Size");
        if (exportStorageClass) values.add("StorageClass");
        if (exportLastModified) values.add("LastModifiedDate");
        if (exportEtag) values.add("ETag");
        if (exportIsMutipartUploaded) values.add("IsMultipartUploaded");

        return String.join(", ", values);
    }

    private String generateLine(ObjectMeta objectMeta) {
        List<String> values = new LinkedList<>();
        values.add(objectMeta.bucketName);
        try {
            // URL encoding turns the key "a b/c" into "a+b%2Fc", so keys containing commas, quotes
            // or line breaks cannot split the CSV row.
            values.add(URLEncoder.encode(objectMeta.name, Consts.STR_UTF8));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        if (hasOptionalFields) {
            if (exportSize) values.add(String.valueOf(objectMeta.size));
            if (exportStorageClass) values.add(objectMeta.storageClassString);
            if (exportLastModified) values.add(ServiceUtils.formatIso8601Date(new Date(objectMeta.lastModified)));
            if (exportEtag) values.add(objectMeta.etag);
            if (exportIsMutipartUploaded) values.add(objectMeta.isMultipartObject() ? "TRUE" : "FALSE");
        }

        // Every value is wrapped in double quotes and separated by "," with a newline at the end,
        // e.g. bucket b and key k give "b","k" followed by a newline.
        StringJoiner joiner = new StringJoiner("\",\"", "\"", "\"\n");
        for (CharSequence value : values) {
            joiner.add(value);
        }
        return joiner.toString();
    }

    /**
     * Data parts go first, then the manifest, then the checksum file whose content is the hex MD5
     * of the manifest bytes, so the checksum is written only after everything it describes.
     */
    public void uploadFiles(AkSkMeta akSkMeta) throws BaseException, IOException {
        DataRegions.DataRegionInfo regionInfo = UploadToOOSUtil.getUserDataRegionInfo(ownerMeta);
        String endpoint = regionInfo.getHost();
        int port = regionInfo.getPort();

        log.info("Upload to: " + endpoint + ":" + port);

        startUploadTime = System.currentTimeMillis();
        try {
            for (InventoryFileEntry entry : outFiles) {
                uploadFileWithRetry(endpoint, port, destBucket.name, entry.key, akSkMeta.accessKey,
                        akSkMeta.getSecretKey(), entry.localFile);
            }

            long processingTime = inventoryMeta.processingTime;
            String basePath = getManifestBasePath(processingTime);
            String contentMD5 = uploadManifest(endpoint, port, akSkMeta, basePath);
            uploadManifestMD5(endpoint, port, akSkMeta, basePath, contentMD5);
        } finally {
            endUploadTime = System.currentTimeMillis();
            log.info("Upload success. use: " + (endUploadTime - startUploadTime));
        }
    }

    /**
     * Only parts registered by close are deleted; each failure is logged and the loop moves on to
     * the next file.
     */
    public void deleteLocalFiles() {
        for (InventoryFileEntry entry : outFiles) {
            try {
                boolean ret = entry.localFile.delete();
                if (ret) {
                    log.info("Local file deleted. Path: " + entry.localFile.getAbsolutePath());
                } else {
                    log.error("Local file delete fail. Path: " + entry.localFile.getAbsolutePath());
                }
            } catch (Exception e) {
                log.error("Local file delete fail. Path: " + entry.localFile.getAbsolutePath());
            }
        }
    }

    private void uploadManifestMD5(String endpoint, int port, AkSkMeta akSkMeta, String basePath,
                                   String md5) throws IOException, BaseException {
        String ak = akSkMeta.accessKey;
        String sk = akSkMeta.getSecretKey();

        String key = String.join("/", basePath, MANIFEST_MD5_NAME);
        byte[] data = md5.getBytes(Consts.CS_UTF8);
        uploadWithRetry(endpoint, port, destBucket.name, ak, sk, key, data);
    }

    public String uploadManifest(String endpoint, int port, AkSkMeta akSkMeta, String basePath) throws IOException, BaseException {
        String ak = akSkMeta.accessKey;
        String sk = akSkMeta.getSecretKey();

        String key = String.join("/", basePath, MANIFEST_NAME);
        // The manifest lists outFiles as they are now, so every part must be closed before this
        // runs.
        JSONObject manifestJSON = generateManifest(srcBucket.name, inventoryMeta.processingTime, inventoryMeta.configuration, outFiles);
        String manifestStr = manifestJSON.toString();
        log.info("Bucket: " + srcBucket.name + ", inventoryId: " + inventoryMeta.configuration.getId() + ", manifest: " + manifestStr);
        byte[] data = manifestStr.getBytes(Consts.CS_UTF8);
        String md5 = HexUtils.toHexString(Utils.calcMD5(data));
        uploadWithRetry(endpoint, port, destBucket.name, ak, sk, key, data);
        return md5;
    }

    /**
     * A new stream is built for each attempt because a failed attempt may already have read part
     * of the previous one. The loop ends only when doUpload succeeds or throws.
     */
    private void uploadWithRetry(String endpoint, int port, String bucket, String ak,
                                 String sk, String key, byte[] data) throws IOException, BaseException {
        int retryTimes = 0;
        while (true) {
            try (InputStream in = new ByteArrayInputStream(data)) {
                boolean ret = doUpload(endpoint, port, bucket, ak, sk, key, in, data.length, retryTimes);
                if (ret) {
                    // upload success
                    return;
                }
                // retry
                ++retryTimes;
                wait(retryTimes);
            }
        }
    }

    /**
     * Same retry loop as uploadWithRetry, but each attempt reopens the local file from the start.
     */
    private void uploadFileWithRetry(String endpoint, int port, String bucket, String key,
                                     String ak, String sk, File file) throws IOException, BaseException {
        int retryTimes = 0;
        while (true) {
            try (InputStream in = new FileInputStream(file)) {
                boolean ret = doUpload(endpoint, port, bucket, ak, sk, key, in, file.length(), retryTimes);
                if (ret) {
                    // upload success
                    return;
                }
                // retry
                ++retryTimes;
                wait(retryTimes);
            }
        }
    }

    /**
     * Returns true on success and false when the caller should retry. With a retry limit of 3,
     * attempts run with retryTimes 0 through 3, four in total, before the last error is thrown.
     */
    private static boolean doUpload(String endpoint, int port, String bucket,
                                    String ak, String sk, String key, InputStream in, long len, int retryTimes)
            throws IOException, BaseException {
        String url = "http://" + endpoint + ":" + port + "/" + bucket + "/" + key;
        try {
            UploadToOOSUtil.putObjectToOOS(endpoint, port, bucket, key, ak, sk, in, len);
            return true;
        } catch (BaseException e) {
            // A 4xx status is thrown at once without retrying; other statuses and IO errors are
            // retried until the limit.
            if (e.status / 100 == 4) {
                throw e;
            }
            if (retryTimes >= InventoryConfig.getUploadMaxRetryTimes()) {
                throw new IOException("Upload object to oos fail. Url: " + url + ", status: " + e.status, e);
            }
            log.info("Upload object to oos fail. Url: " + url + ", status: " + e.status, e);
        } catch (IOException e) {
            if (retryTimes >= InventoryConfig.getUploadMaxRetryTimes()) {
                throw new IOException("Upload object to oos fail. Url: " + url, e);
            }
            log.info("Upload object to oos fail. Url: " + url, e);
        }
        return false;
    }

    /**
     * The delay grows by 2 seconds per retry and is capped at 30 seconds: retry 1 waits 2000 ms,
     * retry 15 and later wait 30000 ms.
     */
    private static void wait(int retryTimes) {
        long sleepTime = Math.min(30_000, retryTimes * 2 * 1000L);
        log.info("Wait " + sleepTime + "ms to retry.");
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            // An interrupt only shortens this sleep; the retry loop carries on.
            log.error("Interrupt ignored.", e);
        }
    }

    public boolean isFailed() {
        // Set by the markAsFailed methods; no method here clears it.
        return errorCode != null;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public int getFileCount() {
        // Parts are opened even when nothing matches the prefix, so the count is forced to 0 when
        // no line was written; otherwise it is the number of parts opened.
        return totalCount == 0 ? 0 : fileNo;
    }

    public String getStartScanTime() {
        return toDateString(startScanTime);
    }

    public String getEndScanTime() {
        return toDateString(endScanTime);
    }

    /**
     * Keeps only the first value given; write itself assigns the field directly and does not go
     * through this check.
     */
    public void setEndScanTime(long endScanTime) {
        if (this.endScanTime != -1L) {
            return;
        }
        this.endScanTime = endScanTime;
    }

    public String getStartUploadTime() {
        return toDateString(startUploadTime);
    }

    public String getEndUploadTime() {
        return toDateString(endUploadTime);
    }

    private String toDateString(long time) {
        if (time == -1) return "-";
        return Inventory.toDateString(time);
    }

    public long getScanUse() {
        if (startScanTime != -1 && endScanTime != -1) {
            return endScanTime - startScanTime;
        }
        return -1;
    }

    public long getUploadUse() {
        if (startUploadTime != -1 && endUploadTime != -1) {
            return endUploadTime - startUploadTime;
        }
        return -1;
    }

    public void markAsFailed(InventoryException.ErrorCode errorCode, String errorMessage) {
        markAsFailed(errorCode, errorMessage, null);
    }

    /**
     * detailErrorMessage is filled only when a throwable is passed, so the two-argument form
     * leaves it unchanged.
     */
    public void markAsFailed(InventoryException.ErrorCode errorCode, String errorMessage, Throwable e) {
        this.errorCode = errorCode;
        this.userErrorMessage = errorMessage;
        if (e == null) {
            log.error("Export failed. Error code: " + errorCode + ", error message: " + errorMessage);
        } else {
            this.detailErrorMessage = e.getMessage();
            log.error("Export failed. Error code: " + errorCode + ", error message: " + errorMessage, e);
        }
    }

    public void markAsFailed(InventoryException e) {
        this.errorCode = e.getErrorCode();
        this.userErrorMessage = e.getUserErrorMessage();
        this.detailErrorMessage = e.getErrorMessage();
        log.error("Export failed. Error code: " + errorCode + ", error message: " + userErrorMessage, e);
    }

    /**
     * Describes one finished part: its temporary local file, its upload key, the hex MD5 of the
     * gzip bytes and the uncompressed CSV byte count.
     */
    static class InventoryFileEntry {
        final File localFile;
        final String key;
        final String md5;
        final long size;

        public InventoryFileEntry(File localFile, String key, String md5, long size) {
            this.localFile = localFile;
            this.key = key;
            this.md5 = md5;
            this.size = size;
        }

        /**
         * True when a part was opened and closed with no lines written, since size counts CSV
         * bytes, not the gzip header.
         */
        public boolean isEmpty() {
            return size == 0;
        }

        @Override
        public String toString() {
            return "InventoryFileEntry{" +
                    "localFile=" + (localFile == null ? "null" : localFile.getAbsolutePath()) +
                    ", key='" + key + '\'' +
                    ", md5='" + md5 + '\'' +
                    ", size=" + size +
                    '}';
        }
    }
}
