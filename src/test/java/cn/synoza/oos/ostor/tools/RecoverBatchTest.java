package cn.synoza.oos.ostor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.Random;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.synoza.common.Consts;
import cn.synoza.oos.ostor.OstorProxy;
import common.util.HexUtils;

/**
 * RecoverBatch on a file-backed ext4 image mounted through /dev/loop1 (the tool takes a mount
 * point's partition from df, and knows only /dev/&lt;letters&gt;1): a page file whose meta sits
 * in its inode is found again by that meta's CRC in the raw device. Needs root, e2fsprogs and a
 * free /dev/loop1; skipped without them.
 */
public class RecoverBatchTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static boolean sh(String command) throws Exception {
        return new ProcessBuilder("bash", "-c", command).inheritIO().start().waitFor() == 0;
    }

    @Test
    public void recoverBatchFindsAPageByTheCrcInItsInode() throws Exception {
        File image = new File(dir.getRoot(), "disk.img"), mnt = dir.newFolder("mnt");
        assumeTrue(sh("[ $(id -u) = 0 ] && command -v mkfs.ext4 debugfs losetup >/dev/null && ! losetup /dev/loop1"
                + " >/dev/null 2>&1"));
        assumeTrue(sh("truncate -s 2G " + image + " && mkfs.ext4 -q -F -b 4096 -I 256 " + image
                + " && losetup /dev/loop1 " + image));
        File to = new File("/var/tmp/recover-batch-" + System.nanoTime());
        try {
            assumeTrue(sh("mount /dev/loop1 " + mnt));
            String ostorKey = HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
            String pageKey = HexUtils.toHexString(OstorTestSupport.pageKey(ostorKey, 0));
            int vdisk = OstorTestSupport.vdisk(ostorKey, 0);
            // a page file of the disk servers' layout, its meta (as they write it) in the inode
            File page = new File(mnt, "data/" + vdisk + "/3_0_3/" + pageKey.substring(0, 3) + "/" + pageKey);
            byte[] data = new byte[8192];
            new Random().nextBytes(data);
            FileUtils.writeByteArrayToFile(page, data);
            CRC32 crc = new CRC32();
            crc.update(data);
            String meta = new JSONObject().put("rk", ostorKey).put("cp", "0").put("crc", crc.getValue()).toString();
            Files.getFileAttributeView(page.toPath(), UserDefinedFileAttributeView.class).write("meta",
                    StandardCharsets.UTF_8.encode(meta));
            assertTrue(sh("sync"));

            File input = new File(dir.getRoot(), "pages.csv");
            FileUtils.writeStringToFile(input, "b,o,3_0_3,8192," + vdisk + "," + ostorKey + "::2,0,1,host," + mnt
                    + ",7\n", StandardCharsets.UTF_8);
            File work = dir.newFolder("work");
            String oos = new File(Consts.SYSTEM_ENV_OOS_HOME, "bin/oos").getPath();
            String tool = " 256m cn.synoza.oos.ostor.tools.RecoverBatch -file " + input;
            assertTrue(sh("cd " + work + " && JAVA_OPTS=-XX:MaxDirectMemorySize=3g " + oos + tool + " -to " + to
                    + " > out.txt 2>&1"));
            assertArrayEquals(data, Files.readAllBytes(new File(to, ostorKey + "_0_1").toPath()));
            assertTrue(sh("cd " + work + " && " + oos + tool + " -to /tmp/x 2>&1 | grep -q 'please check output folder'"));
        } finally {
            sh("umount " + mnt + "; losetup -d /dev/loop1");
            FileUtils.deleteDirectory(to);
        }
    }
}
