/*
 * Starts the management server once for the class on its configured port and drives its whitelist
 * endpoints over HTTP. call picks the list with the x-synoza-whiteList header, passes arguments in
 * the query string and optional CSV in the body, and returns status and body as strings. The owner
 * lists bucketpolicy and mfa go through adding, duplicate refusal, paged JSON, CSV download and
 * removal. The bucket lifecycle whitelist goes through upload, listing, replacement and deletion,
 * and the deletion leaves rows in an HBase history table.
 */
package cn.synoza.oos.server.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.oos.hbase.HBaseLifecycleWhiteList;
import cn.synoza.oos.hbase.HBaseConnectionManager;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.ManagementServerConfig;

/** The whitelists over HTTP, through the management server's start. */
public class ManagementServerTest extends ManagementTestSupport {
    /**
     * Shared by all tests: start makes the server, the two owners and the bucket once, and stop
     * shuts the server down.
     */
    static Server server;
    static OwnerMeta alice, bob;
    static BucketMeta bucket;

    @BeforeClass
    public static void start() throws Exception {
        alice = owner("wl-alice");
        bob = owner("wl-bob");
        bucket = bucket("wl-bucket", alice);
        server = ManagementServer.start(ManagementServerConfig.getPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** status and body of a call with the x-synoza-whiteList header. */
    static String[] call(String method, String list, String query, String body) throws Exception {
        // Every call goes to the root path; only the query string carries the arguments.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ManagementServerConfig.getPort()
                + "/?" + query).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-synoza-whiteList", list);
        // A body is sent only when one is given, as text/csv.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/csv");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for status 400 and above, so the error stream is read in that
        // case; that stream may be null when there is no body, hence the check below.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            IOUtils.copy(in, bytes);
        }
        // The response code is read again; HttpURLConnection keeps it after the first read.
        return new String[] {String.valueOf(c.getResponseCode()), bytes.toString("UTF-8")};
    }

    /**
     * Encodes the comma between names as %2C so it survives the query string.
     */
    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** PUT, GET (JSON and CSV) and DELETE of the owner whitelists, MFA and public read-write. */
    @Test
    public void ownerWhiteLists() throws Exception {
        for (String list : new String[] {"bucketpolicy", "mfa"}) {
            // Adding both owners succeeds; repeating alice together with an unknown name is
            // refused with 400 and code Exist.
            String[] put = call("PUT", list, "userNames=" + enc(alice.name + "," + bob.name), null);
            assertEquals(put[1], "200", put[0]);
            String[] again = call("PUT", list, "userNames=" + enc(alice.name + ",nobody-" + run), null);
            assertEquals("400", again[0]);
            assertTrue(again[1], again[1].contains("<Code>Exist</Code>"));

            // maxKeys=1 with the name filter wl- returns one user plus a nextMarker, because alice
            // and bob both match.
            JSONObject page = new JSONObject(call("GET", list, "maxKeys=1&userName=" + enc("wl-"), null)[1]);
            JSONArray users = page.getJSONArray("users");
            assertEquals(1, users.length());
            assertTrue(page.has("nextMarker"));
            // Filtering by the run-suffixed name puts this run's alice first, with her id.
            JSONObject all = new JSONObject(call("GET", list, "maxKeys=1000&userName=" + enc("wl-alice-" + run), null)[1]);
            assertEquals(alice.name, all.getJSONArray("users").getJSONObject(0).getString("name"));
            assertEquals(alice.getId(), all.getJSONArray("users").getJSONObject(0).getLong("id"));

            // downloadFileName switches the answer to CSV with an index,id,name,createTime header.
            String[] csv = call("GET", list, "downloadFileName=owners", null);
            assertTrue(csv[1], csv[1].startsWith("index,id,name,createTime"));
            assertTrue(csv[1], csv[1].contains(String.valueOf(bob.getId())));

            // Removal is by owner id, and bob stays.
            assertEquals("200", call("DELETE", list, "ownerIds=" + alice.getId(), null)[0]);
            JSONArray left = new JSONObject(call("GET", list, "maxKeys=1000&userName=" + enc("wl-") , null)[1])
                    .getJSONArray("users");
            assertFalse(left.toString().contains(String.valueOf(alice.getId())));
            assertTrue(left.toString().contains(String.valueOf(bob.getId())));
        }
    }

