/*
 * Runs the BucketPutGetTest tool through bin/oos as separate processes, one operation per process,
 * against a server on port 8089. The server is reached through a host name that a hosts file in a
 * temporary folder maps to this machine. Every run appends to the same result files under that
 * folder, named by the "smoke" tag. The test then checks the totals line, the fail list and the
 * pass list. The bucket name carries a per-run suffix.
 */
package cn.synoza.oos.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.synoza.common.Consts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BucketPutGetTest through bin/oos against the local S3 server, as oos-cn.example:8089 (a hosts
 * file puts that name on this machine): one op a run, all into one result file.
 */
public class BucketSmokeTest {
    /**
     * Base-36 nanosecond clock, so each run uses a fresh bucket.
     */
    static final String bucket = "bpg-" + Long.toString(System.nanoTime(), 36);

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    String run(String domain, String sk, String signVersion, String op) throws Exception {
        // The tool writes into the temporary folder given as its output directory. Its last
        // argument, "smoke", names the result files resultsmoke.txt.
        ProcessBuilder pb = new ProcessBuilder(new File(Consts.SYSTEM_ENV_OOS_HOME, "bin/oos").getPath(), "200m",
                "cn.synoza.oos.tempo.BucketPutGetTest", dir.getRoot().getPath(), domain, "local-access-key", sk,
                "STANDARD", signVersion, "3", "5", op, bucket, "0", "smoke");
        // JAVA_OPTS points the child JVM at the test's hosts file through jdk.net.hosts.file, so
        // the name resolves without the system resolver. The file must exist before the first run.
        pb.environment().put("JAVA_OPTS", "-Djdk.net.hosts.file=" + new File(dir.getRoot(), "hosts"));
        Process p = pb.redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        // The wait itself is capped at one minute.
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        p.waitFor(1, TimeUnit.MINUTES);
        return out;
    }

    @Test
    public void eachOpWritesItsPassOrFailLines() throws Exception {
        // The hosts file is written first, because every run below resolves the host name through
        // it.
        FileUtils.writeStringToFile(new File(dir.getRoot(), "hosts"), "127.0.0.1 oos-cn.example\n", StandardCharsets.UTF_8);
        String domain = "http://oos-cn.example:8089";
        // The bucket is created with V2 signing, and every later operation signs with V4.
        run(domain, "local-secret-key", "V2", "putBucket");
        for (String op : new String[] { "getService", "headBucket", "getBucket", "setBucket_cors" }) {
            run(domain, "local-secret-key", "V4", op);
        }
        // The same head request with a wrong secret key must be refused, which adds a fail line.
        run(domain, "wrong-secret-key", "V4", "headBucket");
        run(domain, "local-secret-key", "V4", "deleteBucket");
        // Without the port, the tool prints its usage. The result counts below show that this run
        // adds no result line.
        assertTrue(run("http://oos-cn.example", "local-secret-key", "V4", "getService").contains("BucketPutGetTest Usage:"));

        String result = FileUtils.readFileToString(new File(dir.getRoot(), "result/resultsmoke.txt"), StandardCharsets.UTF_8);
        String[] lines = result.split("\n");
        // Seven runs give ten results. getBucket records putObject, the listing and deleteObject,
        // and setBucket_cors records putCors and getCors. That leaves seven successes and three
        // failures.
        assertTrue(result, lines[0].endsWith(" smoke test result Total=10,Fail=3,Suc=7"));
        assertEquals("fail list:", lines[1]);
        // The local S3 server has no bucket CORS; a wrong key is refused.
        assertTrue(result, result.contains("bucketName:" + bucket + " putCors  error.  response code:501"));
        assertTrue(result, result.contains("bucketName:" + bucket + " getCors  error.  response code:501"));
        assertTrue(result, result.contains("bucketName:" + bucket + " headBucket  error.  response code:403"));
        String passed = FileUtils.readFileToString(new File(dir.getRoot(), "result/pass/resultsmoke.txt"), StandardCharsets.UTF_8);
        assertTrue(passed, passed.startsWith("pass list:\n"));
        for (String pass : new String[] { "putBucket  suc", "headBucket  suc", "putObject  suc",
                "getBucket(ListObjects)  suc", "deleteObject putobject.txt suc", "deleteBucket  suc" }) {
            assertTrue(pass + "\n" + passed, passed.contains("bucketName:" + bucket + " " + pass));
        }
        assertTrue(passed, passed.contains("getService(List Bucket)  suc"));
        // Eight lines: the header plus the seven successes.
        assertEquals(8, passed.split("\n").length);
    }
}
