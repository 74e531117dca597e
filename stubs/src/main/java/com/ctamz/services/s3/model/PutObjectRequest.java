package com.ctamz.services.s3.model;

import java.io.InputStream;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's request, with this SDK's metadata.
 */
public class PutObjectRequest extends com.amazonaws.services.s3.model.PutObjectRequest {
    public PutObjectRequest(String bucketName, String key, InputStream input, ObjectMetadata metadata) {
        super(bucketName, key, input, metadata);
    }
}
