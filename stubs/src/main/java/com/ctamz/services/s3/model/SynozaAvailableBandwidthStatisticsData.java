package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period.
 */
public class SynozaAvailableBandwidthStatisticsData {
    private String regionName;
    private long internetInbound;
    private long nonInternetInbound;
    private long internetOutbound;
    private long nonInternetOutbound;

    public String getRegionName() {
        return regionName;
    }

    public long getInternetInbound() {
        return internetInbound;
    }

    public long getNonInternetInbound() {
        return nonInternetInbound;
    }

    public long getInternetOutbound() {
        return internetOutbound;
    }

    public long getNonInternetOutbound() {
        return nonInternetOutbound;
    }
}
