package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the part number and ETag of a copied part.
 */
public class CopyPartResult {
    private final PartETag partETag;

    public CopyPartResult(PartETag partETag) {
        this.partETag = partETag;
    }

    public PartETag getPartETag() {
        return partETag;
    }
}
