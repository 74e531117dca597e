package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period.
 */
public class SynozaGetTrafficsStatisticsData {
    private long internetDirectInbound;
    private long internetRoamInbound;
    private long nonInternetDirectInbound;
    private long nonInternetRoamInbound;
    private long internetDirectOutbound;
    private long internetRoamOutbound;
    private long nonInternetDirectOutbound;
    private long nonInternetRoamOutbound;

    public long getInternetDirectInbound() {
        return internetDirectInbound;
    }

    public long getInternetRoamInbound() {
        return internetRoamInbound;
    }

    public long getNonInternetDirectInbound() {
        return nonInternetDirectInbound;
    }

    public long getNonInternetRoamInbound() {
        return nonInternetRoamInbound;
    }

    public long getInternetDirectOutbound() {
        return internetDirectOutbound;
    }

    public long getInternetRoamOutbound() {
        return internetRoamOutbound;
    }

    public long getNonInternetDirectOutbound() {
        return nonInternetDirectOutbound;
    }

    public long getNonInternetRoamOutbound() {
        return nonInternetRoamOutbound;
    }
}
