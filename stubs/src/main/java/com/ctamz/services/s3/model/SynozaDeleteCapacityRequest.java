package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): a management statistics request (DeleteCapacity).
 */
public class SynozaDeleteCapacityRequest extends SynozaStatisticsRequest {
    private String freq;

    public void setFreq(String freq) {
        this.freq = freq;
    }
}
