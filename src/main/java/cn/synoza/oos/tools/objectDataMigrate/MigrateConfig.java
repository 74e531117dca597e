/*
 * Fills public static settings for the migration from conf/objectDataMigrate.conf, read relative
 * to the working directory and decoded as UTF-8 JSON. MigrateTask reads ostorId and
 * ostorUpdateTime from here, so load must be called before any task runs.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取配置文件 objectDataMigrate.conf，根据用户填的配置初始化数据迁移所用到的参数
 */
public class MigrateConfig {

    private static final Log log = LogFactory.getLog(MigrateConfig.class);

    /**
     * ObjectDataMigrate 里所用到的参数
     */
    public static int threadNum;

    public static String startKey;

    public static String endKey;

    public static long directMemorySize;

    public static String logDir;

    public static String ostorId;

    public static long ostorUpdateTime; // 入参日期，默认 2017-07-01

    /**
     * 在objectDataMigrate.conf中，用户填入所需配置。这段代码会从中读取相关配置到全局，供其他模块使用。
     */
    public static void load() throws IOException, JSONException, ParseException {
        File configFile = new File("conf" + File.separator +  "objectDataMigrate.conf");
        try (FileInputStream in = new FileInputStream(configFile)) {
            byte[] data = IOUtils.toByteArray(in);
            String configStr = Bytes.toString(data);
            JSONObject jsonObject = new JSONObject(configStr);
            decode(jsonObject);
            log.info("ObjectDataMigrate config init success, content: \n" + configStr);
        }
    }

    private static void decode(JSONObject jsonObject) throws ParseException {
        threadNum = jsonObject.optInt("threadNum", 100);
        // optString returns null for a missing startKey or endKey, as it does for ostorId below.
        startKey = jsonObject.optString("startKey", null);
        endKey = jsonObject.optString("endKey", null);
        // The int product 5,242,880 is widened by 1000L, giving 5,242,880,000.
        directMemorySize = jsonObject.optLong("directMemorySize", 5 * 1024 * 1024 * 1000L); // 5G
        logDir = jsonObject.optString("logDir", "logDir");

        ostorId = jsonObject.optString("ostorId", null);
        String ostorUpdateTimeStr = jsonObject.optString("ostorUpdateTime", "2017-07-01");
        // Parsed in the JVM default time zone, so the result is that day's local midnight in epoch
        // milliseconds and shifts with the host's zone. The format is lenient by default, so an
        // out-of-range month or day rolls forward instead of failing, while unparseable text
        // throws ParseException out of load.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = format.parse(ostorUpdateTimeStr);
        ostorUpdateTime = date.getTime(); // 对应 long 类型
    }
}
