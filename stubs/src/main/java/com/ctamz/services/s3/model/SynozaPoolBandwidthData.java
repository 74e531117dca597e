package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period and pool.
 */
public class SynozaPoolBandwidthData {
    private String date;
    private long uploadBW;
    private long downloadBW;
    private long roamUploadBW;
    private long roamDownloadBW;
    private long nonInternetUploadBW;
    private long nonInternetDownloadBW;
    private long nonInternetRoamDownloadBW;

    public String getDate() {
        return date;
    }

    public long getUploadBW() {
        return uploadBW;
    }

    public long getDownloadBW() {
        return downloadBW;
    }

    public long getRoamUploadBW() {
        return roamUploadBW;
    }

    public long getRoamDownloadBW() {
        return roamDownloadBW;
    }

    public long getNonInternetUploadBW() {
        return nonInternetUploadBW;
    }

    public long getNonInternetDownloadBW() {
        return nonInternetDownloadBW;
    }

    public long getNonInternetRoamDownloadBW() {
        return nonInternetRoamDownloadBW;
    }
}
