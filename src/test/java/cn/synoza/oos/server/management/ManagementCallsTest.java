/*
 * Calls the management service, location, UIAS and management-event code directly, without an HTTP
 * server, against HBase and ZooKeeper. The bucket test writes a bucket and an inventory row, then
 * reads them back as listing and attribute XML. The location test rewrites locationOrder in the
 * global config node. The UIAS tests sync users, apply a notice and check request signatures, and
 * the event test records a bucket ACL change and lists it back for each owner. Each test creates
 * the tables it uses first, and several names carry the run suffix so reruns do not clash.
 */
package cn.synoza.oos.server.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.json.JSONObject;
import org.junit.Test;

import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.CORSRule;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.dsync.ZKClient;
import cn.synoza.common.node.OosZKNode;
import cn.synoza.oos.common.OOSActions;
import cn.synoza.oos.hbase.HBaseBucketInventory;
import cn.synoza.oos.hbase.HBaseConnectionManager;
import cn.synoza.oos.hbase.HBaseManageEvent;
import cn.synoza.oos.hbase.HBaseManagerLog;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.CloudTrailEvent;
import cn.synoza.oos.metadata.CloudTrailMeta.CloudTrailReadWriteType;
import cn.synoza.oos.metadata.ManageEventMeta;
import cn.synoza.oos.metadata.ManagementUser;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.JettyAttributes;
import cn.synoza.oos.server.conf.ManagementServerConfig;
import cn.synoza.oos.server.management.Service.ManagementService;
import cn.synoza.oos.server.managementevent.ManagementEventService;
import cn.synoza.uias.client.service.UIASService;
import cn.synoza.uias.client.utils.UIASApiUtils;

/** The management pieces that a management server calls: bucket views, location order, UIAS sign-in and events. */
public class ManagementCallsTest extends ManagementTestSupport {
    /**
     * An inventory configuration stored as is in the inventory table; its Id, destination Bucket
     * and Frequency are expected to show up again in the attribute XML.
     */
    static final String INVENTORY = "<InventoryConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
            + "<Id>daily-1</Id><IsEnabled>true</IsEnabled><Filter><Prefix>logs/</Prefix></Filter><Destination>"
            + "<OOSBucketDestination><Format>CSV</Format><Bucket>arn:synoza:oos:::inv-dest</Bucket><Prefix>inv</Prefix>"
            + "</OOSBucketDestination></Destination><Schedule><Frequency>Daily</Frequency></Schedule>"
            + "<OptionalFields><Field>Size</Field></OptionalFields></InventoryConfiguration>";

