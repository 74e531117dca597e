package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's summary of a listed object.
 */
public class S3ObjectSummary extends com.amazonaws.services.s3.model.S3ObjectSummary {
    public S3ObjectSummary() {
        super();
    }
}
