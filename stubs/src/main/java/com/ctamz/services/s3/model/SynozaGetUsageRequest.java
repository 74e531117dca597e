package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): a management statistics request (GetUsage).
 */
public class SynozaGetUsageRequest extends SynozaStatisticsRequest {
    private String bucketName;
    private boolean minutesFrequenceEnabled;

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setMinutesFrequenceEnabled(boolean minutesFrequenceEnabled) {
        this.minutesFrequenceEnabled = minutesFrequenceEnabled;
    }
}
