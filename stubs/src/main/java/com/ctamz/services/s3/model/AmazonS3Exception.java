package com.ctamz.services.s3.model;

import com.ctamz.AmazonServiceException;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): an S3 error answer.
 */
public class AmazonS3Exception extends AmazonServiceException {
    public AmazonS3Exception(com.amazonaws.AmazonServiceException e) {
        super(e);
    }
}
