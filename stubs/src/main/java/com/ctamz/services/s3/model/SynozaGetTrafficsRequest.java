package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): a management statistics request (GetTraffics).
 */
public class SynozaGetTrafficsRequest extends SynozaStatisticsRequest {
    private String bucket;
    private String inOutType;
    private String internetType;
    private String trafficsType;
    private String freq;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setInOutType(String inOutType) {
        this.inOutType = inOutType;
    }

    public void setInternetType(String internetType) {
        this.internetType = internetType;
    }

    public void setTrafficsType(String trafficsType) {
        this.trafficsType = trafficsType;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }
}
