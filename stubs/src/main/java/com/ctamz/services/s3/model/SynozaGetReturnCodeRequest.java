package com.ctamz.services.s3.model;

import java.util.List;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): a management statistics request (GetReturnCode).
 */
public class SynozaGetReturnCodeRequest extends SynozaStatisticsRequest {
    private String internetType;
    private List<String> requestsTypeList;
    private List<String> responseTypeList;
    private String freq;

    public void setInternetType(String internetType) {
        this.internetType = internetType;
    }

    public void setRequestsTypeList(List<String> requestsTypeList) {
        this.requestsTypeList = requestsTypeList;
    }

    public void setResponseTypeList(List<String> responseTypeList) {
        this.responseTypeList = responseTypeList;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }
}
