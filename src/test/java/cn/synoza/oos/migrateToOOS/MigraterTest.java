/*
 * Builds source data for each migration type and runs Migrater once per type, as separate
 * processes working at the same time. Each run gets its own folder with config files, a hosts file
 * and captured output. The four test objects are written to a local folder and to one source
 * bucket per remote type. Every run copies into one destination bucket under a prefix named after
 * its type. A second wave of runs starts from the first wave's results: a skip run, a run that
 * re-migrates the LOCAL error log, and a run with an invalid prefix. The tests only read the
 * recorded exit codes, output, logs and copies after all runs have finished.
 */
package cn.synoza.oos.migrateToOOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Migrater as bin/oos starts it, in a folder holding config/, against the local S3 server
 * (the OOS destination and the OOS and S3 sources) and the stand-in OSS, COS and OBS services.
 * Each source type is run once, all at the same time; the later runs start from their results.
 */
public class MigraterTest {
    /**
     * Root of the installation, holding bin/oos and conf/, as given by the oos.home system
     * property.
     */
    private static final String HOME = System.getProperty("oos.home");
    private static final String DEST = "migrate-dest";
    /**
     * The hosts file written for each run maps this bucket's virtual host name to 127.0.0.1.
     */
    private static final String COS_BUCKET = "cos-src-1250000000";
    /** Above maxSimpleObjectSizeM (5), so it goes as two 5 MB parts. */
    private static final int BIG = 6 * 1024 * 1024;
    /**
     * Insertion order is also alphabetical order, which matches the sorted key lists the log
     * assertions compare with.
     */
    private static final Map<String, byte[]> OBJECTS = new LinkedHashMap<>();
    /**
     * Keyed by run name: the six lowercase source types plus "skip", "logfile" and "badprefix".
     */
    private static final Map<String, Run> RUNS = new LinkedHashMap<>();
    private static Properties s3proxy;
    private static Properties ports;
    private static AmazonS3 s3;
    private static Path work;

    /**
     * Exit code and output are set on a pool thread when the process ends. The setup reads them
     * only after the future's get, which makes those writes visible to it.
     */
    private static class Run {
        final Path dir;
        int exit;
        String out;

        Run(Path dir) {
            this.dir = dir;
        }

        /**
         * Returns the lines of the first file in the run's log folder whose name contains
         * "_name_"; if there is no such file, get throws NoSuchElementException.
         */
        List<String> log(String name) throws IOException {
            try (Stream<Path> files = Files.list(dir.resolve("log"))) {
                Path file = files.filter(f -> f.getFileName().toString().contains("_" + name + "_")).findFirst().get();
                return Files.readAllLines(file);
            }
        }
    }

