/*
 * Decides whether a bucket, or an object in it, can be read anonymously, from the bucket's
 * permission value and the statements of its JSON policy. It also builds public object URLs,
 * checks whether an owner is frozen, and records scan events for buckets. processBucketLog takes
 * successful PUT and POST object log records and checks that the object is publicly readable. It
 * then turns the object into a URL and passes it to one shared, lazily created
 * PublicObjectUrlWriter, which only queues it. insertEvent for an owner lists the owner's buckets
 * and records an event for each one that passes the bucket-level public-read check.
 */
package cn.synoza.oos.server.inventory;

import cn.synoza.common.Consts;
import cn.synoza.common.region.DataRegions;
import cn.synoza.oos.common.OOSPermissions;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.PublicObjectEvent;
import cn.synoza.oos.server.OpBucket;
import cn.synoza.oos.server.conf.GlobalOosConfig;
import cn.synoza.oos.server.log.BucketLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicObjectScanUtils {

    private static final Log log = LogFactory.getLog(PublicObjectScanUtils.class);
    private static final MetaClient metaClient = MetaClient.getGlobalClient();

    /**
     * Volatile so that the double-checked locking in getNewObjectsURLWriter never hands another
     * thread a reference to a writer that is not fully built.
     */
    private volatile static PublicObjectUrlWriter newObjectsURLWriter = null;

    /*
     * 判断bucket是否允许公有读
     */
    public static boolean supportPublicGet(BucketMeta bucket) throws JSONException {
        // A zero permission allows public read only through an anonymous Allow statement in the
        // policy; any other value counts as readable without looking at the policy, so Deny
        // statements are ignored at this level.
        if (bucket.permission == 0) {
            if (StringUtils.isEmpty(bucket.policy))
                return false;
            // Passing a null object name makes explicitPolicy skip the resource check, so an
            // anonymous Allow on GetObject for any resource is enough.
            return explicitPolicy(bucket, null, OOSPermissions.GetObject.toString(), "Allow");
        } else {
            return true;
        }
    }

    /**
     * 判断对象是否被允许公有读
     */
    public static boolean supportPublicGet(BucketMeta bucket, String objectName) throws JSONException {
        if (bucket.permission == 0) {
            if (StringUtils.isEmpty(bucket.policy))
                return false;

            return explicitPolicy(bucket, objectName, OOSPermissions.GetObject.toString(), "Allow");
        } else {
            // For a non-zero permission the object stays readable unless an anonymous Deny
            // statement on GetObject matches it.
            if (StringUtils.isEmpty(bucket.policy))
                return true;
            //判断是否存在显式的禁止公读policy
            return !explicitPolicy(bucket, objectName, OOSPermissions.GetObject.toString(), "Deny");
        }
    }

    /**
     * 判断statement的Condition中是否有IpAddress条件
     */
    private static boolean hasIpCondition(JSONObject statement) throws JSONException {
        // A statement with no Condition block, or with no IpAddress entry inside it, has no IP
        // condition; if Condition is not a JSON object, getJSONObject throws JSONException to the
        // caller.
        if (!statement.has("Condition")) return false;
        JSONObject condition = statement.getJSONObject("Condition");
        if (!condition.has("IpAddress")) return false;
        JSONObject address = condition.getJSONObject("IpAddress");
        if (address.has("synoza:SourceIp") || address.has("aws:SourceIp"))
            return true;
        return false;
    }

    /**
     * 查看是否匹配显式的policy
     */
    public static boolean explicitPolicy(BucketMeta bucket, String objectName, String action, String expectEffect)
            throws JSONException {
        // The policy must be a JSON object with a Statement array, and every element must be an
        // object with an Effect string; otherwise JSONException or ClassCastException reaches the
        // caller.
        JSONObject policyJson = new JSONObject(bucket.policy);
        JSONArray statements = policyJson.getJSONArray("Statement");
        for (int i = 0; i < statements.length(); ++i) {
            JSONObject statement = (JSONObject) statements.get(i);
            String effect = statement.getString("Effect");
            // 携带sourceIp条件的规则不视为匿名访问规则
            if (expectEffect.equals(effect)
                    && OpBucket.checkAction(statement, action)
                    && OpBucket.checkPrincipal(statement, null)
                    && (objectName == null || OpBucket.checkResource(statement, bucket, objectName))
                    && !hasIpCondition(statement)) {
                // The first statement that matches on all five checks ends the scan; Effect is
                // compared case-sensitively.
                return true;
            }
        }
        return false;
    }

    /**
     * 把bucketName + objectName变成url
     *
     * @param bucketName       bucket名
     * @param objectName       对象名
     * @param objectDataRegion 数据region
     */
    public static String generateObjectUrl(String bucketName, String objectName, String objectDataRegion) {
        String host = GlobalOosConfig.getOosCnHost();
        // The configured default host is used unless a lookup for the given region returns region
        // info.
        if (DataRegions.getRegionDataInfo(objectDataRegion) != null) {
            host = DataRegions.getRegionDataInfo(objectDataRegion).getHost();
        }

        // URLEncoder turns spaces into "+", and the replace turns those into "%20"; a literal "+"
        // in the name is already encoded as "%2B". For example, "a b/c" becomes "a%20b%2Fc",
        // because the slash is encoded as well.
        try {
            //通过URLEncoder.encode把对象名中的特殊符号转化为URL编码的形式
            return "https://" + host + "/" + bucketName + "/"
                    + URLEncoder.encode(objectName, Consts.STR_UTF8).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Rethrown unchecked, so callers need not declare the checked exception.
            throw new RuntimeException(e);
        }

    }

    /**
     * 判断用户是否被冻结，用户不存在时也视为冻结
     */
    public static boolean isFrozen(long ownerId) throws Exception {
        OwnerMeta ownerMeta = new OwnerMeta(ownerId);
        // An owner that this uncached lookup by id cannot find is treated as frozen.
        boolean fetched = metaClient.ownerSelectByIdNoCaching(ownerMeta);
        if (!fetched) {
            log.info("owner ownerId : " + ownerId + " is not exist.");
            return true;
        }
        // The freezes on the OOS side are kept only in the owner's JSON row, which is read by name.
        metaClient.ownerSelect(ownerMeta);
        return ownerMeta.isFrozen();
    }

    /**
     * 插入bucket的公有读对象扫描事件
     */
    public static void insertEvent(BucketMeta bucket) {
        // The event holds the bucket id and its metaLocation; an insert failure is only logged, so
        // the caller cannot tell whether it succeeded.
        PublicObjectEvent event = new PublicObjectEvent(bucket.getId(), bucket.metaLocation);
        try {
            metaClient.publicObjectEventInsert(event);
        } catch (IOException e) {
            log.error("insert bucket public object event error.", e);
        }
    }

    /**
     * 为用户下所有允许公有读的bucket插入扫描事件
     */
    public static void insertEvent(long ownerId) {
        try {
            // Only the bucket-level check is used here, and an IO or JSON failure on any bucket
            // stops the loop for all remaining buckets.
            List<BucketMeta> buckets = metaClient.bucketList(ownerId);
            for (BucketMeta bucket : buckets) {
                if (PublicObjectScanUtils.supportPublicGet(bucket)) {
                    PublicObjectScanUtils.insertEvent(bucket);
                }
            }
        } catch (IOException | JSONException e) {
            log.error("insert owner public object event error.", e);
        }
    }

    public static PublicObjectUrlWriter getNewObjectsURLWriter() {
        if (newObjectsURLWriter == null) {
            synchronized (PublicObjectScanUtils.class) {
                if (newObjectsURLWriter == null) {
                    // The constructor starts background threads, so the double check keeps this to
                    // one writer per loaded class.
                    newObjectsURLWriter = new PublicObjectUrlWriter(PublicObjectUrlWriter.FileType.newObjectsURL);
                    log.info("newObjectsURLWriter initialized successfully.");
                }
            }
        }

        return newObjectsURLWriter;
    }

    /**
     * Every exception is logged and swallowed, so bucket-log processing never fails because of
     * this scan.
     */
    public static void processBucketLog(BucketMeta bucket, BucketLog bucketLog) {
        try {
            // 新增对象扫描开关，关闭时不处理
            if (!PublicObjectScanConfig.isEnableNewObjectScan()) return;

            // 仅处理PUT/POST操作日志记录
            if (!bucketLog.operation.equals("REST.PUT.OBJECT") && !bucketLog.operation.equals("REST.POST.OBJECT")) return;

            // 仅处理状态码为2xx的操作日志记录
            if (bucketLog.status < 200 || bucketLog.status >= 300) return;

            if (PublicObjectScanUtils.supportPublicGet(bucket, bucketLog.objectName)) {

                String dataRegion = bucketLog.dataRegion;
                if (dataRegion != null) {
                    // Keeps the text after the first "-object:" separator, so "x-object:r1"
                    // becomes "r1"; a value without the separator is used unchanged.
                    String[] splits = dataRegion.split("-object:");
                    if (splits.length > 1) {
                        dataRegion = splits[1];
                    }
                }

                String url = PublicObjectScanUtils.generateObjectUrl(bucketLog.bucketName, bucketLog.objectName,
                        dataRegion);
                // Only enqueues the URL; it is dropped with a log line if the queue is full.
                PublicObjectScanUtils.getNewObjectsURLWriter().asyncWrite(url);
            }
        } catch (Exception e) {
            log.error("process bucket log error.", e);
        }
    }

}
