package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period and pool.
 */
public class SynozaPoolUsageData {
    private String date;
    private long capacity;
    private long upload;
    private long download;
    private long deleteFlow;
    private long getRequest;
    private long headRequest;
    private long nonInternetUpload;
    private long nonInternetOtherRequest;

    public String getDate() {
        return date;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getUpload() {
        return upload;
    }

    public long getDownload() {
        return download;
    }

    public long getDeleteFlow() {
        return deleteFlow;
    }

    public long getGetRequest() {
        return getRequest;
    }

    public long getHeadRequest() {
        return headRequest;
    }

    public long getNonInternetUpload() {
        return nonInternetUpload;
    }

    public long getNonInternetOtherRequest() {
        return nonInternetOtherRequest;
    }
}