    @Test
    public void userBucketsAndBucketAttrs() throws Exception {
        HBaseBucketInventory.createTable(admin);
        OwnerMeta owner = owner("svc-owner");
        BucketMeta logs = bucket("svc-logs", owner);
        // Built by hand so that ACL, policy, website, logging, lifecycle and CORS are all set
        // before the single bucketInsert.
        BucketMeta bucket = new BucketMeta("svc-bucket-" + run, owner.getId());
        bucket.metaLocation = "local";
        bucket.permission = BucketMeta.PERM_PUBLIC_READ;
        bucket.policy = "{\"Statement\":[{\"Effect\":\"Allow\",\"Principal\":\"*\"}]}";
        bucket.indexDocument = "index.html";
        // Logging stores the target bucket's id, while the XML check below expects the target
        // bucket's name inside TargetBucket.
        bucket.logTargetBucket = logs.getId();
        bucket.logTargetPrefix = "access/";
        bucket.lifecycle = new BucketLifecycleConfiguration(Collections.singletonList(new BucketLifecycleConfiguration.Rule()
                .withId("expire-logs").withPrefix("logs/").withStatus("Enabled").withExpirationInDays(30)));
        bucket.cors = new BucketCrossOriginConfiguration(Collections.singletonList(new CORSRule()
                .withAllowedOrigins(Collections.singletonList("*")).withAllowedMethods(Collections.singletonList(CORSRule.AllowedMethods.GET))));
        client.bucketInsert(bucket);
        try (HTableInterface table = HBaseConnectionManager.createConnection(GlobalHHZConfig.getConfig())
                .getTable(HBaseBucketInventory.getTableName())) {
            // The inventory row key is local/<bucket id>/<inventory id>; the row holds the raw XML
            // and the owner id as a decimal string.
            Put put = new Put(Bytes.toBytes("local/" + bucket.getId() + "/daily-1"));
            put.add(HBaseBucketInventory.family, HBaseBucketInventory.configColumn, Bytes.toBytes(INVENTORY));
            put.add(HBaseBucketInventory.family, HBaseBucketInventory.ownerColumn, Bytes.toBytes(String.valueOf(owner.getId())));
            table.put(put);
        }

        // The listing is looked up by owner name and must contain both buckets the owner holds.
        String list = ManagementService.getUserBuckets(owner.name);
        assertTrue(list, list.contains("<Name>" + bucket.name + "</Name>") && list.contains("<Name>" + logs.name + "</Name>"));
        // The second argument is a comma-separated list of sections, and each named section adds
        // its part to one XML document.
        String xml = ManagementService.getBucketAttrs(bucket.name, "acl,location,policy,website,logging,lifecycle,cors,object-lock,inventory");
        // Each fragment comes from one section; the policy JSON appears XML-escaped, with &quot;
        // for its quotes.
        for (String part : new String[] {"<Permission>FULL_CONTROL</Permission>", "http://acs.amazonaws.com/groups/global/AllUsers",
                "<MetadataLocationConstraint><Location>local</Location>", "<Policy>{&quot;Statement&quot;",
                "<IndexDocument><Suffix>index.html</Suffix></IndexDocument>",
                "<TargetBucket>" + logs.name + "</TargetBucket><TargetPrefix>access/</TargetPrefix>",
                "<ID>expire-logs</ID>", "<Days>30</Days>", "<AllowedOrigin>*</AllowedOrigin>", "<AllowedMethod>GET</AllowedMethod>",
                "<Id>daily-1</Id>", "<Bucket>arn:synoza:oos:::inv-dest</Bucket>", "<Frequency>Daily</Frequency>"}) {
            assertTrue(part + " in " + xml, xml.contains(part));
        }
        String aclOnly = ManagementService.getBucketAttrs(bucket.name, "acl");
        // Asking for acl alone must leave out the policy and inventory sections.
        assertFalse(aclOnly.contains("<Policy>") || aclOnly.contains("Inventory"));
        try {
            // fail() throws an AssertionError, which the BaseException catch does not take, so the
            // test fails if no error is raised; the code must be NoSuchBucket.
            ManagementService.getBucketAttrs("svc-none-" + run, "acl");
            fail();
        } catch (BaseException e) {
            assertEquals("NoSuchBucket", e.code);
        }
        try {
            // An unknown owner name gives NoSuchUser.
            ManagementService.getUserBuckets("svc-none-" + run);
            fail();
        } catch (BaseException e) {
            assertEquals("NoSuchUser", e.code);
        }
    }

