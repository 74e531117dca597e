package cn.synoza.oos.ostor;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OOSConfig;

import common.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Stand-in for the storage-cluster proxy: the parts of it that the operations commands use. */
public class OstorProxy {
    private static final OstorProxy PROXY = new OstorProxy();

    public static OstorProxy getProxy() {
        return PROXY;
    }

    /** A new ostor key: 16 random bytes. */
    public byte[] generateOstorKey() {
        UUID uuid = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /** The proxy's settings: ec_N, the columns of the route table (ostor.ecN in conf/oos.xml). */
    public static class OstorProxyConfig {
        public int ec_N = OOSConfig.getInt("ostor.ecN", 3);
    }

    /** An object's row of the object table (HBaseOstorObject); page size 0 is the default 524288. */
    public static class OstorObjectMeta {
        public byte[] ostorKey;
        public String bucketName;
        public String objectName;
        public long length;
        public ReplicaMode replica = new ReplicaMode(3, 0, 3);
        public int pageSize;

        public OstorObjectMeta(byte[] ostorKey) {
            this.ostorKey = ostorKey;
        }

        public OstorObjectMeta(String ostorKey) {
            this(HexUtils.toByteArray(ostorKey));
        }
    }

    /** The streams appended, one after the other, up to totalBytes in all. */
    public static class OstorInputStream extends InputStream {
        private final List<InputStream> streams = new ArrayList<>();
        private int left;

        public OstorInputStream(int totalBytes) {
            left = totalBytes;
        }

        public void append(InputStream[] ins) {
            streams.addAll(Arrays.asList(ins));
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (left > 0 && !streams.isEmpty()) {
                int n = streams.get(0).read(b, off, Math.min(len, left));
                if (n > 0) {
                    left -= n;
                    return n;
                }
                streams.remove(0).close();
            }
            return -1;
        }
    }
}
