/*
 * Copies or verifies object data in bulk, as chosen by the -type option. OBJECT_MIGRATE scans the
 * ostor object table of one ostor id and runs a MigrateTask per row. OBJECT_CHECK scans either the
 * object MD5 table or the upload table and runs a CheckTask per matching record. The scanner and
 * the file loaders put a TaskResult into the shared sorted doingTasks map before submitting each
 * task to a bounded executor; the MigrateLogger thread drains that map in key order once each head
 * entry is complete, writing non-success results to per-status directories, updating statistics
 * and advancing the resume marker. A StatePersistenceThread writes that marker and the statistics
 * to a state file so a rerun resumes the scan. After the scan, result directories such as FAILED,
 * RETRY, MISS and ERROR are replayed as task lists, and each processed file is renamed so it is
 * not loaded again.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUpload;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.server.storage.Storage;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.logging.log4j.core.config.Configurator;
import org.json.JSONException;

public class ObjectDataMigrate implements Program {

    /**
     * Directory under the working directory that holds one lock file per task type, so a migrate
     * run and a check run take separate locks.
     */
    private static final String LOCK_PATH;

    static {
        // Static initializers run in textual order, so these properties are set and log4j is
        // configured before the log field below calls LogFactory.getLog. The properties are set
        // before Configurator.initialize so they exist when the two listed log4j2 configuration
        // files are read.
        System.setProperty("log4j.log.app", "ObjectDataMigrate");
        System.setProperty("log4j.migratetime",
                new SimpleDateFormat("yyyy-MM-dd-HH-mm")
                        .format(System.currentTimeMillis()));
        Configurator.initialize("MigrateLogConfig", "log4j2.xml,log4j2-migrateProgress.xml");

        LOCK_PATH = Paths.get(System.getProperty("user.dir"), "locks", "ObjectDataMigrate").toString();
    }

    private static final Log log = LogFactory.getLog(ObjectDataMigrate.class);

    private static BlockingExecutor executor;
    /**
     * In-flight tasks keyed by task key in unsigned byte order. The scanner and loaders insert
     * with putIfAbsent, so a key already in flight is not submitted twice. MigrateLogger reads
     * only the first entry and removes it once its TaskResult is complete, so results are logged,
     * and the marker advances, strictly in key order even when tasks finish out of order.
     */
    private static final ConcurrentSkipListMap<byte[], TaskResult> doingTasks = new ConcurrentSkipListMap<>(
            Bytes.BYTES_COMPARATOR);
    private static MigrateLogger migrateLogger;
    private static Statics statics;
    private static Marker marker;
    private HConnection hConnection;
    private static TaskType mtype;

    /**
     * Handshake between the main thread and MigrateLogger: exec sets loadComplete after all
     * phases, and the logger closes its outputs once doingTasks is empty and loadComplete holds,
     * then sets logComplete, which exec polls before exiting; volatile makes each flag visible
     * across threads.
     */
    private static volatile boolean loadComplete = false;
    private static volatile boolean logComplete = false;

    private static StatePersistenceThread stateThread;

    private static ProgressLog progressLog = new ProgressLog();

    /**
     * False while the table scan runs and true during file reloading; while false the logger
     * advances the marker and saves state, while true neither happens.
     */
    private static boolean isLoadTask = false;

    @Override
    public String usage() {
        return "bin/oos 200m objectDataMigrate -type <taskType>";
    }

    @Override
    public void exec(String[] args) throws Exception {
        // 当失败了也要记录
        try {
            // Parses "-type <taskType>"; Enum.valueOf throws for an unknown or missing name, which
            // lands in the catch below and ends with exit(-1) after progressLog records the
            // exception.
            GetOpt getOpt = new GetOpt("[type]:", args);
            mtype = TaskType.valueOf(getOpt.getOpt("type"));
            log.info("ObjectDataMigrate type=" + mtype);

            // Only one process per task type runs at a time; a second instance logs a warning and
            // exits with status 0 rather than an error status.
            if (!tryLock(mtype.toString())) {
                log.warn("Another program has started, migrate type=" + mtype);
                exit(0);
            }

            switch (mtype) {
                case OBJECT_MIGRATE:
                    migrate();
                    break;
                case OBJECT_CHECK:
                    check();
                    break;
            }
            // Tells MigrateLogger that no more tasks will be added, then waits in 5-second steps
            // until it has drained doingTasks, closed its files and set logComplete.
            loadComplete = true;
            while (!logComplete) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    log.error("Interrupted exception.", e);
                }
            }
            progressLog.logExit();
            exit(0);
        } catch (Exception e) {
            progressLog.logExitWithException(e);
            exit(-1);
        }
    }

    /**
     * Creates logDir if needed and starts the shared workers. The order matters: migrateLogger and
     * statics exist before progressLog.init, and stateThread.load restores the marker and
     * statistics before stateThread.start and before the caller reads marker.value as the scan
     * resume point.
     */
    private void init(TaskType mtype, String logDir, int threadNum) throws IOException {
        File dir = new File(logDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Create logDir fail, logDir=" + logDir);
            }
        }
        executor = new BlockingExecutor(threadNum, threadNum, threadNum * 3, 0, mtype.name());
        migrateLogger = new MigrateLogger(logDir, mtype);
        migrateLogger.start();
        statics = new Statics(mtype);

        marker = new Marker();

        progressLog.init(mtype, marker, statics);
        progressLog.logStart();

        stateThread = new StatePersistenceThread(logDir);
        stateThread.load();
        progressLog.logLoadState();
        stateThread.start();

        // Closes the logger's open status files at JVM exit and, while still scanning, force-saves
        // state, so an exit through System.exit still persists the marker.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                migrateLogger.close();
            } catch (Throwable t) {
                log.error("Shutdown error", t);
            }
        }));
    }

    /**
     * Migration phases run in a fixed order: scan the ostor object table from the saved marker,
     * retry FAILED until a pass loads no file, load the MISS and ERROR results left by a check
     * run, then retry FAILED again so failures from those loads are retried too.
     */
    private void migrate() throws Exception {
        MigrateConfig.load();
        // Publishes the configured direct memory size as the bufferPool.maxSize system property.
        System.setProperty("bufferPool.maxSize", String.valueOf(MigrateConfig.directMemorySize));

        String migrateDir = MigrateConfig.logDir + File.separator + "migrate";
        init(TaskType.OBJECT_MIGRATE, migrateDir, MigrateConfig.threadNum);

        Configuration conf = OstorHHZConfig.getConfig();
        // Stored in the hConnection field because MigrateTasks created later by loadTasksFromFile
        // reuse it.
        hConnection = HConnectionManager.createConnection(conf);
        String tableName = HBaseOstorObject.getTableName(MigrateConfig.ostorId);
        startScan(hConnection, TaskType.OBJECT_MIGRATE, tableName, marker.value, MigrateConfig.startKey,
                MigrateConfig.endKey);
        waitAllTasksComplete();

        progressLog.logScanComplete();

        // From here on the logger no longer moves the marker or force-saves state, since reloaded
        // tasks do not follow table order.
        isLoadTask = true;

        // failed log retry no more than 3 times
        loadWithRetry(migrateDir + File.separator + "FAILED", TaskType.OBJECT_MIGRATE);

        // load the results of object md5 table check
        String checkLogDir = MigrateConfig.logDir + File.separator + "check";
        loadWithNoRetry(checkLogDir + File.separator + "MISS", TaskType.OBJECT_MIGRATE);
        loadWithNoRetry(checkLogDir + File.separator + "ERROR", TaskType.OBJECT_MIGRATE);

        // failed log retry again
        loadWithRetry(migrateDir + File.separator + "FAILED", TaskType.OBJECT_MIGRATE);

        progressLog.logLoadFileComplete();
    }

    /**
     * Check phases mirror migration: scan either the object MD5 table or the upload table, retry
     * RETRY, load MISS and ERROR, then retry RETRY again. The HBase connection here comes from
     * OosHHZConfig, while migration uses OstorHHZConfig.
     */
    private void check() throws JSONException, IOException {
        CheckConfig.load();
        System.setProperty("bufferPool.maxSize", String.valueOf(CheckConfig.directMemorySize));

        Configuration conf = OosHHZConfig.getConfig();
        HConnection hConn = HConnectionManager.createConnection(conf);
        String checkLogDir = CheckConfig.logDir + File.separator + "check";
        init(TaskType.OBJECT_CHECK, checkLogDir, CheckConfig.threadNum);
        String tableName;
        // checkObject picks the table and also, in StatePersistenceThread, the state file name, so
        // the two kinds of check keep separate resume markers.
        if (CheckConfig.checkObject) {
            tableName = HBaseObject.getObjectMD5TableName();
        } else {
            tableName = HBaseUpload.getTableName();
        }
        startScan(hConn, TaskType.OBJECT_CHECK, tableName, marker.value, CheckConfig.startKey, CheckConfig.endKey);
        waitAllTasksComplete();

        progressLog.logScanComplete();

        isLoadTask = true;

        // Retry to get the results of (CheckTask), check no more than 3 times
        loadWithRetry(checkLogDir + File.separator + "RETRY", TaskType.OBJECT_CHECK);

        // load the results of object md5 table check
        loadWithNoRetry(checkLogDir + File.separator + "MISS", TaskType.OBJECT_CHECK);
        loadWithNoRetry(checkLogDir + File.separator + "ERROR", TaskType.OBJECT_CHECK);

        // retry log again
        loadWithRetry(checkLogDir + File.separator + "RETRY", TaskType.OBJECT_CHECK);
        progressLog.logLoadFileComplete();
    }

    /**
     * Repeats while any file in fileDir was loaded. Each pass waits for all tasks, and
     * waitAllTasksComplete closes the logger's status files, so failures from this pass land in a
     * new timestamped file that the next pass picks up. The loop stops when the directory holds
     * only renamed files, and throws once progressLog reports more than three fail epochs.
     */
    void loadWithRetry(String fileDir, TaskType mtype) throws IOException {
        boolean loaded;
        do {
            stateThread.setLoadTask();
            loaded = loadTasksFromFile(fileDir, mtype);
            if (loaded) {
                waitAllTasksComplete();
                progressLog.logLoadingFile(fileDir);
                if (progressLog.getFailEpoch() > 3) {
                    throw new RuntimeException("Retry failed more than three times");
                }
            }
        } while (loaded);
    }

    /**
     * Loads the files in fileDir once and waits for their tasks, without looping over output that
     * this pass produces.
     */
    void loadWithNoRetry(String fileDir, TaskType mtype) throws IOException {
        stateThread.setLoadTask();
        boolean loaded = loadTasksFromFile(fileDir, mtype);
        if (loaded) {
            waitAllTasksComplete();
            progressLog.logLoadingFile(fileDir);
        }
    }

    /**
     * Scans rows in [startKey, endKey) and turns each into a task. A null key string means that
     * side is unbounded; keys use the HBase binary string form, so escapes such as \x00 are
     * accepted. On IOException the scan reopens from the last processed key; any other throwable
     * ends the process.
     */
    private void startScan(HConnection hConnection, TaskType mtype, String tableName, byte[] marker, String startKeyStr,
                           String endKeyStr) {
        byte[] startKey = (startKeyStr != null) ? Bytes.toBytesBinary(startKeyStr) : new byte[0];
        byte[] endKey = (endKeyStr != null) ? Bytes.toBytesBinary(endKeyStr) : new byte[0];

        // A saved marker at or beyond the configured start replaces it; an empty startKey compares
        // below every marker, so any saved marker is used.
        if (marker != null && Bytes.compareTo(marker, startKey) >= 0) {
            // mark过程中会对objectKey+updateTime做处理，所以只有索引表的key中可以当作startKey输出到日志
            // 在恢复的时候需要更新startKey为mark中记录的key，否则可能会重复扫描份日志文件的最后一块
            if (tableName.equals(HBaseObject.getObjectMD5TableName())) {
                // Markers taken from MD5 check keys hold only the row part of "row|timestamp", so
                // that row is scanned again to cover versions not yet logged.
                startKey = marker;
            } else {
                // For other tables the marker row is already done, so the scan restarts just after
                // it: appending a zero byte gives the smallest key greater than the marker, for
                // example "abc" becomes "abc\x00".
                startKey = new byte[marker.length + 1];
                System.arraycopy(marker, 0, startKey, 0, marker.length);
            }
        }
        while (true) {
            HTableInterface table = null;
            ResultScanner scanner = null;
            try {
                log.info("Start to scan table=" + tableName + ". startKey=" + Bytes.toStringBinary(startKey)
                        + ", endKey=" + Bytes.toStringBinary(endKey));

                // Checked at the start of every attempt because startKey moves forward after each
                // batch; once it reaches endKey nothing is left, which also ends a retry after a
                // failure following the last batch.
                if (startKey.length > 0 && endKey.length > 0 && Bytes.compareTo(startKey, endKey) >= 0) {
                    log.info("Scan table=" + tableName + " complete. startKey=" + Bytes.toStringBinary(startKey)
                            + ", endKey=" + Bytes.toStringBinary(endKey));
                    break;
                }
                table = hConnection.getTable(tableName);

                Scan scan = new Scan();
                if (tableName.equals(HBaseObject.getObjectMD5TableName())) {
                    // 索引表是多版本的，需要扫描所有版本。
                    scan.setMaxVersions(Integer.MAX_VALUE);
                } else {
                    // 其他表只校验最新版本。
                    scan.setMaxVersions(1);
                }
                // Fetches up to 1000 rows per RPC, matching the 1000-result batches read below.
                scan.setCaching(1000);
                if (startKey.length > 0) {
                    scan.setStartRow(startKey);
                }
                if (endKey.length > 0) {
                    scan.setStopRow(endKey);
                }
                scanner = table.getScanner(scan);
                while (true) {
                    Result[] results = scanner.next(1000);
                    if (results == null || results.length == 0) {
                        break;
                    }
                    byte[] lastKey = null;
                    for (Result result : results) {
                        byte[] taskKey = null;
                        Runnable task = null;
                        // One TaskResult per row, submitted only when task is non-null; rows
                        // without the ostor column, skipped upload rows and MD5 rows (whose cells
                        // are submitted one by one) just advance lastKey.
                        TaskResult taskResult = new TaskResult();
                        switch (mtype) {
                            case OBJECT_MIGRATE: {
                                byte[] rowKey = result.getRow();
                                taskKey = rowKey;
                                Cell cell = result.getColumnLatestCell(HBaseOstorObject.getFamilyName(),
                                        HBaseOstorObject.getColumnName());
                                // A row without the ostor column yields no task but still counts
                                // as the last scanned key.
                                if (cell != null) {
                                    byte[] value = cell.getValue();
                                    long timestamp = cell.getTimestamp();
                                    OstorProxy.OstorObjectMeta ostorMeta = new OstorProxy.OstorObjectMeta(Bytes.toString(rowKey));
                                    HBaseOstorObject.readFields(ostorMeta, value, 0, value.length);
                                    taskResult.ostorMeta = ostorMeta;
                                    task = new MigrateTask(ostorMeta, timestamp, taskResult, false, hConnection);
                                }
                                break;
                            }
                            case OBJECT_CHECK:
                            	// 只校验属于指定ostorId且storageId非空的记录，其余记为SKIP。
                                if (tableName.equals(HBaseObject.getObjectMD5TableName())) {
                                    byte[] rowKey = result.getRow();
                                    taskKey = rowKey;
                                    List<Cell> colV = result.getColumnCells(TableConsts.ObjectMD5Table.FAMILY_NAME,
                                            TableConsts.ObjectMD5Table.COLUMN_NAME);
                                    // Each version of an MD5 row becomes its own CheckTask keyed
                                    // "rowKey|timestamp", so all versions can be in flight at
                                    // once; Marker.update later cuts the key back to the row part.
                                    for (Cell v : colV) {
                                        byte[] taskKey1 = null;
                                        Runnable task1 = null;
                                    	TaskResult taskResult1 = new TaskResult();
										ObjectMeta objectMeta = new ObjectMeta();
										objectMeta.readFields(v.getValueArray(), v.getValueOffset(), v.getValueLength());
										// A version is checked only if its ostorId equals
										// CheckConfig.ostorId and its storageId is non-empty; any
										// other version is logged as SKIP and never enters
										// doingTasks, so it is not counted in the statistics.
										if (CheckConfig.ostorId.equals(objectMeta.ostorId) && !objectMeta.storageId.isEmpty()) {
											String ostorKey1 = Storage.getStorageId(objectMeta.storageId);
											taskResult1.ostorRowKey = ostorKey1;
											taskResult1.objectValue = Bytes.toString(objectMeta.getValue());
											taskResult1.objectRowKey = Bytes.toString(rowKey);
	
											taskKey1 = (Bytes.toString(rowKey)  + '|' + objectMeta.timestamp).getBytes();
											task1 = new CheckTask(ostorKey1, taskResult1.objectValue,
													taskResult1);
											// Throttles per cell as well as per row, since one row
											// can expand into many versions.
											waitDoingTasks();
											// When the same key is still in flight, putIfAbsent
											// keeps the existing entry and this task is dropped.
											TaskResult oldTask = doingTasks.putIfAbsent(taskKey1, taskResult1);
											if (oldTask == null) {
												executor.submit(task1);
											} 
										} else {
											log.info("SKIP, objectMeta.rowKey = " + Bytes.toString(rowKey) + ", objectMeta.value = "
													+ Bytes.toString(objectMeta.getValue()));
										}
                                    }
                                } else {
                                    if (tableName.equals(HBaseUpload.getTableName())) {
                                        byte[] rowKey = result.getRow();
                                        taskKey = rowKey;
                                        byte[] value = result.getValue(TableConsts.UploadTable.FAMILY_NAME,
                                                TableConsts.UploadTable.COLUMN_NAME);
                                        UploadMeta uploadMeta = new UploadMeta();
                                        uploadMeta.readFields(value, 0, value.length);
                                        // Unlike MD5 records, an upload record with an empty
                                        // ostorId is still checked; only a different non-empty
                                        // ostorId or an empty storageId causes a skip.
                                        if ((!uploadMeta.ostorId.isEmpty()
                                        		&& !uploadMeta.ostorId.equals(CheckConfig.ostorId))
                                        		|| uploadMeta.storageId.isEmpty()
                                        		) {
                                            log.info("SKIP, uploadMeta.rowKey = " + Bytes.toString(rowKey)
                                                    + ", uploadMeta.value = " + Bytes.toString(uploadMeta.write()));
                                            // This break leaves only the switch, so the row still
                                            // becomes lastKey and the scan continues.
                                            break;
                                        }
                                        String ostorKey = Storage.getStorageId(uploadMeta.storageId);
                                        taskResult.ostorRowKey = ostorKey;
                                        taskResult.objectValue = Bytes.toString(uploadMeta.write());
                                        taskResult.objectRowKey = Bytes.toString(rowKey);

                                        task = new CheckTask(ostorKey, taskResult.objectValue, taskResult);

                                    }
                                }
                                break;
                            default:
                                continue;
                        }
                        // Blocks while more than 1,000,000 tasks are in flight, bounding the
                        // memory held by doingTasks.
                        waitDoingTasks();
                        if (task != null) {
                            TaskResult oldTask = doingTasks.putIfAbsent(taskKey, taskResult);
                            if (oldTask == null) {
                                executor.submit(task);
                            }
                        }
                        // The last key of a batch sets the next startKey, used when the scan is
                        // reopened after an IOException.
                        lastKey = taskKey;
                    }
                    assert lastKey != null;
                    // Appending a zero byte makes the restart point the first key after lastKey,
                    // e.g. "k9" gives "k9\x00", so the last row is not processed again.
                    startKey = new byte[lastKey.length + 1];
                    System.arraycopy(lastKey, 0, startKey, 0, lastKey.length);
                }
                log.info("Scan table=" + tableName + " complete. startKey=" + Bytes.toStringBinary(startKey)
                        + ", endKey=" + Bytes.toStringBinary(endKey));
                break;
            } catch (IOException e) {
                log.error("Scan table=" + tableName + " error, retry. " + e.getMessage(), e);
            } catch (Throwable t) {
                log.error("Unexpected exception, exit. " + t.getMessage(), t);
                exit(-1);
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
                if (table != null) {
                    try {
                        table.close();
                    } catch (IOException e) {
                        log.error("Close Table fail, table=" + tableName + ", " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Polls once a second until doingTasks holds at most 1,000,000 entries; space frees up only as
     * MigrateLogger removes completed head entries.
     */
    void waitDoingTasks() {
        while (doingTasks.size() > 1000000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error("Interrupted exception.", e);
            }
        }
    }

    /**
     * Replays every eligible file in fileDir as tasks and returns true if at least one file was
     * found, even an empty one. Each file is fully submitted, its futures awaited and the logger
     * drained, and only then is it renamed with ".done" for migration or ".checked" for check so
     * later calls skip it.
     */
    private boolean loadTasksFromFile(String fileDir, TaskType mtype) throws IOException {

        boolean loaded = false;
        File toCheckDir = new File(fileDir);
        File[] files;

        // During a check, MISS and ERROR files are loaded only after a migrate run has renamed
        // them ".done", and the check then adds ".checked": a file "123" becomes "123.done", then
        // "123.done.checked". Every other case loads each file that is not yet suffixed and not
        // hidden.
        if (mtype.equals(TaskType.OBJECT_CHECK)
                && (fileDir.endsWith("MISS")
                || fileDir.endsWith("ERROR"))) {
            files = listDoneFiles(toCheckDir);
        } else {
            files = listUndoneAndUncheckedFiles(toCheckDir);
        }

        // listFiles returns null when the directory is missing or unreadable, which counts as
        // nothing loaded.
        if (files == null) {
            return loaded;
        }
        for (File file : files) {
            log.info("Start load tasks from file=" + file.getAbsolutePath());
            loaded = true;
            List<Future<?>> futureTasks = new LinkedList<>();
            try (
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            ) {
                String line;
                while ((line = reader.readLine()) != null) {
                    TaskResult taskResult = new TaskResult();
                    // 在每次重新加载的时候把上一次的status和message记录清除
                    try {
                        // Only status and message are reset; the rest of the parsed record feeds
                        // the new task, so the rerun's result decides which status directory the
                        // record goes to.
                        taskResult.parseFromString(line);
                        taskResult.status = null;
                        taskResult.message = null;
                        byte[] taskKey = null;
                        Runnable task = null;
                        switch (mtype) {
                            case OBJECT_MIGRATE:
                                // Reloaded migrate tasks get 0 and true where scanned ones get the
                                // cell timestamp and false. The key is ostorMeta.ostorKey when the
                                // record carries metadata, otherwise the UTF-8 bytes of
                                // ostorRowKey.
                                task = new MigrateTask(taskResult.ostorMeta, 0, taskResult, true, hConnection);
                                taskKey = (taskResult.ostorMeta != null) ?
                                        taskResult.ostorMeta.ostorKey : taskResult.ostorRowKey.getBytes(StandardCharsets.UTF_8);
                                break;
                            case OBJECT_CHECK:
                                task = new CheckTask(taskResult.ostorRowKey, taskResult.objectValue, taskResult);
                                taskKey = taskResult.ostorRowKey.getBytes();
                                break;
                            default:
                                continue;
                        }
                        // A line whose key is still in flight is dropped, so repeated records
                        // within a load run once.
                        TaskResult oldV = doingTasks.putIfAbsent(taskKey, taskResult);
                        if (oldV == null) {
                            Future<?> future = executor.submit(task);
                            futureTasks.add(future);
                        }
                    } catch (Exception e) {
                        // 不能解析的记录作为非法纪录被加入到到doingTasks集合里，为了后续被移到INVALID文件下面
                        taskResult.message = line;
                        taskResult.status = "INVALID";
                        taskResult.complete = true;
                        // The line's own bytes serve as the key; since complete is already true,
                        // the logger writes the line straight to the INVALID directory.
                        doingTasks.putIfAbsent(Bytes.toBytes(line), taskResult);

                        log.warn("JSONException. Invalid taskResult in file=" + file.getAbsolutePath() + ", taskResult="
                                + line);
                    }
                }
            }
            // Waits for every task submitted from this file; task exceptions are only logged and
            // do not prevent the rename.
            for (Future<?> futureTask : futureTasks) {
                try {
                    futureTask.get();
                } catch (Exception e) {
                    log.error("Unexpected exception: " + e.getMessage(), e);
                }
            }
            // MigrateLogger线程会异步将TaskResult写入日志文件，等所有TaskResult执行完之后，才能flush所有日志文件。
            migrateLogger.flushAll();
            String renameSuffix = mtype.equals(TaskType.OBJECT_MIGRATE) ? ".done" : ".checked";
            // A failed rename leaves the file eligible, so the next load of this directory
            // processes it again.
            if (file.renameTo(new File(file.getAbsolutePath() + renameSuffix))) {
                log.info("File=" + file.getAbsolutePath() + " process complete and rename success.");
            } else {
                log.warn("Unexpected. File=" + file.getAbsolutePath() + " process complete, but rename failed.");
            }
        }
        return loaded;
    }

    /**
     * Names starting with "." are excluded, which also keeps hidden state files out.
     */
    private File[] listUndoneAndUncheckedFiles(File dir) {
        return dir.listFiles(file -> {
            String fileName = file.getName();
            return !fileName.endsWith(".done") && !fileName.endsWith(".checked") && !fileName.startsWith(".");
        });
    }

    private File[] listDoneFiles(File dir) {
        return dir.listFiles(file -> {
            String fileName = file.getName();
            return fileName.endsWith(".done") && !fileName.startsWith(".");
        });
    }

    /**
     * Polls every 300 ms until the logger has removed every entry, then calls migrateLogger.close
     * on the caller's thread: all status files are closed, state is force-saved while scanning,
     * and statistics are printed. The logger thread keeps running and opens fresh files for later
     * results.
     */
    private void waitAllTasksComplete() throws IOException {
        while (!doingTasks.isEmpty()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                log.error("Interrupted exception.", e);
            }
        }
        migrateLogger.close();
    }

    /**
     * Resume point: the latest key such that it and every key before it have had their results
     * logged.
     */
    public static class Marker {
        byte[] value = null;

        /**
         * Keeps only the part before the first '|', e.g. "k1|42" becomes "k1", turning MD5 check
         * keys back into row keys; other keys are stored unchanged.
         */
        synchronized void update(byte[] v) throws IOException {
            String str = Bytes.toString(v);
            if (str.contains("|")) {
                value = str.substring(0, str.indexOf("|")).getBytes();
            } else {
                value = v;
            }
        }
    }

    /**
     * Every ten minutes saves the marker and statistics while scanning, or only prints statistics
     * while files are being loaded.
     */
    static class StatePersistenceThread extends Thread {

        File file = null;
        long lastUpdate = System.currentTimeMillis();
        boolean isLoadTask = false;
        String logDir;

        /**
         * 10 * 60 * 1000 = 600,000 ms, used both as the sleep period and as the minimum gap
         * between unforced saves.
         */
        private static long MAX_TIME = 10 * 60 * 1000;

        StatePersistenceThread(String logDir) {
            super("StateFlushThread");
            this.logDir = logDir;
            // ".state-object" for MD5 checks, ".state-upload" for upload checks and ".state" for
            // migration, each inside the phase's log directory.
            if (mtype.equals(TaskType.OBJECT_CHECK)
                    && CheckConfig.checkObject) {
                file = new File(logDir + "/" + ".state-object");
            } else if (mtype.equals(TaskType.OBJECT_CHECK)) {
                file = new File(logDir + "/" + ".state-upload");
            } else {
                file = new File(logDir + "/" + ".state");
            }
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(MAX_TIME);
                    synchronized (this) {
                        if (!isLoadTask) {
                            save(false);
                            progressLog.logScanning();
                        } else {
                            statics.print();
                        }
                    }
                } catch (Exception e) {
                    log.error("Update marker and statics error", e);
                }
            }
        }

        /**
         * Statistics restart from zero at the start of each load pass, so printed figures cover
         * that pass only.
         */
        public synchronized void setLoadTask() {
            isLoadTask = true;
            statics.clear();
        }

        /**
         * Rewrites the whole file: the marker bytes (or nothing) on the first line, then the lines
         * from Statics.save. An unforced call writes only if ten minutes have passed since the
         * last write.
         */
        public synchronized void save(boolean force) throws IOException {
            if (force || System.currentTimeMillis() - lastUpdate >= MAX_TIME) {
                try (FileOutputStream outputStream = new FileOutputStream(file, false);) {
                    if (marker.value != null) {
                        outputStream.write(marker.value);
                    }
                    outputStream.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));
                    statics.save(outputStream);
                }
                lastUpdate = System.currentTimeMillis();
            }
        }

        /**
         * Reads the file written by save. ISO-8859-1 maps each byte to one char and back, so
         * binary marker bytes survive the round trip; an empty first line leaves the marker null.
         */
        public void load() throws IOException {
            if (!file.exists()) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));) {
                String line = reader.readLine();
                if (StringUtils.isNotEmpty(line)) {
                    marker.value = line.getBytes(StandardCharsets.ISO_8859_1);
                }
                statics.load(reader);
            }
        }
    }

    /**
     * Counters fed by MigrateLogger and persisted in the state file; handledNum counts results per
     * status string.
     */
    public static class Statics {

        private final TaskType mtype;

        Statics(TaskType mtype) {
            this.mtype = mtype;
        }

        AtomicLong totalNum = new AtomicLong();
        Map<String, AtomicLong> handledNum = new ConcurrentHashMap<>();

        AtomicLong totalBytes = new AtomicLong();
        AtomicLong successBytes = new AtomicLong();

        public long startTime = System.currentTimeMillis();
        public long runningTime = 0;

        public static final int MB = 1024 * 1024;

        public void clear() {
            totalNum.set(0l);
            handledNum.clear();
            totalBytes.set(0l);
            successBytes.set(0l);
        }

        /**
         * Lines are "name:value"; successBytes appears only for migration, and Statics.load
         * expects exactly this order.
         */
        private String getContent() {
            StringBuilder builder = new StringBuilder();
            builder.append("migrateTime:").append(runningTime).append(System.lineSeparator());
            builder.append("totalNum:").append(totalNum.get()).append(System.lineSeparator());
            builder.append("totalBytes:").append(totalBytes.get()).append(System.lineSeparator());
            if (mtype.equals(TaskType.OBJECT_MIGRATE)) {
                builder.append("successBytes:").append(successBytes.get()).append(System.lineSeparator());
            }
            for (Map.Entry<String, AtomicLong> entry : handledNum.entrySet()) {
                builder.append(entry.getKey()).append(":").append(entry.getValue().get()).append(System.lineSeparator());
            }
            return builder.toString();
        }

        /**
         * Adds the time since the last refresh, so runningTime keeps growing across restarts after
         * load; e.g. startTime 1000 and now 4000 add 3000 ms and move startTime to 4000.
         */
        public synchronized void refreshTime() {
            long now = System.currentTimeMillis();
            runningTime += now - startTime;
            startTime = now;
        }

        void save(FileOutputStream fileOutputStream) throws IOException {
            refreshTime();
            String content = getContent();
            fileOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
            fileOutputStream.flush();
        }

        void print() {
            refreshTime();
            String content = getContent();
            StringBuilder builder = new StringBuilder();
            builder.append("当前统计信息(");
            if (isLoadTask) {
                builder.append("加载文件, 文件加载轮数=").append(progressLog.getLoadFileEpoch()).append(
                        "):").append(System.lineSeparator());
            } else {
                builder.append("扫描表格):").append(System.lineSeparator());
            }
            builder.append(content);
            builder.append("migrateTime(s):").append(formatDuring(runningTime)).append(System.lineSeparator());
            log.info(builder.toString());
        }

        /**
         * Counts go into the class-wide statics instance. Bytes are counted only for migration
         * results that carry ostor metadata, and successBytes only when the status is SUCCESS.
         */
        void updateStatics(TaskResult taskResult) {
            statics.handledNum.computeIfAbsent(taskResult.status, k -> new AtomicLong()).incrementAndGet();
            statics.totalNum.incrementAndGet();
            if (TaskType.OBJECT_MIGRATE.equals(mtype)) {
                if (taskResult.ostorMeta != null) {
                    statics.totalBytes.addAndGet(taskResult.ostorMeta.length);
                    if ("SUCCESS".equals(taskResult.status)) {
                        statics.successBytes.addAndGet(taskResult.ostorMeta.length);
                    }
                }
            }
        }

        /**
         * Reads lines in getContent order: three fixed lines, successBytes for migration, then
         * "status:count" lines until end of file, taking the field after the first colon as the
         * value.
         */
        void load(BufferedReader reader) throws IOException {
            String timeStampStr = reader.readLine();
            runningTime = Long.parseLong(timeStampStr.split(":")[1]);
            String totalNumStr = reader.readLine();
            totalNum.set(Long.parseLong(totalNumStr.split(":")[1]));
            String totalBytesStr = reader.readLine();
            totalBytes.set(Long.parseLong(totalBytesStr.split(":")[1]));
            if (mtype.equals(TaskType.OBJECT_MIGRATE)) {
                String successBytesStr = reader.readLine();
                successBytes.set(Long.parseLong(successBytesStr.split(":")[1]));
            }
            String content = reader.readLine();
            while (content != null) {
                String[] contentList = content.split(":");
                handledNum.put(contentList[0], new AtomicLong(Long.parseLong(contentList[1])));
                content = reader.readLine();
            }
        }

        /**
         * Splits milliseconds into days, hours, minutes and whole seconds; 90061000 ms gives
         * "1d:1h:1m:1s", and leftover milliseconds are dropped.
         */
        public static String formatDuring(long mss) {
            long days = mss / (1000 * 60 * 60 * 24);
            long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
            long seconds = (mss % (1000 * 60)) / 1000;
            return days + "d:" + hours + "h:" + minutes + "m:" + seconds + "s";
        }
    }

    /**
     * Sole remover of doingTasks entries; writes each result whose status is not SUCCESS or
     * CORRECT to a file under logDir/<status>, starting a new file after 1,000,000 lines per
     * status.
     */
    private static class MigrateLogger extends Thread {
        private final String logDir;
        private final Map<String, OutputStream> writers = new ConcurrentHashMap<>();
        /**
         * Lines written to each status's current file, reset when that file is rolled.
         */
        private final Map<String, AtomicInteger> num = new HashMap<>();
        /**
         * Results handled since the last forced state save.
         */
        private long totalNum = 0;
        private TaskType mtype;

        MigrateLogger(String logDir, TaskType mtype) {
            super("MigrateLogger");
            this.logDir = logDir;
            this.mtype = mtype;
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Only the smallest key is examined; if its task is incomplete the thread
                    // waits even when later tasks are done, which keeps every result before the
                    // marker already logged.
                    Map.Entry<byte[], TaskResult> taskEntry = doingTasks.firstEntry();
                    if (taskEntry == null) {
                        // An empty map plus loadComplete ends the thread: outputs are closed and
                        // logComplete releases exec.
                        if (loadComplete) {
                            close();
                            logComplete = true;
                            return;
                        }
                        Thread.sleep(5000);
                    } else {
                        byte[] ostorKey = taskEntry.getKey();
                        TaskResult taskResult = taskEntry.getValue();
                        if (!taskResult.complete) {
                            // The first task has not completed yet, wait for it.
                            Thread.sleep(1000);
                        } else {
                            totalNum++;

                            // 单独记录不符合预期的ostor元数据
                            if (TaskType.OBJECT_MIGRATE.equals(mtype)
                                    && taskResult.ostorMeta != null
                                    && OstorObjectUtil.isUnExpectedOstorMeta(taskResult.ostorMeta)) {
                                saveUnExpectedOstor(taskResult);
                            }

                            // SUCCESS and CORRECT results only update the statistics.
                            if (!("SUCCESS".equals(taskResult.status) || "CORRECT".equals(taskResult.status))) {
                                writeToFile(taskResult.status, taskResult.getDetails());
                                if (num.computeIfAbsent(taskResult.status, k -> new AtomicInteger()).incrementAndGet() >=
                                        1000000) {
                                    closeFile(taskResult.status);
                                    num.get(taskResult.status).set(0);
                                }
                            }
                            statics.updateStatics(taskResult);

                            // The marker moves and forced saves happen only during the scan; the
                            // first result after more than 1,000,000 since the last save triggers
                            // one, on top of the ten-minute saves.
                            if (!isLoadTask) {
                                marker.update(ostorKey);
                                if (totalNum > 1000000) {
                                    stateThread.save(true);
                                    totalNum = 0;
                                }
                            }
                            // The entry is removed last, so waitAllTasksComplete and flushAll see
                            // the map empty only after its result is logged.
                            doingTasks.remove(ostorKey);
                        }
                    }
                } catch (InterruptedException e) {
                    log.error("Interrupted exception.", e);
                } catch (IOException e) {
                    log.error("Write migrate log failed, exit.", e);
                    // A failed write of a result log ends the process.
                    exit(-1);
                } catch (Throwable t) {
                    log.error("Unexpected exception, exit. ", t);
                    exit(-1);
                }
            }
        }

        /**
         * 不符合预期的ostor元数据记录单独写入UNEXPECTED日志
         */
        private void saveUnExpectedOstor(TaskResult taskResult) throws IOException, JSONException {
            // Unexpected metadata is counted and logged under UNEXPECTED in addition to its normal
            // status handling, with the same 1,000,000-line file roll.
            statics.handledNum.computeIfAbsent("UNEXPECTED", k -> new AtomicLong()).incrementAndGet();
            writeToFile("UNEXPECTED", taskResult.getDetails());

            if (num.computeIfAbsent("UNEXPECTED", k -> new AtomicInteger()).incrementAndGet() >= 1000000) {
                closeFile("UNEXPECTED");
                num.get("UNEXPECTED").set(0);
            }
        }

        /**
         * Flushes after every line, so written records reach the file without waiting for close.
         */
        void writeToFile(String status, byte[] content) throws IOException {
            OutputStream output = getOutputStream(status);
            output.write(content);
            output.write(Bytes.toBytes(System.lineSeparator()));
            output.flush();
        }

        /**
         * Opens one stream per status on first use, creating the status directory; after
         * closeFile, the next write for that status gets a new file.
         */
        OutputStream getOutputStream(String taskStatus) throws IOException {
            OutputStream output = this.writers.get(taskStatus);
            if (output == null) {
                File dir = new File(logDir + File.separator + taskStatus);
                // mkdirs returns false when the directory already exists, so existence is checked
                // before failing.
                if (!dir.mkdirs() && !dir.exists()) {
                    throw new IOException("Mkdirs failed, dir=" + dir.getAbsolutePath());
                }
                output = openRandomFile(dir);
                this.writers.put(taskStatus, output);
            }
            return output;
        }

        /**
         * Waits until doingTasks is empty, then flushes every open status file; loadTasksFromFile
         * calls it before renaming a file.
         */
        private void flushAll() throws IOException {
            while (doingTasks.firstEntry() != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    log.error("Interrupted exception.", e);
                }
            }
            for (OutputStream output : writers.values()) {
                output.flush();
            }
        }

        /**
         * Closes every status file, force-saves marker and statistics while still scanning, and
         * prints statistics. It is called from waitAllTasksComplete, the shutdown hook and the end
         * of run.
         */
        private void close() throws IOException {
            for (String taskStatus : writers.keySet()) {
                closeFile(taskStatus);
            }
            if (!isLoadTask) {
                stateThread.save(true);
            }
            statics.print();
        }

        private void closeFile(String taskStatus) throws IOException {
            OutputStream output = writers.remove(taskStatus);
            if (output != null) {
                output.close();
            }
        }

        /**
         * Names each file with the current time in milliseconds; if that name is taken it sleeps 1
         * ms and retries, so each call creates a new file.
         */
        private OutputStream openRandomFile(File dir) throws IOException {
            File f = new File(dir, Long.toString(System.currentTimeMillis()));
            if (f.exists()) {
                // File name already taken, wait a millisecond and try again.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    log.error("Interrupted exception.", e);
                }
                return openRandomFile(dir);
            }
            return new FileOutputStream(f);
        }
    }

    /**
     * Pauses one second, then System.exit runs the shutdown hooks registered in init and tryLock.
     */
    public static void exit(int status) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            log.error("Interrupted exception.", e);
        }
        System.exit(status);
    }

    /**
     * 尝试申请锁，如果成功返回True，否则返回False
     *
     * @return boolean
     */
    @SuppressWarnings("resource")
    private boolean tryLock(String fileName) {
        try {
            File lockDir = new File(LOCK_PATH);
            if (!lockDir.exists()) {
                lockDir.mkdirs();
            }
            // Lock file named after the task type.
            final File file = Paths.get(LOCK_PATH, fileName).toFile();
            // Once locked, the file is deliberately left open: closing the channel would release the
            // lock. The hook below releases it at JVM exit.
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            // tryLock returns null when another process holds the lock; a lock already held within
            // this JVM throws, which the catch below turns into false.
            final FileLock fileLock = randomAccessFile.getChannel().tryLock();
            if (fileLock == null) {
                randomAccessFile.close();
                return false;
            }
            // At JVM exit releases the lock, closes the file and deletes it.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    fileLock.release();
                    randomAccessFile.close();
                    file.delete();
                } catch (Exception ignored) {
                }
            }));
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Any throwable from exec is logged, printed to stdout and ends the process with status -1.
     */
    public static void main(String[] args) {
        try {
            new ObjectDataMigrate().exec(args);
        } catch (Throwable e) {
            log.error("Run fail.", e);
            System.out.println("Fail: " + e.getMessage());
            exit(-1);
        }
    }
}
