package cn.synoza.oos.ostor.http;

import cn.synoza.oos.ostor.OstorException;
import cn.synoza.oos.ostor.common.HttpParams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Stand-in for the storage-cluster client's PUT of a page to a disk server: the buffer's
 * remaining bytes, with their CRC32 in the crc header, tried up to retries times while the
 * connection fails. A refusal (other than 200) is an OstorException with its code.
 */
public class HttpPut {
    private final InetSocketAddress address;
    private final String path;
    private final ByteBuffer data;
    private final long crc;
    private final int retries;
    private final int connTimeout;
    private final int readTimeout;

    public HttpPut(InetSocketAddress address, String path, ByteBuffer data, long crc, int retries, int connTimeout,
            int readTimeout) {
        this.address = address;
        this.path = path;
        this.data = data;
        this.crc = crc;
        this.retries = retries;
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    public int call() throws IOException, OstorException {
        byte[] body = new byte[data.remaining()];
        data.duplicate().get(body);
        for (int attempt = 1;; attempt++) {
            HttpURLConnection conn = (HttpURLConnection) new URL("http", address.getHostString(), address.getPort(),
                    path).openConnection();
            try {
                conn.setRequestMethod("PUT");
                conn.setConnectTimeout(connTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestProperty(HttpParams.META_NAME_CRC, String.valueOf(crc));
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                int code = conn.getResponseCode();
                if (code != 200) {
                    throw new OstorException("Put refused: " + conn.getResponseMessage(), code);
                }
                return code;
            } catch (IOException e) {
                if (attempt >= retries) {
                    throw e;
                }
            } finally {
                conn.disconnect();
            }
        }
    }
}
