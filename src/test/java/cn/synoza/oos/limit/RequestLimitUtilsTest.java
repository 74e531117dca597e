/*
 * Loads request limits for a fresh owner into the region's ZooKeeper limit node, then drives
 * RequestLimitUtils against them. The owner and a bucket linked to it are stored in HBase first,
 * so that limits can also be resolved from the bucket name. Setup waits until RequestLimitManager
 * has picked up the bandwidth limit. Each check that passes holds a count until release is called,
 * so the tests release after every passing check and in finally blocks. The node is reset to an
 * empty object after the class.
 */
package cn.synoza.oos.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.conf.RegionHHZConfig;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.limit.RequestLimitManager;
import cn.synoza.oos.hbase.HBaseBucket;
import cn.synoza.oos.hbase.HBaseOwner;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.server.conf.RequestLimitConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Request limits from the region's ZooKeeper node: an owner's limits on GET threads, PUTs a second
 * and GET bandwidth, over the defaults, for an owner and its bucket of this run.
 */
public class RequestLimitUtilsTest {
    /**
     * The owner id comes from nanoTime, and the bucket name is that id in base 36, so each run has
     * its own owner and bucket.
     */
    static final long owner = System.nanoTime();
    static final String bucket = "limit-" + Long.toString(owner, 36);
    /**
     * Kept so the cleanup after the class can reset the same node.
     */
    static DValue node;

    @BeforeClass
    public static void configure() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            HBaseOwner.createTable(admin);
            HBaseBucket.createTable(admin);
        }
        // The bucket row ties the bucket to the owner; checkLimitByBucket and the bandwidth
        // helpers resolve the owner's limits through it.
        BucketMeta meta = new BucketMeta(bucket, owner);
        meta.metaLocation = "local";
        MetaClient.getGlobalClient().bucketInsert(meta);
        node = new DSyncService(RegionHHZConfig.getQuorumServers(), RegionHHZConfig.getSessionTimeout())
                .getDValue(RequestLimitConfig.getPath(), false);
        // Three limits for this owner only: at most 2 GET threads, 1 PUT a second, and 102400
        // bytes a second of GET bandwidth per request.
        node.set(("{\"requestLimits\": ["
                + "{\"type\": \"THREAD_COUNT\", \"scope\": \"USER\", \"action\": \"GetObject\", \"instanceId\": \"" + owner + "\", \"count\": 2},"
                + "{\"type\": \"REQUEST_PER_SECOND\", \"scope\": \"USER\", \"action\": \"PutObject\", \"instanceId\": \"" + owner + "\", \"count\": 1},"
                + "{\"type\": \"BANDWIDTH\", \"scope\": \"REQUEST\", \"action\": \"GetObject\", \"instanceId\": \"" + owner + "\", \"count\": 102400}"
                + "], \"logInterval\": 1000, \"logSizeLimit\": 10}").getBytes(Consts.CS_UTF8));
        // Calling a static method makes sure RequestLimitUtils is loaded, so it reads the node now
        // or its listener sees the new value.
        RequestLimitUtils.release();
        // The node is read when RequestLimitUtils loads, or by its listener when it was loaded already.
        for (int i = 0; i < 100 && RequestLimitManager.getLimitConfig("BANDWIDTH/REQUEST/GetObject/" + owner) == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void clear() throws Exception {
        // Setting "{}" removes the limits, so later runs and other users of the node see none.
        if (node != null)
            node.set("{}".getBytes(Consts.CS_UTF8));
    }

    /**
     * Expects the limit refusal: 503 SlowDown with the rate message.
     */
    static void refused(Long ownerId, RequestLimitAction action) {
        try {
            RequestLimitUtils.checkLimit(ownerId, action);
            fail("not refused");
        } catch (BaseException e) {
            assertEquals(503, e.status);
            assertEquals("SlowDown", e.code);
            assertEquals("Please reduce your request rate.", e.message);
        }
    }

    @Test
    public void checkLimitPassesWithinTheLimitAndRefusesPastIt() throws Exception {
        try {
            // The check by bucket and the direct check both count against the same owner, so the
            // owner now holds 2 GET threads.
            RequestLimitUtils.checkLimitByBucket(bucket, RequestLimitAction.GET);
            RequestLimitUtils.checkLimit(owner, RequestLimitAction.GET);
            assertEquals(2, RequestLimitUtils.getUsedThreadCount("GetObject"));
            // A third GET for the owner is past the limit of 2.
            refused(owner, RequestLimitAction.GET);
            for (int i = 0; i < 3; i++) {
                // Owner + 1 has no limit, so repeated GETs pass.
                RequestLimitUtils.checkLimit(owner + 1, RequestLimitAction.GET);
            }
        } finally {
            // Release runs in finally, so a failing assertion above does not leave counts held for
            // the next test.
            RequestLimitUtils.release();
        }
        // After release, no GET threads are counted, so the owner may start a GET again.
        assertEquals(0, RequestLimitUtils.getUsedThreadCount("GetObject"));
        RequestLimitUtils.checkLimit(owner, RequestLimitAction.GET);
        RequestLimitUtils.release();

        RequestLimitUtils.checkLimit(owner, RequestLimitAction.PUT);
        // A second PUT within the same second is past the limit of 1.
        refused(owner, RequestLimitAction.PUT);
        RequestLimitUtils.release();
        // Waiting just over a second starts a new per-second window, so the next PUT passes.
        Thread.sleep(1100);
        RequestLimitUtils.checkLimit(owner, RequestLimitAction.PUT);
        RequestLimitUtils.release();
    }

    @Test
    public void bandwidthLimitSlowsTheBucketsStreams() throws Exception {
        // With 50 as the last argument, the result is half of the configured 102400.
        assertEquals(51200, RequestLimitUtils.getBandwidthLimitCount(bucket, RequestLimitAction.GET, 50));
        InputStream plain = new ByteArrayInputStream(new byte[10]);
        // PUT has no bandwidth rule, so the same stream instance comes back unwrapped.
        assertSame(plain, RequestLimitUtils.bandwidthLimit(bucket, RequestLimitAction.PUT, plain));
        InputStream limited = RequestLimitUtils.bandwidthLimit(bucket, RequestLimitAction.GET, new ByteArrayInputStream(new byte[256 * 1024]));
        long start = System.currentTimeMillis();
        byte[] buf = new byte[32 * 1024];
        long read = 0;
        // Reads in 32 KB chunks until read stops returning bytes; the total must still be the full
        // 256 KB.
        for (int n; (n = limited.read(buf)) > 0;) {
            read += n;
        }
        assertEquals(256 * 1024, read);
        // 224 KB at 100 KB a second is about 2.24 s, so the window from 2 s to under 4 s leaves
        // room for scheduling delay.
        long took = System.currentTimeMillis() - start;
        // The first 32 KB pass at once, the other 224 KB at 100 KB a second.
        assertTrue("took " + took, took >= 2000 && took < 4000);
    }
}
