/*
 * Base of the result wrappers: each subclass hands its SDK result up, so the response headers are
 * read once, at construction.
 */
package cn.synoza.services.cloudtrail.model;

import com.amazonaws.AmazonWebServiceResult;

import java.util.Map;

/** What every CloudTrail answer carries: the HTTP response headers. */
public abstract class CloudTrailResult {
    private final Map<String, String> responseHeader;

    protected CloudTrailResult(AmazonWebServiceResult<?> result) {
        // Only the headers are kept from the SDK metadata.
        responseHeader = result.getSdkHttpMetadata().getHttpHeaders();
    }

    public Map<String, String> getResponseHeader() {
        return responseHeader;
    }
}
