package com.ctamz.services.s3.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's request, with this SDK's part ETags.
 */
public class CompleteMultipartUploadRequest extends com.amazonaws.services.s3.model.CompleteMultipartUploadRequest {
    public CompleteMultipartUploadRequest(String bucketName, String key, String uploadId, List<PartETag> partETags) {
        super(bucketName, key, uploadId, new ArrayList<com.amazonaws.services.s3.model.PartETag>(partETags));
    }
}
