package com.ctamz;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): an error answer from the service, carrying the AWS SDK exception's status, code and id.
 */
public class AmazonServiceException extends AmazonClientException {
    private final int statusCode;
    private final String errorCode;
    private final String requestId;

    public AmazonServiceException(com.amazonaws.AmazonServiceException e) {
        super(e.getMessage(), e);
        statusCode = e.getStatusCode();
        errorCode = e.getErrorCode();
        requestId = e.getRequestId();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRequestId() {
        return requestId;
    }
}
