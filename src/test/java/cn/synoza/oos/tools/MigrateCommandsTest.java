/*
 * Starts its own s3proxy process on a filesystem store, which serves as both source and target,
 * and runs the migrate tools as bin/oos child processes in the test folder. Each tool is judged by
 * the log files it writes and by the objects s3proxy then holds. migrate() follows the duty-server
 * order. First it starts BucketScanner in the background and polls it over HTTP until it reports
 * its stopped state. Then it starts a migrateObjectMover on the same port, and it kills both once
 * the success and error logs reach the expected line count. The Atmos test writes files into a
 * pool under the OOS home's data/atmos tree, and the class deletes that pool when it finishes.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import cn.synoza.common.Consts;

/**
 * The migrate commands (004 cn.synoza.oos.migrate) through bin/oos: BucketScanner (the duty
 * server) with ObjectMover workers, AtmosScanner, ObjectRemover and AtmosFolderGenerator. Source
 * and target are an s3proxy of this class's own (port 9151, a fresh folder), because the scanners
 * and ObjectRemover go over every bucket of the account; the Atmos source is the stand-in of
 * bin/local-services (port 9150) over a pool this class writes.
 */
public class MigrateCommandsTest extends ToolsTestSupport {
    /**
     * Endpoint of the class's s3proxy, used as both source and target.
     */
    static final String S3 = "127.0.0.1:9151";
    /**
     * The Atmos source that serves the pool folders written under data/atmos.
     */
    static final String ATMOS = "127.0.0.1:9150";
    /**
     * The duty server's port. The scanner listens on it, and both the mover and http() connect to
     * it.
     */
    static final String SCANNER_PORT = "9152";
    /**
     * Atmos uid in subtenant/user form. The bucket names and log names below use its user part,
     * user1.
     */
    static final String ATMOS_UID = "subtenant1/user1";
    /**
     * An access key and a secret key separated by a colon, one aksk line. Longer lines below
     * append target keys and a key prefix.
     */
    static final String KEYS = "local-access-key:local-secret-key";

