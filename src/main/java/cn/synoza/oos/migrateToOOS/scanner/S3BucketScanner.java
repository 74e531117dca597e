/*
 * Lists the source bucket through the AWS SDK S3 client, using the configured endpoint and region,
 * and converts each page into an ObjectListingModel. init builds srcClient, and it must run before
 * check or objectListing. check requires the source bucket to exist. objectListing retries
 * transient failures without limit, rethrows errors that a retry cannot fix, and returns the next
 * marker for paging.
 */
package cn.synoza.oos.migrateToOOS.scanner;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.ObjectListingModel;
import cn.synoza.oos.migrateToOOS.model.ObjectModel;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * 从S3取对象列表
 */
public class S3BucketScanner extends AbstractBucketScanner {

    /**
     * Null until init, so callers must run init before check or objectListing.
     */
    protected AmazonS3 srcClient = null;

    @Override
    public void init() {
        super.init();
        // Unlike the other scanners, this one also passes the source region name so the client can
        // sign for that region.
        if (this.srcClient == null) {
            this.srcClient = ClientUtil.initS3Client(migrateConfig.getSrcAccessKey(),
                    migrateConfig.getSrcSecretKey(), migrateConfig.getSrcEndpoint(),
                    migrateConfig.getSrcRegionName(), 100);
        }
    }

    @Override
    public void check() throws IOException {
        super.check();

        if (!this.srcClient.doesBucketExistV2(this.migrateConfig.getSrcBucket())) {
            throw new IOException("srcBucket not found.");
        }
    }

    @Override
    protected ObjectListingModel objectListing(String bucket, String prefix, String marker) {
        ObjectListingModel objectListingModel = new ObjectListingModel();
        // The request is built once and reused on every retry, because the bucket, prefix, marker
        // and page size (Consts.MAX_SCAN_OBJECT_KEY) do not change between attempts.
        ListObjectsRequest request = new ListObjectsRequest(bucket, prefix, marker, null
                , Consts.MAX_SCAN_OBJECT_KEY);
        ObjectListing objectListing = null;
        while (true) {
            try {
                objectListing = this.srcClient.listObjects(request);
                break;
            } catch (AmazonServiceException e) {
                // 404,403,400||3xx等http错误跳出循环不再处理
                if ((e.getStatusCode() == 404 && e.getErrorCode().equals("NoSuchBucket"))
                        || e.getStatusCode() == 403 || e.getStatusCode() == 400
                        || (e.getStatusCode() / 100 == 3)) {
                    throw e;
                }

                log.info(e.getMessage() + ", list object error, prefix=" + prefix + ", marker=" + marker, e);
                try {
                    // 休眠3秒后重试
                    Thread.sleep(3000L);
                } catch (InterruptedException e1) {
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

        // Copies each summary as key, size, ETag and last-modified. The truncation flag and next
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
            objectListingModel.setInterrupted(objectListing.isTruncated());
            objectListingModel.setMarker(objectListing.getNextMarker());
        } else {
            log.info("objectListing is null.");
        }

        return objectListingModel;
    }

}
