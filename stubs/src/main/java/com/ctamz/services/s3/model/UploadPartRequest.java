package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's request.
 */
public class UploadPartRequest extends com.amazonaws.services.s3.model.UploadPartRequest {
    public UploadPartRequest() {
        super();
    }
}
