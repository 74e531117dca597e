/*
 * Builds Apache HttpClient instances that all draw connections from one static pool, capped at
 * 1000 connections in total and 100 per route, with keep-alive sockets and a 30000 ms read
 * timeout. Each client takes its retry behaviour, auth interceptor and user agent from the
 * OOSContext it is given.
 */
package cn.synoza.oos.common.http;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientFactory {
  private static final Log log = LogFactory.getLog(HttpClientFactory.class);
  private static final PoolingHttpClientConnectionManager POOLING_MGR = new PoolingHttpClientConnectionManager();
  private static final SocketConfig SOCKET_CONFIG = SocketConfig.custom()
          .setSoKeepAlive(true)
          .setSoTimeout(30000)
          .build();

  static {
    // init params. 初始化参数
    POOLING_MGR.setMaxTotal(1000);
    POOLING_MGR.setDefaultMaxPerRoute(100);
    POOLING_MGR.setDefaultSocketConfig(SOCKET_CONFIG);
  }

  /**
   * The context must already hold a non-null auth type. One retry strategy drives both the
   * I/O-failure handler and the status-code retry hook. The auth interceptor is appended after the
   * other request interceptors.
   */
  public static CloseableHttpClient getAuthClient(OOSContext oosContext) {
    return HttpClientBuilder.create()
            .setConnectionManager(POOLING_MGR)
            .setConnectionReuseStrategy(DefaultConnectionReuseStrategy.INSTANCE)
            .setRetryHandler(new OOSDefaultHttpRequestRetryHandler(oosContext.getRetryStrategy()))
            .setServiceUnavailableRetryStrategy(oosContext.getRetryStrategy())
            .addInterceptorLast(oosContext.getAuthType().getInterceptor())
            .setUserAgent(oosContext.getUserAgent())
            .build();
  }
}
