package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's metadata, with the OOS gateway version kept as a header.
 */
public class ObjectMetadata extends com.amazonaws.services.s3.model.ObjectMetadata {
    static final String GW_VERSION = "x-synoza-gw-version";

    public long getSynozaGwVersion() {
        Object version = getRawMetadataValue(GW_VERSION);
        return version == null ? 0 : Long.parseLong(version.toString());
    }

    public void setSynozaGwVer(long gwVersion) {
        setHeader(GW_VERSION, String.valueOf(gwVersion));
    }

    public static ObjectMetadata of(com.amazonaws.services.s3.model.ObjectMetadata from) {
        ObjectMetadata metadata = new ObjectMetadata();
        from.getRawMetadata().forEach(metadata::setHeader);
        metadata.setUserMetadata(from.getUserMetadata());
        return metadata;
    }
}
