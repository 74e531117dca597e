package cn.synoza.oos.ostor.disk;

import cn.synoza.common.Consts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Stand-in for the storage-cluster disk layout. A pdisk is a folder: meta/pdiskid holds its id,
 * and page pageKey (hex) of a vdisk in a replica mode is the file
 * data/&lt;vdisk&gt;/&lt;replicaMode&gt;/&lt;dir&gt;/&lt;pageKey&gt;, dir being the key's first three
 * characters, or when $OOS_HOME/conf/ostor/numDir sets numDir above 0, (key's hashCode &amp;
 * 0x7fffffff) % numDir. The page's meta is its user xattr "meta", JSON {rk: ostor key, cp: page
 * number, crc: CRC32 of the file}.
 */
public class PDiskIO {
    private static int numDir = -1;

    public static File getKeyDataLocation(String pdiskDir, String vdisk, String replicaMode, String pageKey)
            throws IOException {
        int n = getNumDir();
        String dir = n == 0 ? pageKey.substring(0, 3) : String.valueOf((pageKey.hashCode() & 0x7fffffff) % n);
        return Paths.get(pdiskDir, "data", vdisk, replicaMode, dir, pageKey).toFile();
    }

    private static synchronized int getNumDir() throws IOException {
        if (numDir < 0) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(Consts.SYSTEM_ENV_OOS_HOME + "/conf/ostor/numDir")) {
                properties.load(in);
            }
            numDir = Integer.parseInt(properties.getProperty("numDir"));
        }
        return numDir;
    }

    /** A value of the page file's meta xattr (rk, cp or crc), as text; null when the file has no meta. */
    public static String getMetaNew(File page, String key) throws IOException {
        UserDefinedFileAttributeView view = Files.getFileAttributeView(page.toPath(),
                UserDefinedFileAttributeView.class);
        if (!view.list().contains("meta")) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.allocate(view.size("meta"));
        view.read("meta", bb);
        bb.flip();
        return new JSONObject(StandardCharsets.UTF_8.decode(bb).toString()).optString(key, null);
    }
}
