/*
 * Runs the public object scan as a child process after queuing a "created" event for each of five
 * buckets. It then checks three things: the URL files uploaded to the local S3 server, the metric
 * sent over UDP, and that no event is left over. Only buckets that are public by policy or by ACL,
 * and whose owner is neither frozen nor flagged for a violation, may contribute URLs. A second
 * test calls the policy evaluation directly on an in-memory bucket.
 */
package cn.synoza.oos.server.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.common.node.OosZKNode;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.PublicObjectEvent;

/** The public object scan through bin/oos, on "created" events of buckets in the local meta region. */
public class PublicObjectScanTest extends ScanTestSupport {
    /**
     * A policy that lets anyone read every object in the bucket whose name fills in the
     * placeholder.
     */
    static final String POLICY = "{\"Statement\":[{\"Effect\":\"Allow\",\"Principal\":{\"AWS\":[\"*\"]},"
            + "\"Action\":[\"s3:GetObject\"],\"Resource\":[\"arn:aws:s3:::%s/*\"]}]}";

    /** The URL lines of the files uploaded under folder/ in the bucket. */
    static TreeSet<String> urls(String bucket, String folder) throws Exception {
        TreeSet<String> urls = new TreeSet<>();
        for (S3ObjectSummary summary : s3.listObjects(bucket, folder + "/").getObjectSummaries()) {
            // Each uploaded file must be named with a 14-digit stamp followed by
            // "_local_historyObjectsURL.txt", directly under the folder.
            assertTrue(summary.getKey(), summary.getKey().matches(folder + "/\\d{14}_local_historyObjectsURL\\.txt"));
            // `\R` splits on any line break. The sorted set merges URLs across files and drops
            // duplicates, so the comparison ignores how the URLs were batched into files.
            urls.addAll(Arrays.asList(s3.getObjectAsString(bucket, summary.getKey()).split("\\R")));
        }
        return urls;
    }

    @Test
    public void uploadsUrlsOfPublicBuckets() throws Exception {
        OwnerMeta owner = owner("pos-owner");
        BucketMeta byPolicy = bucket("pos-policy", owner);
        byPolicy.policy = String.format(POLICY, byPolicy.name);
        client.bucketUpdate(byPolicy);
        object(byPolicy, "x.txt", 1, "sid");
        object(byPolicy, "dir/y z.txt", 2, "sid");
        BucketMeta byAcl = bucket("pos-acl", owner);
        byAcl.permission = BucketMeta.PERM_PUBLIC_READ;
        client.bucketUpdate(byAcl);
        object(byAcl, "k.txt", 3, "sid");
        BucketMeta closed = bucket("pos-private", owner);
        object(closed, "p.txt", 4, "sid");
        OwnerMeta frozen = owner("pos-frozen");
        // Setting `frozenDate` freezes the owner, so its public bucket must not show up in the
        // URLs.
        frozen.frozenDate = "2024-01-01";
        client.ownerUpdate(frozen);
        BucketMeta ofFrozen = bucket("pos-frozen", frozen);
        ofFrozen.permission = BucketMeta.PERM_PUBLIC_READ;
        client.bucketUpdate(ofFrozen);
        object(ofFrozen, "f.txt", 5, "sid");
        OwnerMeta violated = owner("pos-violated"); // frozen on the OOS side only
        violated.oosAuth.violationDate = "2024-01-01";
        client.ownerUpdate(violated);
        BucketMeta ofViolated = bucket("pos-violated", violated);
        ofViolated.permission = BucketMeta.PERM_PUBLIC_READ;
        client.bucketUpdate(ofViolated);
        object(ofViolated, "v.txt", 6, "sid");
        String upload = "pos-urls-" + run;
        s3.createBucket(upload);
        settings(OosZKNode.getPublicObjectScanConfigPath(DataRegion.getRegion().getName()), "{\"metaRegions\": [\"local\"],"
                + " \"eventScanInterval\": 1000, \"uploadProtocol\": \"http\", \"uploadHost\": \"127.0.0.1\","
                + " \"uploadPort\": 8089, \"uploadBucket\": \"" + upload + "\", \"uploadFolder\": \"scan\","
                + " \"uploadAk\": \"" + s3proxy.getProperty("s3proxy.identity") + "\", \"uploadSk\": \""
                + s3proxy.getProperty("s3proxy.credential") + "\", \"historyObjectUrlUploadInterval\": 0}");
        // Every bucket gets an event, including the ones expected to yield nothing, so the final
        // check also covers events that produced no URLs.
        List<BucketMeta> buckets = Arrays.asList(byPolicy, byAcl, closed, ofFrozen, ofViolated);
        for (BucketMeta bucket : buckets) {
            PublicObjectScanUtils.insertEvent(bucket);
        }

        // Path segments are percent-encoded here ("/" as %2F, space as %20), unlike the
        // inventory's form encoding.
        List<String> expected = Arrays.asList("https://127.0.0.1/" + byAcl.name + "/k.txt",
                "https://127.0.0.1/" + byPolicy.name + "/dir%2Fy%20z.txt", "https://127.0.0.1/" + byPolicy.name + "/x.txt");
        File out = new File(dir.getRoot(), "out.txt");
        String metric = "";
        // The socket listens on the loopback address at the configured Ganglia port, so the scan's
        // metrics arrive here rather than at a real gmond.
        try (DatagramSocket gmond = new DatagramSocket(OOSConfig.getGangliaPort(), InetAddress.getLoopbackAddress())) {
            // The one-second receive timeout makes the loop re-check the uploads at least once a
            // second, even when no packet arrives.
            gmond.setSoTimeout(1000);
            Process scan = start(PublicObjectScan.class.getName(), out);
            try {
                // the writer uploads a minute after its start
                long end = System.currentTimeMillis() + 150_000;
                while (!urls(upload, "scan").containsAll(expected) && System.currentTimeMillis() < end) {
                    DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                    try {
                        gmond.receive(packet);
                        // ISO-8859-1 turns each byte into one char, so the metric name can be
                        // found in the raw packet text whatever bytes surround it.
                        metric += new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                    } catch (java.net.SocketTimeoutException e) {
                    }
                }
            } finally {
                scan.destroy();
                scan.waitFor();
            }
        }
        String log = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        // An exact set match proves that the private, frozen and violated buckets added no URL.
        assertEquals(log, new TreeSet<>(expected), urls(upload, "scan"));
        assertTrue(log, metric.contains("history_public_object_scan_num"));
        // Events still in "created" or "processing" for any of the five buckets mean the scan did
        // not finish with them.
        List<Long> left = new ArrayList<>();
        for (PublicObjectEvent event : client.publicObjectEventList("created")) {
            left.add(event.bucketId);
        }
        for (PublicObjectEvent event : client.publicObjectEventList("processing")) {
            left.add(event.bucketId);
        }
        for (BucketMeta bucket : buckets) {
            assertTrue(bucket.name, !left.contains(bucket.getId()));
        }
    }

