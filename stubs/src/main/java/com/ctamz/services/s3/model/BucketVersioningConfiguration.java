package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's versioning status.
 */
public class BucketVersioningConfiguration extends com.amazonaws.services.s3.model.BucketVersioningConfiguration {
    public BucketVersioningConfiguration(String status) {
        super(status);
    }
}
