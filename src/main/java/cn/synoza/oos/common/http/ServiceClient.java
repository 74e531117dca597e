/*
 * Base for service clients. The constructor checks an OOSContext, stores the credentials and
 * signing options as attributes of one HttpClientContext, and builds a pooled client through
 * HttpClientFactory. Every exec call reuses that same context, so the request config and
 * attributes are shared by all requests made through one instance.
 */
package cn.synoza.oos.common.http;

import cn.synoza.oos.common.http.auth.AuthType;
import cn.synoza.oos.common.http.auth.Credentials;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class ServiceClient {
  protected String endpoint;
  protected Credentials credentials;
  protected HttpClientContext hcc;
  protected CloseableHttpClient hc;
  protected ResponseHandler responseHandler;

  /**
   * Leaves every field null, so exec throws NullPointerException until a subclass sets hc and hcc.
   */
  public ServiceClient() {
  }

  protected ServiceClient(String endpoint, Credentials credentials, OOSContext oosContext,
                          RequestConfig requestConfig, ResponseHandler responseHandler) {
    this.endpoint = endpoint;
    this.credentials = credentials;

    // set http client context. 设置http请求上下文
    this.hcc = new HttpClientContext();
    hcc.setAttribute("OOS_CTX_CRED", this.credentials);
    hcc.setAttribute("OOS_CTX_SIGN_PAYLOADS", oosContext.isSignPayloads());
    if (oosContext.getAuthType() == null) {
      throw new RuntimeException("AuthType must be set");
    }
    if (oosContext.getRetryStrategy() == null) {
      // Filled in before HttpClientFactory.getAuthClient reads it for both retry hooks; the
      // caller's context object is changed as well.
      oosContext.setRetryStrategy(OOSRetryStrategy.DEFAULT_RETRY_STRATEGY);
    }
    if (oosContext.getAuthType().equals(AuthType.V4)) {
      // V4 needs both service and region, which are stored as extra attributes; other auth types
      // skip them.
      if (oosContext.getService() == null || StringUtils.isEmpty(oosContext.getRegion())) {
        throw new RuntimeException("service and region must be set if you want to user v4 authorization");
      }
      hcc.setAttribute("OOS_CTX_SERVICE", oosContext.getService().getName());
      hcc.setAttribute("OOS_CTX_REGION", oosContext.getRegion());
    }

    // set request config. 设置请求参数
    hcc.setRequestConfig(requestConfig);

    // init http client. 初始化http client
    this.hc = HttpClientFactory.getAuthClient(oosContext);

    this.responseHandler = responseHandler;
  }

  public CloseableHttpResponse exec(HttpRequestBase request) throws IOException {
    return hc.execute(request, hcc);
  }

  /**
   * Without a handler, the raw response is returned unchanged, so callers must cast the Object
   * result themselves.
   */
  public Object handleResponse(HttpResponse response) throws RuntimeException {
    if (responseHandler != null) {
      return responseHandler.handle(response);
    }
    return response;
  }

  /**
   * Applies to all later requests on this client, because hcc is shared by every exec call.
   */
  public void setRequestConfig(RequestConfig requestConfig) {
    this.hcc.setRequestConfig(requestConfig);
  }
}
