package cn.synoza.oos.metadata;

import java.util.Date;

/**
 * A website host of a bucket (stored by HBaseBucketWebsite, keyed by host).
 */
public class BucketWebsiteMeta {
    public String bucket;
    public String host;
    public String protocol;
    public String tag;
    public Date createTime;

    public BucketWebsiteMeta() {
    }
}
