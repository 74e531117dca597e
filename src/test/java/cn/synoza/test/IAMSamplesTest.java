package cn.synoza.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** IAMTest against the IAM stand-in, and its multipart upload to the local S3 server. */
public class IAMSamplesTest extends SampleTestSupport {
    /**
     * Group 1 captures the 20-character AccessKeyId printed for testuser5's newly created key.
     */
    static final Pattern KEY = Pattern.compile("\\{UserName: testuser5,AccessKeyId: (\\w{20}),Status: Active,");

    @Test
    public void eachCreatedAccessKeyIsANewOne() throws Exception {
        String first = output(start("cn.synoza.test.IAMTest"));
        String second = output(start("cn.synoza.test.IAMTest"));
        Matcher one = KEY.matcher(first);
        Matcher two = KEY.matcher(second);
        assertTrue(first, one.find() && first.contains("IAM Java Sample Test OK!"));
        assertTrue(second, two.find());
        // Different ids from two separate runs show that each run creates a new key rather than
        // returning an existing one.
        assertNotEquals(one.group(1), two.group(1));
    }

    @Test
    public void userIsHeldAndTheMfaDeviceQrCodeIsWritten() throws Exception {
        // testCreateUser is called twice, so at least the second call is sure to meet an existing
        // user; SampleCall prints what it threw, and the next method still runs.
        String out = output(call("cn.synoza.test.IAMTest.getIamS3_hwl", "cn.synoza.test.IAMTest.testCreateUser",
                "cn.synoza.test.IAMTest.testCreateUser", "cn.synoza.test.IAMTest.createVirtualMFADevice"));
        // the first create of a run may meet the user a run before made
        assertTrue(out, out.matches("(?s).*== cn.synoza.test.IAMTest.testCreateUser\nthrew: com.amazonaws.services."
                + "identitymanagement.model.EntityAlreadyExistsException: User with name testuser already exists.*"));
        assertTrue(out, out.contains("{SerialNumber: arn:ctyun:iam::") && out.contains(":mfa/aaa/bbb/ccc/testMFA6,"));
        // ImageIO.read returns null for a file it cannot read as an image, so the null check comes
        // before the width check.
        File png = file("C:\\ctyun\\a.png");
        assertNotNull(ImageIO.read(png));
        assertEquals(200, ImageIO.read(png).getWidth());
    }

    @Test
    public void multiUploadResumesFromItsCheckpoint() throws Exception {
        createBucket("javatest6");
        String name = "D:\\DOC_DEV_SVN\\001-产品需求文档\\用户手册\\开发者文档\\OOS开发者文档-v6 - 副本.pdf";
        // 26 MiB of random bytes, which the later pattern expects to be sent as 6 parts.
        byte[] data = new byte[26 * 1024 * 1024];
        new Random().nextBytes(data);
        Files.write(file(name).toPath(), data);
        String factory = "cn.synoza.test.IAMTest.getAmazonS3";
        String upload = "cn.synoza.test.IAMTest.multiUpload";
        Process first = call(factory, upload);
        StringBuilder seen = new StringBuilder();
        InputStream in = first.getInputStream();
        // Reads the first run's output until " uploaded" appears, meaning at least one part is
        // done. The read also stops at end of stream.
        for (int c; !seen.toString().contains(" uploaded") && (c = in.read()) >= 0; ) {
            seen.append((char) c);
        }
        // Killing the process mid-upload leaves the .ucp checkpoint in place; waitFor makes sure
        // the process is gone before the second run starts.
        first.destroyForcibly().waitFor();
        assertTrue(seen.toString(), file(name + ".ucp").exists());

        String out = output(call(factory, upload));
        // Between 1 and 5 parts must already be done, so the second run resumes the upload instead
        // of starting it again.
        assertTrue(out, out.matches("(?s).*resuming upload \\S+ of .* from its checkpoint: [1-5] of 6 parts done.*"));
        assertTrue(out, out.contains("Upload complete. Upload object name:OOS"));
        assertFalse(file(name + ".ucp").exists());
        // The object key is the part of the file name after its last backslash.
        assertArrayEquals(data, IOUtils.toByteArray(localS3().getObject("javatest6", "OOS开发者文档-v6 - 副本.pdf").getObjectContent()));
    }
}
