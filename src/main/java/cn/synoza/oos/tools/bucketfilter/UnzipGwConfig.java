/*
 * Extracts the version string from a gw-config object: the stream is read as a zip, the entry
 * named gw.conf is pulled out and decoded as UTF-8 JSON, and its version field is returned.
 */
package cn.synoza.oos.tools.bucketfilter;

import cn.synoza.common.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对 gw-config/Config_${version} 的处理
 */
public class UnzipGwConfig {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private UnzipGwConfig() {
    }

    /**
     * 从zip包里读取gw.conf数据
     *
     * @param zipIn 输入流
     * @return byte[]
     * @throws BaseException 文件未找到
     */
    private static byte[] readZipEntry(ZipInputStream zipIn) throws BaseException, IOException {
        ZipEntry entry = zipIn.getNextEntry();
        //从压缩包里读取 gw.conf 文件
        while (null != entry) {
            // The name must equal gw.conf exactly, so an entry under a folder does not match; the
            // first match wins.
            if ("gw.conf".equals(entry.getName())) {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] tmp = new byte[1024];
                    // Reads the entry in 1024-byte chunks until the entry ends.
                    for (int len; (len = zipIn.read(tmp)) != -1; ) {
                        out.write(tmp, 0, len);
                    }
                    zipIn.closeEntry();
                    return out.toByteArray();
                }
            }
            entry = zipIn.getNextEntry();
        }
        // Thrown with code 500 when no entry matches, including for a zip with no entries.
        throw new BaseException(500, "The gw.conf file was not found");
    }

    /**
     * 从gw-config/Config_${version}获取zip数据
     *
     * @param is InputStream
     * @return version
     */
    public static String getVersion(InputStream is) throws BaseException, IOException, JSONException {
        try (ZipInputStream zipIn = new ZipInputStream(is)) {
            byte[] gwConfData = readZipEntry(zipIn);
            String jsonFromZip = new String(gwConfData, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(jsonFromZip);
            // getString throws JSONException when the version field is missing.
            return jsonObject.getString("version");
        }
    }
}
