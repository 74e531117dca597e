/*
 * Turns list-log files into migration work: readFolder keeps asking getNewLogFile for the next
 * untaken file whose name matches a regex. readLogFile parses each line of that file into a
 * MigrateObjectEntry carrying source and target credentials, bucket and key, and puts batches of
 * BucketScanner.dutyKeyCount entries on a blocking queue as DutyInfo objects. The static
 * loadedLogFiles map is state shared by these calls: it holds every file name seen and whether it
 * has been taken, and loadHistory fills it from earlier disposedListLogFiles records so those
 * files are skipped when it runs first. The static flag BucketScanner.loadFinish is both read and
 * set here to stop scanning. readDCacheFile reads a different line format and finds each object's
 * owner either from an access key embedded in the key or by probing the source with each pair's
 * credentials.
 */
package cn.synoza.oos.migrate.mini;

import cn.synoza.oos.migrate.BucketScanner;
import cn.synoza.oos.migrate.MigrateConfig;
import cn.synoza.oos.migrate.model.AkSkInfoPair;
import cn.synoza.oos.migrate.model.DutyInfo;
import cn.synoza.oos.migrate.model.MigrateObjectEntry;
import cn.synoza.oos.migrate.rest.ListEntry;
import cn.synoza.oos.migrate.rest.Response;
import cn.synoza.oos.migrate.utils.FileLogUtil;
import cn.synoza.oos.migrate.utils.ObjectOperateUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 读取一个文件夹下的日志文件
 */
public class ReadAtmosLog {
    static final Log log = LogFactory.getLog(ReadAtmosLog.class);

    /**
     * Created anew by each readFolder call; one line is appended for each log file read to the
     * end, and loadHistory later reads such files back so those names are skipped.
     */
    static FileLogUtil disposedServerLogNameFileLogger;
    
    static HashMap<String, String> createdBuckets = new HashMap<String, String>();//bucketname userid

    /**
     * Names ending in ".log" get "." + Integer.MAX_VALUE appended. Names that share the text
     * before the last "." are ordered by their numeric suffix, so "a.log.2" sorts before
     * "a.log.10" and "a.log" sorts last. Other names are compared as plain strings. The comparator also
     * decides key equality, so "a.log" and "a.log.2147483647" are treated as the same file.
     */
    static TreeMap<String, Boolean> loadedLogFiles = new TreeMap<String, Boolean>(new Comparator<String>() {// serverLogName ,is finish

        @Override
        public int compare(String o1, String o2) {
            // Any exception here, such as a suffix that is not a number or a name with no ".",
            // falls back to the plain string compare at the end, using the names as already
            // changed above.
            try {
            // Appending the largest int makes an active ".log" file rank after all of its numbered
            // rotations.
            if (o1.endsWith(".log")) {
                o1 += "." + Integer.MAX_VALUE;
            }
            if (o2.endsWith(".log")) {
                o2 += "." + Integer.MAX_VALUE;
            }
            
            // Example: "a.log.2" against "a.log" becomes "a.log.2" against "a.log.2147483647";
            // both prefixes are "a.log" and 2 < 2147483647, so the rotation comes first.
            int n1 = Integer.parseInt(o1.substring(o1.lastIndexOf(".") + 1));
            int n2 = Integer.parseInt(o2.substring(o2.lastIndexOf(".") + 1));
            // Equal numbers or different prefixes fall through to the string compare, so "a.log.2"
            // and "b.log.1" are ordered by their text and identical names give 0.
            if (n1 != n2 && o1.substring(0, o1.lastIndexOf(".")).equals(o2.substring(0, o2.lastIndexOf(".")))) {
                return n1 < n2 ? -1 : 1;
            }
          
                return o1.compareTo(o2);
            } catch (Exception ignored) {
            }
            return o1.compareTo(o2);
        }
    });

