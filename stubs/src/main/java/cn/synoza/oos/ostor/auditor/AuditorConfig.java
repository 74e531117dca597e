package cn.synoza.oos.ostor.auditor;

import cn.synoza.common.conf.OOSConfig;

/** Stand-in for the storage-cluster auditor's settings: pages audited at once (ostor.auditSpeed in conf/oos.xml). */
public class AuditorConfig {
    public static int globalAuditSpeed = OOSConfig.getInt("ostor.auditSpeed", 8);
}
