package cn.synoza.oos.ostor.http;

import cn.synoza.oos.ostor.OstorException;
import cn.synoza.oos.ostor.common.HttpParams;

import common.tuple.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * Stand-in for the storage-cluster client's GET of a page from a disk server: call gives the
 * response body, which the caller closes, and the length of the page data in it (the headlen
 * header, else the whole body). A refusal (other than 200) is an OstorException with its code.
 */
public class HttpGet {
    private final InetSocketAddress address;
    private final String path;
    private final int connTimeout;
    private final int readTimeout;

    public HttpGet(InetSocketAddress address, String path, int connTimeout, int readTimeout) {
        this.address = address;
        this.path = path;
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    public Pair<InputStream, Integer> call() throws IOException, OstorException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http", address.getHostString(), address.getPort(), path)
                .openConnection();
        conn.setConnectTimeout(connTimeout);
        conn.setReadTimeout(readTimeout);
        int code = conn.getResponseCode();
        if (code != 200) {
            conn.disconnect();
            throw new OstorException("Get refused: " + path, code);
        }
        String length = conn.getHeaderField(HttpParams.PARAM_HEAD_LEN);
        return new Pair<InputStream, Integer>(conn.getInputStream(),
                length != null ? Integer.parseInt(length) : conn.getContentLength());
    }
}