    /** locationOrder is rewritten in the global config node; its other keys stay. */
    @Test
    public void distributeLocationOrder() throws Exception {
        // A separate ZooKeeper session on the configured quorum, closed in finally.
        ZKClient zk = new ZKClient(GlobalHHZConfig.getQuorumServers(), GlobalHHZConfig.getSessionTimeout());
        try {
            String path = OosZKNode.globalOosConfigPath;
            // ZooKeeper creates a node only under a parent that exists, so /oos is made before the
            // config node, which starts with an empty locationOrder.
            if (zk.checkExists("/oos", false) < 0) {
                zk.create("/oos", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            if (zk.checkExists(path, false) < 0) {
                zk.create(path, "{\"locationOrder\":\"\"}".getBytes(Consts.CS_UTF8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            JSONObject before = new JSONObject(new String(zk.getData(path, false, null), Consts.CS_UTF8));
            // A marker key with the run suffix is written first, so the check after distributeToZk
            // proves the other keys are kept; version -1 matches any node version.
            before.put("test-" + run, "kept");
            zk.setData(path, before.toString().getBytes(Consts.CS_UTF8), -1);
            LocationOrder.distributeToZk("local,region-" + run);
            JSONObject after = new JSONObject(new String(zk.getData(path, false, null), Consts.CS_UTF8));
            assertEquals("local,region-" + run, after.getString("locationOrder"));
            assertEquals("kept", after.getString("test-" + run));
            // Only the marker is removed afterwards; locationOrder keeps the value the test wrote.
            after.remove("test-" + run);
            zk.setData(path, after.toString().getBytes(Consts.CS_UTF8), -1);
        } finally {
            zk.close();
        }
    }

    /** The users of conf/uias-users.json: uias-open-alice and uias-open-bob. */
    static void removeUiasUsers(HConnection conn) throws Exception {
        // Deletes, by user name as row key, every management user whose open id starts with
        // uias-open-; the test calls this before and after, so a rerun signs in fresh users. The
        // HBase ManagementUser class is named in full because the metadata class of that name is
        // imported.
        try (HTableInterface table = conn.getTable(cn.synoza.oos.hbase.ManagementUser.getTableName())) {
            for (ManagementUser user : client.listAllManagementUsers()) {
                if (user.getOpenId() != null && user.getOpenId().startsWith("uias-open-")) {
                    table.delete(new Delete(Bytes.toBytes(user.getUserName())));
                }
            }
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart, about ten seconds, until the predicate holds for the
     * stored user, so the notice's effects are awaited rather than read at once; a user that never
     * gets there ends in fail.
     */
    static ManagementUser waitFor(String userName, java.util.function.Predicate<ManagementUser> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            ManagementUser user = client.managementUserGet(userName);
            if (done.test(user)) {
                return user;
            }
            Thread.sleep(100);
        }
        fail("user " + userName + " never reached the state");
        return null;
    }

    /** A signed-in UIAS user is created; the service's notices update, create and disable users. */
    @Test
    public void uiasUsers() throws Exception {
        cn.synoza.oos.hbase.ManagementUser.createTable(GlobalHHZConfig.getConfig());
        HBaseManagerLog.createTable(admin);
        HConnection conn = HBaseConnectionManager.createConnection(GlobalHHZConfig.getConfig());
        removeUiasUsers(conn);
        UIASService uias = ManagementService.getUiasServiceEop();

        // Syncing by open id returns the user name and creates the user enabled, with phone, open
        // id and a JSON value holding roleIdList [3] and realName.
        assertEquals("uias-alice", UiasUtils.syncUiasUser(uias, "uias-open-alice"));
        ManagementUser alice = client.managementUserGet("uias-alice");
        assertTrue(alice.isExist() && alice.isEnable());
        assertEquals("13800000001", alice.getMobilePhone());
        assertEquals("uias-open-alice", alice.getOpenId());
        JSONObject stored = new JSONObject(Bytes.toString(alice.getValue()));
        assertEquals("[3]", stored.getJSONArray("roleIdList").toString());
        assertEquals("Alice Wang", stored.getString("realName"));
        // a second sign-in finds her by open id
        assertEquals("uias-alice", UiasUtils.syncUiasUser(uias, "uias-open-alice"));

        alice.setEmail("old@example.com");
        client.updateManagementUserUiasInfo(alice);
        // Taken before the notice: audit row keys are scanned from this millisecond string onward,
        // and decimal strings of the same length sort like the numbers they spell.
        long start = System.currentTimeMillis();
        HttpServletRequest notice = request("POST", Collections.emptyMap(), Collections.emptyMap());
        UiasUtils.processNotify(0, notice);
        // The notice creates bob and disables alice with a new email; both changes are awaited by
        // polling.
        ManagementUser bob = waitFor("uias-bob", ManagementUser::isExist);
        assertEquals("bob@example.com", bob.getEmail());
        alice = waitFor("uias-alice", u -> !u.isEnable());
        assertEquals("alice@example.com", alice.getEmail());

        int audits = 0;
        try (HTableInterface table = conn.getTable(HBaseManagerLog.getTableName());
                ResultScanner scanner = table.getScanner(new Scan(Bytes.toBytes(String.valueOf(start))))) {
            for (Result r : scanner) {
                // Audit rows for UIAS changes end in |synoza-uias; at least three are expected, in
                // line with the update, creation and disabling.
                audits += Bytes.toString(r.getRow()).endsWith("|synoza-uias") ? 1 : 0;
            }
        }
        assertTrue("audits " + audits, audits >= 3);
        // Removed again so the next run starts without these users.
        removeUiasUsers(conn);
    }

    @Test
    public void uiasSignature() throws Exception {
        // The headers and the URL parameter are signed with the configured app secret; the
        // signature header is added only after signing, so it is not part of the signed content.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-uias-appKey", "oos-management");
        headers.put("x-uias-algorithm", "HmacSHA256");
        headers.put("x-uias-timestamp", "1700000000000");
        UIASApiUtils.SignContent content = new UIASApiUtils.SignContent();
        headers.forEach(content::addHeader);
        content.addUrlParam("notifyTime", "1700000000000");
        String secret = ManagementServerConfig.getUiasAppSecret();
        headers.put("signature", UIASApiUtils.sign(content, secret));
        Map<String, String> params = Collections.singletonMap("notifyTime", "1700000000000");
        // The untouched request passes without an exception.
        UiasUtils.checkSignature(request("POST", headers, params), secret);
        // Two refusals with 403: the first changes notifyTime after signing but keeps the right
        // secret; the second, picked by the identity check p == params, keeps the parameters but
        // checks against another secret.
        for (Map<String, String> p : Arrays.asList(Collections.singletonMap("notifyTime", "1700000000001"), params)) {
            try {
                UiasUtils.checkSignature(request("POST", headers, p), p == params ? "other-secret" : secret);
                fail();
            } catch (BaseException e) {
                assertEquals(403, e.status);
            }
        }
        // Without the timestamp header the check fails with 400 rather than 403.
        headers.remove("x-uias-timestamp");
        try {
            UiasUtils.checkSignature(request("POST", headers, params), secret);
            fail();
        } catch (BaseException e) {
            assertEquals(400, e.status);
        }
    }

    /**
     * Up to 10 events of the owner, of both read and write type; the owner ids are fresh for each
     * test run, so get(0) is the event the test just recorded.
     */
    static List<ManageEventMeta> events(long ownerId) throws Exception {
        return client.manageEventListByTimeRangeWithRWType(ownerId, -1, -1, CloudTrailReadWriteType.ALL, null, 10);
    }

    /** A bucket ACL change by one owner on another's bucket is recorded for both. */
    @Test
    public void recordManageEvent() throws Exception {
        HBaseManageEvent.createTable(admin);
        // Fresh ids from the clock: the requester, and the bucket owner one above it.
        long requester = System.nanoTime(), bucketOwner = requester + 1;
        JettyAttributes attributes = new JettyAttributes();
        attributes.action = OOSActions.Bucket_Put_Acl;
        // The ACL body and the x-amz-acl header both end up in the event's request parameters.
        attributes.body = "<AccessControlPolicy><Owner><ID>1</ID></Owner></AccessControlPolicy>".getBytes(Consts.CS_UTF8);
        // Both attributes ask for recording, so one event is stored for the requester and one for
        // the bucket owner.
        attributes.manageEventAttribute.ifRecordManageEvent = true;
        attributes.manageEventAttribute.reqReceiveTime = System.currentTimeMillis();
        attributes.manageEventAttribute.bucketName = "ev-bucket";
        attributes.manageEventAttribute.ownerId = requester;
        attributes.manageEventAttribute.userType = "IAMUser";
        attributes.manageEventAttribute.userName = "ev-user";
        attributes.manageEventAttribute.principleId = "principal-1";
        attributes.manageEventAttribute.accessKeyId = "ev-ak";
        attributes.bucketOwnerAttribute.ifRecordManageEvent = true;
        attributes.bucketOwnerAttribute.exists = true;
        attributes.bucketOwnerAttribute.bucketOwnerId = bucketOwner;
        attributes.bucketOwnerAttribute.bucketAccountId = "acct-2";
        Map<String, String> headers = new HashMap<>();
        headers.put("Host", "127.0.0.1:8089");
        headers.put("x-amz-acl", "public-read");
        headers.put("User-Agent", "test-agent");
        CloudTrailEvent event = new CloudTrailEvent();
        assertTrue(ManagementEventService.recordManageEvent(event,
                request("PUT", headers, Collections.singletonMap("acl", "")), attributes));

        // eventSource is the Host header without its port, and the resource ARN carries the bucket
        // owner's account id acct-2.
        CloudTrailEvent mine = events(requester).get(0).getEvent();
        assertEquals("PutBucketAcl", mine.eventName);
        assertEquals("ev-ak", mine.accessKeyId);
        assertEquals("local", mine.requestRegion);
        assertEquals("127.0.0.1", mine.eventSource);
        JSONObject parameters = new JSONObject(mine.requestParameters);
        assertEquals("ev-bucket", parameters.getString("bucketName"));
        assertEquals("public-read", parameters.getString("x-amz-acl"));
        assertTrue(parameters.has("AccessControlPolicy"));
        assertTrue(mine.getResourceJsonString(), mine.getResourceJsonString().contains("arn:synoza:oos::acct-2:bucket/ev-bucket"));
        // The bucket owner's copy is marked OOSAccount, names the requester as ownerId and has no
        // access key, but it keeps the principal.
        CloudTrailEvent theirs = events(bucketOwner).get(0).getEvent();
        assertEquals("OOSAccount", theirs.userType);
        assertEquals(requester, theirs.ownerId);
        assertNull(theirs.accessKeyId);
        assertEquals("principal-1", theirs.principalId);
        // when only the bucket owner records, its event still names the requester's principal
        attributes.manageEventAttribute.ifRecordManageEvent = false;
        // A new owner id two above the requester, so get(0) is the event from this call.
        attributes.bucketOwnerAttribute.bucketOwnerId = bucketOwner + 1;
        assertTrue(ManagementEventService.recordManageEvent(new CloudTrailEvent(),
                request("PUT", headers, Collections.singletonMap("acl", "")), attributes));
        assertEquals("principal-1", events(bucketOwner + 1).get(0).getEvent().principalId);
        // Restored so the checks that follow start with requester recording on.
        attributes.manageEventAttribute.ifRecordManageEvent = true;

        // A plain object read is not recorded, even with both flags on.
        attributes.action = OOSActions.Object_Get;
        assertFalse(ManagementEventService.recordManageEvent(new CloudTrailEvent(), request("GET", headers, Collections.emptyMap()), attributes));
        attributes.action = OOSActions.Bucket_Put_Acl;
        // With both flags off, nothing is recorded, even for an ACL change.
        attributes.manageEventAttribute.ifRecordManageEvent = false;
        attributes.bucketOwnerAttribute.ifRecordManageEvent = false;
        assertFalse(ManagementEventService.recordManageEvent(new CloudTrailEvent(), request("GET", headers, Collections.emptyMap()), attributes));
    }
}
