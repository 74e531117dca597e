/*
 * Lists an OBS bucket for the base scanner, one page per objectListing call. Each object's
 * metadata is converted into an ObjectModel, and the truncated flag and next marker are passed on
 * for paging. init adds an OBS client next to the destination client. check confirms both buckets
 * exist with headBucket. close closes the OBS client, logs any IOException and clears the field.
 */
package cn.synoza.oos.migrateToOOS.scanner;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.model.ObjectListingModel;
import cn.synoza.oos.migrateToOOS.model.ObjectModel;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;

import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class OBSBucketScanner extends AbstractBucketScanner {
    private ObsClient obsClient = null;
    
    @Override
    public void init() {
        super.init();
        if(obsClient == null) {
            obsClient = ClientUtil.initOBSClient(migrateConfig.getSrcAccessKey(), 
                    migrateConfig.getSrcSecretKey(), migrateConfig.getSrcEndpoint(), 100);
        }
    }
    
    @Override
    public void close() {
        super.close();
        if(obsClient != null) {
            try {
                obsClient.close();
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
            obsClient = null;
        }
    }
    
    @Override
    public void check() throws IOException {
        super.check();
        if(!obsClient.headBucket(migrateConfig.getSrcBucket())) {
            throw new IOException("srcBucket not found.");
        }
    }
    
    @Override
    protected ObjectListingModel objectListing(String bucket, String prefix, String marker) {
        ObjectListingModel objectListingModel = new ObjectListingModel();
        
        // Asks for up to Consts.MAX_SCAN_OBJECT_KEY keys after the marker, with no delimiter, so
        // keys under the prefix are listed flat.
        ListObjectsRequest request = new ListObjectsRequest(bucket, prefix, marker, null, Consts.MAX_SCAN_OBJECT_KEY);
        
        ObjectListing objectListing = null;
        while(true) {
            try{
                objectListing = obsClient.listObjects(request);
            } catch(ObsException e) {
                // Unlike the COS scanner, any 404 is rethrown here, not only NoSuchBucket, along
                // with 403 and 400. Other failures sleep three seconds and retry the same request
                // with no limit.
                if(e.getResponseCode() == 404 || e.getResponseCode() == 403 || e.getResponseCode() == 400) {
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
            List<ObsObject> obsObjects = objectListing.getObjects();
            if (obsObjects != null && !obsObjects.isEmpty()) {
                for(ObsObject obsObject : obsObjects) {
                    String objectName = obsObject.getObjectKey();
                    ObjectMetadata meta = obsObject.getMetadata();
                    long size = meta.getContentLength();
                    // The surrounding quotes are removed, so an etag returned as "\"abc123\"" is
                    // stored as abc123.
                    String etag = meta.getEtag().replaceAll("\"", ""); // 去除etag左右的双引号
                    Date lastModified = meta.getLastModified();
                    ObjectModel objectModel = new ObjectModel(objectName, size, etag, lastModified);
                    // The storage class is recorded only when the metadata carries one, using its
                    // code string.
                    if(meta.getObjectStorageClass() != null){
                        objectModel.setStorageClass(meta.getObjectStorageClass().getCode());
                    }
                    objectListingModel.addObjectModel(objectModel);
                }
                // The truncated flag and next marker are set only for non-empty pages. An empty
                // page therefore ends the base loop at its empty-list check.
                objectListingModel.setInterrupted(objectListing.isTruncated());
                objectListingModel.setMarker(objectListing.getNextMarker());
            } else {
                log.info("objectListing is null.");
            }
            
            return objectListingModel;
        }
    }
}
