package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's request.
 */
public class CopyObjectRequest extends com.amazonaws.services.s3.model.CopyObjectRequest {
    public CopyObjectRequest(String sourceBucketName, String sourceKey, String destinationBucketName, String destinationKey) {
        super(sourceBucketName, sourceKey, destinationBucketName, destinationKey);
    }
}
