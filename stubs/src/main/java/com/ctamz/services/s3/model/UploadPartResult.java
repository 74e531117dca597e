package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the part number and ETag of an uploaded part.
 */
public class UploadPartResult {
    private final PartETag partETag;

    public UploadPartResult(PartETag partETag) {
        this.partETag = partETag;
    }

    public String getETag() {
        return partETag.getETag();
    }

    public PartETag getPartETag() {
        return partETag;
    }
}
