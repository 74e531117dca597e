package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): a management statistics request (GetCapacity).
 */
public class SynozaGetCapacityRequest extends SynozaStatisticsRequest {
    private String bucket;
    private String region;
    private String freq;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }
}
