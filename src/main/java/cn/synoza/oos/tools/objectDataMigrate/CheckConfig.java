/*
 * Loads the object-check settings from conf/objectDataCheck.conf, relative to the working
 * directory, into static fields read by other classes of the package. load must run before
 * CheckTask is first used, because CheckTask's static initializer builds its table name from
 * ostorId.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckConfig {

    private static final Log log = LogFactory.getLog(CheckConfig.class);

    static String startKey;

    static String endKey;

    static boolean checkObject;

    static String logDir;

    static String ostorId;

    static int threadNum;

    static long directMemorySize;

    static void load() throws IOException, JSONException {
        File configFile = new File("conf" + File.separator + "objectDataCheck.conf");
        try (FileInputStream in = new FileInputStream(configFile)) {
            byte[] data = IOUtils.toByteArray(in);
            // Bytes.toString decodes the file as UTF-8 before JSON parsing.
            String configStr = Bytes.toString(data);
            JSONObject jsonObject = new JSONObject(configStr);
            decode(jsonObject);
            log.info("objectDataCheck config init success, content: \n" + configStr);
        }
    }

    private static void decode(JSONObject jsonObject) {
        // Absent keys take the given defaults; startKey, endKey and ostorId become null when
        // missing.
        startKey = jsonObject.optString("startKey", null);
        endKey = jsonObject.optString("endKey", null);
        checkObject = jsonObject.optBoolean("checkObject", true);
        logDir = jsonObject.optString("logDir", "logDir");
        ostorId = jsonObject.optString("ostorId", null);
        threadNum = jsonObject.optInt("threadNum", 100);
        // 5 * 1024 * 1024 is the int 5,242,880, which the 1000L factor widens to long, giving
        // 5,242,880,000.
        directMemorySize = jsonObject.optLong("directMemorySize", 5 * 1024 * 1024 * 1000L); // 5G
    }
}
