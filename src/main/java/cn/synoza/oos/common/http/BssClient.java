/*
 * Sets up a ServiceClient for the endpoint held in BssConfig. A V2-auth context with the default
 * retry strategy and its own user agent fills whatever the caller's context leaves unset. The
 * shared request config sets a 5000 ms connect timeout.
 */
package cn.synoza.oos.common.http;

import cn.synoza.oos.common.http.auth.AuthType;
import cn.synoza.oos.common.http.auth.Credentials;
import cn.synoza.oos.server.conf.BssConfig;

import org.apache.http.client.config.RequestConfig;

/**
 * Settings for the Bss service on top of ServiceClient, at its endpoint bss.endpoint of oos.xml.
 */
public class BssClient extends ServiceClient {
  private static final OOSContext DEFAULT_CONTEXT = OOSContext.OOSContextBuilder.builder()
          .authType(AuthType.V2)
          .userAgent("Apache-HttpClient/4.3.6 (BssClient)")
          .retryStrategy(OOSRetryStrategy.DEFAULT_RETRY_STRATEGY)
          .build();
  private final static RequestConfig REQUEST_CONFIG;

  static {
    REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(5000)
            .build();
  }

  public BssClient(Credentials credentials, OOSContext oosContext) {
    // fillValueWith changes the passed context in place and returns it, so the caller's object
    // keeps the filled-in defaults afterwards.
    super(BssConfig.endpoint, credentials, oosContext.fillValueWith(DEFAULT_CONTEXT), REQUEST_CONFIG, null);
  }
}
