package cn.synoza.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.amazonaws.util.IOUtils;

/** HttpUrlConnection's V2-signed PUT and GET against the local S3 server. */
public class HttpUrlConnectionTest extends SampleTestSupport {
    /**
     * Shared by both tests; createBucket makes it only when it is missing, so the tests can run in
     * any order and be repeated.
     */
    static final String BUCKET = "javatest6";

    @Test
    public void mainPutsTheMimeTypesFileThroughTheOosHost() throws Exception {
        createBucket(BUCKET);
        // System.nanoTime makes the content differ on every run, so the byte comparison cannot
        // pass on an object left by an earlier run.
        byte[] data = ("text/plain txt " + System.nanoTime() + "\n").getBytes(StandardCharsets.UTF_8);
        // file places this literal name in the temporary folder that start uses as the sample
        // process's working directory.
        Files.write(file("D:\\ZDX_OOS_SDK_6.X\\java-sdk-6.5.0\\src\\mime.types").toPath(), data);
        String out = output(start("cn.synoza.test.HttpUrlConnection"));
        // The V2 string to sign begins with the verb, an empty Content-MD5 and the content type,
        // so this shows main signed a PUT of image/jpeg.
        assertTrue(out, out.contains("PUT\n\nimage/jpeg\n"));
        assertArrayEquals(out.toString(), data, IOUtils.toByteArray(localS3().getObject(BUCKET, "mime.types").getObjectContent()));
        assertTrue(localS3().getObjectMetadata(BUCKET, "mime.types").getContentType().equals("image/jpeg"));
    }

    @Test
    public void putThenGetWithTheServersOwnKeys() throws Exception {
        createBucket(BUCKET);
        byte[] data = ("put-get " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        HttpUrlConnection connection = new HttpUrlConnection("127.0.0.1", 8089, "local-access-key", "local-secret-key");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // put and get report their response codes only by printing, so stdout is captured here and
        // restored in finally, even when the wrong-key GET throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            connection.put(BUCKET, "put-get.txt", data);
            connection.get(BUCKET, "put-get.txt");
            // A different secret gives a different signature, so the server answers 403.
            new HttpUrlConnection("127.0.0.1", 8089, "local-access-key", "wrong-secret").get(BUCKET, "put-get.txt");
        } catch (java.io.IOException e) {
            // the wrong key's GET: getInputStream throws on 403
        } finally {
            System.setOut(stdout);
        }
        // (?s) lets . cross newlines, so the pattern checks two 200s followed by a 403: put, get,
        // then the wrong-key get.
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").matches("(?s).*code=200.*code=200.*code=403.*"));
        assertArrayEquals(data, IOUtils.toByteArray(localS3().getObject(BUCKET, "put-get.txt").getObjectContent()));
    }
}