    /**
     * Stops when the shared loadFinish flag is set or when getNewLogFile finds no file left, and
     * reads each file completely through readLogFile before choosing the next. On leaving the loop
     * it sets loadFinish so other threads see that scanning is over. A missing folder just returns
     * and leaves loadFinish untouched.
     */
    public static void readFolder(String folderPath, String sourceEndpoint, String targetEndpoint, int threadCount, LinkedBlockingQueue<DutyInfo> waitMigrateQueue, List<AkSkInfoPair> akskInfos, FileLogUtil ignoreLineLogger, AtomicLong scannedCount, HashMap<String, String> bucketRenameMap, boolean onExistIgnore, String fileNameRegex, MigrateObjectEntry.EntryType entryType, BucketScanner.LogFieldPos logFieldPos, boolean createAtmosFolder, DutyInfo.DutyCommand command) throws IOException {
        File logFolderFile = new File(folderPath);//server log folder

        if (!logFolderFile.exists()) {
            log.info("log folder not found. do not read history.");
            return;
        }
        if (!logFolderFile.isDirectory()) {
            throw new IOException("log folder need a folder ,but get a file. logFolder:" + folderPath);
        }
        // Millisecond start time, used here only in the name of this run's disposed-file log.
        long currentTime = System.currentTimeMillis();
        // 去掉路径末尾的/
        String path = folderPath.endsWith("/") ? folderPath.substring(0, folderPath.length() - 1) : folderPath;
        // The trimmed folder path gets "disposedFileLog" appended directly, so "/data/logs/" gives
        // "/data/logsdisposedFileLog". The time in the file name makes each run's log a separate
        // file, and loadHistory finds these files by their "disposedListLogFiles" prefix.
        disposedServerLogNameFileLogger = new FileLogUtil(path + "disposedFileLog", "disposedListLogFiles_" + currentTime + ".txt", true);
        while (true) {
            // Checked before each file, so a stop requested while a file is being read takes
            // effect once that file's reading returns.
            if (BucketScanner.loadFinish) {
                log.info("stop scan.");
                break;
            }
            // The returned file is already marked taken in loadedLogFiles.
            File logFile = getNewLogFile(logFolderFile, fileNameRegex);
            if (logFile == null) {
                log.info("all file scanned.");
                break;
            }
            // Returns after the file's end, its stop marker or the stop file, with every duty
            // built from it already queued.
            readLogFile(sourceEndpoint, targetEndpoint, threadCount, waitMigrateQueue, akskInfos, logFile, ignoreLineLogger, scannedCount, bucketRenameMap, onExistIgnore,  entryType, logFieldPos, createAtmosFolder, command);
            // getNewLogFile has already marked the name as taken; this put keeps it marked after
            // the read.
            loadedLogFiles.put(logFile.getName(), true);
            // A file cut short by the stop file sets loadFinish inside readLogFile, so it is not
            // written as disposed and is read again from its start after a restart; the same holds
            // if another thread sets the flag while the file was being read.
            if (!BucketScanner.loadFinish) {
                disposedServerLogNameFileLogger.writeLine(logFile.getName());
            }
        }

        // Reached by both exits from the loop.
        BucketScanner.loadFinish = true;
    }
    
    /**
     * Returns every line of the file as one access key, in file order and including empty lines;
     * readDCacheFile searches object keys with this list. A missing file surfaces as the
     * FileNotFoundException thrown by the Scanner constructor.
     */
    public static List<String> readAllAks(String allAkskFilePath) throws IOException {
        List<String> allAks = new ArrayList<String>();
        final File allAkskFile = new File(allAkskFilePath);
        log.info("begin read allAkskFile:" + allAkskFile.getAbsolutePath());
        try (Scanner scanner = new Scanner(allAkskFile)) {
            String line = null;
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                log.info("found ak:" + line);
                allAks.add(line);
            }

        } catch (IOException e) {
            throw e;
        }

