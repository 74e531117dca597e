package cn.synoza.oos.ostor.auditor;

import cn.synoza.common.conf.OOSConfig;

/**
 * Stand-in for the storage-cluster auditor's settings: pages audited at once (ostor.auditSpeed in
 * conf/oos.xml) and the size of its read buffers (ostor.auditBufferSize, default 128 KiB).
 */
public class AuditorConfig {
    public static int globalAuditSpeed = OOSConfig.getInt("ostor.auditSpeed", 8);
    public static int bufferSize = OOSConfig.getInt("ostor.auditBufferSize", 128 * 1024);
}
