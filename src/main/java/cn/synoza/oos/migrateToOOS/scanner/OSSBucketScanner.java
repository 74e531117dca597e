/*
 * Lists the source bucket through the Aliyun OSS client and converts each page into an
 * ObjectListingModel. init builds ossClient from the source keys and endpoint, and it must run
 * before check or objectListing. close shuts that client down. objectListing retries every failure
 * that OSSObjectMover does not classify as a client error, and records each object's type and
 * storage class along with its basic fields.
 */
package cn.synoza.oos.migrateToOOS.scanner;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.ObjectListingModel;
import cn.synoza.oos.migrateToOOS.model.ObjectModel;
import cn.synoza.oos.migrateToOOS.model.ObjectTypeEnum;
import cn.synoza.oos.migrateToOOS.mover.OSSObjectMover;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * 从OSS取对象列表
 */
public class OSSBucketScanner extends AbstractBucketScanner {
    /**
     * Null before init and after close.
     */
    private OSS ossClient = null;

    @Override
    public void init() {
        super.init();
        if (this.ossClient == null) {
            this.ossClient = ClientUtil.initOSSClient(migrateConfig.getSrcAccessKey(),
                    migrateConfig.getSrcSecretKey(), migrateConfig.getSrcEndpoint(), 100);
        }
    }

    @Override
    public void close() {
        super.close();
        // The client is shut down and cleared, so a later init builds a fresh one instead of
        // reusing a closed client.
        if (this.ossClient != null) {
            this.ossClient.shutdown();
            this.ossClient = null;
        }
    }

    @Override
    public void check() throws IOException {
        super.check();

        // Beyond the inherited checks, this scanner only requires the source bucket to exist.
        if (!this.ossClient.doesBucketExist(this.migrateConfig.getSrcBucket())) {
            throw new IOException("srcBucket not found.");
        }
    }

    @Override
    protected ObjectListingModel objectListing(String bucket, String prefix, String marker) {
        ObjectListingModel objectListingModel = new ObjectListingModel();
        ObjectListing objectListing = null;
        // The loop exits only by break on success or by rethrowing a client error. Everything else
        // is logged, followed by a 3000 ms sleep, and then retried with no limit.
        while (true) {
            try {
                // The request is rebuilt on each attempt from the same bucket, prefix and marker,
                // with at most Consts.MAX_SCAN_OBJECT_KEY keys.
                objectListing = this.ossClient
                        .listObjects(new ListObjectsRequest(bucket).withPrefix(prefix).withMarker(marker).withMaxKeys(Consts.MAX_SCAN_OBJECT_KEY));
                break;
            } catch (OSSException e) {
                // 客户端错误跳出循环不再处理
                if (OSSObjectMover.isClientException(e)) {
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

        List<OSSObjectSummary> sums = objectListing.getObjectSummaries();
        if (sums != null && !sums.isEmpty()) {
            for (OSSObjectSummary objSummary : sums) {
                String objectName = objSummary.getKey();
                String etag = objSummary.getETag();
                Date lastModified = objSummary.getLastModified();

                ObjectModel objectModel = new ObjectModel(objectName, objSummary.getSize(), etag, lastModified);
                // The OSS object type is parsed into ObjectTypeEnum and stored on the model
                // together with the storage class.
                objectModel.setType(ObjectTypeEnum.parse(objSummary.getType()));
                objectModel.setStorageClass(objSummary.getStorageClass());
                objectListingModel.addObjectModel(objectModel);
            }
            // The truncation flag and next marker are set only for a non-empty page; they tell the
            // caller whether to call again and from which key.
            objectListingModel.setInterrupted(objectListing.isTruncated());
            objectListingModel.setMarker(objectListing.getNextMarker());
        } else {
            log.info("objectListing is null.");
        }

        return objectListingModel;
    }
}
