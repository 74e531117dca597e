package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's request; an OOS gateway version and how to match it go as request headers.
 */
public class GetObjectRequest extends com.amazonaws.services.s3.model.GetObjectRequest {
    public GetObjectRequest(String bucketName, String key) {
        super(bucketName, key);
    }

    public void setGwVersion(long gwVersion) {
        putCustomRequestHeader(ObjectMetadata.GW_VERSION, String.valueOf(gwVersion));
    }

    public void setVersionOpt(VersionOpt versionOpt) {
        putCustomRequestHeader("x-synoza-version-opt", versionOpt.name());
    }
}
