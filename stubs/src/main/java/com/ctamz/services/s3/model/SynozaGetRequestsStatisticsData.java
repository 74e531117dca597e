/*
 * Read-only request counts per HTTP method, internet and non-internet; nothing here sets a field,
 * so each getter gives 0 unless the object is filled from outside.
 */
package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period.
 */
public class SynozaGetRequestsStatisticsData {
    private long getRequest;
    private long headRequest;
    private long putRequest;
    private long postRequest;
    private long deleteRequest;
    private long otherRequest;
    private long nonInternetGetRequest;
    private long nonInternetHeadRequest;
    private long nonInternetPutRequest;
    private long nonInternetPostRequest;
    private long nonInternetDeleteRequest;
    private long nonInternetOtherRequest;

    public long getGetRequest() {
        return getRequest;
    }

    public long getHeadRequest() {
        return headRequest;
    }

    public long getPutRequest() {
        return putRequest;
    }

    public long getPostRequest() {
        return postRequest;
    }

    public long getDeleteRequest() {
        return deleteRequest;
    }

    public long getOtherRequest() {
        return otherRequest;
    }

    public long getNonInternetGetRequest() {
        return nonInternetGetRequest;
    }

    public long getNonInternetHeadRequest() {
        return nonInternetHeadRequest;
    }

    public long getNonInternetPutRequest() {
        return nonInternetPutRequest;
    }

    public long getNonInternetPostRequest() {
        return nonInternetPostRequest;
    }

    public long getNonInternetDeleteRequest() {
        return nonInternetDeleteRequest;
    }

    public long getNonInternetOtherRequest() {
        return nonInternetOtherRequest;
    }
}
