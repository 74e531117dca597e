package cn.synoza.oos.ostor.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/** Stand-in for the storage-cluster client's HEAD of a page on a disk server: call gives the HTTP code. */
public class HttpHead {
    private final InetSocketAddress address;
    private final String path;
    private final int connTimeout;
    private final int readTimeout;

    public HttpHead(InetSocketAddress address, String path, int connTimeout, int readTimeout) {
        this.address = address;
        this.path = path;
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    public HttpHead(InetSocketAddress address, String path) {
        this(address, path, 30000, 30000);
    }

    public int call() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http", address.getHostString(), address.getPort(), path)
                .openConnection();
        try {
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
