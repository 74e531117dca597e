/*
 * Finds objects whose replica mode counts as low redundancy, and the owners who hold them, by
 * reading metadata through MetaClient and HBase. exec loads a properties file and then picks one
 * of three scopes: every numeric owner id in the oos-owner table, the owners listed by email, or a
 * single bucket that can start at a marker. For each owner, buckets are listed 1000 objects at a
 * time. Each low-redundancy object is appended as a JSON line to an object file, and each owner
 * that qualifies gets one JSON line with its counts in a user file. The run-wide and per-owner
 * counters are shared fields, and the multi-owner scopes zero the per-owner ones before each
 * owner.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.BaseException;
import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;

import common.tuple.Triple;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描低冗余度的对象，或者低冗余度用户（至少有1个低冗余度对象）
 *
 */
public class ScanLowRedundancyObjects implements Program {

    private static final Log log;

    static {
        // The property is set before the logger is obtained on the next line, so it is already in
        // place when logging starts for this class.
        System.setProperty("log4j.log.app", "scanLowRedundancyObjects");
        log = LogFactory.getLog(ScanLowRedundancyObjects.class);
    }

    private static final MetaClient META_CLIENT = MetaClient.getInstance();

    private final Config config = new Config();
    /**
     * The timestamp is taken once per instance, so every object and user file written in one run
     * shares the same yyyyMMddHHmmss suffix.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
    private final String timeStr = time.format(new Date());

    /**
     * Formats each object's lastModified milliseconds for the JSON output.
     */
    private final SimpleDateFormat lastModify = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Every output file name starts with the local pool name and a dash.
     */
    private static final String POOL_NAME = BssAdapterConfig.localPool.name + "-";

    /**
     * Both writers are opened on their first write, so a scope with no results creates no file;
     * exec closes whichever were opened.
     */
    private FileWriter objectWriter;
    private FileWriter userWriter;

    private HConnection conn;

    /**
     * Run-wide count of listed objects, summed over all owners and buckets.
     */
    private long scanNum = 0;

    private long lowRedundancyNum = 0;

    /**
     * Per-owner counters: the scan count and size feed getOwnerResult, and the low count is
     * checked against config.maxResultNum.
     */
    private long scanNumOneOwner = 0;

    private long lowRedundancyNumOneOwner = 0;

    private long scanObjectsSizeOneOwner = 0;

    /**
     * Sizes are added once each object's full metadata is loaded, for every listed object whether
     * low or not.
     */
    private long scanObjectsSize = 0;

    private long lowRedundancyObjectsSize = 0;

    public static void main(String[] args) {
        new ScanLowRedundancyObjects().exec(args);
    }

    @Override
    public String usage() {
        return "bin/oos 100M scanLowRedundancyObjects [-config xxx]";
    }

