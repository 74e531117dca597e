/*
 * Lists the source bucket through the OOS client and turns each page of object summaries into an
 * ObjectListingModel for the inherited scanning logic. init must run first: it builds srcClient
 * from the source keys and endpoint in migrateConfig, and both check and objectListing use that
 * client. check validates the bucket pair and the source bucket, and handles versioning only when
 * max versions are configured. objectListing fetches one page, retrying transient failures without
 * limit, and hands back the marker the caller passes in for the next page.
 */
package cn.synoza.oos.migrateToOOS.scanner;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.MigrateConfig;
import cn.synoza.oos.migrateToOOS.model.ObjectListingModel;
import cn.synoza.oos.migrateToOOS.model.ObjectModel;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;

import com.ctamz.AmazonServiceException;
import com.ctamz.services.s3.AmazonS3;
import com.ctamz.services.s3.model.GetObjectRequest;
import com.ctamz.services.s3.model.ListObjectsRequest;
import com.ctamz.services.s3.model.ObjectListing;
import com.ctamz.services.s3.model.S3Object;
import com.ctamz.services.s3.model.S3ObjectSummary;
import com.ctamz.services.s3.model.VersionOpt;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 从OOS取对象列表
 */
public class OOSBucketScanner extends AbstractBucketScanner {

    /**
     * Stays null until init builds it, so check and objectListing depend on init having run.
     */
    protected AmazonS3 srcClient = null;

    @Override
    public void init() {
        super.init();
        // A client is built only when none is set, so repeated init calls reuse the first one; 100
        // is the connection cap passed to ClientUtil.
        if (this.srcClient == null) {
            this.srcClient = ClientUtil.initOOSClient(migrateConfig.getSrcAccessKey(),
                    migrateConfig.getSrcSecretKey(), migrateConfig.getSrcEndpoint(), 100);
        }
    }

    @Override
    public void check() throws IOException {
        super.check();
        // Using the same bucket as source and destination is allowed only when a destination
        // prefix is set; with a null prefix the copies would land on the source keys themselves.
        if (this.migrateConfig.getSrcBucket().equals(migrateConfig.getDestBucket()) && migrateConfig.getDestPrefix() == null) {
            throw new IOException("cannot migrate in the same bucket.");
        }
        if (!this.srcClient.doesBucketExist(this.migrateConfig.getSrcBucket())) {
            throw new IOException("srcBucket not found.");
        }

        // 检查源和目标的多版本配置
        MigrateConfig.MaxVersions srcMaxVersions = this.migrateConfig.getSrcMaxVersions();
        // When source versioning is configured, the source bucket must already have versioning,
        // the inherited oosClient enables it on the destination bucket, and then every specially
        // pinned key version is probed.
        if (srcMaxVersions != null) {
            if (!this.isBucketVersioning(this.srcClient, migrateConfig.getSrcBucket())) {
                throw new IOException("The source bucket does not have multi version settings enabled.");
            }

            // 目标桶打开多版本
            this.enableBucketVersioning(this.oosClient, migrateConfig.getDestBucket());

            // 检查指定版本
            checkSpecialObjects(srcMaxVersions.getSpecialVersions());
        }
    }

    /**
     * Sends one GET per key, asking for the given version or the nearest lower one; an empty map
     * sends no requests. A 404 becomes an unchecked IllegalArgumentException, and any other
     * service error becomes an IOException carrying the error code and status.
     */
    private void checkSpecialObjects(Map<String, Long> specialVersions) throws IOException {
        for (Map.Entry<String, Long> entry : specialVersions.entrySet()) {
            String key = entry.getKey();
            Long version = entry.getValue();
            GetObjectRequest req = new GetObjectRequest(this.migrateConfig.getSrcBucket(), key);
            req.setGwVersion(version);
            req.setVersionOpt(VersionOpt.EQUAL_OR_LESS);
            S3Object s3Obj = null;
            try {
                s3Obj = srcClient.getObject(req);
                // Because of EQUAL_OR_LESS, the logged version can be lower than the one
                // requested.
                Long gwVersion = s3Obj.getObjectMetadata().getSynozaGwVersion();
                log.info("The specified key " + key + " version is " + gwVersion + ".");
            } catch (AmazonServiceException e) {
                if (e.getStatusCode() == 404) {
                    throw new IllegalArgumentException(String.format(
                            "The specified key %s with version %d (EQUAL_OR_LESS) does not exist.", key, version), e);
                }

                throw new IOException(String.format(
                        "Check specified key %s with version %d (EQUAL_OR_LESS) fail.", key, version)
                        + " code:" + e.getErrorCode() + " status:" + e.getStatusCode(), e);
            } finally {
                // Closes the content stream of each successful GET so that only the metadata is
                // used and no body is read.
                if (s3Obj != null) {
                    s3Obj.getObjectContent().close();
                }
            }
        }
    }

    @Override
    protected ObjectListingModel objectListing(String bucket, String prefix, String marker) {
        ObjectListingModel objectListingModel = new ObjectListingModel();
        ListObjectsRequest request = null;
        ObjectListing objectListing = null;
        // The loop is left only by break on success or by a rethrow. Other failures are logged,
        // followed by a 3000 ms sleep, and then retried with no limit.
        while (true) {
            try {
                // Each attempt asks for at most Consts.MAX_SCAN_OBJECT_KEY keys after the marker.
                request = new ListObjectsRequest(bucket, prefix, marker, null, Consts.MAX_SCAN_OBJECT_KEY);
                objectListing = this.srcClient.listObjects(request);
                break;
            } catch (AmazonServiceException e) {
                // 404,403,400等http错误跳出循环不再处理
                if ((e.getStatusCode() == 404 && e.getErrorCode().equals("NoSuchBucket"))
                        || e.getStatusCode() == 403 || e.getStatusCode() == 400) {
                    // 403, 400 and a 404 whose code is NoSuchBucket cannot succeed on retry; a 404
                    // with any other error code is retried.
                    throw e;
                }

                log.info(e.getMessage() + ", list object error, prefix=" + prefix + ", marker=" + marker, e);
                try {
                    // 休眠3秒后重试
                    Thread.sleep(3000L);
                } catch (InterruptedException e1) {
                    log.error(e.getMessage(), e);
                }
            } catch (Exception e) {
                log.info(e.getMessage() + ", list object error, prefix=" + prefix + ", marker=" + marker, e);
                try {
                    // 休眠3秒后重试
                    Thread.sleep(3000L);
                } catch (InterruptedException e1) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // Each summary is copied as key, size, ETag and last-modified. The truncation flag and
        // marker are set only when the page is non-empty.
        List<S3ObjectSummary> sums = objectListing.getObjectSummaries();
        if (sums != null && !sums.isEmpty()) {
            for (S3ObjectSummary objSummary : sums) {
                String objectName = objSummary.getKey();
                long size = objSummary.getSize();
                String etag = objSummary.getETag();
                Date lastModified = objSummary.getLastModified();

                ObjectModel objectModel = new ObjectModel(objectName, size, etag, lastModified);
                objectListingModel.addObjectModel(objectModel);
            }
            // When isTruncated is true, more keys remain; getNextMarker is the key to resume after
            // on the next call.
            objectListingModel.setInterrupted(objectListing.isTruncated());
            objectListingModel.setMarker(objectListing.getNextMarker());
        } else {
            log.info("objectListing is null.");
        }

        return objectListingModel;
    }
}