        return allAks;
    }

    /**
     * Relists the folder on every call, so files that appear later are still found, and adds
     * unseen matching names as not taken. It then walks the map in comparator order and claims the
     * first untaken entry by marking it true before returning it, so rotations "a.log.1",
     * "a.log.2" come before "a.log". Returns null once every known name is taken.
     */
    public static File getNewLogFile(File logFolderFile, final String fileNameRegex) {
        String[] logFileNames = logFolderFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {

                // String.matches requires the whole name to match the regex, not just a part of
                // it.
                boolean isMatch = name.matches(fileNameRegex);
                log.info("name:" + name + " isMatch:" + isMatch + " regex:" + fileNameRegex);
                return isMatch;
            }
        });
        // list returns null if the folder cannot be read; the walk below then only sees names
        // already in the map.
        if (logFileNames != null && logFileNames.length > 0) {
            for (String name : logFileNames) {
                // Names preloaded by loadHistory or taken earlier are already keys and keep their
                // value.
                if (!loadedLogFiles.containsKey(name)) {
                    log.info("found logfile:" + name);
                    loadedLogFiles.put(name, false);
                } else {
                    log.info("ignore logfile:" + name);
                }
            }
        }
        Iterator<Map.Entry<String, Boolean>> it = loadedLogFiles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> entry = it.next();
            if (!entry.getValue()) {
                String fileName = entry.getKey();
                // Replacing the value of an existing key is not a structural change to the
                // TreeMap, so the open iterator is not disturbed; the method returns right after
                // anyway.
                loadedLogFiles.put(fileName, true);
                return new File(logFolderFile, fileName);
            } else {
                log.info("scanned logfile:" + entry.getKey());
            }
        }
        return null;
    }

    /**
     * Marks every file name listed in the folder's disposedListLogFiles files as taken, so a later
     * getNewLogFile skips those files. A missing folder is a silent no-op and a plain file is an
     * IOException.
     */
    public static void loadHistory(String logFolder) throws IOException {
        String logFolderPath = logFolder;
        File logFolderFile = new File(logFolderPath);//server log folder
        if (!logFolderFile.exists()) {
            log.info("log folder not found. do not read history.");
            return;
        }
        if (!logFolderFile.isDirectory()) {
            throw new IOException("log folder need a folder ,but get a file. logFolder:" + logFolderPath);
        }

        String[] logFiles = logFolderFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only the disposed-file logs are read, which readFolder names with this prefix.
                if (name.startsWith("disposedListLogFiles")) {
                    return true;
                }
                return false;
            }
        });
        if (logFiles == null) {
            log.info("log file count:0");
            return;
        }
        log.info("log file count:" + logFiles.length);
        // Sorting by name orders these by the millisecond time readFolder puts in their names, as
        // long as those times have the same number of digits; names repeated across files are
        // harmless because put just sets true again.
        Arrays.sort(logFiles);
        for (String logFileName : logFiles) {
            File logFile = new File(logFolderFile, logFileName);
            log.info("begin read metaFile:" + logFile.getAbsolutePath());
            try (Scanner scanner = new Scanner(logFile)) {
                String line = null;
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    log.info("found disposed log file:" + line);
                    loadedLogFiles.put(line, true);
                }

            } catch (IOException e) {
                throw e;
            }
            log.info("finish read metaFile:" + logFile);
        }
        log.info("metaFile scan finish. loadedLogFiles:" + loadedLogFiles.size());
    }


    /**
     * Reads one list-log file line by line until its end or a "finishscan." line, turning each
     * accepted line into an entry and queuing full batches. A rejected line is written to
     * ignoreLineLogger with file name, line number and a reason, and reading goes on. Field
     * positions come from logFieldPos, so one parser serves several log layouts.
     */
    public static void readLogFile(String sourceEndpoint, String targetEndpoint, int threadCount, LinkedBlockingQueue<DutyInfo> waitMigrateQueue, List<AkSkInfoPair> akskInfos, File logFile, FileLogUtil ignoreLineLogger, AtomicLong scannedCount, HashMap<String, String> bucketRenameMap,  boolean onExistIgnore, MigrateObjectEntry.EntryType entryType, BucketScanner.LogFieldPos logFieldPos, boolean createAtmosFolder, DutyInfo.DutyCommand command) throws IOException {
        String currentFile = logFile.getName();
        // Keyed by source access key; if two pairs share a source key, the later one in akskInfos
        // wins.
        HashMap<String, AkSkInfoPair> akskMap = new HashMap<String, AkSkInfoPair>();
        for (AkSkInfoPair info : akskInfos) {
            akskMap.put(info.source.getAk(), info);
        }
        // Counts every line read, skipped ones included, so ignore-log entries point at the real
        // line in the file.
        long currentLineNo = 0;
        String line = null;
        // Each DutyInfo holds one batch; a fresh one is made after every queued batch.
        DutyInfo dutyInfo = DutyInfo.createDutyInfo(sourceEndpoint, targetEndpoint, threadCount, onExistIgnore, command);//定义对象存储单位
        List<MigrateObjectEntry> records = new ArrayList<MigrateObjectEntry>();
        try (Scanner scanner = new Scanner(logFile)) {
            while (scanner.hasNext()) {
                line = scanner.nextLine();
                currentLineNo++;
                // Text after this marker line is never read.
                if ("finishscan.".equals(line)) {
                    log.info("file:" + logFile.getName() + " " + "finishscan");
                    break;
                }

                try {
                    if (line.startsWith("directory:")) {
                        continue;
                    } 
                   
                    // FIELD_SPLITER is used as a regular expression by String.split, which also
                    // drops trailing empty fields and can push a line below six fields.
                    String[] fields = line.split(MigrateConfig.FIELD_SPLITER);
                    // A position in logFieldPos beyond the actual field count still throws
                    // ArrayIndexOutOfBoundsException later, which the per-line catch logs as
                    // reason:exception.
                    if (fields.length < 6) {
                        log.error("error line." + logFile.getName() + " " + currentLineNo + " " + line);
                        ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + line + " reason:linenotkeyvalue");
                        continue;
                    }
                  
                    String userId = fields[logFieldPos.akPos];
                    
                    // Lines whose key has no pair in akskInfos are skipped, since no target
                    // credentials exist for them.
                    if (!akskMap.containsKey(userId)) {
                        ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + line + " reason:unknownuid");
                        continue;
                    }
                    
                    MigrateObjectEntry entry = new MigrateObjectEntry();
                    entry.entryType = entryType;
                    ListEntry record = new ListEntry();
                    
                    // atmos 赋值
                    record.type = "atmosdirectory";
                    // A negative position means the layout has no such field, leaving folder, and
                    // eTag below, unset.
                    if(logFieldPos.folderPos >= 0) {
                        record.folder = fields[logFieldPos.folderPos];
                    }

                    
                    try {
                        // An unparsable length is kept as -1 instead of dropping the line.
                        record.size = Long.parseLong(fields[logFieldPos.lengthPos]);
                    } catch (Exception e) {
                        record.size = -1;
                    }
                    
                    if(logFieldPos.etagPos >= 0) {
                        record.eTag = fields[logFieldPos.etagPos];
                        // The text "null" stands for a missing ETag.
                        if("null".equals(record.eTag)) {
                            record.eTag = null;
                        }
                    }
                    
                    // The quoted 'Z' is matched as a literal. An Atmos list log holds Atmos's ctime,
                    // read in UTC; BucketScanner's list and error logs are written in the default
                    // time zone and read in it. A plain number is taken as milliseconds since the
                    // epoch. Anything else drops the line.
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    if (logFieldPos instanceof BucketScanner.AtmosListLogFieldPos) {
                        formater.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    try {
                        record.lastModified = formater.parse(fields[logFieldPos.datePos]);
                    } catch (ParseException e2) {
                        try {
                            long ts = Long.parseLong(fields[logFieldPos.datePos]);
                            record.lastModified = new Date(ts);
                        } catch (Exception e) {
                            log.error("date parse fail. line:" + line + " " + e.getMessage(), e);
                            record.lastModified = null;
                            ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + line + " reason:errorDate");
                            continue;
                        }
                    }
                    // The real size and ETag start out equal to the listed ones.
                    record.realSize = record.size;
                    record.realEtag = record.eTag;
                    
                    
                    AkSkInfoPair akskPair = akskMap.get(userId);
                    record.sourceAk = userId;
                    record.sourceSk = akskPair.source.getSk();
                    record.targetAk = akskPair.target.getAk();
                    record.targetSk = akskPair.target.getSk();
                    record.sourceBucket = fields[logFieldPos.bucketPos];
                    String targetBucket = record.sourceBucket;
                    // For ATMOS entries the target bucket is built by MiniUtils.getBucketName from
                    // source key and source bucket, and the rename map below is then looked up
                    // with that built name, not the source bucket name.
                    if(entryType == MigrateObjectEntry.EntryType.ATMOS) {
                        // ATMOS 的目标桶名由源ak和源桶名生成
                        record.createAtmosFolder = createAtmosFolder;
                        targetBucket = MiniUtils.getBucketName(record.sourceAk, record.sourceBucket);
                        // atmosIdPos must be greater than zero, not only non-negative, and inside
                        // the line; otherwise atmosId stays unset.
                        if(logFieldPos.atmosIdPos > 0 && fields.length > logFieldPos.atmosIdPos) {
                            record.atmosId = fields[logFieldPos.atmosIdPos];
                        }
                        log.info(fields.length + " " + logFieldPos.atmosIdPos + " " + record.atmosId);
                    }
                    // Applies to every entry type; without a mapping the computed name is kept.
                    if (bucketRenameMap.containsKey(targetBucket)) {
                        targetBucket = bucketRenameMap.get(targetBucket);
                    }
                    record.targetBucket = targetBucket;
                    String key = fields[logFieldPos.keyPos];
                    record.setKey(key);
                    // Each entry carries the target key prefix of its own pair.
                    record.targetKeyPrefix = akskPair.target.getKeyPrefix();
                    
                    entry.setListEntry(record);
                    records.add(entry);
                    scannedCount.incrementAndGet();
                    // Example: with dutyKeyCount 1000, a file with 2500 accepted lines queues
                    // duties of 1000 and 1000 here, then 500 in the final flush below.
                    if (records.size() >= BucketScanner.dutyKeyCount) {
                        // create duty
                        MigrateObjectEntry[] migrateObjectArray = records.toArray(new MigrateObjectEntry[records.size()]);
                        // The array is a snapshot of records, so replacing the list later does not
                        // change the queued duty.
                        dutyInfo.setObjects(migrateObjectArray);
                        log.info("new duty created. id:" + dutyInfo.getId() + " count:" + migrateObjectArray.length);
                        try {
                            // put blocks while a bounded queue is full, so reading pauses until
                            // consumers take duties. The IOException thrown on interrupt is caught
                            // by the per-line handler below, so it is logged as an ignored line
                            // and reading continues.
                            waitMigrateQueue.put(dutyInfo);
                        } catch (InterruptedException e) {
                            log.error(e.getMessage(), e);
                            throw new IOException(e);
                        }
                        
                        // The stop file is looked up in the working directory, and only right
                        // after a duty has been queued. Clearing records keeps the final flush
                        // from queuing anything more. readFolder then does not record this file as
                        // disposed, so the file is scanned again after a restart.
                        if(new File("stopBucketScanner").exists()) {
                            BucketScanner.loadFinish = true;
                            log.info("Found stop file. Scanner will stop after duty copy finish. currentFile:" + currentFile + " currentLineNo:" + currentLineNo + " line:" + line);
                            records = new ArrayList<MigrateObjectEntry>();
                            break;
                        }
                        
                        records = new ArrayList<MigrateObjectEntry>();
                        // A new DutyInfo is needed because the queued one now belongs to the
                        // consumers; calling setObjects on it again would replace its batch.
                        dutyInfo = DutyInfo.createDutyInfo(sourceEndpoint, targetEndpoint, threadCount, onExistIgnore, command);
                    }
                } catch (Exception e) {
                    // Any failure on a single line, such as a missing field, is logged with that
                    // line's text and skipped without stopping the file.
                    log.error(e.getMessage(), e);
                    ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + line + " reason:exception " + e.getMessage());
                }
            }
        }

        // Queues the remainder smaller than a full batch; nothing is queued when the stop file has
        // emptied records.
        if (records.size() > 0) {
            // create duty
            MigrateObjectEntry[] migrateObjectArray = records.toArray(new MigrateObjectEntry[records.size()]);
            dutyInfo.setObjects(migrateObjectArray);
            log.info("new duty created. id:" + dutyInfo.getId() + " count:" + migrateObjectArray.length);
            try {
                // Here, outside the per-line handler, an interrupt does end the method with an
                // IOException.
                waitMigrateQueue.put(dutyInfo);
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                throw new IOException(e);
            }
            records = new ArrayList<MigrateObjectEntry>();
            dutyInfo = DutyInfo.createDutyInfo(sourceEndpoint, targetEndpoint, threadCount, onExistIgnore, command);
        }
        log.info("finish scan.");
    }

    /**
     * Reads a log whose lines are "INFO - " followed by "key:<key> <json>": the JSON gives size,
     * content type and an "MD5/" checksum, and the key gives pool (used as bucket), owner and
     * object name, with underscores inside each part written as "__". Accepted entries are batched
     * and queued the same way as in readLogFile.
     */
    public static void readDCacheFile(String sourceEndpoint, String targetEndpoint, int threadCount, LinkedBlockingQueue<DutyInfo> waitMigrateQueue, List<AkSkInfoPair> akskInfos, List<String> allAks, File logFile, FileLogUtil ignoreLineLogger, FileLogUtil successBucketFileLogger, FileLogUtil failBucketFileLogger, AtomicLong scannedCount, HashMap<String, String> bucketRenameMap, boolean onExistIgnore,  MigrateObjectEntry.EntryType entryType) throws IOException {
        String currentFile = logFile.getName();
        HashMap<String, AkSkInfoPair> akskMap = new HashMap<String, AkSkInfoPair>();
        for (AkSkInfoPair info : akskInfos) {
            akskMap.put(info.source.getAk(), info);
        }
        long currentLineNo = 0;
        String line = null;
        String noInfoLine = null;
        DutyInfo dutyInfo = DutyInfo.createDutyInfo(sourceEndpoint, targetEndpoint, threadCount, onExistIgnore);//定义对象存储单位
        List<MigrateObjectEntry> records = new ArrayList<MigrateObjectEntry>();
        try (Scanner scanner = new Scanner(logFile)) {
            while (scanner.hasNext()) {
                line = scanner.nextLine();
                currentLineNo++;
                // A line without this prefix throws out of the method: the scanner is closed and
                // the batch collected so far is not queued.
                if (!line.startsWith("INFO - ")) {
                    throw new RuntimeException("error line." + line);
                }
                noInfoLine = line.substring("INFO - ".length());
                if (!noInfoLine.startsWith("key:")) {
                    log.error("not key line." + logFile.getName() + " " + currentLineNo + " " + noInfoLine);
                    ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason:linenotstartwithkey");
                    continue;
                }
                // Removing this underscore makes the type cut below yield "key:MINI2name" instead
                // of "key:MINI2".
                if (noInfoLine.startsWith("key:MINI2_name")) {
                    noInfoLine = noInfoLine.replaceFirst("key:MINI2_name", "key:MINI2name");
                }
                // A key or value containing a space gives more than two parts and the line is
                // refused.
                String keyValue[] = noInfoLine.split(" ");
                if (keyValue.length != 2) {
                    log.error("error line." + logFile.getName() + " " + currentLineNo + " " + noInfoLine);
                    ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason:linenotkeyvalue");
                    continue;
                }

                final String keyPart = keyValue[0];
                final String valuePart = keyValue[1];

                final MetaValue metaValue = MetaValue.readFromJson(valuePart);
                MigrateObjectEntry entry = new MigrateObjectEntry();
                entry.entryType = entryType;
                ListEntry record = new ListEntry();
                // The type is everything before the first "_", e.g. "key:name" from
                // "key:name_pool_obj"; a line with no "_" makes substring throw, which ends the
                // method like a missing prefix.
                record.type = noInfoLine.substring(0, noInfoLine.indexOf("_"));
                if(!"key:name".equals(record.type) && !"key:MINI2name".equals(record.type)) {
                    ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason:unknowntype");
                    continue;
                }
                record.contentType = metaValue.contentType;
                record.size = metaValue.size;
                // Only MD5 checksums are accepted; cutting off "MD5/" leaves the ETag.
                if (metaValue.checksum == null || !metaValue.checksum.startsWith("MD5/")) {
                    ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason:errorMD5");
                    continue;
                }
                record.eTag = metaValue.checksum.substring(4);
                record.realSize = record.size;
                record.realEtag = record.eTag;

                // The owner is either an access key found inside the key text or, failing that,
                // found by probing the source.
                String userId = getUserId(allAks, keyPart);
                if(userId != null) {
                    // case 1 keypart 包含有userid
                    if (!akskMap.containsKey(userId)) {
                        ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason:unknownuid");
                    } else {
                        try {
                            String userId__ = userId.replaceAll("_", "__");
                            // Example: for user "ab_c" (escaped "ab__c") and keyPart
                            // "key:name_my__pool_ab__c_obj__1", the text before the user is
                            // "key:name_my__pool_"; splitting once on "_" gives "key:name" and
                            // "my__pool_", dropping the last character and unescaping gives pool
                            // "my_pool", and the text after the user and its separator gives
                            // object "obj_1".
                            String[] keySplit = keyPart.substring(0, keyPart.indexOf(userId__)).split("_", 2);
                            
                            String type = keySplit[0];
                            String pool = keySplit[1].substring(0, keySplit[1].length() - 1);
                            pool = pool.replaceAll("__", "_");
                            String objectName = keyPart.substring(keyPart.indexOf(userId__) + userId__.length() + 1).replaceAll("__", "_");
                            record.sourceBucket = pool;
                            record.setKey(objectName);
                            
                            record.fileName = logFile.getName();
                            record.lineNo = currentLineNo;
                            record.sourceAk = userId;
                            AkSkInfoPair akskPair = akskMap.get(record.sourceAk);
                            record.sourceSk = akskPair.source.getSk();
                            record.targetAk = akskPair.target.getAk();
                            record.targetSk = akskPair.target.getSk();
                            
                            // The target bucket is derived from source key and pool and then
                            // passed through the rename map, as for ATMOS entries in readLogFile.
                            String targetBucket = MiniUtils.getBucketName(record.sourceAk, record.sourceBucket);
                            if (bucketRenameMap.containsKey(targetBucket)) {
                                targetBucket = bucketRenameMap.get(targetBucket);
                            }
                            record.targetBucket = targetBucket;
                            entry.setListEntry(record);
                            records.add(entry);
                            scannedCount.incrementAndGet();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason:exception " + e.getMessage());
                        }
                    }
                    
                } else {
                    // case 2 keypart 不包含 时
                    String afterKeyType = keyPart.substring(keyPart.indexOf("_") + 1);
                    // Example: "key:name_pool1_ABCDEFGHIJKLMNOPQRST" gives afterKeyType
                    // "pool1_ABCDEFGHIJKLMNOPQRST" and a 20-character object name, so it is
                    // accepted with bucket "pool1"; the bucket is cut at its first "_" and is not
                    // unescaped.
                    String afterPoolName = afterKeyType.substring(afterKeyType.indexOf("_") + 1).replaceAll("__", "_");
                    // 不包含userId时，只处理20位的key，逐个ak查询对象所属用户
                    if (afterPoolName.length() == 20) {
                        record.sourceBucket = afterKeyType.substring(0, afterKeyType.indexOf("_"));
                        record.setKey(afterPoolName);
                        
                        record.fileName = logFile.getName();
                        record.lineNo = currentLineNo;
                        try {
                            // May probe the source once per pair in akskInfos for this one line;
                            // an IOException from it is logged as reason:exception.
                            String ak = getObjectOwner(sourceEndpoint, akskInfos, record);
                            if (ak == null) {
                                ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason:aknotfound");
                                continue;
                            }
                            record.sourceAk = ak;
                            // The returned key came from akskInfos, so it has an entry in akskMap.
                            AkSkInfoPair akskPair = akskMap.get(ak);
                            record.sourceSk = akskPair.source.getSk();
                            record.targetAk = akskPair.target.getAk();
                            record.targetSk = akskPair.target.getSk();
                            String targetBucket = MiniUtils.getBucketName(record.sourceAk, record.sourceBucket);
                            if (bucketRenameMap.containsKey(targetBucket)) {
                                targetBucket = bucketRenameMap.get(targetBucket);
                            }
                            record.targetBucket = targetBucket;
                            entry.setListEntry(record);
                            records.add(entry);
                            scannedCount.incrementAndGet();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason:exception " + e.getMessage());
                        }
                    } else {
                        ignoreLineLogger.writeLine(logFile.getName() + " " + currentLineNo + " " + noInfoLine + " reason: keylengtherror");
                    }
                    
                }
                
                // 检查记录是否达到上限
                if (records.size() >= BucketScanner.dutyKeyCount) {
                    // create duty
                    MigrateObjectEntry[] migrateObjectArray = records.toArray(new MigrateObjectEntry[records.size()]);
                    // Runs after every line that got past the format checks, even one that added
                    // no entry, with the same batch size as readLogFile.
                    dutyInfo.setObjects(migrateObjectArray);
                    log.info("new duty created. id:" + dutyInfo.getId() + " count:" + migrateObjectArray.length);
                    try {
                        // Unlike readLogFile, an interrupt here leaves the loop and the method,
                        // since no per-line handler surrounds this code.
                        waitMigrateQueue.put(dutyInfo);
                    } catch (InterruptedException e) {
                        log.error(e.getMessage(), e);
                        throw new IOException(e);
                    }
                    
                    // The stop file ends this file without setting BucketScanner.loadFinish.
                    if (new File("stopBucketScanner").exists()) {
                        log.info("found stop file. will shop after finish. currentFile:" + currentFile + " currentLineNo[readed]:" + currentLineNo + " line:" + line);
                        records = new ArrayList<MigrateObjectEntry>();
                        break;
                    }
                    
                    records = new ArrayList<MigrateObjectEntry>();
                    dutyInfo = DutyInfo.createDutyInfo(sourceEndpoint, targetEndpoint, threadCount, onExistIgnore);
                }
            }
        }

        if (records.size() > 0) {
            // create duty
            MigrateObjectEntry[] migrateObjectArray = records.toArray(new MigrateObjectEntry[records.size()]);
            dutyInfo.setObjects(migrateObjectArray);
            log.info("new duty created. id:" + dutyInfo.getId() + " count:" + migrateObjectArray.length);
            try {
                waitMigrateQueue.put(dutyInfo);
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                throw new IOException(e);
            }
            records = new ArrayList<MigrateObjectEntry>();
            dutyInfo = DutyInfo.createDutyInfo(sourceEndpoint, targetEndpoint, threadCount, onExistIgnore);
        }
        log.info("finish scan.");
    }

    /**
     * 获取keyPart中包含的userId
     * @param allAks 所有的ak
     * @param keyPart key部分
     * @return 匹配到的userId，未匹配到时为null
     */
    private static String getUserId(List<String> allAks, String keyPart) {
        // Checks keys in list order and returns the first whose escaped form appears anywhere in
        // keyPart, so a key that is a substring of another key, or of the pool or object text, can
        // match first.
        String userId = null;
        for(int i =0; i < allAks.size(); i++) {
            String uid = allAks.get(i);
            String escapedUid = uid.replaceAll("_", "__");
            if(keyPart.contains(escapedUid)) {
                return uid;
            }
        }
        return userId;
    }
    
    /**
     * Tries each pair's source credentials through ObjectOperateUtil.headObjectFromMini on the
     * record's bucket: status 403 moves on to the next pair, any other status, 404 included, makes
     * that pair the owner. An exception is retried; if the last attempt also throws, the search
     * stops with an IOException instead of trying further pairs. Returns null when every pair got
     * 403 or the list is empty.
     */
    public static String getObjectOwner(String sourceEndpoint, List<AkSkInfoPair> akskInfos, ListEntry record) throws IOException {
        for (AkSkInfoPair info : akskInfos) {
            // Example: bucketCopyRetryTimes 2 allows attempts 0, 1 and 2 for each pair.
            for (int i = 0; i <= MigrateConfig.bucketCopyRetryTimes; i++) {//失败重试
                try {
                    final Response response = ObjectOperateUtil.headObjectFromMini(sourceEndpoint, info.source.getAk(), info.source.getSk(), record.sourceBucket, record);
                    int code = response.connection.getResponseCode();
                    if(code == 403) {
                        break;
                    } else {
                        return info.source.getAk();
                    }
                } catch (Exception e) {
                    if (i == MigrateConfig.bucketCopyRetryTimes) throw new IOException(e);
                }
            }
        }
        return null;
    }

    /**
     * 根据key来判断是否存在userId
     * @param key 对象key
     * @return 字段数为4时返回true
     */
    public static boolean isKeyHasUid(String key) {
        // Reads "__" as an escaped "_". Example: "key:name_my__pool_uid_obj" holds one "__" and
        // unescapes to five "_"-separated parts, and 5 - 1 = 4 gives true. split drops trailing
        // empty strings, so separators at the end of the key can change both counts.
        String[] s = key.split("__");
        int doubleCount = s.length - 1; 
        String key1 = key.replaceAll("__", "_");
        int allCount = key1.split("_").length;
        int fieldCount = allCount - doubleCount;
        return fieldCount == 4;
    }
    
    
    /**
     * Only creates an ignore-line logger under a fixed local folder, printing the stack trace if
     * that fails; it reads no logs.
     */
    public static void main(String[] args) {
   
    	String folderPath = "D:\\temp\\export";
        
        try {
            new FileLogUtil(folderPath, "ignoreline.log", true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
