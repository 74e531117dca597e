/*
 * Shared fixtures of the scan tests, which run against a local HBase, ZooKeeper and S3 server.
 * Before the class runs, the tables are created, the S3 server's key pair is loaded and an S3
 * client is built. The helpers insert owners, buckets and objects through the global `MetaClient`,
 * write JSON settings nodes, and launch bin/oos in each test's temporary folder. Every name gets
 * the `run` suffix, so repeated runs against the same stores do not collide.
 */
package cn.synoza.oos.server.inventory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import cn.synoza.common.Consts;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.conf.RegionHHZConfig;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.oos.hbase.HBaseAkSk;
import cn.synoza.oos.hbase.HBaseBucket;
import cn.synoza.oos.hbase.HBaseBucketInventory;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseOwner;
import cn.synoza.oos.hbase.HBasePublicObjectEvent;
import cn.synoza.oos.hbase.HBaseUserToTag;
import cn.synoza.oos.hbase.HBaseVSNTag;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UserToTagMeta;
import cn.synoza.oos.metadata.VSNTagMeta;

/**
 * Shared setup of the inventory and public object scan tests: the local HBase's tables, an owner
 * whose built-in key is the local S3 server's key pair, buckets and objects, the settings node in
 * ZooKeeper, and bin/oos.
 */
public abstract class ScanTestSupport {
    /**
     * A base-36 suffix taken from the JVM's nanosecond clock when the class loads. It is the same
     * for every test in one JVM and differs between runs.
     */
    static final String run = Long.toString(System.nanoTime(), 36);
    static MetaClient client;
    static AmazonS3 s3;
    static Properties s3proxy = new Properties();

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void createTables() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            HBaseOwner.createTable(admin);
            HBaseAkSk.createTable(admin);
            HBaseBucket.createTable(admin);
            HBaseObject.createTable(admin);
            HBaseUserToTag.createTable(admin);
            HBaseVSNTag.createTable(admin);
            HBaseBucketInventory.createTable(admin);
            HBasePublicObjectEvent.createTable(admin);
        }
        client = MetaClient.getGlobalClient();
        // The S3 server's identity, credential and endpoint are read from conf/s3proxy.properties
        // under the OOS home folder.
        try (InputStream in = new FileInputStream(new File(Consts.SYSTEM_ENV_OOS_HOME, "conf/s3proxy.properties"))) {
            s3proxy.load(in);
        }
        // Path-style access keeps the bucket in the URL path instead of the host name. The region
        // only sets the signing region for the endpoint.
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        s3proxy.getProperty("s3proxy.identity"), s3proxy.getProperty("s3proxy.credential"))))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        s3proxy.getProperty("s3proxy.endpoint"), "us-east-1")).build();
    }

    /**
     * An owner with no keys of its own whose built-in key is the local S3 server's pair, with the
     * local region as its meta and data region.
     */
    static OwnerMeta owner(String name) throws Exception {
        // The run suffix makes the owner name unique to this run.
        OwnerMeta owner = new OwnerMeta(name + "-" + run);
        owner.proxyBuiltInAccessKey = s3proxy.getProperty("s3proxy.identity");
        client.ownerInsertForTest(owner);
        AkSkMeta key = new AkSkMeta(owner.proxyBuiltInAccessKey, owner.getId());
        key.setSecretKey(s3proxy.getProperty("s3proxy.credential"));
        // The key is marked as built-in, so it belongs to the owner without being one of its own
        // keys.
        key.builtIn = 1;
        client.akskInsert(key);
        // For each tag type, a tag "tag-" plus the run suffix covering the "local" region is
        // inserted, and the owner is mapped to it. The same tag name is inserted once per type.
        for (VSNTagMeta.VSNTagType type : VSNTagMeta.VSNTagType.values()) {
            client.vsnTagInsert(new VSNTagMeta("tag-" + run, Arrays.asList("local"), type));
            client.userToTagInsert(new UserToTagMeta(owner.getId(), Arrays.asList("tag-" + run), type));
        }
        return owner;
    }

    static BucketMeta bucket(String name, OwnerMeta owner) throws IOException {
        BucketMeta bucket = new BucketMeta(name + "-" + run, owner.getId());
        // The bucket's metadata is placed in the "local" region, which is the region the scan
        // settings name in "metaRegions".
        bucket.metaLocation = "local";
        client.bucketInsert(bucket);
        return bucket;
    }

    /** An object of size bytes; without a storage id it is a multipart one. */
    static ObjectMeta object(BucketMeta bucket, String name, long size, String storageId) throws IOException {
        ObjectMeta object = new ObjectMeta(name, bucket.name, "local");
        object.size = size;
        // The etag is derived from the size; for example, 5 bytes gives "etag-5".
        object.etag = "etag-" + size;
        object.storageId = storageId;
        object.dataRegion = "local";
        object.timestamp = System.currentTimeMillis();
        client.objectInsert(object);
        return object;
    }

    /** Writes a settings node in ZooKeeper. */
    static void settings(String path, String json) throws Exception {
        // A new `DSyncService` is opened for each write, using the region's quorum and session
        // timeout.
        new DSyncService(RegionHHZConfig.getQuorumServers(), RegionHHZConfig.getSessionTimeout())
                .getDValue(path, false).set(json.getBytes(Consts.CS_UTF8));
    }

    /** bin/oos 1000m command, in the test's folder, its output going to out. */
    Process start(String command, File out) throws IOException {
        // The child's working folder is the test's temporary folder, so any files it writes there
        // are removed with it. Its stderr is merged into `out`, which the tests use as their
        // failure message.
        return new ProcessBuilder(new File(Consts.SYSTEM_ENV_OOS_HOME, "bin/oos").getPath(), "1000m", command)
                .directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
    }
}
