/*
 * These tests send commands to the S3 server at ENDPOINT, either as processes through the
 * inherited oos or in this JVM through stdout, which captures System.out. bucket() runs once
 * before all tests, building the shared client s3 and creating BUCKET. staleUploads uses both to
 * seed an object together with unfinished multipart uploads of it. Each test then checks the
 * printed text and the files the command leaves under the test folder.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseBucketOwnerConsistency;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta.BucketOwnerConsistencyType;
import cn.synoza.oos.migrate.BucketOwnerExistCheckTool;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;

/**
 * The commands that talk to an S3 endpoint (checkobject, abortInvalidInitialUpload, objectDownload,
 * RemovePreversionMutiPartCheckFail) against the local S3 server, and BucketOwnerExistCheckTool
 * against the local HBase, through bin/oos.
 */
public class S3EndpointCommandsTest extends ToolsTestSupport {
    static final String ENDPOINT = "127.0.0.1:8089";
    /**
     * The same credentials the SDK client uses in bucket(). The oos overload puts them right after
     * the command name.
     */
    static final String[] KEYS = { "-ak", "local-access-key", "-sk", "local-secret-key" };
    /**
     * A single bucket for all tests of the class. run keeps its name unique between runs.
     */
    static final String BUCKET = "ep-" + run;
    /**
     * Set only in bucket(), before any test runs.
     */
    static AmazonS3 s3;