    @Test
    public void policyStatementsDecidePublicGet() throws Exception {
        BucketMeta bucket = new BucketMeta("pos-rules");
        // The placeholders are the effect, the principal JSON, the resource under the bucket, and
        // an extra member appended after Resource (such as a Condition).
        String statement = "{\"Statement\":[{\"Effect\":\"%s\",\"Principal\":%s,\"Action\":\"s3:Get*\","
                + "\"Resource\":\"arn:aws:s3:::pos-rules/%s\"%s}]}";
        // a public acl, with anonymous reads denied under secret/
        bucket.permission = BucketMeta.PERM_PUBLIC_READ;
        bucket.policy = String.format(statement, "Deny", "\"*\"", "secret/*", "");
        assertTrue(PublicObjectScanUtils.supportPublicGet(bucket));
        assertTrue(PublicObjectScanUtils.supportPublicGet(bucket, "a.txt"));
        assertFalse(PublicObjectScanUtils.supportPublicGet(bucket, "secret/a.txt"));
        // a private acl: an allow from some addresses or for one account is no anonymous read
        bucket.permission = 0;
        bucket.policy = String.format(statement, "Allow", "\"*\"", "*",
                ",\"Condition\":{\"IpAddress\":{\"aws:SourceIp\":\"10.0.0.0/8\"}}");
        // An Allow restricted by a source-IP condition does not make the bucket readable by
        // anyone.
        assertFalse(PublicObjectScanUtils.supportPublicGet(bucket));
        bucket.policy = String.format(statement, "Allow", "{\"AWS\":[\"arn:aws:iam::123:root\"]}", "*", "");
        assertFalse(PublicObjectScanUtils.supportPublicGet(bucket, "a.txt"));
        // An AWS principal of "*" counts as anonymous. The bucket counts as public because some
        // keys are readable, while a key outside public/ stays private.
        bucket.policy = String.format(statement, "Allow", "{\"AWS\":\"*\"}", "public/*", "");
        assertTrue(PublicObjectScanUtils.supportPublicGet(bucket));
        assertTrue(PublicObjectScanUtils.supportPublicGet(bucket, "public/a.txt"));
        assertFalse(PublicObjectScanUtils.supportPublicGet(bucket, "a.txt"));
    }
}
