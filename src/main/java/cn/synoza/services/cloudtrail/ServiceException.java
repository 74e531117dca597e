/*
 * Wraps the SDK's AmazonServiceException in a checked exception, and every getter reads straight
 * from the wrapped exception, so the status, error code, request id and headers are exactly what
 * the SDK parsed.
 */
package cn.synoza.services.cloudtrail;

import com.amazonaws.AmazonServiceException;

import java.util.Map;

/** The CloudTrail service answered with an error: its code, message and response headers. */
public class ServiceException extends Exception {
    private final AmazonServiceException cause;

    public ServiceException(AmazonServiceException cause) {
        // Uses the service's bare error message, not the SDK's longer getMessage text that appends
        // status and request id.
        super(cause.getErrorMessage(), cause);
        this.cause = cause;
    }

    public Map<String, String> getResponseHeader() {
        return cause.getHttpHeaders();
    }

    public int getStatusCode() {
        return cause.getStatusCode();
    }

    public String getErrorCode() {
        return cause.getErrorCode();
    }

    public String getRequestId() {
        return cause.getRequestId();
    }

    public String toString() {
        return "ServiceException [statusCode=" + getStatusCode() + ", errorCode=" + getErrorCode()
                + ", message=" + getMessage() + ", requestId=" + getRequestId() + "]";
    }
}