    @ClassRule
    public static TemporaryFolder s3dir = new TemporaryFolder();
    static Process s3proxy;
    static AmazonS3 s3;
    static File pool;
    /**
     * 5 MiB, the smallest size S3 allows for a part other than the last.
     */
    static final byte[] part1 = new byte[5 * 1024 * 1024];
    /**
     * 13 bytes. The last part may be smaller than 5 MiB, so big.bin is 5242880 + 13 = 5242893
     * bytes.
     */
    static final byte[] part2 = "the last part".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void startS3proxy() throws Exception {
        File props = s3dir.newFile("s3proxy.properties");
        // s3proxy accepts V2 or V4 signatures with the same keys as KEYS, and stores its buckets
        // in a fresh folder of the class rule.
        FileUtils.writeStringToFile(props, "s3proxy.endpoint=http://" + S3 + "\ns3proxy.authorization=aws-v2-or-v4\n"
                + "s3proxy.identity=local-access-key\ns3proxy.credential=local-secret-key\n"
                + "jclouds.provider=filesystem\njclouds.filesystem.basedir=" + s3dir.newFolder("data") + "\n",
                StandardCharsets.UTF_8);
        String home = Consts.SYSTEM_ENV_OOS_HOME;
        // The classpath is read from data/s3proxy.classpath and trimmed of its line end. The
        // output goes to s3proxy.out in the class folder.
        s3proxy = new ProcessBuilder("java", "-Xmx256m", "-Dlogback.configurationFile=" + home + "/conf/s3proxy-logback.xml",
                "-cp", FileUtils.readFileToString(new File(home, "data/s3proxy.classpath"), StandardCharsets.UTF_8).trim(),
                "org.gaul.s3proxy.Main", "--properties", props.getPath())
                .redirectErrorStream(true).redirectOutput(s3dir.newFile("s3proxy.out")).start();
        // Path-style access puts the bucket in the path, not the host name, which suits an
        // endpoint given as an IP address.
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local-access-key", "local-secret-key")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://" + S3, "us-east-1")).build();
        // Waits for s3proxy with up to 60 tries half a second apart, about 30 seconds in all. The
        // loop does not fail by itself.
        for (int i = 0; i < 60; i++) {
            try {
                s3.listBuckets();
                break;
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        // A fixed seed makes part1 the same bytes on every run.
        new Random(15).nextBytes(part1);
        // The pool is named "15" plus the clock in milliseconds mod 100000000. A clock ending in
        // 12345678 gives 1512345678, and its bucket is user1-1512345678.
        pool = new File(home, "data/atmos/subtenant1/15" + (System.currentTimeMillis() % 100000000));
    }

    @AfterClass
    public static void stop() throws Exception {
        s3proxy.destroy();
        // Only the pool is removed here. The s3proxy data lives in the class rule's folder.
        FileUtils.deleteDirectory(pool);
    }

    /** A bucket with two plain objects and a multipart one; returns the multipart one's bytes. */
    static byte[] sourceBucket(String bucket) throws Exception {
        // Three objects: two 7-byte ones and big.bin, a completed two-part upload.
        s3.createBucket(bucket);
        s3.putObject(bucket, "a.txt", "hello a");
        s3.putObject(bucket, "b.txt", "hello b");
        String id = s3.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket, "big.bin")).getUploadId();
        List<PartETag> tags = new ArrayList<PartETag>();
        tags.add(uploadPart(bucket, "big.bin", id, 1, part1));
        tags.add(uploadPart(bucket, "big.bin", id, 2, part2));
        s3.completeMultipartUpload(new CompleteMultipartUploadRequest(bucket, "big.bin", id, tags));
        return both();
    }

    static PartETag uploadPart(String bucket, String key, String id, int n, byte[] bytes) {
        return s3.uploadPart(new UploadPartRequest().withBucketName(bucket).withKey(key).withUploadId(id)
                .withPartNumber(n).withInputStream(new ByteArrayInputStream(bytes)).withPartSize(bytes.length)).getPartETag();
    }

    static byte[] both() {
        // The array is copied to the full length, and part2 is written after part1's bytes.
        byte[] all = Arrays.copyOf(part1, part1.length + part2.length);
        System.arraycopy(part2, 0, all, part1.length, part2.length);
        return all;
    }

    static byte[] get(String bucket, String key) throws Exception {
        return IOUtils.toByteArray(s3.getObject(bucket, key).getObjectContent());
    }

    /** bin/oos in the background, its output to a file of the test's folder. */
    Process background(String name, String... args) throws Exception {
        // Runs bin/oos with a 200m heap and the caller's arguments. It runs in the test folder, so
        // relative log folders land there.
        String[] cmd = new String[args.length + 2];
        cmd[0] = BIN_OOS;
        cmd[1] = "200m";
        System.arraycopy(args, 0, cmd, 2, args.length);
        return new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(dir.getRoot(), name + ".out")).start();
    }

    /** The text of the files under folder whose names start with prefix. */
    String read(String folder, String prefix) throws Exception {
        String text = "";
        File[] files = new File(dir.getRoot(), folder).listFiles();
        // A folder that does not exist yet reads as empty text. The files are joined in whatever
        // order listFiles returns them.
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith(prefix)) {
                text += FileUtils.readFileToString(f, StandardCharsets.UTF_8);
            }
        }
        return text;
    }

    /** read(folder, prefix) once it holds expect. */
    String waitFor(String folder, String prefix, String expect) throws Exception {
        String text = "";
        // Re-reads up to 120 times, half a second apart, about 60 seconds. The assertion then
        // shows the last text read.
        for (int i = 0; i < 120 && !text.contains(expect); i++) {
            Thread.sleep(500);
            text = read(folder, prefix);
        }
        assertTrue(prefix + " in " + folder + " lacks " + expect + ": " + text, text.contains(expect));
        return text;
    }

    static String http(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SCANNER_PORT + path).openConnection();
        // Returns the status code and the body, for example "400 threadCount must big than 0".
        // Codes from 300 up are read from the error stream, because getInputStream throws for
        // error codes.
        return c.getResponseCode() + " " + IOUtils.toString(c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream(),
                StandardCharsets.UTF_8);
    }

    /**
     * Starts BucketScanner as the duty server with these arguments, and once it has loaded every
     * duty a migrateObjectMover; the scanner's success and error logs once they hold count lines.
     */
    String[] migrate(int count, String[] moverArgs, String... scannerArgs) throws Exception {
        // The scanner always gets the fixed port, the logs folder and the s3proxy target. The
        // caller's arguments come after them.
        List<String> args = new ArrayList<String>(Arrays.asList("cn.synoza.oos.migrate.BucketScanner", "-port",
                SCANNER_PORT, "-logFolder", "logs", "-targetEndPoint", S3));
        args.addAll(Arrays.asList(scannerArgs));
        Process scanner = background("scanner", args.toArray(new String[0]));
        Process mover = null;
        try {
            String status = "";
            // Polls getStatus for up to about 30 seconds until it reports the stopped state (已停止).
            // Connection errors are ignored while the scanner is still starting.
            for (int i = 0; i < 60 && !status.contains("已停止"); i++) {
                Thread.sleep(500);
                try {
                    status = http("/migrate/api/v1/getStatus");
                } catch (Exception e) {
                }
            }
            assertTrue(status, status.startsWith("200 ") && status.contains("已停止"));
            List<String> mArgs = new ArrayList<String>(Arrays.asList("migrateObjectMover", "-port", SCANNER_PORT));
            mArgs.addAll(Arrays.asList(moverArgs));
            mover = background("mover", mArgs.toArray(new String[0]));
            String[] logs = { "", "" };
            // Stops once the two logs together hold count lines, or after about 60 seconds. When
            // both logs are empty, "".split gives one element, so they count as one line.
            for (int i = 0; i < 120 && (logs[0] + logs[1]).split("\n").length < count; i++) {
                Thread.sleep(500);
                logs = new String[] { read("logs", "successObjectLog_"), read("logs", "errorObjectLog_") };
            }
            return logs;
        } finally {
            // Both processes are killed even when an assertion fails, which frees the duty port
            // for the next test.
            if (mover != null) {
                mover.destroyForcibly().waitFor();
            }
            scanner.destroyForcibly().waitFor();
        }
    }

    String aksk(String name, String line) throws Exception {
        // Writes a one-line aksk file and returns its path. A second call with the same name
        // overwrites the file.
        return file(name, line + "\n").getPath();
    }

    @Test
    public void copyBucketThenObjectsThroughTheDutyServer() throws Exception {
        String src = "mig-src-" + run, dst = "mig-dst-" + run;
        byte[] big = sourceBucket(src);
        // One rename line maps the source bucket to the target bucket.
        String rename = file("rename", src + ":" + dst + "\n").getPath();
        // copyBucket runs in the foreground and creates the renamed bucket on the same s3proxy.
        String out = oos("cn.synoza.oos.migrate.BucketScanner", "-mode", "copyBucket", "-sourceEndPoint", S3,
                "-targetEndPoint", S3, "-akskFile", aksk("aksk", KEYS), "-bucketRenameFile", rename,
                "-logFolder", "buckets", "-sourcePoolType", "oos", "-bucket", src);
        assertTrue(out, s3.doesBucketExistV2(dst));
        // The success line ends with the source bucket's name.
        assertTrue(waitFor("buckets", "successBucketLog_", "local-access-key " + src).endsWith(src + "\n"));
        // s3proxy keeps no website, logging, lifecycle or cors: those copies are logged as failed
        assertTrue(waitFor("buckets", "errorBucketConfigLog_", "config: lifecycle").contains("config: website"));

        // the objects go under the target key prefix of the aksk line
        String[] logs = migrate(3, new String[] { "-clientId", "c1" }, "-mode", "copyObject", "-sourceEndPoint", S3,
                "-akskFile", aksk("aksk", KEYS + ":" + KEYS + ":pfx"), "-bucketRenameFile", rename, "-sourcePoolType", "oos", "-bucket", src,
                "-threadCount", "2");
        assertEquals(logs[0], 3, logs[0].split("\n").length);
        assertEquals("", logs[1]);
        assertArrayEquals(big, get(dst, "pfx/big.bin"));
        assertEquals("hello a", new String(get(dst, "pfx/a.txt"), StandardCharsets.UTF_8));
        // The mover echoes its client id in its own output.
        assertTrue(FileUtils.readFileToString(new File(dir.getRoot(), "mover.out"), StandardCharsets.UTF_8).contains("clientId:c1"));
    }

    @Test
    public void dutyServerAnswersStatusAndThreadCount() throws Exception {
        String src = "mig-st-" + run;
        s3.createBucket(src);
        // No mover is started, so the scanner stays waiting and keeps answering status requests.
        Process scanner = background("scanner", "cn.synoza.oos.migrate.BucketScanner", "-mode", "copyObject", "-port",
                SCANNER_PORT, "-sourceEndPoint", S3, "-targetEndPoint", S3, "-akskFile", aksk("aksk", KEYS),
                "-logFolder", "logs", "-sourcePoolType", "oos", "-bucket", src);
        try {
            String status = "";
            for (int i = 0; i < 60 && !status.startsWith("200"); i++) {
                Thread.sleep(500);
                try {
                    status = http("/migrate/api/v1/getStatus");
                } catch (Exception e) {
                }
            }
            // The aksk file has one line, so the status shows one user in total (总用户数 1).
            assertTrue(status, status.contains("总用户数/已完成用户数: 1/"));
            // The limit changes at once and shows in the next status as 线程数限制: 4.
            assertEquals("200 success set thread limit to:4", http("/migrate/api/v1/setThreadCount?threadCount=4"));
            assertTrue(http("/migrate/api/v1/getStatus").contains("线程数限制: 4 "));
            // A limit of zero is refused with 400.
            assertEquals("400 threadCount must big than 0", http("/migrate/api/v1/setThreadCount?threadCount=0"));
        } finally {
            scanner.destroyForcibly().waitFor();
        }
    }

    @Test
    public void listAndComputeLength() throws Exception {
        String src = "mig-len-" + run;
        byte[] big = sourceBucket(src);
        oos("cn.synoza.oos.migrate.BucketScanner", "-mode", "listObjectToFile", "-sourceEndPoint", S3,
                "-targetEndPoint", S3, "-akskFile", aksk("aksk", KEYS), "-logFolder", "lists", "-sourcePoolType", "oos",
                "-bucket", src);
        // Each list line starts with the access key, the bucket and the object key. The scan ends
        // with a finishscan. line.
        String list = waitFor("lists", "objects_local-access-key_" + src, "finishscan.");
        assertTrue(list, list.startsWith("local-access-key " + src + " a.txt "));
        assertTrue(list, list.contains(" big.bin ") && list.contains(" " + big.length + " "));
        oos("cn.synoza.oos.migrate.BucketScanner", "-mode", "computLength", "-sourceEndPoint", S3,
                "-targetEndPoint", S3, "-akskFile", aksk("aksk", KEYS), "-logFolder", "len", "-sourcePoolType", "oos",
                "-computlenchecktarget", "1");
        // Three objects, 5242893 + 7 + 7 = 5242907 bytes, when the target check is on.
        assertTrue(waitFor("len", "computLenResult_", "local-access-key " + src + " ").contains(
                "local-access-key " + src + " 3 " + (big.length + 14) + "\n"));
    }

    /**
     * From a list log: a multipart entry (an OOS ETag, shorter than an MD5) is rebuilt part by part
     * from the upload the source still lists; then deleteSourceObject removes only what the target holds.
     */
    @Test
    public void copyFromLogFileThenDeleteSource() throws Exception {
        String src = "mig-log-" + run, dst = "mig-logdst-" + run;
        s3.createBucket(src);
        s3.createBucket(dst);
        s3.putObject(src, "a.txt", "hello a");
        byte[] big = both();
        ObjectMetadata meta = new ObjectMetadata();
        meta.setContentLength(big.length);
        // big.bin is stored in the source by a single put. The multipart upload begun below is
        // never completed, and the copy must rebuild big.bin from its two parts.
        s3.putObject(src, "big.bin", new ByteArrayInputStream(big), meta);
        String id = s3.initiateMultipartUpload(new InitiateMultipartUploadRequest(src, "big.bin")).getUploadId();
        uploadPart(src, "big.bin", id, 1, part1);
        uploadPart(src, "big.bin", id, 2, part2);
        // List-log lines give the access key, bucket, key, time, size and ETag. big.bin's ETag
        // ends in -2, the form S3 gives an object of two parts.
        file("srclogs/objects_1.txt", "local-access-key " + src + " a.txt 2024-01-02T03:04:05Z 7 "
                + "3dbcd4bbd4a8bc0bd8c2e7d3c7bd9d0c\nlocal-access-key " + src + " big.bin 2024-01-02T03:04:05Z "
                + big.length + " 9f-2\nfinishscan.\n");
        String rename = file("rename", src + ":" + dst + "\n").getPath();
        // Two results are expected, one for each listed object.
        String[] logs = migrate(2, new String[] { "-copyByPart", "0", "-sameUploadId", "0" }, "-mode",
                "copyObjectFromFileLog", "-sourceEndPoint", S3, "-akskFile", aksk("aksk", KEYS), "-bucketRenameFile",
                rename, "-sourcePoolType", "oos_copypart", "-sourceLogFolder", "srclogs", "-sourceLogFileType", "listLog");
        assertTrue(logs[0], logs[0].contains(" big.bin "));
        assertArrayEquals(big, get(dst, "big.bin"));
        assertTrue(s3.getObjectMetadata(dst, "big.bin").getETag().endsWith("-2"));
        // a.txt's listed ETag is not its MD5: the target refuses the bytes (Content-MD5)
        assertTrue(logs[1], logs[1].contains(" a.txt ") && logs[1].contains("BadDigest"));

        // a.txt is put into the target by hand, so the delete step finds it there.
        s3.putObject(dst, "a.txt", "hello a");
        // The old logs are removed so that the next migrate counts only new lines.
        FileUtils.deleteDirectory(new File(dir.getRoot(), "logs"));
        // This list carries the ETags that the source reports now.
        file("srclogs2/objects_1.txt", "local-access-key " + src + " a.txt 2024-01-02T03:04:05Z 7 "
                + s3.getObjectMetadata(src, "a.txt").getETag() + "\nlocal-access-key " + src + " big.bin 2024-01-02T03:04:05Z "
                + big.length + " " + s3.getObjectMetadata(src, "big.bin").getETag() + "\nfinishscan.\n");
        logs = migrate(2, new String[0], "-mode", "deleteSourceObject", "-sourceEndPoint", S3, "-akskFile",
                aksk("aksk", KEYS), "-bucketRenameFile", rename, "-sourcePoolType", "oos", "-sourceLogFolder", "srclogs2",
                "-sourceLogFileType", "listLog");
        // big.bin is logged as an error and stays in the source, while a.txt, which the target
        // holds, is deleted.
        assertTrue(logs[1], logs[1].contains(" big.bin ") && logs[1].contains("normal object not found on target"));
        assertFalse(s3.doesObjectExist(src, "a.txt"));
        assertTrue(s3.doesObjectExist(src, "big.bin"));
    }

    /**
     * Atmos to OOS: buckets for the pools, the folder and object logs, the copy by the duty server;
     * then ObjectRemover deletes the copy whose Atmos source is gone.
     */
    @Test
    public void atmosPoolToOosThenRemoveWhatAtmosLost() throws Exception {
        // Three files in two leaf folders, d1/e1 and d1/e2.
        FileUtils.writeStringToFile(new File(pool, "d1/e1/f1.txt"), "atmos one", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(pool, "d1/e1/f2.txt"), "atmos two", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(pool, "d1/e2/f3.txt"), "atmos three", StandardCharsets.UTF_8);
        // A file directly in d1, next to subfolders, goes to the ignore log and not to the object
        // list.
        FileUtils.writeStringToFile(new File(pool, "d1/stray.txt"), "not in a leaf folder", StandardCharsets.UTF_8);
        // The bucket for the pool is user1- followed by the pool name.
        String bucket = "user1-" + pool.getName();
        // The aksk line holds the Atmos uid and secret, followed by the target keys.
        String keys = aksk("aksk", ATMOS_UID + ":c2VjcmV0LW9mLXVzZXIx:" + KEYS);
        // concat puts these after the class and mode arguments.
        String[] common = { "-sourceEndPoint", ATMOS, "-targetEndPoint", S3, "-akskFile", keys, "-logFolder", "atmos" };
        Process p = background("copyBucket", concat(common, "cn.synoza.oos.migrate.AtmosScanner", "-mode", "copyBucket"));
        try {
            // The success line gives the uid, the pool and the bucket name.
            waitFor("atmos", "successBucketLog_", ATMOS_UID + " " + pool.getName() + " " + bucket);
        } finally {
            p.destroyForcibly().waitFor();
        }
        assertTrue(s3.doesBucketExistV2(bucket));
        p = background("listDirectory", concat(common, "cn.synoza.oos.migrate.AtmosScanner", "-mode", "listDirectory"));
        try {
            String folders = waitFor("atmos", "atmos_direcotry_user1_" + pool.getName() + "_", "finishscan.");
            // Only the leaf folders are listed, one line each, followed by finishscan.
            assertEquals(ATMOS_UID + " " + pool.getName() + " d1 e1\n" + ATMOS_UID + " " + pool.getName() + " d1 e2\nfinishscan.\n", folders);
            assertTrue(waitFor("atmos", "atmos_direcotry_ignorefile_user1_" + pool.getName() + "_", "stray.txt").contains(" d1 stray.txt "));
        } finally {
            p.destroyForcibly().waitFor();
        }
        p = background("listObjects", concat(common, "cn.synoza.oos.migrate.AtmosScanner", "-mode", "listDirectoryObject",
                "-threadCount", "2"));
        String objects;
        try {
            objects = waitFor("atmos", "atmos_objects_user1_" + pool.getName() + "_", "finishscan.");
            // Four lines: the three objects plus finishscan.
            assertTrue(objects, objects.contains(ATMOS_UID + " " + pool.getName() + " d1/e1 f2.txt ")
                    && objects.contains(" d1/e2 f3.txt ") && objects.split("\n").length == 4);
        } finally {
            p.destroyForcibly().waitFor();
        }
        // The object list becomes the source log of the copy.
        file("objlogs/atmos_objects_1.log", objects);
        String[] logs = migrate(3, new String[0], "-mode", "copyObjectFromFileLog", "-sourceEndPoint", ATMOS,
                "-akskFile", keys, "-sourcePoolType", "atmoslog", "-sourceLogFolder", "objlogs", "-sourceLogFileType",
                "listLog");
        // The error log serves as the assertion message when fewer than three lines succeeded.
        assertEquals(logs[1], 3, logs[0].split("\n").length);
        assertEquals("atmos three", new String(get(bucket, "d1/e2/f3.txt"), StandardCharsets.UTF_8));

        // Deleting f2 from the pool leaves its copy in OOS without a source.
        assertTrue(new File(pool, "d1/e1/f2.txt").delete());
        // The remover's aksk line adds a time one hour from now, in yyyyMMddHHmmss form.
        String remover = aksk("remover", ATMOS_UID + ":c2VjcmV0LW9mLXVzZXIx:" + KEYS + ":"
                + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(System.currentTimeMillis() + 3600000)));
        // The scan-result folder must exist before ObjectRemover runs.
        new File(dir.getRoot(), "scan").mkdir();
        oos("cn.synoza.oos.migrate.ObjectRemover", "-sourceEndPoint", ATMOS, "-targetEndPoint", S3, "-akskFile", remover,
                "-logFolder", "removed", "-scanResultFolder", "scan", "-threadCount", "2");
        // The scan file names the target keys, the bucket and the key of each copy whose source is
        // gone, here only f2.txt.
        assertEquals("local-access-key:local-secret-key:" + bucket + ":d1/e1/f2.txt\n",
                FileUtils.readFileToString(new File(dir.getRoot(), "scan/Scan_local-access-key.txt"), StandardCharsets.UTF_8));
        assertFalse(s3.doesObjectExist(bucket, "d1/e1/f2.txt"));
        assertTrue(s3.doesObjectExist(bucket, "d1/e1/f1.txt"));
    }

    static String[] concat(String[] common, String... args) {
        // The args come first and common after them. For example, concat({"-a"}, "X", "-mode",
        // "m") gives X -mode m -a, so the class name stays first.
        String[] all = Arrays.copyOf(args, args.length + common.length);
        System.arraycopy(common, 0, all, args.length, common.length);
        return all;
    }

    @Test
    public void folderGeneratorWritesBothHexLevels() throws Exception {
        Process p = background("generator", "cn.synoza.oos.migrate.AtmosFolderGenerator", "-ak", ATMOS_UID,
                "-poolName", "15001", "-logFolder", "gen");
        try {
            // Waiting for "001 000" shows that the second level ran from 000 to fff before the
            // first level advanced.
            String text = waitFor("gen", "atmos_direcotry_user1_15001_", ATMOS_UID + " 15001 001 000\n");
            assertTrue(text.startsWith(ATMOS_UID + " 15001 000 000\n" + ATMOS_UID + " 15001 000 001\n"));
            assertTrue(text.contains(ATMOS_UID + " 15001 000 fff\n" + ATMOS_UID + " 15001 001 000\n"));
        } finally {
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    public void wrongInputsAreRefused() throws Exception {
        // Only the listed pool types are accepted, and s3 is refused.
        assertTrue(oos("cn.synoza.oos.migrate.BucketScanner", "-mode", "copyObject", "-sourceEndPoint", S3,
                "-targetEndPoint", S3, "-akskFile", aksk("aksk", KEYS), "-logFolder", "logs", "-sourcePoolType", "s3")
                .contains("param sourcePoolType error.sourcePoolType:s3"));
        assertTrue(oos("cn.synoza.oos.migrate.AtmosScanner", "-mode", "listDirectory", "-sourceEndPoint", ATMOS,
                "-logFolder", "atmos").contains("exit.parameter akskFile cannot empty."));
        assertTrue(oos("cn.synoza.oos.migrate.ObjectRemover", "-sourceEndPoint", ATMOS, "-targetEndPoint", S3,
                "-akskFile", aksk("aksk", KEYS), "-logFolder", "removed").contains("need scanResultFolder"));
        // No server listens on this port, so the mover reports the failed connection.
        assertTrue(oos("migrateObjectMover", "-port", "9159").contains("connect server fail. url:http://127.0.0.1:9159"));
        assertTrue(oos("cn.synoza.oos.migrate.AtmosFolderGenerator", "-poolName", "1", "-logFolder", "gen")
                .contains("param ak cannot be null"));
        // Without an ak, the generator never creates its log folder.
        assertFalse(new File(dir.getRoot(), "gen").exists());
    }
}
