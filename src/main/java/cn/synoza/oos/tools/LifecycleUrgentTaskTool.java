/*
 * Replaces the set of lifecycle urgent tasks with the buckets and priorities listed in a JSON
 * file. exec loads the existing urgent progress rows and asks for confirmation if any are present,
 * then parses the file into one UrgentTask per bucket. After checking that every bucket exists, it
 * splits the existing rows into those kept with a new priority and those whose urgent flag is
 * dropped. processUrgentTask writes new urgent rows, updates the kept priorities and batch-deletes
 * the dropped flags. pauseCurrentTaskAndStartUrgentTask then stamps a fresh urgentTasksId into the
 * lifecycle config znode. existedUrgentTaskList must be loaded before parseFileAndCheck reads it,
 * and bucketNameMap must be filled before processUrgentTask runs.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Consts;
import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.dsync.ZKClient;
import cn.synoza.common.node.Node;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.LifecycleProgress;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.server.lifecycle.LifecycleConfig;

import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;

import common.util.GetOpt;
import org.apache.hadoop.io.MD5Hash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.KeeperException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LifecycleUrgentTaskTool implements Program {
    private static final Log log = LogFactory.getLog(LifecycleUrgentTaskTool.class);
    private static MetaClient metaClient = MetaClient.getInstance();

    /**
     * Existing urgent progress rows, sorted in exec by descending priority and then bucket name;
     * parseFileAndCheck treats the first entry as the bucket currently executing.
     */
    private List<LifecycleProgress> existedUrgentTaskList = new ArrayList<>();
    /**
     * Bucket metadata keyed by name, filled only after every JSON bucket is confirmed to exist;
     * processUrgentTask reads each bucket's lifecycle configuration from it.
     */
    private Map<String, BucketMeta> bucketNameMap = new HashMap<>();

    @Override
    public String usage() {
        return "-file xxx.json";
    }

    @Override
    public void exec(String[] strings) throws Exception {
        // If -file is absent the value is null, and parseFileAndCheck rejects it as blank.
        GetOpt opt = new GetOpt("[file]:", strings);
        String file = opt.getOpt("file");

        existedUrgentTaskList = metaClient.urgentProgressList();
        Comparator<LifecycleProgress> priorityCmp = Comparator.comparing(l -> l.priority);
        Comparator<LifecycleProgress> bucketNameCmp = Comparator.comparing(l -> l.bucketName);
        // For example, entries (5,b), (9,a) and (5,a) sort to (9,a), (5,a), (5,b).
        existedUrgentTaskList.sort(priorityCmp.reversed().thenComparing(bucketNameCmp));


        JSONObject json = parseFileAndCheck(file);
        List<UrgentTask> taskNeedToInsert = parseJson(json);
        Comparator<UrgentTask> taskPriorityCmp = Comparator.comparing(l -> l.priority);
        Comparator<UrgentTask> taskBucketNameCmp = Comparator.comparing(l -> l.bucketName);
        taskNeedToInsert.sort(taskPriorityCmp.reversed().thenComparing(taskBucketNameCmp));

        // parseJson keys its result by bucket name, so these names are already unique. The size
        // check below therefore reports any shortfall as at least one missing bucket.
        List<String> bucketNameList = taskNeedToInsert.stream().map(t -> t.bucketName).distinct().collect(Collectors.toList());
        List<BucketMeta> bucketMetaList = metaClient.bucketListByNames(bucketNameList);
        // A missing bucket aborts the run before any progress row or ZooKeeper data is written.
        if (bucketMetaList.size() != bucketNameList.size()) {
            String existBucketNames = bucketMetaList.stream().map(BucketMeta::getName).collect(Collectors.toList()).toString();
            System.out.println("JSON file bucket : " + bucketNameList + " exist bucket : " + existBucketNames);
            throw new IllegalArgumentException("please check bucket." + "some bucket does not exist!");
        }
        bucketNameMap = bucketMetaList.stream().collect(Collectors.toMap(BucketMeta::getName, b -> b));

        // Keeps the existing rows whose bucket appears in the JSON. As a side effect, the filter
        // copies the JSON priority onto the row, so existing b1 at priority 3 with JSON b1 at 8 is
        // kept at priority 8 for checkAndPutPriority.
        List<LifecycleProgress> needRetain = existedUrgentTaskList.stream()
                .filter(t -> {
                    for (UrgentTask urgentTask : taskNeedToInsert) {
                        if (urgentTask.bucketName.equals(t.bucketName)) {
                            t.priority = urgentTask.priority;
                            return true;
                        }
                    }
                    return false;
                }).collect(Collectors.toList());

        // needRetain holds the same instances taken from existedUrgentTaskList, so contains
        // excludes each kept row; every other existing urgent row loses its urgent flag.
        List<LifecycleProgress> needDeleteUrgentFlag = existedUrgentTaskList.stream().filter(t -> !needRetain.contains(t)).collect(Collectors.toList());
        log.info("starting insert lifecycle progress, task from json file : " + taskNeedToInsert.size() + ", already exist lifecycle progress : "
                + needRetain.stream().map(n -> n.bucketName).collect(Collectors.toList()) + ", need delete urgent flag : "
                + needDeleteUrgentFlag.stream().map(n -> n.bucketName).collect(Collectors.toList()));
        System.out.println("starting insert lifecycle progress, task from json file : " + taskNeedToInsert.size() + ", already exist lifecycle progress : "
                + needRetain.stream().map(n -> n.bucketName).collect(Collectors.toList()) + ", need delete urgent flag : "
                + needDeleteUrgentFlag.stream().map(n -> n.bucketName).collect(Collectors.toList()));

        try {
            processUrgentTask(taskNeedToInsert, needRetain, needDeleteUrgentFlag);
        } catch (Exception e) {
            log.error("LifecycleUrgentTaskTool. add progress error!", e);
            throw new Exception("LifecycleUrgentTaskTool. add progress error!", e);
        }
        log.info("insert progress finish.");
        System.out.println("insert progress finish.");
        // This is reached only if processUrgentTask succeeded, because its failure is rethrown
        // above.
        pauseCurrentTaskAndStartUrgentTask();
        log.info("lifecycle urgent task tool finish!");
        System.out.println("lifecycle urgent task tool finish!");
        // Exiting with status 0 here means main's finally, which exits with 1, is never reached on
        // success.
        System.exit(0);
    }

    /**
     * Reads the lifecycle config JSON at Node.lifecycleConfigPath, sets urgentTasksId to the
     * current time in milliseconds and writes it back. Version -1 makes ZooKeeper accept the write
     * whatever the znode's current version is.
     */
    private void pauseCurrentTaskAndStartUrgentTask() throws IOException, JSONException, InterruptedException, KeeperException {
        ZKClient zkClient = new ZKClient(OosHHZConfig.getQuorumServers(), OosHHZConfig.getSessionTimeout());
        String path = Node.lifecycleConfigPath;
        byte[] data = zkClient.getData(path, false, null);
        String jsonStr = new String(data, 0, data.length, Consts.CS_UTF8);
        JSONObject jo = new JSONObject(jsonStr);
        jo.put("urgentTasksId", System.currentTimeMillis());
        zkClient.setData(path, jo.toString().getBytes(Consts.CS_UTF8), -1);
    }

    /**
     * Order of writes: new urgent rows first, then priority updates for kept rows, then one batch
     * delete of the dropped urgent flags.
     */
    private void processUrgentTask(List<UrgentTask> taskNeedToInsert, List<LifecycleProgress> needRetain, List<LifecycleProgress> needDeleteUrgentFlag) throws Exception {
        List<String> needRetainBucketList = needRetain.stream().map(l -> l.bucketName).collect(Collectors.toList());
        // Kept buckets only get a priority update, so they are removed here. This mutates the
        // caller's list after exec has already logged its size.
        taskNeedToInsert.removeIf(t -> needRetainBucketList.contains(t.bucketName));

        for (UrgentTask urgentTask : taskNeedToInsert) {
            BucketMeta bucketMeta = bucketNameMap.get(urgentTask.bucketName);
            LifecycleProgress progress = new LifecycleProgress(urgentTask.bucketName);
            // The recent-run skip check below applies only when no progress row for the bucket is
            // found here; otherwise the urgent row is written regardless.
            boolean exists = metaClient.progressSelect(progress);

            BucketLifecycleConfiguration lifecycleConfiguration = bucketMeta.lifecycle;
            // A bucket without a lifecycle configuration gets no urgent row. It was not among the
            // kept rows either, so the tool leaves it without an urgent entry.
            if (Objects.isNull(lifecycleConfiguration)) {
                log.warn("bucket : " + urgentTask.bucketName + " does not have lifecycle configuration! please check!");
                System.out.println("bucket : " + urgentTask.bucketName + " does not have lifecycle configuration! please check!");
                continue;
            }
            if (!exists) {
                LifecycleProgress lp = getLatestProgress(urgentTask.bucketName);
                if (lp != null) {
                    // The bucket is skipped when the latest handled progress has the same rule
                    // digest and its timestamp is less than LifecycleConfig.scanIntervalTime old.
                    // So a bucket handled 10 minutes ago with unchanged rules is skipped whenever
                    // the interval exceeds 10 minutes.
                    boolean ruleBeenChanged = !StringUtils.equals(lp.ruleMd5, getLifecycleRuleMD5(lifecycleConfiguration));
                    if (!ruleBeenChanged && lp.bucketName != null && lp.bucketName.equals(progress.bucketName)
                            && System.currentTimeMillis() - lp.timestamp < LifecycleConfig.scanIntervalTime) {
                        log.info("Bucket has been progressed recently, skip. progress=" + Bytes.toString(lp.write()));
                        continue;
                    }
                }
            }

            LifecycleProgress newProgress = new LifecycleProgress(urgentTask.bucketName);
            newProgress.bucketName = urgentTask.bucketName;
            newProgress.timestamp = System.currentTimeMillis();
            newProgress.priority = urgentTask.priority;
            // Stores the digest of the bucket's current lifecycle rules on the new row.
            newProgress.setRuleMd5(bucketMeta.lifecycle);

            metaClient.checkAndPutUrgentTask(newProgress);
            log.info("insert urgentTask : " + urgentTask + " success");
        }

        for (LifecycleProgress r : needRetain) {
            metaClient.checkAndPutPriority(r);
            log.info("retain progress : " + r.bucketName + " update priority : " + r.priority);
        }

        metaClient.progressPriorityBatchDelete(needDeleteUrgentFlag);
        log.info("delete urgent priority : " + needDeleteUrgentFlag.stream().map(d -> d.bucketName).collect(Collectors.toList()));

    }

    /**
     * Builds the digest by concatenating each rule's id, prefix, status, expiration days,
     * expiration date and transition as strings, then hashing with Hadoop's MD5Hash. Reordering
     * rules therefore changes the digest.
     */
    private String getLifecycleRuleMD5(BucketLifecycleConfiguration configuration) {
        List<BucketLifecycleConfiguration.Rule> rules = configuration.getRules();
        StringBuilder sb = new StringBuilder();
        for (BucketLifecycleConfiguration.Rule rule : rules) {
            sb.append(rule.getId());
            sb.append(rule.getPrefix());
            sb.append(rule.getStatus());
            sb.append(rule.getExpirationInDays());
            sb.append(rule.getExpirationDate());
            sb.append(rule.getTransition());
        }
        String beforeMd5 = sb.toString();
        return MD5Hash.digest(beforeMd5).toString();
    }

    /**
     * First tries the progress row with status HANDLED and version "Lastest". If none exists, it
     * falls back to the first row from progressList for HANDLED rows of the bucket, limited to
     * one, and returns null when that is empty.
     */
    private LifecycleProgress getLatestProgress(String bucketName) throws Exception {
        LifecycleProgress progress = new LifecycleProgress(bucketName);
        progress.status = "HANDLED";
        progress.version = "Lastest";
        if (metaClient.progressSelect(progress))
            return progress;
        List<LifecycleProgress> progressList = metaClient.progressList("HANDLED", progress.bucketName, 1, true);
        if (CollectionUtils.isNotEmpty(progressList)) {
            return progressList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Requires a non-empty bucketLifecyclePriority array of at most 50 entries. Entries missing
     * bucketName or priority, or with a priority outside 1..100, are skipped with a warning that
     * gives a 1-based index. A non-numeric priority throws from getInt and aborts the whole parse.
     */
    private List<UrgentTask> parseJson(JSONObject json) throws JSONException {
        if (!json.has("bucketLifecyclePriority")) {
            throw new JSONException("JSON file does not have key : bucketLifecyclePriority.");
        }
        JSONArray jsonArray = json.getJSONArray("bucketLifecyclePriority");
        // A value that is not an array already throws from getJSONArray, so this branch catches an
        // empty array.
        if (Objects.isNull(jsonArray) || jsonArray.length() <= 0) {
            throw new JSONException("JSON file invalid! key : bucketLifecyclePriority, value does not a json array!");
        } else {
            if (jsonArray.length() > 50) {
                throw new JSONException("JSON array too long. please use less than 50 bucket.");
            }

            Map<String, UrgentTask> tempMapForDistinct = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject task = jsonArray.getJSONObject(i);
                if (!task.has("bucketName") || !task.has("priority") || task.getInt("priority") > 100 || task.getInt("priority") < 1) {
                    log.warn("JSON file bucketLifecyclePriority has something error, index : " + (i + 1) + ". the data of this index has been skipped! please check.");
                    System.out.println("JSON file bucketLifecyclePriority has something error, index : " + (i + 1) + ". the data of this index has been skipped! please check.");
                    continue;
                }
                String bucketName = task.getString("bucketName");
                int priority = task.getInt("priority");
                // Duplicate bucket names keep the highest priority: {a,3}, {a,7}, {a,5} gives a at
                // 7. The returned order follows the HashMap, and exec re-sorts it.
                UrgentTask urgentTask = tempMapForDistinct.get(bucketName);
                if (Objects.isNull(urgentTask)) {
                    tempMapForDistinct.put(bucketName, new UrgentTask(bucketName, priority));
                } else {
                    if (urgentTask.priority < priority) {
                        urgentTask.priority = priority;
                    }
                }
            }

            return new ArrayList<>(tempMapForDistinct.values());
        }
    }

    /**
     * Rejects a blank path and requires an existing regular file, otherwise throwing
     * FileNotFoundException. Unreadable or invalid JSON becomes an IllegalArgumentException that
     * keeps the cause.
     */
    private JSONObject parseFileAndCheck(String filePath) throws Exception {
        if (StringUtils.isBlank(filePath)) {
            throw new IllegalArgumentException("file can not be blank!!!");
        }

        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            // When urgent tasks already exist, the operator must confirm before the file is read.
            // Answering n exits the process with status 1.
            boolean isProcessingUrgentTask = CollectionUtils.isNotEmpty(existedUrgentTaskList);
            String processingBucket = isProcessingUrgentTask ? existedUrgentTaskList.get(0).bucketName : "";
            // skip(1) drops the executing bucket, so existing [a, b, c] reports a as executing and
            // [b, c] as not yet executed.
            String unprocessedBucket = isProcessingUrgentTask ? existedUrgentTaskList.stream().map(l -> l.bucketName).skip(1).collect(Collectors.toList()).toString() : "";

            if (isProcessingUrgentTask && !confirm(String.format("The currently executing bucket is %s, and the bucket list that has not been executed is" +
                            " [%s].Do you want to continue [Y, N]?",
                    processingBucket,
                    unprocessedBucket
            ))) {
                log.info("LifecycleUrgentTaskTool aborted!");
                System.exit(1);
            }

            try (FileReader reader = new FileReader(file)) {
                return new JSONObject(new JSONTokener(reader));
            } catch (Exception e) {
                log.error("LifecycleUrgentTaskTool.parseFileAndCheck [filePath : " + filePath + "]", e);
                throw new IllegalArgumentException("json file is invalid, please check json file.", e);
            }
        } else {
            throw new FileNotFoundException("file : " + filePath + " is not found!");
        }
    }

    /**
     * Loops until the input is y or n in any case. Closing the Scanner closes System.in, so a
     * second prompt in the same run could not read input, and end of input makes nextLine throw.
     */
    private boolean confirm(String message) {
        System.out.println(message);
        try (Scanner scanner = new Scanner(System.in)) {
            while (true) {
                String line = scanner.nextLine();

                if ("y".equalsIgnoreCase(line)) {
                    return true;
                }

                if ("n".equalsIgnoreCase(line)) {
                    System.out.println("Aborted.");
                    return false;
                }

                System.out.println("Please enter y or n.");
            }
        }
    }

    /**
     * Any exception from exec is logged and printed, and the finally block ends those runs with
     * status 1. The success path exits with 0 inside exec before getting here.
     */
    public static void main(String[] args) {
        try {
            LifecycleUrgentTaskTool tool = new LifecycleUrgentTaskTool();
            tool.exec(args);
        } catch (Exception e) {
            log.error("LifecycleUrgentTaskTool.main [args : " + Arrays.toString(args) + "]", e);
            System.err.println("LifecycleUrgentTaskTool.main [args : " + Arrays.toString(args) + "]. exception : " + e);
        } finally {
            System.exit(1);
        }
    }


    /**
     * One bucket's requested priority. priority is mutable so that parseJson can raise it when the
     * same bucket appears again.
     */
    static class UrgentTask {

        private final String bucketName;
        private int priority;

        public UrgentTask(String bucketName, int priority) {
            this.bucketName = bucketName;
            this.priority = priority;
        }

        @Override
        public String toString() {
            return "UrgentTask{" +
                    "bucketName='" + bucketName + '\'' +
                    ", priority=" + priority +
                    '}';
        }
    }


}
