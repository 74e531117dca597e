package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): a management statistics request (GetConcurrentConnection).
 */
public class SynozaGetConcurrentConnectionRequest extends SynozaStatisticsRequest {
    private String internetType;
    private String freq;

    public void setInternetType(String internetType) {
        this.internetType = internetType;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }
}