    @BeforeClass
    public static void bucket() {
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local-access-key", "local-secret-key")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://" + ENDPOINT, "us-east-1")).build();
        s3.createBucket(BUCKET);
    }

    /** key stored whole (parts joined), plus an unfinished upload of it for each part list. */
    static void staleUploads(String key, byte[][]... uploads) {
        int length = 0;
        // Only the last part list makes up the stored object. The others exist only as unfinished
        // uploads.
        for (byte[] part : uploads[uploads.length - 1]) {
            length += part.length;
        }
        byte[] whole = new byte[length];
        int at = 0;
        for (byte[] part : uploads[uploads.length - 1]) {
            System.arraycopy(part, 0, whole, at, part.length);
            at += part.length;
        }
        // The parts used here are ASCII text, so decoding them as ISO-8859-1 keeps one character
        // per byte and the stored size equals the summed part lengths.
        s3.putObject(BUCKET, key, new String(whole, StandardCharsets.ISO_8859_1));
        for (byte[][] parts : uploads) {
            // Each upload is started and its parts sent as numbers 1..n, as S3 numbers parts from
            // 1. None is completed, so all stay listed as in progress.
            String id = s3.initiateMultipartUpload(new InitiateMultipartUploadRequest(BUCKET, key)).getUploadId();
            for (int i = 0; i < parts.length; i++) {
                s3.uploadPart(new UploadPartRequest().withBucketName(BUCKET).withKey(key).withUploadId(id)
                        .withPartNumber(i + 1).withInputStream(new ByteArrayInputStream(parts[i])).withPartSize(parts[i].length));
            }
        }
    }

    /**
     * Builds [command, keys..., args...]. For example ("checkobject", KEYS, "-method", "put") runs
     * checkobject -ak ... -sk ... -method put through the inherited oos.
     */
    String oos(String command, String[] keys, String... args) throws Exception {
        String[] all = new String[args.length + keys.length + 1];
        all[0] = command;
        System.arraycopy(keys, 0, all, 1, keys.length);
        System.arraycopy(args, 0, all, keys.length + 1, args.length);
        return oos(all);
    }

    /** What the command prints on System.out, run in this JVM. */
    static String stdout(Program command, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            command.exec(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    /**
     * Arrays.copyOf pads the copy with 6 nulls, and the arraycopy fills them with the endpoint and
     * both keys after the caller's arguments.
     */
    static String[] checkobject(String... args) {
        String[] all = Arrays.copyOf(args, args.length + 6);
        System.arraycopy(new String[] { "-endpoint", "http://" + ENDPOINT, "-ak", "local-access-key", "-sk",
                "local-secret-key" }, 0, all, args.length, 6);
        return all;
    }

    @Test
    public void checkobjectPutsGetsListsAndDeletes() throws Exception {
        String bucket = "co-" + run;
        // Runs first as a process. Every later step uses this bucket, and no other step in the
        // test creates it.
        oos("checkobject", KEYS, "-method", "put", "-bucket", bucket, "-endpoint", "http://" + ENDPOINT);
        assertTrue(stdout(new CheckObject(), checkobject("-method", "put", "-bucket", bucket, "-object", "up.txt",
                "-localfile", file("up.txt", "check me").getPath())).contains("upload file:"));
        // A get without -object lists the bucket: here one object and no directories.
        assertTrue(stdout(new CheckObject(), checkobject("-method", "get", "-bucket", bucket))
                .contains("object:up.txt\nobject count:1\ndirectory count:0"));
        String got = stdout(new CheckObject(), checkobject("-method", "get", "-bucket", bucket, "-object", "up.txt",
                "-localfile", new File(dir.getRoot(), "got.txt").getPath()));
        // Content-Length 8 is the length of "check me".
        assertTrue(got, got.contains("key:Content-Length value:8"));
        assertEquals("check me", FileUtils.readFileToString(new File(dir.getRoot(), "got.txt"), StandardCharsets.UTF_8));
        // A get without -bucket lists the buckets, and the new bucket must be among them.
        assertTrue(stdout(new CheckObject(), checkobject("-method", "get")).contains("bucket name:" + bucket + " "));
        stdout(new CheckObject(), checkobject("-method", "delete", "-bucket", bucket, "-object", "up.txt"));
        assertTrue(s3.listObjects(bucket).getObjectSummaries().isEmpty());
        try {
            // Only put, get and delete are accepted. Any other method throws
            // IllegalAccessException, and fail() catches the case where nothing is thrown.
            new CheckObject().exec(checkobject("-method", "list", "-bucket", bucket));
            fail();
        } catch (IllegalAccessException e) {
            assertEquals("Unsupported method: list", e.getMessage());
        }
    }

    /** s3proxy answers HEAD and GET with one size, so the object is left as it is. */
    @Test
    public void abortInvalidInitialUploadChecksEachListedObject() throws Exception {
        // The stored stale.bin is "whole" (5 bytes), with one open upload of "part" and one of
        // "whole".
        staleUploads("stale.bin", new byte[][] { "part".getBytes() }, new byte[][] { "whole".getBytes() });
        String out = oos("abortInvalidInitialUpload", KEYS, "-endpoint", ENDPOINT, "-bucket", BUCKET, "-file",
                file("objects", "stale.bin\nmissing.bin\n").getPath());
        // Both listed keys are ignored: stale.bin because its sizes agree, missing.bin because it
        // does not exist. So nothing counts as success or failure.
        assertTrue(out, out.contains("Done. Total: 2, success: 0, fail: 0, ignore: 2"));
        // The command writes an ignore_ log under runlogs in the test folder, one line per ignored
        // key.
        File[] logs = new File(dir.getRoot(), "runlogs").listFiles((d, name) -> name.startsWith("ignore_"));
        assertEquals("stale.bin, get and head object size are equal. size is 5\nmissing.bin, object not exist.\n",
                FileUtils.readFileToString(logs[0], StandardCharsets.UTF_8));
        // Nothing was aborted, so both open uploads of stale.bin are still listed.
        assertEquals(2, s3.listMultipartUploads(new com.amazonaws.services.s3.model.ListMultipartUploadsRequest(BUCKET)
                .withPrefix("stale.bin")).getMultipartUploads().size());
        assertTrue(oos("abortInvalidInitialUpload", KEYS, "-endpoint", ENDPOINT, "-bucket", "no-such-" + run, "-file",
                file("objects", "a\n").getPath()).contains("Bucket not exist: no-such-" + run));
    }

    /** The parts are read by OOS's part GET; s3proxy answers the whole object, which the length check refuses. */
    @Test
    public void objectDownloadReadsEachPartOfTheUploads() throws Exception {
        // One upload with parts of 10 and 6 bytes, and a stored object of all 16.
        staleUploads("dl.bin", new byte[][] { "first part".getBytes(), "second".getBytes() });
        String file = new File(dir.getRoot(), "dl").getPath();
        String out = oos("objectDownload", KEYS, "-endpoint", ENDPOINT, "-bucket", BUCKET, "-key", "dl.bin", "-file", file);
        // The first part is expected to be 10 bytes, but the server answers the whole 16-byte
        // object, so the download fails.
        assertTrue(out, out.contains("download fail.") && out.contains("getPart length not equal. partLength:10 but getLength:16"));
        // A key with no open upload is refused before anything is read.
        assertTrue(oos("objectDownload", KEYS, "-endpoint", ENDPOINT, "-bucket", BUCKET, "-key", "none.bin", "-file", file)
                .contains("Not mutipart upload object."));
        // Without -file the command fails with Invalid Argument.
        assertTrue(oos("objectDownload", KEYS, "-endpoint", ENDPOINT, "-bucket", BUCKET, "-key", "dl.bin")
                .contains("download fail. message:Invalid Argument."));
    }

    /** It lists the key's uploads asking for max-uploads, which s3proxy does not implement (501). */
    @Test
    public void removePreversionListsTheUploadsOfEachFailedKey() throws Exception {
        staleUploads("rp.bin", new byte[][] { "a".getBytes() }, new byte[][] { "bb".getBytes() });
        // No KEYS here, since this tool takes its own -endPoint, -ak and -sk, which are passed in
        // the argument list.
        String out = oos("cn.synoza.oos.migrate.utils.RemovePreversionMutiPartCheckFail", new String[0], "-endPoint",
                ENDPOINT, "-ak", "local-access-key", "-sk", "local-secret-key", "-bucket", BUCKET, "-logFolder", "rp",
                "-failObjLogPath", file("fail.log", "failObj " + BUCKET + " rp.bin x 2 1 false\n").getPath());
        assertTrue(out, out.contains("AmazonS3Client.listMultipartUploads") && out.contains("Status Code: 501"));
        // Even though listing fails, the tool creates the rp log folder with a
        // removeMutipartLog_<bucket>_ file.
        assertTrue(new File(dir.getRoot(), "rp").list()[0].startsWith("removeMutipartLog_" + BUCKET + "_"));
        assertTrue(oos("cn.synoza.oos.migrate.utils.RemovePreversionMutiPartCheckFail", new String[0], "-bucket", BUCKET)
                .contains("failObjLogPath cannot null."));
    }

    @Test
    public void bucketOwnerExistCheckReportsNamesTakenInTheConsistencyTable() throws Exception {
        // A nanoTime id keeps the owner and bucket rows of this run apart from earlier ones.
        long id = System.nanoTime();
        String owner = "bo-" + run, bucket = "bb-" + run;
        HBaseBucketOwnerConsistency.createTable(OosHHZConfig.getConfig());
        // Marks the bucket name as taken in poolA and the owner name as taken in poolB, so each
        // conflict report names its pool.
        client.bucketOwnerConsistencyInsert(new BucketOwnerConsistencyMeta(bucket, BucketOwnerConsistencyType.BUCKET, "poolA"));
        client.bucketOwnerConsistencyInsert(new BucketOwnerConsistencyMeta(owner, BucketOwnerConsistencyType.OWNER, "poolB"));
        // Tab-separated owners with a header. Only the first owner's name is taken, and the third
        // row checks that empty trailing columns do not break parsing.
        String owners = file("owners.tsv", "id\tname\tdisplayName\temail\tcompanyName\tcompanyAddress\tmobilePhone\tphone"
                + "\tverify\tcredit\tfrozenDate\tcreateDate\ttype\n" + id + "\t" + owner + "\tOne\to@x\tc\ta\tm\tp\tv\t1\t-\t2020\t0\n"
                + (id + 1) + "\tfree-" + run + "\tTwo\tt@x\tc\ta\tm\tp\tv\t1\t-\t2020\t0\n"
                // a row whose last columns (create date and type) are empty
                + (id + 2) + "\tblank-" + run + "\tThree\tt@x\tc\ta\tm\tp\tv\t1\t-\t\t\n").getPath();
        // Both buckets belong to the first owner, and only the first bucket's name is taken.
        String buckets = file("buckets.tsv", "id\tname\townerId\n1\t" + bucket + "\t" + id + "\n2\tfree-" + run + "\t"
                + id + "\n").getPath();
        String out = oos("cn.synoza.oos.migrate.BucketOwnerExistCheckTool", new String[0], "-ownerfilepath", owners,
                "-bucketfilepath", buckets);
        assertTrue(out, out.contains("bucket conflict log to:"));
        File[] reports = new File(dir.getRoot(), "conflictOwnersAndBuckets").listFiles();
        // Sorting the paths fixes the order, so reports[0] is the bucket report and reports[1] the
        // owner report, as asserted below.
        Arrays.sort(reports);
        // The bucket conflict row joins the pool, the bucket and all fields of its owner.
        // free-<run> is not listed, so the count is 1.
        assertEquals("poolName,bucket,userid,name,displayName,email,companyName,companyAddress,mobilePhone,phone,verify,"
                + "credit,frozenDate,createDate,type\npoolA," + bucket + "," + id + "," + owner + ",One,o@x,c,a,m,p,v,1,-,2020,0\n"
                + "bucketCheckFinish.conflictCount:1\n", FileUtils.readFileToString(reports[0], StandardCharsets.UTF_8));
        assertTrue(FileUtils.readFileToString(reports[1], StandardCharsets.UTF_8).endsWith(
                "\npoolB," + id + "," + owner + ",One,o@x,c,a,m,p,v,1,-,2020,0\nownerCheckFinish.conflictCount:1\n"));
        // With -type bucket and no bucket file, the command prints only this line and checks
        // nothing.
        assertEquals("bucketfilepath is null, not check!\n", stdout(new BucketOwnerExistCheckTool(), "-ownerfilepath",
                owners, "-type", "bucket"));
    }
}
