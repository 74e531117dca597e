/*
 * Resolves a bucket's access-log target bucket through the global MetaClient. When the stored
 * target id no longer selects a bucket, it clears the target id and prefix on the source bucket
 * and saves that change.
 */
package cn.synoza.oos.server.util;

import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;

import java.io.IOException;

/**
 *  日志工具类
 */
public class LoggingUtils {
    private static final MetaClient client = MetaClient.getGlobalClient();

    /**
     * 获取log targetBucket
     * @param dbBucket
     * @return
     * @throws IOException
     */
    public static BucketMeta getTargetBucket(BucketMeta dbBucket) throws IOException {
        // Zero marks a bucket with no log target.
        if (dbBucket.logTargetBucket == 0) {
            return null;
        }
        BucketMeta targetBucket = new BucketMeta(dbBucket.logTargetBucket);
        boolean isExisted = client.bucketSelect(targetBucket);
        if (!isExisted) {
            // The reset is saved, so later lookups return null at the zero check without another
            // select.
            dbBucket.logTargetBucket = 0;
            dbBucket.logTargetPrefix = "";
            client.bucketUpdate(dbBucket);
            return null;
        }
        return targetBucket;
    }
}
