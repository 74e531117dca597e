package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's part number and ETag.
 */
public class PartETag extends com.amazonaws.services.s3.model.PartETag {
    public PartETag(int partNumber, String eTag) {
        super(partNumber, eTag);
    }
}
