package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): a management statistics request (GetBandwidth).
 */
public class SynozaGetBandwidthRequest extends SynozaStatisticsRequest {
    private String bucketName;

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
