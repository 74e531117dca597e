package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's request; the storage class may be given by name.
 */
public class InitiateMultipartUploadRequest extends com.amazonaws.services.s3.model.InitiateMultipartUploadRequest {
    public InitiateMultipartUploadRequest(String bucketName, String key) {
        super(bucketName, key);
    }

    public InitiateMultipartUploadRequest(String bucketName, String key, ObjectMetadata objectMetadata) {
        super(bucketName, key, objectMetadata);
    }

    public void setStorageClass(String storageClass) {
        withStorageClass(storageClass);
    }
}