    @Override
    public void exec(String[] args) {
        try {
            // In the shown code only selectAllOwner uses this connection; bucket and object
            // lookups go through META_CLIENT.
            conn = HConnectionManager.createConnection(OosHHZConfig.getConfig());
            // [1] 解析命令行
            GetOpt opt = new GetOpt("[config]:", args);
            // The config path defaults to config.txt in the working directory, and a missing file
            // raises IllegalArgumentException from Config.parse.
            config.init(opt.getOpt("config", "config.txt"));
            // No bucket and no email scans every owner, and a bucket without emails scans that one
            // bucket; once emails are set they take precedence and any bucket setting is ignored.
            if (StringUtils.isBlank(config.bucket)
                    && config.email == null) {
                scanAll();
            } else if (StringUtils.isNotBlank(config.bucket)
                    && config.email == null) {
                scanByBucket();
            } else {
                scanByEmail();
            }
        } catch (IllegalArgumentException ie) {
            // Argument errors propagate after the finally block runs, so they skip the System.exit
            // below; any other failure is only logged and the process still exits with 0.
            throw ie;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    log.warn(e.getMessage(), e);
                }
            }
            if (objectWriter != null) {
                try {
                    objectWriter.close();
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
            if (userWriter != null) {
                try {
                    userWriter.close();
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }

            // The summary is logged even after a failure, showing the totals reached so far.
            log.info("task finish : scan num : " + scanNum + ". low redundancy num "
                    + lowRedundancyNum + " ,objects size: " + scanObjectsSize + " ,low redundancy objects size: "
                    + lowRedundancyObjectsSize);
        }
        System.exit(0);
    }

    private void scanAll() throws Exception {
        // All owner ids are loaded before scanning starts. A missing owner or an owner with no
        // buckets is only logged, and the loop carries on with that owner.
        List<Long> ownerIds = selectAllOwner();
        for (Long ownerId : ownerIds) {
            scanNumOneOwner = 0;
            scanObjectsSizeOneOwner = 0;
            lowRedundancyNumOneOwner = 0;
            OwnerMeta owner = new OwnerMeta(ownerId.longValue());
            if (!META_CLIENT.ownerSelectById(owner)) {
                log.info("Owner '" + owner.getId() + "',is not exist.");
            }

            List<BucketMeta> bucketList = META_CLIENT.bucketList(ownerId);
            if (bucketList.isEmpty()) {
                log.info("owner: '" + ownerId + "' does not have bucket.");
            }

            // The marker is null here, so each bucket is listed from its start.
            scanAndWrite(bucketList, owner, null);
        }
    }

    /**
     * Each email becomes an owner lookup, and bucketList uses whatever id that lookup left in the
     * owner object.
     */
    private void scanByEmail() throws Exception {
        List<String> emails = config.email;
        for (String email : emails) {
            scanNumOneOwner = 0;

            scanObjectsSizeOneOwner = 0;
            lowRedundancyNumOneOwner = 0;
            OwnerMeta owner = new OwnerMeta(email);

            if (!META_CLIENT.ownerSelectById(owner)) {
                log.warn("owner='" + owner.getId() + "' is not exist.");
            }

            List<BucketMeta> bucketList = META_CLIENT.bucketList(owner.getId());
            if (bucketList.isEmpty()) {
                log.warn("owner '" + email + "' does not have bucket.");
            }

            scanAndWrite(bucketList, owner, null);
        }
    }

    /**
     * Only this scope uses config.marker to resume the listing from that key. A missing bucket or
     * owner stops the run with IllegalArgumentException, which exec rethrows.
     */
    private void scanByBucket() throws Exception {
        String bucketName = config.bucket;
        String marker = config.marker;

        BucketMeta bucketMeta = new BucketMeta(bucketName);
        if (!META_CLIENT.bucketSelect(bucketMeta)) {
            throw new IllegalArgumentException("bucket '" + bucketName + "' not exist.");
        }

        OwnerMeta owner = new OwnerMeta(bucketMeta.ownerId);
        if (!META_CLIENT.ownerSelectById(owner)) {
            log.warn("owner is not exist , bucket break; bucket: " + bucketMeta.name
                    + " ownerId: " + bucketMeta.ownerId);
            throw new IllegalArgumentException("owner '" + bucketMeta.ownerId + "' is not exist.");
        }

        List<BucketMeta> bucketList = new ArrayList<>();
        bucketList.add(bucketMeta);
        scanAndWrite(bucketList, owner, marker);
    }

    /**
     * Reads every row key of oos-owner with only the sk:email column requested, so HBase returns
     * only rows that hold that column. Keys that parse as a decimal long are kept: "123" becomes
     * 123, and a non-numeric key is logged and skipped.
     */
    private List<Long> selectAllOwner() throws IOException {
        List<Long> rowKeys = new ArrayList<>();
        HTableInterface table = conn.getTable(TableName.valueOf("oos-owner"));
        Scan scan = new Scan();
        scan.addColumn(Bytes.toBytes("sk"), Bytes.toBytes("email"));
        ResultScanner resultScanner = table.getScanner(scan);
        for (Result result : resultScanner) {
            byte[] rowKey = result.getRow();
            try {
                rowKeys.add(Long.valueOf(Bytes.toString(rowKey)));
            } catch (NumberFormatException e) {
                log.info("owner id cannot format, ownerId :" + Bytes.toString(rowKey));
            }
        }
        try {
            resultScanner.close();
            table.close();
        } catch (IOException e) {
            log.warn("close hbase http connection failed.", e);
        }
        return rowKeys;
    }

    /**
     * Buckets are scanned in order until one makes isLowRedundancyUser return true. The owner line
     * is then written once and the owner's remaining buckets are not scanned. If no bucket
     * qualifies, nothing is written for the owner.
     */
    private void scanAndWrite(List<BucketMeta> bucketList, OwnerMeta owner,
                              String marker) throws BaseException, IOException {
        for (BucketMeta bucket : bucketList) {
            if (isLowRedundancyUser(bucket, owner, marker)) {
                writeToUserFile(getOwnerResult(owner));
                return;
            }
        }
    }

    /**
     * Each listObjects call fetches up to 1000 entries, and the code treats the triple as next
     * marker, more-pages flag and page of objects. It returns true as soon as the owner's low
     * count reaches maxResultNum, checking after every object, or at the last page if the owner
     * has any low object. With the default cap of 10, the tenth low object ends the bucket scan at
     * once, even in the middle of a page.
     */
    private boolean isLowRedundancyUser(BucketMeta bucket, OwnerMeta owner,
                                        String marker) throws BaseException, IOException {
        while (true) {
            Triple<String, Boolean, List<ObjectMeta>> triple = META_CLIENT
                    .listObjects(bucket.name, null, marker, null, 1000);
            scanNum += triple.third().size();
            scanNumOneOwner += triple.third().size();
            for (ObjectMeta object : triple.third()) {
                if (isLowRedundancyObject(object)) {
                    lowRedundancyObjectsSize += object.size;
                    lowRedundancyNum++;
                    lowRedundancyNumOneOwner++;
                    writeToObjectFile(getObjectResult(object, owner));
                }
                // The count is per owner, so low objects found in the owner's earlier buckets
                // count toward the cap.
                if (lowRedundancyNumOneOwner >= config.maxResultNum) {
                    log.info("Scan bucket " + bucket.name + " ,email : " + owner.email
                            + " ,Current low redundancy object num: " + lowRedundancyNumOneOwner
                            + " ,low redundancy object size " + lowRedundancyObjectsSize);
                    return true;
                }
            }
            // Any value other than Boolean.TRUE, including null, is taken as the last page.
            if (!Boolean.TRUE.equals(triple.second())) {
                return lowRedundancyNumOneOwner > 0;
            }
            // Only the local copy of marker moves forward; the caller's value is unchanged.
            marker = triple.first();

            log.info("Scan all objects, Current scan num: " + scanNum + " ,low redundancy object num: "
                    + lowRedundancyNum + " ,objects size: " + scanObjectsSize + " ,low redundancy objects size: "
                    + lowRedundancyObjectsSize + " ,next marker: " + marker);
        }
    }

    /**
     * The listed entry is read again by bucket and name to get its storage fields. If that lookup
     * fails, the failure is logged and the checks still run on the partly filled object. A
     * non-blank storageId, or an ostorId without a storageId, means the object's own storage class
     * is judged; otherwise its upload parts are.
     */
    private boolean isLowRedundancyObject(ObjectMeta objectMeta) throws IOException, BaseException {
        // 根据bucketName和objectName拼接的key，去oos-object表中获取object
        ObjectMeta object = new ObjectMeta(objectMeta.name, objectMeta.bucketName);
        if (!META_CLIENT.objectSelect(object)) {
            log.warn("object exist metas but not md5 " + object.bucketName + "/" + object.name);
        }
        if (object.storageId != null && object.storageId.trim().length() > 0 || isMultipartOldVersion(object)) {
            return isLowRedundancyNormalObject(object);
        } else {
            boolean lowRedundancy = isLowRedundancyMultiPartObject(object);
            // The parts' sum is the object's size; the listed object carries it to the CSV line.
            objectMeta.size = object.size;
            return lowRedundancy;
        }
    }

    /**
     * Adds the size to both totals, then judges the object by the replica mode in storageClass.
     */
    private boolean isLowRedundancyNormalObject(ObjectMeta object) {
        scanObjectsSize += object.size;
        scanObjectsSizeOneOwner += object.size;
        return isLowRedundancy(object.storageClass);
    }

    /**
     * Finds the upload id through the initial-upload record, then loads every part with no limit.
     * A missing initial record returns false without adding the size to any total.
     */
    private boolean isLowRedundancyMultiPartObject(ObjectMeta object) throws IOException, BaseException {
        // get relative part uploads
        // 根据bucketName和objectName拼接的key，去oos-uploadInitial表中获取所有initialUploadMeta
        InitialUploadMeta initialUpload = new InitialUploadMeta(object.bucketName, object.name, null);
        if (!META_CLIENT.initialSelectByObjectId(initialUpload)) {
            log.warn("multipart object but not have initial upload meta: " + object.bucketName
                    + "/" + object.name);
            return false;
        }
        // 通过uploadId, 通过oos-upload表获取所有uploadMeta
        UploadMeta upload = new UploadMeta(initialUpload.uploadId, 0);
        List<UploadMeta> uploads = META_CLIENT.uploadListAllParts(upload, -1, Integer.MAX_VALUE);

        // 统计所有uploadMeta的size就是等于对象的size，统计所有uploadMeta就等于统计所有对象的size
        if (object.size == 0) {
            // Parts are summed only when the stored size is 0: parts of 5, 5 and 2 bytes give 12.
            for (UploadMeta uploadMeta : uploads) {
                object.size += uploadMeta.size;
            }
        }
        scanObjectsSize += object.size;
        scanObjectsSizeOneOwner += object.size;
        // 只要有一段是低冗余度，该对象即为低冗余度对象
        for (UploadMeta uploadMeta : uploads) {
            // One low part is enough: with three parts where only the second is low, the loop
            // returns true at the second.
            if (isLowRedundancy(uploadMeta.replicaMode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An object is treated as an old-style multipart one when storageId is null or empty and
     * ostorId is non-empty; a non-empty storageId returns false.
     */
    private boolean isMultipartOldVersion(ObjectMeta object) {
        if (object.storageId != null && object.storageId.length() != 0) {
            return false;
        }

        return object.ostorId != null && object.ostorId.length() != 0;
    }

    /**
     * Low means either ec_m is 0 and ec_n is below 3, or ec_m is 1 or 2. So ec_m 0 with ec_n 2 is
     * low, ec_m 0 with ec_n 3 is not, ec_m 2 is low for any ec_n, and ec_m 3 is not.
     */
    private boolean isLowRedundancy(ReplicaMode mode) {
        return (mode.ec_m == 0 && mode.ec_n < 3) || (mode.ec_m > 0 && mode.ec_m < 3);
    }

    /**
     * isMultipart is true when storageId is blank, and replicaMode is left out when storageClass
     * is null. On a JSONException the error is logged and the fields added so far are still
     * returned.
     */
    private String getObjectResult(ObjectMeta object, OwnerMeta owner) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", owner.email);
            json.put("bucketName", object.bucketName);
            json.put("objectName", object.name);
            json.put("isMultipart", StringUtils.isBlank(object.storageId));
            json.put("size", object.size);
            if (null != object.storageClass) {
                json.put("replicaMode", object.storageClass.toString());
            }
            json.put("storageClass", object.storageClassString);
            json.put("ostorId", object.ostorId);
            json.put("lastModified", lastModify.format(new Date(object.lastModified)));
        } catch (JSONException e) {
            log.error("parse json error " + object.bucketName + "/" + object.name, e);
        }
        return json.toString();
    }

    /**
     * scanNum and totalSize cover only the objects listed before the scan stopped for this owner,
     * which may be fewer than the whole account.
     */
    private String getOwnerResult(OwnerMeta owner) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", owner.email);
            json.put("newEmail", owner.newEmail);
            json.put("displayName", owner.displayName);
            json.put("companyName", owner.companyName);
            json.put("companyAddress", owner.companyAddress);
            json.put("mobilePhone", owner.mobilePhone);
            json.put("phone", owner.phone);
            json.put("scanNum", scanNumOneOwner);
            json.put("totalSize", scanObjectsSizeOneOwner);
        } catch (JSONException e) {
            log.error("parse json error " + owner.getName() + "/" + owner.getId(), e);
        }
        return json.toString();
    }

    /**
     * Rolls over to a new file every 500000 low objects. lowRedundancyNum is already incremented
     * when this runs, so records 1 to 499999 go to the base file, record 500000 opens the file
     * suffixed (1), record 1000000 opens (2), and so on. Each line is flushed at once so results
     * written so far stay on disk.
     */
    private void writeToObjectFile(String str) throws IOException {
        long pageNum = 500000;
        if (objectWriter == null) {
            objectWriter = new FileWriter(POOL_NAME + "LowRedundancyObjects-" + timeStr + ".csv");
        } else {
            if (lowRedundancyNum > 0 && lowRedundancyNum % pageNum == 0) {
                objectWriter.close();
                objectWriter = new FileWriter(POOL_NAME + "LowRedundancyObjects-" + timeStr + "("
                        + (lowRedundancyNum / pageNum) + ").csv");
            }
        }
        objectWriter.write(str + System.lineSeparator());
        objectWriter.flush();
    }

    /**
     * One user file with no rollover, holding one line per qualifying owner, each flushed at once.
     */
    private void writeToUserFile(String str) throws IOException {
        if (userWriter == null) {
            userWriter = new FileWriter(POOL_NAME + "LowRedundancyUsers-" + timeStr + ".csv");
        }
        userWriter.write(str + System.lineSeparator());
        userWriter.flush();
    }

    /**
     * Properties keys map onto the non-final fields by exact name: email, bucket, marker and
     * maxResultNum.
     */
    static class Config extends Properties {
        private static final long serialVersionUID = -1L;

        private List<String> email;
        private String bucket;
        private String marker;
        /**
         * Cap on low objects reported per owner; init turns 0 or a negative value into
         * Long.MAX_VALUE, which means no cap.
         */
        private long maxResultNum = 10L;

        private void init(String path) throws IOException, IllegalAccessException {
            parse(path);
            if (maxResultNum <= 0) {
                maxResultNum = Long.MAX_VALUE;
            }
        }

        /**
         * Loads the file as properties, then sets each matching field: List fields get the
         * comma-split values, long fields a parsed number, and the rest the raw string. For
         * example, maxResultNum=50 sets 50 and email=a, b gives [a, b]. A non-numeric long value
         * throws NumberFormatException.
         */
        private void parse(String path) throws IOException, IllegalAccessException {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                    load(bufferedReader);
                    // getDeclaredFields returns only the fields declared in this class, not those
                    // inherited from Properties.
                    Field[] fields = this.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        field.setAccessible(true);
                        // Skipping final fields leaves serialVersionUID alone. Absent keys keep
                        // their defaults, so email stays null unless set, which is what exec's
                        // scope choice tests.
                        if (Modifier.isFinal(field.getModifiers())
                                || !this.containsKey(field.getName())) {
                            continue;
                        }
                        String v = String.valueOf(this.get(field.getName()));
                        if (field.getType().isAssignableFrom(List.class)) {
                            // Values are split on commas and each is stripped of surrounding
                            // whitespace. Arrays.asList returns a fixed-size list.
                            List<String> temp = Arrays.asList(StringUtils.stripAll(v.split(",")));
                            field.set(this, temp);
                        } else if ("long".equals(field.getType().getTypeName())) {
                            field.set(this, Long.parseLong(v));
                        } else {
                            field.set(this, v);
                        }
                    }
                    log.info("The data of " + path + " has been init.");
                }
            } else {
                throw new IllegalArgumentException(path + " is not exist or is not a file.");
            }
        }
    }

}
