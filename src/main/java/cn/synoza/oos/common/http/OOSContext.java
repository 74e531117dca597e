/*
 * Holds per-client settings that ServiceClient turns into HTTP context attributes and
 * HttpClientFactory turns into client behaviour: auth type, retry strategy, region, service,
 * payload signing and user agent. Instances are mutable and are filled through setters or the
 * nested builder. fillValueWith then copies defaults from another context into any fields that are
 * still unset.
 */
package cn.synoza.oos.common.http;

import cn.synoza.oos.common.http.auth.AuthType;
import cn.synoza.oos.common.http.auth.Constants;

import org.apache.commons.lang3.StringUtils;

public class OOSContext {
  public static final OOSContext DEFAULT_OOS_CONTEXT = OOSContextBuilder.builder()
          .authType(AuthType.V2)
          .retryStrategy(OOSRetryStrategy.DEFAULT_RETRY_STRATEGY)
          .userAgent("Apache-HttpClient/4.3.6")
          .build();

  private AuthType authType;
  private OOSRetryStrategy retryStrategy;
  /**
   * Starts empty rather than null; fillValueWith treats empty and null alike as unset.
   */
  private String region = "";
  private Constants.OOSService service;
  private boolean signPayloads = false;
  /**
   * Because this starts non-empty, fillValueWith takes another context's user agent, such as
   * BssClient's, only when a caller has explicitly set this one to null or empty.
   */
  private String userAgent = "Apache-HttpClient/4.3.6";

  /**
   * Copies auth type, region, retry strategy, service and user agent from other only where this
   * instance holds null, or an empty string, and returns this same instance. signPayloads is not
   * copied. Example: this has authType null and region "r1", other has V2 and "r2"; the result has
   * V2 and "r1".
   */
  public OOSContext fillValueWith(OOSContext other) {
    if (getAuthType() == null) {
      this.authType = other.authType;
    }
    if (StringUtils.isEmpty(getRegion())) {
      this.region = other.getRegion();
    }
    if (getRetryStrategy() == null) {
      this.retryStrategy = other.getRetryStrategy();
    }
    if (getService() == null) {
      this.service = other.getService();
    }
    if (StringUtils.isEmpty(getUserAgent())) {
      this.userAgent = other.getUserAgent();
    }
    return this;
  }

  public AuthType getAuthType() {
    return authType;
  }

  public void setAuthType(AuthType authType) {
    this.authType = authType;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public Constants.OOSService getService() {
    return service;
  }

  public void setService(Constants.OOSService service) {
    this.service = service;
  }

  public boolean isSignPayloads() {
    return signPayloads;
  }

  public void setSignPayloads(boolean signPayloads) {
    this.signPayloads = signPayloads;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public OOSRetryStrategy getRetryStrategy() {
    return retryStrategy;
  }

  public void setRetryStrategy(OOSRetryStrategy retryStrategy) {
    this.retryStrategy = retryStrategy;
  }

  public static class OOSContextBuilder {
    private OOSContext instance;

    private OOSContextBuilder() {
      instance = new OOSContext();
    }

    public static OOSContextBuilder builder() {
      return new OOSContextBuilder();
    }

    public OOSContextBuilder service(Constants.OOSService service) {
      this.instance.setService(service);
      return this;
    }

    public OOSContextBuilder region(String region) {
      this.instance.setRegion(region);
      return this;
    }

    public OOSContextBuilder authType(AuthType authType) {
      this.instance.setAuthType(authType);
      return this;
    }

    public OOSContextBuilder signPayloads(boolean signPayloads) {
      this.instance.setSignPayloads(signPayloads);
      return this;
    }

    public OOSContextBuilder userAgent(String userAgent) {
      this.instance.setUserAgent(userAgent);
      return this;
    }

    public OOSContextBuilder retryStrategy(OOSRetryStrategy retryStrategy) {
      this.instance.setRetryStrategy(retryStrategy);
      return this;
    }

    /**
     * Returns the same instance on every call, so builder calls made after build() still change a
     * context that was already returned.
     */
    public OOSContext build() {
      return this.instance;
    }
  }
}
