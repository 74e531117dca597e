/*
 * Exercises MetaClient against a running local HBase: owners with their access keys, buckets,
 * objects, multipart uploads, tags and the management user. The tables are created once before all
 * tests. Each test names its rows with the shared run suffix, so rows left by earlier runs never
 * collide with this run's. Most reads go through MetaClient and its cache. HBaseClient is called
 * directly where a test must bypass that cache, either to delete a row behind the cache's back or
 * to read what was really stored.
 */
package cn.synoza.oos.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;

import cn.synoza.common.BaseException;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UserToTagMeta;
import cn.synoza.oos.metadata.VSNTagMeta;
import common.tuple.Triple;

/** MetaClient against the local HBase (bin/local-services start). */
public class MetaClientTest {
    /**
     * One global client is shared by every test, so its cache also spans the tests.
     */
    static final MetaClient client = MetaClient.getGlobalClient();
    /**
     * Base-36 nanoTime makes names unique per run, because rows persist in HBase between runs.
     */
    static final String run = Long.toString(System.nanoTime(), 36);

    @BeforeClass
    public static void createTables() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            HBaseOwner.createTable(admin);
            HBaseAkSk.createTable(admin);
            HBaseBucket.createTable(admin);
            HBaseObject.createTable(admin);
            HBaseInitialUpload.createTable(admin);
            HBaseUserToTag.createTable(admin);
            HBaseVSNTag.createTable(admin);
        }
    }

    @Test
    public void ownerBucketAndObject() throws Exception {
        OwnerMeta owner = new OwnerMeta("owner-" + run);
        owner.email = "o@example.com";
        // ownerInsert creates the owner together with a generated access key and returns it; the
        // key is 20 characters long.
        AkSkMeta key = client.ownerInsert(owner);
        assertEquals(20, key.accessKey.length());

        // Selects take a meta holding only its key, fill the other fields, and return whether the
        // row was found.
        OwnerMeta read = new OwnerMeta(owner.getId());
        assertTrue(client.ownerSelectById(read));
        assertEquals(owner.name, read.name);
        assertEquals("o@example.com", read.email);
        AkSkMeta readKey = new AkSkMeta(key.accessKey);
        assertTrue(client.akskSelect(readKey));
        assertEquals(owner.getId(), readKey.ownerId);
        assertEquals(key.getSecretKey(), readKey.getSecretKey());

        BucketMeta bucket = new BucketMeta("bucket-" + run, owner.getId());
        bucket.metaLocation = "local";
        client.bucketInsert(bucket);
        List<BucketMeta> buckets = client.bucketList(owner.getId());
        // The owner is new in this run, so the listing holds exactly the one bucket inserted here.
        assertEquals(1, buckets.size());
        assertEquals(bucket.name, buckets.get(0).name);
        BucketMeta readBucket = new BucketMeta(bucket.getId());
        assertTrue(client.bucketSelect(readBucket));
        assertEquals(bucket.name, readBucket.name);

        for (String name : new String[] { "a/1.txt", "a/2.txt", "b.txt" }) {
            ObjectMeta object = new ObjectMeta(name, bucket.name, "local");
            // The size is the name's length, so "a/2.txt" is stored with size 7, as checked below.
            object.size = name.length();
            object.etag = "etag-" + name;
            object.timestamp = System.currentTimeMillis();
            client.objectInsert(object);
        }
        ObjectMeta object = new ObjectMeta("a/2.txt", bucket.name, "local");
        assertTrue(client.objectSelect(object));
        assertEquals(7, object.size);
        assertEquals("etag-a/2.txt", object.etag);
        // Lists prefix "a/" with up to 10 results; the third element of the triple is the list,
        // which starts with "a/1.txt". "b.txt" lies outside the prefix.
        Triple<String, Boolean, List<ObjectMeta>> listed = client.objectMetaList("local", bucket.name, "a/", null, null, 10);
        assertEquals(2, listed.third().size());
        assertEquals("a/1.txt", listed.third().get(0).name);
        client.objectDelete(object);
        assertFalse(client.objectSelect(new ObjectMeta("a/2.txt", bucket.name, "local")));
        // After the delete, only "a/1.txt" remains under the prefix.
        assertEquals(1, client.objectMetaList("local", bucket.name, "a/", null, null, 10).third().size());
    }

    @Test
    public void secondReadComesFromTheCache() throws Exception {
        OwnerMeta owner = new OwnerMeta("cached-" + run);
        client.ownerInsert(owner);
        // The first read by id fills MetaClient's cache.
        assertTrue(client.ownerSelectById(new OwnerMeta(owner.getId())));
        // gone from HBase, still served by the cache
        HBaseClient.getGlobalClient().ownerDelete(owner);
        // The uncached read confirms that the row is gone from HBase itself.
        assertFalse(client.ownerSelectByIdNoCaching(new OwnerMeta(owner.getId())));
        OwnerMeta cached = new OwnerMeta(owner.getId());
        assertTrue(client.ownerSelectById(cached));
        assertEquals(owner.name, cached.name);
    }

    @Test
    public void missingOwnerAndSingleRegionOwner() throws Exception {
        assertFalse(client.ownerSelectById(new OwnerMeta("missing-" + run)));
        // Loading a built-in key for an owner that does not exist returns false rather than
        // throwing.
        assertFalse(client.loadBuiltInAK(new AkSkMeta(new OwnerMeta("missing-" + run).getId())));

        OwnerMeta owner = new OwnerMeta("tagged-" + run);
        client.ownerInsert(owner);
        // For every tag type, one tag holding only the "local" region is inserted and assigned to
        // the owner.
        for (VSNTagMeta.VSNTagType type : VSNTagMeta.VSNTagType.values()) {
            client.vsnTagInsert(new VSNTagMeta("tag-" + run, Arrays.asList("local"), type));
            client.userToTagInsert(new UserToTagMeta(owner.getId(), Arrays.asList("tag-" + run), type));
        }
        try {
            // With one meta and one data region only, getShowRegions is refused with 405
            // MethodNotAllowed.
            client.getShowRegions(owner.getId());
            fail("one meta and one data region must be refused");
        } catch (BaseException e) {
            assertEquals(405, e.status);
            assertEquals("MethodNotAllowed", e.code);
        }
    }

    @Test
    public void accessKeyUpdatesAreKept() throws Exception {
        OwnerMeta owner = new OwnerMeta("keys-" + run);
        AkSkMeta key = client.ownerInsert(owner);
        key.userName = "renamed";
        client.akskUpdate(key);
        AkSkMeta read = new AkSkMeta(key.accessKey);
        // The cache is bypassed so that the assertion sees the updated row in HBase.
        assertTrue(client.akskSelectWithoutCache(read));
        assertEquals("renamed", read.userName);
        // Listing the owner's keys, up to 10, shows the update as well; the owner has just this
        // one key at this point.
        assertEquals("renamed", client.akskSelectAll(new AkSkMeta(owner.getId()), null, 10).get(0).userName);

        AkSkMeta builtIn = new AkSkMeta(owner.getId());
        // akskBuiltInInsert fills in the accessKey of the given meta, which the read below then
        // uses.
        assertTrue(client.akskBuiltInInsert(builtIn));
        builtIn.status = 0;
        client.akskUpdate(builtIn);
        read = new AkSkMeta(builtIn.accessKey);
        assertTrue(client.akskSelectWithoutCache(read));
        assertEquals(0, read.status);
    }

    @Test
    public void versionListingKeepsSlashesInNames() throws Exception {
        String bucket = "versions-" + run;
        ObjectMeta object = new ObjectMeta("dir/sub/", bucket, "local");
        object.timestamp = System.currentTimeMillis();
        client.objectInsert(object);
        // Version listing returns one list per object; a name ending in "/" under prefix "dir/"
        // comes back whole, not cut at a slash.
        List<List<ObjectMeta>> versions = client.objectMetaList("local", bucket, "dir/", null, null, 10, 0, Long.MAX_VALUE - 1);
        assertEquals("dir/sub/", versions.get(0).get(0).name);
    }

    @Test
    public void managementUserInitStoresTheAdmin() throws Exception {
        // init writes the admin row into the management-user table, which is then read back over a
        // separate connection.
        ManagementUser.init();
        try (org.apache.hadoop.hbase.client.HTableInterface table = HBaseConnectionManager
                .createConnection(GlobalHHZConfig.getConfig()).getTable(ManagementUser.getTableName())) {
            ManagementUser admin = new ManagementUser("admin");
            assertTrue(admin.get(table));
            // The stored password is the Hadoop MD5Hash digest string of the default password, not
            // the plain text.
            assertEquals(org.apache.hadoop.io.MD5Hash.digest("123456").toString(), admin.getPwd());
        }
    }

    @Test
    public void storedRowsKeepTheirOptionalFields() throws Exception {
        // a lifecycle rule without an id
        BucketMeta bucket = new BucketMeta("lifecycle-" + run, 1L);
        bucket.metaLocation = "local";
        bucket.lifecycle = new BucketLifecycleConfiguration(Arrays.asList(new BucketLifecycleConfiguration.Rule()
                .withStatus("Enabled").withPrefix("logs/").withExpirationInDays(3)));
        client.bucketInsert(bucket);
        BucketMeta readBucket = new BucketMeta(bucket.getId());
        assertTrue(HBaseClient.getGlobalClient().bucketSelect(readBucket));
        assertEquals("logs/", readBucket.lifecycle.getRules().get(0).getPrefix());
        // the owner's freeze on the OOS side
        OwnerMeta owner = new OwnerMeta("oos-frozen-" + run);
        // The violation date inside oosAuth is an optional field; it must survive the insert and a
        // select by name.
        owner.oosAuth.violationDate = "2026-01-02";
        client.ownerInsert(owner);
        // Unlike the id-based reads above, this meta is built from the name, and ownerSelect looks
        // the owner up by that name.
        OwnerMeta readOwner = new OwnerMeta(owner.name);
        assertTrue(client.ownerSelect(readOwner));
        assertEquals("2026-01-02", readOwner.oosAuth.violationDate);
    }

    @Test
    public void listingsKeepEveryRowTheyMeet() throws Exception {
        String bucket = "listings-" + run;
        // past the marker upload (a, u5), a later object's upload whose id sorts below u5
        client.initialUploadInsert(new InitialUploadMeta("local", bucket, "a", "u5", false));
        client.initialUploadInsert(new InitialUploadMeta("local", bucket, "b", "u1", false));
        // Key marker "a" with upload-id marker "u5" excludes the marker upload itself. It still
        // includes ("b", "u1"), because that upload belongs to a later key, even though "u1" sorts
        // below "u5".
        List<InitialUploadMeta> uploads = client.initialListMultipartUploads("local", bucket, "", null, 10, "a", "u5");
        assertEquals(1, uploads.size());
        assertEquals("b", uploads.get(0).objectName);
        // the versions of an object whose access time was recorded
        ObjectMeta object = new ObjectMeta("o.txt", bucket, "local");
        object.etag = "e";
        object.timestamp = System.currentTimeMillis();
        client.objectInsert(object);
        // The access time is recorded under the object's MD5 row key and its version timestamp.
        client.batchUpdateAtime(Arrays.asList(new Triple<>(Bytes.toString(object.buildMD5Row()), object.timestamp,
                System.currentTimeMillis())));
        // The access-time update must not add a version or hide the existing one, so exactly one
        // version with etag "e" remains.
        List<ObjectMeta> versions = client.objectGetAllVersions(new ObjectMeta("o.txt", bucket, "local"));
        assertEquals(1, versions.size());
        assertEquals("e", versions.get(0).etag);
    }
}
