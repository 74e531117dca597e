package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period and pool.
 */
public class SynozaPoolAvailBandwidthData {
    private String date;
    private long availableUploadBW;
    private long availableDownloadBW;
    private long nonInternetAvailableUploadBW;
    private long nonInternetAvailableDownloadBW;

    public String getDate() {
        return date;
    }

    public long getAvailableUploadBW() {
        return availableUploadBW;
    }

    public long getAvailableDownloadBW() {
        return availableDownloadBW;
    }

    public long getNonInternetAvailableUploadBW() {
        return nonInternetAvailableUploadBW;
    }

    public long getNonInternetAvailableDownloadBW() {
        return nonInternetAvailableDownloadBW;
    }
}