    @BeforeClass
    public static void migrateEachSourceType() throws Exception {
        s3proxy = load("s3proxy.properties");
        ports = load("cloud-source.properties");
        // Path-style access keeps the bucket in the URL path, so the local endpoint needs no
        // per-bucket host names.
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        s3proxy.getProperty("s3proxy.identity"), s3proxy.getProperty("s3proxy.credential"))))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        s3proxy.getProperty("s3proxy.endpoint"), "us-east-1")).build();
        work = Paths.get(HOME, "target", "migrate-test");
        if (Files.exists(work)) {
            try (Stream<Path> files = Files.walk(work)) {
                // Reverse path order visits children before their parents, so each directory is
                // empty by the time it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // A fixed seed gives the big object the same bytes in every run.
        Random random = new Random(4);
        OBJECTS.put("a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        OBJECTS.put("b.txt", "a second object".getBytes(StandardCharsets.UTF_8));
        byte[] big = new byte[BIG];
        random.nextBytes(big);
        OBJECTS.put("big.bin", big);
        OBJECTS.put("empty.txt", new byte[0]);
        Path local = work.resolve("local-src");
        for (Map.Entry<String, byte[]> object : OBJECTS.entrySet()) {
            Files.createDirectories(local.resolve(object.getKey()).getParent());
            Files.write(local.resolve(object.getKey()), object.getValue());
        }
        // A link to a file not there yet: the LOCAL run fails it into the error log.
        Files.createSymbolicLink(local.resolve("late.txt"), work.resolve("late-target.txt"));
        bucket(DEST);
        // Each source bucket is emptied and then refilled with the same four objects, so every
        // source type starts from identical data.
        for (String bucket : new String[]{"oos-src", "s3-src", "oss-src", "obs-src", COS_BUCKET}) {
            bucket(bucket);
            for (S3ObjectSummary object : s3.listObjects(bucket).getObjectSummaries()) {
                s3.deleteObject(bucket, object.getKey());
            }
            OBJECTS.forEach((key, data) -> {
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentLength(data.length);
                s3.putObject(bucket, key, new ByteArrayInputStream(data), metadata);
            });
        }

        String dest = s3proxy.getProperty("s3proxy.endpoint").replace("http://", "");
        String destConf = "\"destEndpoint\":\"" + dest + "\",\"destAccessKey\":\"" + s3proxy.getProperty("s3proxy.identity")
                + "\",\"destSecretKey\":\"" + s3proxy.getProperty("s3proxy.credential") + "\",\"destBucket\":\"" + DEST + "\"";
        String src = "\"srcAccessKey\":\"" + s3proxy.getProperty("s3proxy.identity") + "\",\"srcSecretKey\":\""
                + s3proxy.getProperty("s3proxy.credential") + "\",";
        Map<String, String> conf = new LinkedHashMap<>();
        conf.put("LOCAL", "\"localFolderPath\":\"" + local + "/\"");
        conf.put("OOS", src + "\"srcBucket\":\"oos-src\",\"srcEndpoint\":\"" + dest + "\"");
        conf.put("S3", src + "\"srcBucket\":\"s3-src\",\"srcEndpoint\":\"http://" + dest + "\",\"srcRegionName\":\"us-east-1\"");
        conf.put("OSS", src + "\"srcBucket\":\"oss-src\",\"srcEndpoint\":\"http://127.0.0.1:" + ports.getProperty("oss.port") + "\"");
        conf.put("OBS", src + "\"srcBucket\":\"obs-src\",\"srcEndpoint\":\"http://127.0.0.1:" + ports.getProperty("obs.port") + "\"");
        conf.put("COS", src + "\"srcBucket\":\"" + COS_BUCKET + "\",\"srcRegionName\":\"ap-guangzhou\"");
        List<CompletableFuture<Void>> runs = new ArrayList<>();
        for (Map.Entry<String, String> type : conf.entrySet()) {
            // The run name and the destination prefix both come from the type, so for example
            // "a.txt" from the OSS source lands at "oss/a.txt" in the destination.
            runs.add(start(type.getKey().toLowerCase(), "{\"srcType\":\"" + type.getKey() + "\"," + type.getValue() + ","
                    + destConf + ",\"destPrefix\":\"" + type.getKey().toLowerCase() + "/\"}"));
        }
        // All six first-wave runs must finish before the second wave, which depends on the LOCAL
        // run's error log.
        CompletableFuture.allOf(runs.toArray(new CompletableFuture[0])).get();

        // The skip run repeats LOCAL; the log-file run re-migrates the LOCAL error log, once the
        // linked file is there; the last one has a destPrefix that starts with "/".
        Files.write(work.resolve("late-target.txt"), "late".getBytes(StandardCharsets.UTF_8));
        // Left without its closing brace so that each run below can append its own fields and
        // close the object.
        String localConf = "{\"srcType\":\"LOCAL\"," + conf.get("LOCAL") + "," + destConf;
        // The LOCAL run's error log; it exists because the dangling link made that run record
        // late.txt as an error.
        String errorLog = RUNS.get("local").dir.resolve("log").toFile().listFiles((d, n) -> n.contains("_errorObjectLog_"))[0].toString();
        CompletableFuture.allOf(
                start("skip", localConf + ",\"destPrefix\":\"local/\",\"isSkipExistFile\":true}"),
                start("logfile", localConf + ",\"destPrefix\":\"local/\",\"migrateLogFile\":true,\"logFile\":\"" + errorLog + "\"}"),
                start("badprefix", localConf + ",\"destPrefix\":\"/local/\"}")).get();
    }

    /**
     * Writes the run's migrate.conf, system.conf and hosts file, then starts the process at once.
     * The returned future waits for the process on the common pool and stores its exit code and
     * output.
     */
    private static CompletableFuture<Void> start(String name, String migrateConf) throws IOException {
        Run run = new Run(work.resolve(name));
        RUNS.put(name, run);
        Files.createDirectories(run.dir.resolve("config"));
        Files.write(run.dir.resolve("config/migrate.conf"), migrateConf.getBytes(StandardCharsets.UTF_8));
        // Objects over 5 MB go in 5 MB parts; with 0 move retries, the first failure of the link
        // counts.
        Files.write(run.dir.resolve("config/system.conf"), ("{\"threadNum\":4,\"maxSimpleObjectSizeM\":5,\"partSizeM\":5,"
                + "\"moveFailRetryTimes\":\"0\",\"continueDownRetryTimes\":\"2\"}").getBytes(StandardCharsets.UTF_8));
        // The COS SDK names its host from bucket and region: the JVM's hosts file puts it here.
        Path hosts = run.dir.resolve("hosts");
        Files.write(hosts, ("127.0.0.1 localhost " + COS_BUCKET + ".cos.ap-guangzhou.myqcloud.com\n").getBytes(StandardCharsets.UTF_8));
        ProcessBuilder builder = new ProcessBuilder(HOME + "/bin/oos", "256m", "cn.synoza.oos.migrateToOOS.Migrater")
                .directory(run.dir.toFile()).redirectErrorStream(true)
                .redirectOutput(run.dir.resolve("out.txt").toFile());
        // Points the JVM's host lookup at the run's own hosts file.
        builder.environment().put("JAVA_OPTS", "-Djdk.net.hosts.file=" + hosts);
        Process process = builder.start();
        return CompletableFuture.runAsync(() -> {
            try {
                // A run still going after five minutes is killed; its exit code is then that of a
                // killed process, which fails the exit assertion.
                if (!process.waitFor(5, TimeUnit.MINUTES)) {
                    process.destroyForcibly();
                }
                run.exit = process.waitFor();
                run.out = new String(Files.readAllBytes(run.dir.resolve("out.txt")), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // The checked exception is wrapped, so allOf(...).get() throws and setup fails.
                throw new RuntimeException(e);
            }
        });
    }

    private static Properties load(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(HOME + "/conf/" + name)) {
            properties.load(in);
        }
        return properties;
    }

    private static void bucket(String name) {
        if (!s3.doesBucketExistV2(name)) {
            s3.createBucket(name);
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The ETag of the object as stored: a plain MD5, or the S3 form for its two 5 MB parts. */
    private static String etag(byte[] data) throws Exception {
        // For the 6 MB object, the parts are 5242880 and 1048576 bytes. The ETag is the MD5 of the
        // two part digests joined together, in lowercase hex, followed by "-2".
        if (data.length <= 5 * 1024 * 1024) {
            return md5(data);
        }
        MessageDigest parts = MessageDigest.getInstance("MD5");
        parts.update(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, 0, 5 * 1024 * 1024)));
        parts.update(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, 5 * 1024 * 1024, data.length)));
        StringBuilder hex = new StringBuilder();
        for (byte b : parts.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex + "-2";
    }

    private static List<String> keys(List<String> lines) {
        // Each log line is a JSON object whose "srcKey" is read. The keys are sorted, so the
        // result does not depend on the order in which threads finished.
        return lines.stream().map(l -> new org.json.JSONObject(l).getString("srcKey")).sorted().collect(Collectors.toList());
    }

    @Test
    public void eachSourceTypeIsCopiedWithItsBytesAndLogs() throws Exception {
        for (String type : new String[]{"local", "oos", "s3", "oss", "obs", "cos"}) {
            Run run = RUNS.get(type);
            assertEquals(type + ": " + run.out, 0, run.exit);
            assertTrue(type, run.out.contains("Done."));
            for (Map.Entry<String, byte[]> object : OBJECTS.entrySet()) {
                try (S3Object copy = s3.getObject(DEST, type + "/" + object.getKey())) {
                    assertArrayEquals(type + " " + object.getKey(), object.getValue(), IOUtils.toByteArray(copy.getObjectContent()));
                    // Comparing ETags also checks that only the big object was split into parts,
                    // and into exactly two.
                    assertEquals(type + " " + object.getKey(), etag(object.getValue()), copy.getObjectMetadata().getETag());
                }
            }
            assertEquals(type, Arrays.asList("a.txt", "b.txt", "big.bin", "empty.txt"), keys(run.log("successObjectLog")));
            // Only the LOCAL source had the dangling link, so only that run has an error entry,
            // namely late.txt.
            assertEquals(type, type.equals("local") ? Arrays.asList("late.txt") : Arrays.asList(), keys(run.log("errorObjectLog")));
            assertEquals(type, Arrays.asList(), run.log("skipObjectLog"));
            assertEquals(type, Arrays.asList(), run.log("otherObjectLog"));
            String statistics = new String(Files.readAllBytes(run.dir.resolve("statistics.txt")), StandardCharsets.UTF_8);
            // The statistics file must report four successful objects.
            assertTrue(type + ": " + statistics, statistics.contains("成功object数/成功object量:4(个)"));
        }
    }

    @Test
    public void secondRunSkipsWhatIsThere() throws Exception {
        Run run = RUNS.get("skip");
        assertEquals(run.out, 0, run.exit);
        // late.txt is copied by this run or, if the log-file run beside it came first, skipped.
        List<String> skipped = keys(run.log("skipObjectLog"));
        assertTrue(skipped.toString(), skipped.containsAll(Arrays.asList("a.txt", "b.txt", "big.bin", "empty.txt")));
        // The four objects plus late.txt make 5, each either skipped or copied by this run.
        assertEquals(5, skipped.size() + keys(run.log("successObjectLog")).size());
    }

    @Test
    public void logFileRunRemigratesTheErrorLog() throws Exception {
        Run run = RUNS.get("logfile");
        assertEquals(run.out, 0, run.exit);
        // With the link's target now present, re-migrating the error log copies just late.txt.
        assertEquals(Arrays.asList("late.txt"), keys(run.log("successObjectLog")));
        try (S3Object copy = s3.getObject(DEST, "local/late.txt")) {
            assertEquals("late", IOUtils.toString(copy.getObjectContent()));
        }
    }

    @Test
    public void destPrefixStartingWithSlashIsRefused() {
        Run run = RUNS.get("badprefix");
        // A destPrefix that starts with "/" stops the run with exit code 255 and a config error
        // message.
        assertEquals(255, run.exit);
        assertTrue(run.out, run.out.contains("Invalid config file: migrate.conf. destPrefix is invalid."));
    }
}
