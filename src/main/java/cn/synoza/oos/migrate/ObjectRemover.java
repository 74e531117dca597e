/*
 * Finds objects that exist on the target endpoint but are gone from the source endpoint, then
 * deletes them from the target. In the first phase, one scan task runs per source/target
 * credential pair. Each task lists every target bucket page by page and sends a HEAD request for
 * each object to the source. Objects the source answers 404 for, and whose last-modified time is
 * before the pair's migration date, are appended as "ak:sk:bucket:key" lines to a per-ak Scan_
 * file. In the second phase, every Scan_ file is read back and each line becomes a DeleteTask on a
 * bounded pool, with connections cached per access key. exec must call decodeArgs first, because
 * both phases depend on the endpoints, folders and static loggers it sets up.
 */
package cn.synoza.oos.migrate;

import cn.synoza.common.Program;
import cn.synoza.oos.migrate.model.AkSkInfo;
import cn.synoza.oos.migrate.model.AkSkInfoPair;
import cn.synoza.oos.migrate.model.MigrationInfo;
import cn.synoza.oos.migrate.rest.AWSAuthConnection;
import cn.synoza.oos.migrate.rest.Bucket;
import cn.synoza.oos.migrate.rest.ListAllMyBucketsResponse;
import cn.synoza.oos.migrate.rest.ListBucketResponse;
import cn.synoza.oos.migrate.rest.ListEntry;
import cn.synoza.oos.migrate.rest.Response;
import cn.synoza.oos.migrate.utils.FileLogUtil;
import cn.synoza.oos.migrate.utils.ObjectOperateUtil;
import cn.synoza.oos.migrate.utils.ScanUtils;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectRemover implements Program {

    static final Log log = LogFactory.getLog(ObjectRemover.class);
    private String akskFilePath;
    private String sourceEndpoint;
    private String targetEndpoint;
    /**
     * Default separator for the aksk file; decodeArgs replaces it with the akskSpliter option,
     * which also defaults to ":".
     */
    private String akskSpliter = ":";
    private int port = 9803;
    private String logFolder, scanResultFolder;
    /**
     * Upper thread bound for the delete pool; decodeArgs overwrites it, and checkArgs rejects zero
     * or negative values.
     */
    private static int threadCount = 100;
    /**
     * Filled in exec from the aksk file; each pair in this list gets exactly one scan task.
     */
    private static List<AkSkInfoPair> akSkInfos = new ArrayList<AkSkInfoPair>();
    /**
     * Page size passed to every listBucket call while scanning.
     */
    private static int listKeyCount = MigrateConfig.DEFAULT_MAX_LIST_KEY_COUNT;
    /**
     * Matches only strings made entirely of digits; getPoolName uses it to validate the
     * bucket-name suffix.
     */
    private static Pattern pattern = Pattern.compile("^[0-9]+$");

    /**
     * scanExec is built in exec from the pair count, and delExec is created on first use in
     * startDeleteFile.
     */
    private BlockingExecutor delExec, scanExec;

    /**
     * Static loggers created once per run in exec and shared by all scan and delete threads.
     */
    private static FileLogUtil succScanFileLogger, failScanFileLogger, succRemoveFileLogger,
            failRemoveFileLogger;

    /**
     * Any exception from exec is printed here and not rethrown, so the exit status does not show a
     * failure.
     */
    public static void main(String[] args) {
        try {
            new ObjectRemover().exec(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String usage() {

        return null;
    }

    @Override
    public void exec(final String[] args) throws Exception {
        log.info("decoding params");
        decodeArgs(args);
        long currentTime = System.currentTimeMillis();
        // All four log files share one start timestamp, so the files from one run can be matched
        // to each other.
        succScanFileLogger = new FileLogUtil(logFolder, "ScanSucc_" + currentTime + ".txt", true);
        failScanFileLogger = new FileLogUtil(logFolder, "ScanFail_" + currentTime + ".txt", true);
        succRemoveFileLogger = new FileLogUtil(logFolder, "RemoveSucc_" + currentTime + ".txt", true);
        failRemoveFileLogger = new FileLogUtil(logFolder, "RemoveFail_" + currentTime + ".txt", true);
        try {
            // 加载aksk对及其迁移时间
            akSkInfos = ScanUtils.loadAkskWithMigrateTime(akskFilePath, akskSpliter);
            scanExec =
                    new BlockingExecutor(akSkInfos.size(), akSkInfos.size(), 10, 10000L,
                            "scanThread-pool");
            // startScanFile blocks until every scan future has finished, so the delete phase only
            // reads Scan_ files that are complete.
            startScanFile();
            startDeleteFile();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Submits one Callable per credential pair and then waits on the futures in submission order.
     * A task that throws is only logged, and the remaining results are still collected. An
     * exception outside the per-future waits, for example during submission, ends the JVM with
     * status -1.
     */
    private void startScanFile() {
        try {
            // 扫描不合法文件
            List<Future<?>> jobs = new ArrayList<Future<?>>(akSkInfos.size());
            // Old Scan_ files are removed before any scan starts, so the delete phase acts only on
            // lines written in this run.
            clearScanRecord();
            for (int i = 0; i < akSkInfos.size(); i++) {
                final AkSkInfo akskInfo = akSkInfos.get(i).source;
                final AkSkInfo targetAkskInfo = akSkInfos.get(i).target;
                Future<Integer> future = scanExec.submit(new Callable<Integer>() {
                    public Integer call() throws Exception {
                        log.info("begin scan ak:" + akskInfo.getAk());
                        int bucketCount = disposeAkInvalidObject(akskInfo, targetAkskInfo);
                        log.info("finish scan ak:" + akskInfo.getAk() + " success scan "
                                + bucketCount + " buckets.");
                        return bucketCount;
                    }
                });
                jobs.add(future);
            }
            for (int i = 0; i < jobs.size(); i++) {
                try {
                    // get() rethrows a task's own exception wrapped in an ExecutionException; the
                    // catch below absorbs it so the other pairs still complete.
                    jobs.get(i).get();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            log.info("all bucket scan finish.");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            System.exit(-1);
        }
    }

    /**
     * Exits the process if the result folder is not a directory. Otherwise it deletes only regular
     * files whose names start with "Scan_", the same filter startDeleteFile uses.
     */
    private void clearScanRecord() {
        File resultFolder = new File(scanResultFolder);
        if (!resultFolder.isDirectory()) {
            log.error(scanResultFolder + "parameter is not a folder.");
            System.exit(-1);
        }
        File[] files = resultFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile() && pathname.getName().startsWith("Scan_")) {
                    return true;
                }
                return false;
            }
        });
        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Works entirely against the target account and asks the source only per object, through
     * checkObjectExists. It returns the number of target buckets listed, and that count includes
     * skipped log buckets and buckets abandoned after a listing or pool-name failure.
     */
    private int disposeAkInvalidObject(AkSkInfo sourceAkskInfo, AkSkInfo targetAkskInfo)
            throws IOException {
        AWSAuthConnection targetConnection =
                AWSAuthConnection.createNewConnection(targetEndpoint, targetAkskInfo.getAk(),
                        targetAkskInfo.getSk());
        FileLogUtil scanResult = null;
        ListAllMyBucketsResponse listTargetBucketsResponse = null;
        // Retries up to bucketCopyRetryTimes and stops at the first response that carries entries.
        // The two checks after the loop separate a null response (every attempt threw, or the
        // retry count is zero) from a reply without entries, which is reported with its HTTP code.
        for (int i = 0; i < MigrateConfig.bucketCopyRetryTimes; i++) {
            try {
                listTargetBucketsResponse = targetConnection.listAllMyBuckets(null);
                if (listTargetBucketsResponse != null
                        && listTargetBucketsResponse.entries != null) {
                    break;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        if (listTargetBucketsResponse == null) {
            throw new IOException("ak:" + targetAkskInfo.getAk() + " list bucket fail.");
        }
        if (listTargetBucketsResponse.entries == null) {
            throw new IOException("ak:" + targetAkskInfo.getAk() + " list bucket fail. responseCode:"
                    + listTargetBucketsResponse.connection.getResponseCode());
        }
        List<Bucket> targetBuckets = listTargetBucketsResponse.entries;
        for (Bucket bucket : targetBuckets) {
            log.info("begin scan bucket:" + bucket.name);
            // 跳过日志桶
            if (bucket.name.endsWith("-atmoslog")) {
                log.info(bucket.name + " is ignor cuz it's a log bucket.");
                continue;
            }

            ListBucketResponse listObjectResponse = null;
            // An empty marker asks for the first page; each truncated page moves the marker to
            // nextMarker.
            String marker = "";
            while (true) {
                // Reset on every page, so a previous page's response is never processed again when
                // all retries for the current page fail.
                listObjectResponse = null;
                for (int i = 0; i < MigrateConfig.objectCopyRetryTimes; i++) {
                    try {
                        listObjectResponse =
                                targetConnection.listBucket(bucket.name, null, marker,
                                        Integer.valueOf(listKeyCount), null);
                        log.info("object for " + bucket.name + " count:"
                                + listObjectResponse.entries.size());
                        if (listObjectResponse.entries != null) {
                            break;
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }

                // A page that cannot be listed ends only the current bucket, and the scan moves on
                // to the next one.
                if (listObjectResponse == null || listObjectResponse.entries == null) {
                    log.error("ak:" + targetAkskInfo.getAk() + " list object fail. bucket:"
                            + bucket.name);
                    break;
                }
                String sourcePoolName = null;
                try {
                    // The source pool is the digit suffix after the last '-' of the target bucket
                    // name; a bucket without a valid suffix is left unscanned.
                    sourcePoolName = getPoolName(bucket.name);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    break;
                }

                for (ListEntry entry : listObjectResponse.entries) {
                    // Stamping credentials and both bucket names on the entry lets
                    // checkObjectExists query the source with the source ak/sk and pool name.
                    entry.sourceAk = sourceAkskInfo.getAk();
                    entry.sourceSk = sourceAkskInfo.getSk();
                    entry.targetAk = targetAkskInfo.getAk();
                    entry.targetSk = targetAkskInfo.getSk();
                    entry.sourceBucket = sourcePoolName;
                    entry.targetBucket = bucket.name;

                    try {
                        // 只处理源集群不存在、并且在AK迁移时间之前入库的文件
                        if (checkObjectExists(entry)
                                || ((MigrationInfo) targetAkskInfo).getMigrationDate().compareTo(
                                entry.lastModified) <= 0) {
                            continue;
                        }
                    } catch (IOException e1) {
                        log.error(e1.getMessage(), e1);
                        try {
                            failScanFileLogger
                                    .writeLine(sourceEndpoint + "\tpoolname:" + entry.sourceBucket
                                            + "\tentry.key:" + entry.getKey() + "\tfilename:"
                                            + entry.fileName + "\tscan fail.");
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                        continue;
                    }
                    // 源集群该桶下的文件无效，加入无效记录列表
                    if (scanResult == null) {
                        scanResult =
                                new FileLogUtil(scanResultFolder, "Scan_"
                                        + targetAkskInfo.getAk() + ".txt", true);
                    }
                    // startDeleteFile splits these lines on ':' and requires exactly four fields,
                    // so a line whose secret or key contains ':' is skipped there.
                    scanResult.writeLine(targetAkskInfo.getAk() + ":"
                            + targetAkskInfo.getSk() + ":" + bucket.name + ":"
                            + entry.getKey());
                    log.info("ak:" + targetAkskInfo.getAk() + " bucket:" + bucket.name
                            + " key:" + entry.getKey() + " is invalid.");
                }
                // Pages continue until a response is not truncated, and then the scan moves to the
                // next bucket.
                if (!listObjectResponse.isTruncated) {
                    break;
                } else {
                    marker = listObjectResponse.nextMarker;
                }
            }
        }
        return targetBuckets.size();
    }

    // 检查源集群该文件是否存在
    private boolean checkObjectExists(ListEntry entry) throws IOException {
        Response headResponse = null;
        headResponse =
                ObjectOperateUtil.headObjectFromMini(sourceEndpoint, entry.sourceAk, entry.sourceSk,
                        entry.sourceBucket, entry);

        int code = headResponse.connection.getResponseCode();
        succScanFileLogger.writeLine(sourceEndpoint + "\tpoolname:" + entry.sourceBucket
                + "\tentry.key:" + entry.getKey() + "\tfilename:" + entry.fileName
                + "\tresponseCode:" + code);
        if (code == 404) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * For "photos-12" the suffix is "12" and is accepted. For "photos" lastIndexOf returns -1, so
     * the whole name is taken, fails the digit pattern and throws.
     */
    private String getPoolName(String bucketName) throws IOException {
        String poolName = bucketName.substring(bucketName.lastIndexOf('-') + 1);
        if (poolName == null || poolName.length() == 0 || !pattern.matcher(poolName).find()) {
            throw new IOException("Source endpoint poolname is not valid:" + poolName);
        }
        return poolName;
    }

    private void startDeleteFile() throws IOException {
        // Must run before any DeleteTask, because UserConnectionFactory creates connections from
        // this endpoint and throws if it is empty.
        UserConnectionFactory.initEndPoint(targetEndpoint);

        // 从以存在的扫描结果中去删除无效文件
        File[] scanResult = new File(scanResultFolder).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile() && pathname.getName().startsWith("Scan_")) {
                    return true;
                }
                return false;
            }
        });
        // With no Scan_ files the method returns before the delete pool is created.
        if (scanResult.length == 0) {
            log.error("There is no scan result file to remove.");
            return;
        }

        if (delExec == null) {
            delExec =
                    new BlockingExecutor(0, threadCount, 100, 10000L, "removeObject-pool");
        }
        for (int i = 0; i < scanResult.length; i++) {
            BufferedReader br = null;
            try {
                br =
                        new BufferedReader(new InputStreamReader(
                                new FileInputStream(scanResult[i])));
                String line;
                while ((line = br.readLine()) != null) {
                    // Expected format is ak:sk:bucket:key, as written by disposeAkInvalidObject;
                    // other field counts are logged and skipped.
                    String[] userInfo = line.split(":");
                    if (userInfo.length != 4) {
                        log.error("Error scan result :" + line);
                        continue;
                    }
                    delExec.execute(new DeleteTask(userInfo[0], userInfo[1], userInfo[2],
                            userInfo[3]));
                }
            } catch (FileNotFoundException e1) {
                // Only a missing file is handled here. Any other IOException from reading leaves
                // this method after the finally block closes the reader, and exec's catch logs it.
                log.error("File to open scan result:" + scanResult[i].getPath());
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        }
        // shutdown stops new submissions but lets queued and running deletes finish; the loop
        // polls once a second until all of them are done.
        delExec.shutdown();
        while (!delExec.isTerminated()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e1) {
            }
        }
        log.info("There is no more object to remove from target connection.");
    }

    /**
     * Reads named options, with akskSpliter defaulting to ":" and threadCount to
     * MigrateConfig.defaultThreadCount, then validates them through checkArgs.
     */
    private void decodeArgs(String[] args) throws Exception {

        GetOpt opts =
                new GetOpt("[sourceEndPoint]:[targetEndPoint]:[akskFile]:[akskSpliter]:"
                        + "[threadCount]:" + "[logFolder]:[scanResultFolder]:", args);
        sourceEndpoint = opts.getOpt("sourceEndPoint");
        targetEndpoint = opts.getOpt("targetEndPoint");
        akskFilePath = opts.getOpt("akskFile");
        akskSpliter = opts.getOpt("akskSpliter", ":");
        threadCount = opts.getInt("threadCount", MigrateConfig.defaultThreadCount);
        logFolder = opts.getOpt("logFolder");
        scanResultFolder = opts.getOpt("scanResultFolder");

        checkArgs();
    }

    /**
     * Checks run in order: the aksk file must exist, the log and result folders must be given, and
     * both endpoints must be non-blank. A folder path counts as absolute when it starts with "/"
     * or contains ":"; otherwise it is resolved against user.dir, so "logs" becomes "<working
     * dir>/logs".
     */
    private void checkArgs() throws Exception {

        if (akskFilePath == null || akskFilePath.trim().length() == 0) {
            throw new Exception("parameter akskFile cannot empty.");
        }
        akskFilePath = akskFilePath.trim();
        File akskFile = new File(akskFilePath);
        if (!akskFile.exists()) {
            throw new Exception("aksk file not found. path:" + akskFilePath);
        }
        if (logFolder == null || logFolder.trim().length() == 0) {
            throw new Exception("need logFolder. path:" + logFolder);
        }
        if (!(logFolder.startsWith("/") || logFolder.contains(":"))) {
            logFolder = System.getProperty("user.dir") + File.separator + logFolder;
        }
        log.info("param logFolder:" + logFolder);
        if (scanResultFolder == null || scanResultFolder.trim().length() == 0) {
            throw new Exception("need scanResultFolder. path:" + scanResultFolder);
        }
        if (!(scanResultFolder.startsWith("/") || scanResultFolder.contains(":"))) {
            scanResultFolder =
                    System.getProperty("user.dir") + File.separator + scanResultFolder;
        }
        if (sourceEndpoint == null || sourceEndpoint.trim().length() == 0) {
            throw new Exception("parameter sourceEndPoint cannot empty.");
        }
        if (targetEndpoint == null || targetEndpoint.trim().length() == 0) {
            throw new Exception("parameter targetEndPoint cannot empty.");
        }
        if (threadCount <= 0) {
            throw new Exception("parameter threadCount must big than 0.");
        }
        if (port <= 0) {
            throw new Exception("parameter port must big than 0.");
        }
    }

    /**
     * Caches one target connection per access key for the DeleteTask threads. The cache is keyed
     * by ak alone, so a later lookup with the same ak but a different sk gets the first
     * connection.
     */
    public static class UserConnectionFactory {
        private static ConcurrentHashMap<String, AWSAuthConnection> userConnections =
                new ConcurrentHashMap<String, AWSAuthConnection>();
        private static String endPoint;

        public static void initEndPoint(String endPoint) {
            UserConnectionFactory.endPoint = endPoint;
        }

        /**
         * Synchronized so that concurrent tasks for a new ak create just one connection instead of
         * racing to put several into the map.
         */
        public static synchronized AWSAuthConnection getConnection(AkSkInfo userInfo)
                throws Exception {
            AWSAuthConnection result = userConnections.get(userInfo.getAk());
            if (result == null) {
                // 创建连接
                if (endPoint == null || endPoint.trim().length() == 0) {
                    throw new Exception("EndPoint can't be empty.");
                }
                result =
                        AWSAuthConnection.createNewConnection(endPoint, userInfo.getAk(),
                                userInfo.getSk());
                userConnections.put(userInfo.getAk(), result);
            }
            return result;
        }
    }

    /**
     * Deletes one object from the target through the shared per-ak connection. Any response code
     * below 300 counts as success and everything else goes to the RemoveFail log. Exceptions are
     * printed and also recorded as failures, so every task writes exactly one success or failure
     * line unless that write itself fails.
     */
    public class DeleteTask implements Runnable {
        private String ak;
        private String sk;
        private String bucket;
        private String key;

        public DeleteTask(String ak, String sk, String bucket, String key) {
            this.ak = ak;
            this.sk = sk;
            this.bucket = bucket;
            this.key = key;
        }

        @Override
        public void run() {
            Response response = null;
            try {
                AWSAuthConnection userConn =
                        UserConnectionFactory.getConnection(new AkSkInfo(ak, sk));

                response = userConn.delete(bucket, key, null);
                int deleteCode = response.connection.getResponseCode();
                if (deleteCode < 300) {
                    log.info("delete object success:" + key);
                    succRemoveFileLogger.writeLine("Success remove object, key:" + key + " ak:"
                            + ak + " from bucket:" + bucket);
                } else {
                    log.info("delete object fail:" + key);
                    failRemoveFileLogger.writeLine("Fail to remove object, key:" + key + " ak:"
                            + ak + " from bucket:" + bucket);
                }
            } catch (IOException e) {
                e.printStackTrace();
                writeRemoveFail();
            } catch (Exception e) {
                e.printStackTrace();
                writeRemoveFail();
            }
        }

        /**
         * Used by both catch branches; a failure to write the log line is only printed.
         */
        private void writeRemoveFail() {
            try {
                failRemoveFileLogger.writeLine("Fail to remove object, key:" + key + " ak:"
                        + ak + " from bucket:" + bucket);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
