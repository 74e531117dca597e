/*
 * Decides whether HttpClient retries a request after an I/O failure. It reuses the retry count and
 * interval of an OOSRetryStrategy and sleeps that interval on the calling thread before each
 * retry.
 */
package cn.synoza.oos.common.http;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class OOSDefaultHttpRequestRetryHandler implements HttpRequestRetryHandler {

  private final OOSRetryStrategy retryStrategy;

  public OOSDefaultHttpRequestRetryHandler(OOSRetryStrategy retryStrategy) {
    this.retryStrategy = retryStrategy;
  }

  public boolean retryRequest(final IOException e, final int executionCount, final HttpContext httpContext) {
    Args.notNull(e, "Exception parameter");
    Args.notNull(httpContext, "HTTP context");
    // executionCount is 1 after the first failure, so maxRetries 0 never retries and maxRetries 2
    // retries after failures 1 and 2.
    if (executionCount <= retryStrategy.getMaxRetries()) {
      try {
        Thread.sleep(retryStrategy.getRetryInterval());
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

}
