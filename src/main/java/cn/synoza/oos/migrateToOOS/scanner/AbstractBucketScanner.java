/*
 * Scans a migration source and groups the objects it finds into batches (DutyModel) that are
 * handed to a DutyPoolManager for other workers to consume. After each batch is handed over, the
 * key of its last object is written to a marker file. exec either pages through the source with
 * the objectListing hook or replays entries from a log file, and then always marks loading as
 * finished. Subclasses supply the source client and override init, check, close and objectListing.
 * setDutyPoolManager must be called before exec because createDutyModel delegates to it, and init
 * must run before check because check uses oosClient.
 */
package cn.synoza.oos.migrateToOOS.scanner;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.manager.DutyPoolManager;
import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateConfig;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import cn.synoza.oos.migrateToOOS.model.ObjectListingModel;
import cn.synoza.oos.migrateToOOS.model.ObjectModel;
import cn.synoza.oos.migrateToOOS.model.SystemConfig;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;
import cn.synoza.oos.migrateToOOS.utils.DateUtil;

import com.amazonaws.AmazonServiceException;
import com.ctamz.services.s3.AmazonS3;
import com.ctamz.services.s3.model.BucketVersioningConfiguration;
import com.ctamz.services.s3.model.SetBucketVersioningConfigurationRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractBucketScanner {
    protected static final Log log = LogFactory.getLog( AbstractBucketScanner.class );
    
    protected MigrateConfig migrateConfig;
    protected SystemConfig systemConfig;
    protected DutyPoolManager dutyPoolManager;
    
    protected AmazonS3 oosClient = null;
    
    public AbstractBucketScanner() {
        migrateConfig = MigrateConfig.getInstance();
        systemConfig = SystemConfig.getInstance();
    }
    
    /**
     * Exceptions from either loading path are logged here and not rethrown. A service exception
     * also logs its request id so the failing request can be traced.
     */
    public void exec() {
        log.info("scanner start.");
        try {
            if(migrateConfig.getMigrateLogFile()){
                loadDutyFromLogFile();
            } else {
                loadDuty();
            }
        } catch(Exception e) {
            if (e instanceof AmazonServiceException) {
                AmazonServiceException e1 = (AmazonServiceException)e;
                log.error(e1.getMessage() + ",requestId=" + e1.getRequestId(), e1);
            } else {
                log.error(e.getMessage(), e);
            }
        }
        // This runs after both normal completion and a logged failure, so consumers waiting on the
        // pool always learn that no more duties will come.
        dutyPoolManager.setLoadFinish(true);
        log.info("scanner done.");
    }
    
    /**
     * Lists the source page by page, starting from the configured marker. Objects that pass the
     * filters are added to one duty until it holds getMaxScanObjectNum entries. Scanning ends on
     * the stop flag, an empty page, the stop object, a failed put, or a page that is not
     * truncated.
     */
    protected void loadDuty() throws Exception {
        log.info("begin scan bucket");
        String srcBucket = migrateConfig.getSrcBucket();
        String srcPrefix = migrateConfig.getSrcPrefix();
        String srcStopObject = migrateConfig.getSrcStopObject();
        String marker = migrateConfig.getSrcMarker();
        // The time filter is active only when importSince is greater than zero. Objects whose
        // DateUtil.getTime value is at or before it are skipped.
        long importSince = migrateConfig.getImportSince();
        // Both bounds must be non-negative for the size filter to apply, and the range is
        // inclusive. With minSize 0 and maxSize 100, a 100-byte object is kept and a 101-byte
        // object is skipped.
        long minSize = migrateConfig.getMinSize();
        long maxSize = migrateConfig.getMaxSize();
        
        String nextMarker = null;
        boolean interrupted = false;
        // A single duty accumulates across pages, so one batch can hold objects from two listing
        // pages.
        DutyModel duty = createDutyModel();
        while(true) {
            if(systemConfig.isStopScan()) {
                log.info("scan stop");
                break;
            }
            long begin = System.currentTimeMillis();
            ObjectListingModel objectListingModel = objectListing(srcBucket, srcPrefix, marker);
            List<ObjectModel> objectModelList = objectListingModel.getObjectList();
            if (objectModelList == null || objectModelList.isEmpty()) {
                log.info("objectListing is null.");
                break;
            }
            log.info("objectListing success. use: " + (System.currentTimeMillis()-begin) + " count: " + objectModelList.size());
            
            for(ObjectModel objectModel : objectModelList) {
                String objectName = objectModel.getKey();
                // The stop object itself is not added. The partial duty built so far is still
                // flushed after the loop.
                if(srcStopObject != null && srcStopObject.equals(objectName)){
                    log.info("objectName match srcStopObject, key=" + objectName);
                    interrupted = true;
                    break;
                }
                Date lastModified = objectModel.getLastModified();
                long lastModifyTime = DateUtil.getTime(lastModified);
                if(importSince > 0 && lastModifyTime <= importSince) {
                    log.info("the lastModifyTime is less than the importSince, key=" + objectName);
                    continue;
                }
                
                long size = objectModel.getSize();
                if (minSize >= 0 && maxSize >= 0 && (size < minSize || size > maxSize)) {
                    log.info("the object size is not within the specified range, key=" + objectName);
                    continue;
                }
                
                String etag = objectModel.getEtag();
                if(log.isDebugEnabled()) {
                    log.debug(objectName + "," +  etag);
                }
                MigrateObjectElement objElement = new MigrateObjectElement(objectName, migrateConfig.getDestPrefix(), size, etag);
                objElement.setSrcType(objectModel.getType());
                objElement.setStorageClass(objectModel.getStorageClass());
                duty.addObject(objElement);
                
                dutyPoolManager.scannedCountIncrement();
                dutyPoolManager.scannedLengthAdd(size);
                
                List<MigrateObjectElement> objects = duty.getObjects();
                // When the batch is full it is handed over and its last source key is recorded as
                // the resume point. Only then does a fresh duty replace it.
                if(objects.size() >= getMaxScanObjectNum()) {
                    try{
                        dutyPoolManager.putDuty(duty);
                        nextMarker = objects.get(objects.size() - 1).getSrcKey();
                        log.info("put duty success.nextMarker:" + nextMarker);
                        writeNextMarker(nextMarker);
                    }catch (InterruptedException e) {
                        log.error("exception occurred when put duty task to queue.nextMarker=" + nextMarker);
                        interrupted = true;
                        // This only leaves the inner loop; the check on interrupted below ends the
                        // paging loop too.
                        break;
                    }
                    duty = createDutyModel();                    
                }
            }
            if(interrupted) {
                log.info("scan interrupted.");
                break;
            }
            // The subclasses shown set this flag from the listing's truncated state. When it is
            // false there are no further pages, so the scan ends.
            if(!objectListingModel.isInterrupted()) {
                log.info("scan to the end.");
                break;
            }
            // The next page starts after the marker that the listing returned.
            marker = objectListingModel.getMarker();
        }
        // Flushes the last partial batch. This also happens after a stop or an interruption, so
        // objects already counted are still queued.
        List<MigrateObjectElement> objects = duty.getObjects();
        if(objects.size() > 0) {
            try{
                dutyPoolManager.putDuty(duty);
                nextMarker = objects.get(objects.size() - 1).getSrcKey();
                log.info("put duty success.nextMarker=" + nextMarker);
                writeNextMarker(nextMarker);
            }catch (InterruptedException e) {
                log.error("exception occurred when put duty task to queue.nextMarker=" + nextMarker);
            }
        }
    }
    
    /**
     * 扫描源bucket的一个prefix。
     * 
     * @param bucket
     * @param prefix
     * @param marker
     * @return ObjectListingModel
     */
    protected ObjectListingModel  objectListing(String bucket, String prefix, String marker){
        // The default hook adds nothing to the model it returns. Source-specific subclasses
        // override it to list one page of the bucket.
        return new ObjectListingModel();
    }
    
    /**
     * Rebuilds duties from a log file, one element per line parsed by
     * MigrateObjectElement.loadObject. Lines that parse to null add nothing. No time or size
     * filters are applied here. Batching and marker writing work as in loadDuty. An IOException
     * from opening or reading propagates to exec.
     */
    protected void loadDutyFromLogFile() throws IOException{
        log.info("load duty from log file.");
        String errorLogFile = migrateConfig.getLogFile();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(errorLogFile));
            String nextMarker = null;
            DutyModel duty  = createDutyModel();
            String line= null;
            while ((line = reader.readLine()) != null) {
                MigrateObjectElement objElement =MigrateObjectElement.loadObject(line);
                if(objElement != null){
                    duty.addObject(objElement);
                    dutyPoolManager.scannedCountIncrement();
                    dutyPoolManager.scannedLengthAdd(objElement.getSize());
                }
                List<MigrateObjectElement> objects = duty.getObjects();
                if(objects.size() >= getMaxScanObjectNum()) {
                    try{
                        dutyPoolManager.putDuty(duty);
                        nextMarker = objects.get(objects.size() - 1).getSrcKey();
                        log.info("put duty success.nextMarker:" + nextMarker);
                        writeNextMarker(nextMarker);
                    }catch (InterruptedException e) {
                        log.error("exception occurred when put duty task to queue.nextMarker=" + nextMarker);
                        // After this break the duty whose put failed is still current, so the
                        // flush below tries to put it again.
                        break;
                    }
                    duty = createDutyModel();
                    
                }
            }
            List<MigrateObjectElement> objects = duty.getObjects();
            if(objects.size() > 0) {
                try{
                    dutyPoolManager.putDuty(duty);
                    nextMarker = objects.get(objects.size() - 1).getSrcKey();
                    log.info("put duty success.nextMarker=" + nextMarker);
                    writeNextMarker(nextMarker);
                }catch (InterruptedException e) {
                    log.error("exception occurred when put duty task to queue.nextMarker=" + nextMarker);
                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.error(e.getMessage(),e);
                }
            }
        }
    }
    
    /**
     * Builds the destination client once from the destination credentials and endpoint. Later
     * calls keep the existing client.
     */
    public void init() {
        if(oosClient == null) {
            oosClient = ClientUtil.initOOSClient(migrateConfig.getDestAccessKey(), 
                migrateConfig.getDestSecretKey(), migrateConfig.getDestEndpoint(), 100);
        }
    }
    
    /**
     * Requires init to have run. A missing destination bucket is reported as an IOException so the
     * caller can abort before scanning.
     */
    public void check() throws IOException {
        if(!oosClient.doesBucketExist(migrateConfig.getDestBucket())) {
            throw new IOException("destBucket not found.");
        }
    }
    
    protected void enableBucketVersioning(AmazonS3 client, String bucketName) {
        log.info("enableBucketVersioning, bucketName=" + bucketName);
        BucketVersioningConfiguration config = new BucketVersioningConfiguration("Enabled");
        SetBucketVersioningConfigurationRequest request = new SetBucketVersioningConfigurationRequest(bucketName, config);
        client.setBucketVersioningConfiguration(request);
    }
    
    /**
     * Returns true only when the status string is exactly "Enabled". Any other status, such as
     * suspended or never set, gives false.
     */
    protected boolean isBucketVersioning(AmazonS3 client, String bucketName) {
        BucketVersioningConfiguration versionConfig = client.getBucketVersioningConfiguration(bucketName);
        return "Enabled".equals(versionConfig.getStatus());
    }
    
    public void close() {
        log.info("close.");
    }
    
    public void setDutyPoolManager(DutyPoolManager manager) {
        this.dutyPoolManager = manager;
    }
    
    /**
     * FileWriter is opened without append, so the file always holds just the latest marker. A null
     * marker leaves the file unchanged. Write errors are logged and not thrown.
     */
    protected void writeNextMarker(String nextMarker) {
        if (nextMarker == null) {
            log.info("write next marker, nextMarker is null");
            return;
        }
        File file  = new File(Consts.NEXT_MARKER_FILE_PATH);
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(nextMarker);
        } catch (IOException e) {
            log.error(e.getMessage(),e);
        }
        log.info("write next marker success. nextMarker: "+nextMarker);
    }

    /**
     * Returns the first line of the marker file. It returns null when the file is missing, is not
     * a regular file, is empty, or cannot be read.
     */
    protected String getNextMarker() {
        File file  = new File(Consts.NEXT_MARKER_FILE_PATH);
        if(file.exists() && file.isFile() && file.length() != 0){
            try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
                return reader.readLine();
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
        }
        return null;
    }
    
    /**
     * Sets the batch size used by both loading paths. Subclasses can override it to change how
     * many objects go into one duty.
     */
    protected int getMaxScanObjectNum() {
        return Consts.DEFAULT_DUTY_KEY_COUNT;
    }
    
    protected DutyModel createDutyModel() {
        return dutyPoolManager.createDutyModel();
    }
}
