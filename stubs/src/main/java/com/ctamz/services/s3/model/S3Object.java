package com.ctamz.services.s3.model;

import java.io.InputStream;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): an object read through the AWS SDK, its metadata as this SDK's.
 */
public class S3Object {
    private final ObjectMetadata objectMetadata;
    private final InputStream objectContent;

    public S3Object(com.amazonaws.services.s3.model.S3Object object) {
        objectMetadata = ObjectMetadata.of(object.getObjectMetadata());
        objectContent = object.getObjectContent();
    }

    public ObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }
}