    /** maxKeys outside 1..1000 or not a number gets the handler's 400. */
    @Test
    public void maxKeysOutOfRange() throws Exception {
        // 0, 1001 and a non-number are each refused by both list handlers.
        for (String maxKeys : new String[] {"0", "1001", "x"}) {
            assertEquals(maxKeys, "400", call("GET", "bucketpolicy", "maxKeys=" + maxKeys, null)[0]);
            assertEquals(maxKeys, "400", call("GET", "whitelistBucketLifecycle", "maxKeys=" + maxKeys, null)[0]);
        }
    }

    /** POST a bucket's rules as CSV, GET them, PUT new ones, DELETE the bucket into history. */
    @Test
    public void lifecycleWhiteList() throws Exception {
        String b = "bucketName=" + bucket.name;
        // CSV rows are Prefix,Days,Date, with either Days or Date filled in. A second POST for a
        // bucket that already has rules gets 400; replacing rules goes through PUT below.
        assertEquals("200", call("POST", "whitelistBucketLifecycle", b, "Prefix,Days,Date\nlogs/,30,\ntmp/,,2030/01/01\n")[0]);
        assertEquals("400", call("POST", "whitelistBucketLifecycle", b, "Prefix,Days,Date\nx/,1,\n")[0]);
        // An unknown bucket name is reported as NoSuchBucket in the body.
        String[] noSuchBucket = call("POST", "whitelistBucketLifecycle", "bucketName=" + bucket.name + "x", "Prefix,Days,Date\nx/,1,\n");
        assertTrue(noSuchBucket[1], noSuchBucket[1].contains("NoSuchBucket"));

        JSONObject page = new JSONObject(call("GET", "whitelistBucketLifecycle", "maxKeys=10&" + b, null)[1]);
        assertEquals(bucket.name, page.getJSONArray("lifecycle").getJSONObject(0).getString("bucketName"));
        String csv = call("GET", "whitelistBucketLifecycle", "downloadFileName=rules&" + b, null)[1];
        // The download starts with a UTF-8 byte order mark, numbers the rules from 1 and writes
        // the date 2030/01/01 as 2030-01-01 followed by a tab.
        assertTrue(csv, csv.startsWith("\ufefforder,bucket,Prefix,Days,Date,addTime,"));
        assertTrue(csv, csv.contains("1," + bucket.name + ",logs/,30,,"));
        assertTrue(csv, csv.contains("2," + bucket.name + ",tmp/,,2030-01-01\t,"));

        // A non-numeric Days is refused with InvalidArgument; a valid PUT replaces every rule, so
        // logs/ is gone.
        String[] refused = call("PUT", "whitelistBucketLifecycle", b, "Prefix,Days,Date\nlogs/,abc,\n");
        assertTrue(refused[1], refused[0].equals("400") && refused[1].contains("InvalidArgument"));
        assertEquals("200", call("PUT", "whitelistBucketLifecycle", b, "Prefix,Days,Date\nall/,7,\n")[0]);
        csv = call("GET", "whitelistBucketLifecycle", "downloadFileName=rules&" + b, null)[1];
        assertTrue(csv, csv.contains("1," + bucket.name + ",all/,7,,") && !csv.contains("logs/"));

        // Deletion takes a list of bucket names; afterwards the listing is empty.
        assertEquals("200", call("DELETE", "whitelistBucketLifecycle", "bucketNames=" + bucket.name, null)[0]);
        page = new JSONObject(call("GET", "whitelistBucketLifecycle", "maxKeys=10&" + b, null)[1]);
        assertEquals(0, page.getJSONArray("lifecycle").length());
        int history = 0;
        // The stop row swaps the trailing '/' for '0', the next byte, so only history rows keyed
        // <bucket name>/... are counted.
        try (HTableInterface table = HBaseConnectionManager.createConnection(GlobalHHZConfig.getConfig())
                .getTable(HBaseLifecycleWhiteList.getHistoryTableName());
                ResultScanner scanner = table.getScanner(new Scan(Bytes.toBytes(bucket.name + "/"),
                        Bytes.toBytes(bucket.name + "0")))) {
            for (org.apache.hadoop.hbase.client.Result r : scanner) {
                history++;
            }
        }
        assertEquals(2, history);
    }
}
