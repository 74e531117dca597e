/*
 * Scans a local directory tree instead of a bucket by overriding loadDuty. Each regular file
 * visited becomes a MigrateObjectElement whose key is its path after the configured folder path.
 * Files are filtered by prefix, size and modification time, then batched and handed to the pool
 * manager as in the base class. No marker file is written on this path. IOExceptions from
 * walkFileTree, including the default visitFileFailed rethrow, propagate to exec.
 */
package cn.synoza.oos.migrateToOOS.scanner;

import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateConfig;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import cn.synoza.oos.migrateToOOS.utils.DateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class LocalFolderScanner extends AbstractBucketScanner {
    
    @Override
    protected void loadDuty() throws IOException {
        log.info("begin scan local floder");
        
        String srcPrefix = migrateConfig.getSrcPrefix();
        long minSize = migrateConfig.getMinSize();
        long maxSize = migrateConfig.getMaxSize();
        long importSince = migrateConfig.getImportSince();
        
        // A one-element list holds the current duty so the anonymous visitor can swap in a new
        // one. A local variable captured by the visitor could not be reassigned.
        List<DutyModel> dutyCatch = new ArrayList<>();
        DutyModel duty = createDutyModel();
        dutyCatch.add(duty);
        
        String localFolderPath = MigrateConfig.getLocalFolderPath();        
        File  file = new File(localFolderPath);
        
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs){

                Objects.requireNonNull(path);
                Objects.requireNonNull(attrs);

                // Returning TERMINATE ends the walk. The partial duty is still flushed after
                // walkFileTree returns.
                if(systemConfig.isStopScan()) {
                    log.info("scan stop");
                    return FileVisitResult.TERMINATE;
                }
                // Backslashes become '/' so that Windows paths produce slash-separated keys.
                String localPath = path.toAbsolutePath().toString().replaceAll("\\\\", "/");
                log.info("scan file:" + localPath);
                // The key is the rest of the path after the folder path's length. For example,
                // with localFolderPath "D:/data/", the file D:\data\a\b.txt becomes
                // "D:/data/a/b.txt" and then the key "a/b.txt". This depends on localFolderPath
                // having the same absolute, slash-separated form.
                String objectName = localPath.substring(localFolderPath.length());
                
                // The prefix is compared with the derived key, not the absolute path. An empty or
                // null prefix accepts every file.
                if(srcPrefix != null && !srcPrefix.isEmpty()) {
                    if(!objectName.startsWith(srcPrefix)) {
                        log.info("objectName of file not start with srcPrefix, " + localPath);
                        return FileVisitResult.CONTINUE;
                    }
                }
                
                File localFile = new File(localPath);
                long size = localFile.length();
                // The size range is inclusive and applies only when both bounds are non-negative,
                // as in the base loadDuty.
                if (minSize >= 0 && maxSize >= 0 && (size < minSize || size > maxSize)) {
                    log.info("the file size is not within the specified range, " + localPath);
                    return FileVisitResult.CONTINUE;
                }
                
                long lastModifyTime = DateUtil.getTime(new Date(localFile.lastModified()));
                if(importSince > 0 && lastModifyTime <= importSince) {
                    log.info("the lastModifyTime is less than the importSince, " + localPath);
                    return FileVisitResult.CONTINUE;
                }
                
                if(log.isDebugEnabled()) {
                    log.debug(objectName);
                }
                MigrateObjectElement objElement = new MigrateObjectElement(objectName, migrateConfig.getDestPrefix(), size, null);
                objElement.setLocalFilePath(localPath);
                
                DutyModel localDuty = dutyCatch.get(0);
                localDuty.addObject(objElement);
                
                dutyPoolManager.scannedCountIncrement();
                dutyPoolManager.scannedLengthAdd(size);
                
                List<MigrateObjectElement> objects = localDuty.getObjects();
                if(objects.size() >= getMaxScanObjectNum()) {
                    try{
                        dutyPoolManager.putDuty(localDuty);
                        log.info("put duty success");
                    }catch (InterruptedException e) {
                        log.error("exception occurred when put duty task to queue.");
                        // The duty whose put failed stays in dutyCatch, so the flush after the
                        // walk tries to put it again.
                        return FileVisitResult.TERMINATE;
                    }
                    DutyModel localDutyNew = createDutyModel();
                    dutyCatch.clear();
                    dutyCatch.add(localDutyNew);                
                }
                return FileVisitResult.CONTINUE;
            }
        });
        
        // Whatever duty is current after the walk ends is flushed here, whether the walk finished,
        // stopped or was terminated.
        DutyModel localDuty = dutyCatch.get(0);
        List<MigrateObjectElement> objects = localDuty.getObjects();
        if(objects.size() > 0) {
            try{
                dutyPoolManager.putDuty(localDuty);
                log.info("put duty success.");
            }catch (InterruptedException e) {
                log.error("exception occurred when put duty task to queue.");
            }
        }
    }
}
