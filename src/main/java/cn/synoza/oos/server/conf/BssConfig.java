package cn.synoza.oos.server.conf;

import cn.synoza.common.conf.OOSConfig;

import java.util.ArrayList;
import java.util.List;

/** The billing settings of oos.xml (element bss). */
public class BssConfig {
    /** The global white list: billing-service accounts (comma-separated) whose bills are not exported. */
    public static List<String> getPackageAccountIds() {
        List<String> ids = new ArrayList<String>();
        for (String id : OOSConfig.getString("bss.packageAccountIds", "").split(",")) {
            if (!id.trim().isEmpty())
                ids.add(id.trim());
        }
        return ids;
    }

    // the offline order bill (bssAdapter.orderbill.sender.SenderOfflineOrderBill)
    /** When the previous month is billed: "day,hour,minute" of Beijing time, for five minutes. */
    public static String offlineSenderStartTime = OOSConfig.getString("bss.offlineSenderStartTime", "1,2,0");
    /** The regions billed (comma-separated); empty or none known: all. */
    public static String monthlyBillRegions = OOSConfig.getString("bss.monthlyBillRegions", "");
    /** The folder of the bill files before they are sent. */
    public static String tempFilePath = OOSConfig.getString("bss.tempFilePath", System.getProperty("java.io.tmpdir"));
    /** The billing service's URL (BssClient). */
    public static String endpoint = OOSConfig.getString("bss.endpoint", "http://127.0.0.1:9110");
}
