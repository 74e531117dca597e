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
}
