/*
 * Lists a COS bucket for the base scanner, one page per objectListing call. Each object summary is
 * converted into an ObjectModel, and the page's truncated flag and next marker are passed on so
 * the base loop can keep paging. init builds the destination client through super and then the COS
 * client. check verifies both buckets. close shuts the COS client down and clears it, so a later
 * init would build a new one.
 */
package cn.synoza.oos.migrateToOOS.scanner;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.ObjectListingModel;
import cn.synoza.oos.migrateToOOS.model.ObjectModel;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectListing;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class COSBucketScanner extends AbstractBucketScanner {
    private COSClient cosClient = null;
    
    @Override
    public void init() {
        super.init();
        if(cosClient == null) {
            cosClient = ClientUtil.initCOSClient(migrateConfig.getSrcAccessKey(), 
                    migrateConfig.getSrcSecretKey(), migrateConfig.getSrcRegionName(), 100);
        }
    }
    
    @Override
    public void close() {
        super.close();
        if(cosClient != null) {
            cosClient.shutdown();
            cosClient = null;
        }
    }
    
    @Override
    public void check() throws IOException {
        super.check();
        if(!cosClient.doesBucketExist(migrateConfig.getSrcBucket())) {
            throw new IOException("srcBucket not found.");
        }
    }

    @Override
    protected ObjectListingModel objectListing(String bucket, String prefix, String marker) {
        ObjectListingModel objectListingModel = new ObjectListingModel();
        
        // Each request asks for up to Consts.MAX_SCAN_OBJECT_KEY keys starting after the marker.
        // The delimiter is null, so every key under the prefix is listed flat, without grouping by
        // folder.
        ListObjectsRequest request = new ListObjectsRequest(bucket, prefix, marker, null, Consts.MAX_SCAN_OBJECT_KEY);
        
        ObjectListing objectListing = null;
        // Retries the same request until it succeeds or a non-retryable error is rethrown. There
        // is no retry limit.
        while(true) {
            try{
                objectListing = cosClient.listObjects(request);
            } catch(CosServiceException e) {
                // These errors will not succeed on retry: a 404 that is specifically NoSuchBucket,
                // or any 403 or 400. They propagate up to exec. Other service errors wait three
                // seconds and try again.
                if((e.getStatusCode() == 404 && e.getErrorCode().equals("NoSuchBucket")) || e.getStatusCode() == 403 || e.getStatusCode() == 400) {
                    throw e;
                } 
                log.info(e.getMessage() + ", list object error, prefix=" + prefix + ", marker=" + marker, e);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                }
                continue;
            } catch(Exception e) {
                log.info(e.getMessage() + ", list object error, prefix=" + prefix + ", marker=" + marker, e);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    log.error(e.getMessage(), e);
                }
                continue;
            }
            List<COSObjectSummary> sums = objectListing.getObjectSummaries();
            // An empty page leaves the model without objects and without the truncated flag or
            // marker set, so the base loop stops at its empty-list check.
            if (sums != null && !sums.isEmpty()) {
                for(COSObjectSummary objSummary : sums) {
                    String objectName = objSummary.getKey();
                    long size = objSummary.getSize();
                    String etag = objSummary.getETag();
                    Date lastModified = objSummary.getLastModified();
                    ObjectModel objectModel = new ObjectModel(objectName, size, etag, lastModified);
                    objectModel.setStorageClass(objSummary.getStorageClass());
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
}
