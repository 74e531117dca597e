/*
 * Runs the bucket scan over buckets with versioning set. For each such bucket it reads every
 * object whose name starts with gw-config/Config_, unpacks it and reports the version found in its
 * gw.conf. Each such object yields one CSV line: the owner columns from getUserInfo, the version
 * and the object name. Objects are listed in pages of 1000 with a marker until the listing says
 * nothing more remains.
 */
package cn.synoza.oos.tools.bucketfilter;

import cn.synoza.common.BaseException;
import cn.synoza.common.Program;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.server.storage.Storage;

import common.tuple.Triple;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 筛选：开启了Versioning的Bucket，并下载Bucket内的gw-config/Config_*对象，获取对象的gw版本信息
 */
public class BucketGWVersioningFilter extends BucketFilter implements Program {
    private static final Log LOG = LogFactory.getLog(BucketGWVersioningFilter.class);
    private static final MetaClient CLIENT = MetaClient.getInstance();

    @Override
    public String usage() {
        return "bin/oos 1200M bucketGWVersioningFilter";
    }

    @Override
    public void exec(String[] args) {
        //设置缓冲池大小为1G
        System.setProperty("bufferPool.maxSize", String.valueOf(1073741824));
        super.exec();
        // Exits once the scan ends, whether or not it failed.
        System.exit(0);
    }

    @Override
    public List<BucketMeta> filter(List<BucketMeta> buckets) {
        // Keeps buckets whose versioning field is non-null, whatever its value.
        return buckets.stream().filter(e -> null != e.versioning).collect(Collectors.toList());
    }

    @Override
    public String getCustomColumnValue(BucketMeta bucket) throws IOException {
        String marker = null;
        String userInfo = getUserInfo(bucket);
        if (userInfo == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int objectNum = 0;
        while (true) {
            // triple.first is the next marker, and triple.second says whether more objects remain.
            Triple<String, Boolean, List<ObjectMeta>> triple = CLIENT.listObjects(bucket.name, "gw-config/Config_", marker, null, 1000);
            // Only the first page is checked for emptiness; a bucket with no config object gives
            // null and no row.
            if (marker == null && triple.third().size() == 0) {
                LOG.info("the bucket '" + bucket.name + "' has no gw-config/Config_* object.");
                return null;
            }

            objectNum = objectNum + triple.third().size();
            LOG.info("bucket '" + bucket.name + "' gw config object num: " + objectNum);
            for (ObjectMeta object : triple.third()) {
                getVersionInfo(object, userInfo, sb);
            }
            // Objects that failed in getVersionInfo add nothing, so the returned text can be
            // empty.
            if (!triple.second()) {
                return sb.toString();
            }
            marker = triple.first();
        }

    }

    /**
     * 解析gw-config中的version信息
     *
     * @param object   gw-config的对象
     * @param userInfo 输出的用户信息
     * @param sb       保存输出信息的字符串
     */
    private void getVersionInfo(ObjectMeta object, String userInfo, StringBuilder sb) {
        try {
            // 重新获取object的元数据
            ObjectMeta objectMeta = new ObjectMeta(object.name, object.bucketName);
            if (!CLIENT.objectSelect(objectMeta)) {
                LOG.warn("object " + objectMeta.bucketName + "/" + objectMeta.name + " in oos-objects but oos-objectMD5");
                return;
            }

            // 从存储获取该对象的内容
            String version = UnzipGwConfig.getVersion(getObject(objectMeta));
            sb.append(userInfo).append(SEPARATOR);
            sb.append(version).append(SEPARATOR);
            sb.append(objectMeta.name);
            sb.append(System.lineSeparator());
        } catch (Exception e) {
            // A failure on one object is logged and the other objects are still processed.
            LOG.warn("object download error: " + object.bucketName + "/"
                    + object.name + " ,ostorId " + object.ostorId + " ,ostorKey " + object.storageId, e);
        }
    }

    @Override
    public String getToolType() {
        return "GatewayUsers";
    }

    @Override
    public String getCustomColumnTittle() {
        return "gatewayVersion,objectName";
    }

    /**
     * 获取对象
     *
     * @param objMeta 对象元数据
     * @return 对应对象数据
     * @throws BaseException 抛出异常
     */
    private InputStream getObject(ObjectMeta objMeta)
            throws BaseException {
        // The stored storageId holds both an id and a version, which Storage splits; the whole
        // object is read from offset 0 for size bytes.
        String storageId = Storage.getStorageId(objMeta.storageId);
        String version = Storage.getVersion(objMeta.storageId);
        Storage storage = new Storage(null, objMeta.ostorId);
        InputStream content = storage.read(storageId, version, 0L, objMeta.size, objMeta.name, objMeta.ostorPageSize,
                objMeta.storageClass);
        return content;
    }

    public static void main(String[] args) {
        try {
            BucketGWVersioningFilter bf = new BucketGWVersioningFilter();
            bf.exec(args);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
