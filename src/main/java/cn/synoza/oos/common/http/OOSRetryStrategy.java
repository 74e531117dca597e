/*
 * Decides whether HttpClient re-sends a request after a response, judged by its status code, and
 * supplies the wait between attempts; OOSDefaultHttpRequestRetryHandler uses the same count and
 * interval for I/O failures. A strategy works from a list of expected codes, retrying anything
 * else, or from a list of unexpected codes, retrying those. build() rejects setting both. Setters
 * are private, so values can only be set through the nested builder.
 */
package cn.synoza.oos.common.http;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OOSRetryStrategy implements ServiceUnavailableRetryStrategy {
    private static final Logger logger = LogManager.getLogger(OOSRetryStrategy.class);
    /**
     * maxRetries 0 makes retryRequest return false at executionCount 1, so this default never
     * retries on any status, 503 included.
     */
    public static final OOSRetryStrategy DEFAULT_RETRY_STRATEGY = OOSRetryStrategyBuilder.builder()
            .maxRetries(0)
            .retryInternalTime(10000)
            .expectCode(Collections.emptyList())
            .unExpectCode(Collections.singletonList(503))
            .build();

    private int maxRetries;
    private long retryInternalTime;
    /**
     * Both stay null unless set through the builder; retryRequest and build treat null like empty.
     */
    private Collection<Integer> expectCode, unexpectedCode;

    @Override
    public boolean retryRequest(HttpResponse httpResponse, int executionCount, HttpContext httpContext) {
        // executionCount is 1 after the first response, so maxRetries 3 allows retries after
        // responses 1, 2 and 3, for four attempts in total.
        if (executionCount > maxRetries) {
            return false;
        }

        int status = httpResponse.getStatusLine().getStatusCode();
        // Expected-list mode: with {200}, a 500 is retried and a 200 is not, and the unexpected
        // list is not consulted.
        if (CollectionUtils.isNotEmpty(expectCode)) {
            if (!expectCode.contains(status)) {
                logger.info("expect response code is: " + StringUtils.join(expectCode, ",") + ", but got " + status + ", will retry " + executionCount);
                return true;
            }
            return false;
        }
        // Unexpected-list mode: with {503}, a 503 is retried and any other status, including 500,
        // is not.
        if (CollectionUtils.isNotEmpty(unexpectedCode)) {
            if (unexpectedCode.contains(status)) {
                logger.info("unexpected response code is: " + StringUtils.join(unexpectedCode, ",") + ", but got " + status + ", will retry " + executionCount);
                return true;
            }
            return false;
        }
        // With neither list set, no status leads to a retry.
        return false;
    }

    @Override
    public long getRetryInterval() {
        return retryInternalTime;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    private void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public long getRetryInternalTime() {
        return retryInternalTime;
    }

    private void setRetryInternalTime(long retryInternalTime) {
        this.retryInternalTime = retryInternalTime;
    }

    public Collection<Integer> getExpectCode() {
        return expectCode;
    }

    private void setExpectCode(Collection<Integer> expectCode) {
        this.expectCode = expectCode;
    }

    public Collection<Integer> getUnexpectedCode() {
        return unexpectedCode;
    }

    private void setUnexpectedCode(Collection<Integer> unexpectedCode) {
        this.unexpectedCode = unexpectedCode;
    }

    public static class OOSRetryStrategyBuilder {
        private final OOSRetryStrategy strategy;

        private OOSRetryStrategyBuilder() {
            this.strategy = new OOSRetryStrategy();
        }

        public static OOSRetryStrategyBuilder builder() {
            return new OOSRetryStrategyBuilder();
        }

        public OOSRetryStrategyBuilder maxRetries(int maxRetries) {
            this.strategy.setMaxRetries(maxRetries);
            return this;
        }

        public OOSRetryStrategyBuilder retryInternalTime(long retryInternalTime) {
            this.strategy.setRetryInternalTime(retryInternalTime);
            return this;
        }

        public OOSRetryStrategyBuilder expectCode(Collection<Integer> expectCode) {
            // The collection is wrapped as a read-only view, not copied, so later changes to the
            // caller's collection still show through; a null argument throws NullPointerException.
            this.strategy.setExpectCode(Collections.unmodifiableCollection(expectCode));
            return this;
        }

        public OOSRetryStrategyBuilder unExpectCode(Collection<Integer> unexpectedCode) {
            this.strategy.setUnexpectedCode(Collections.unmodifiableCollection(unexpectedCode));
            return this;
        }

        public OOSRetryStrategy build() {
            // Empty lists, as in the default, count as unset, so only two non-empty lists are
            // rejected.
            if (CollectionUtils.isNotEmpty(this.strategy.getExpectCode()) && CollectionUtils.isNotEmpty(this.strategy.getUnexpectedCode())) {
                throw new RuntimeException("The expect and unExpect cannot be set at the same time!");
            }
            return this.strategy;
        }
    }
}
