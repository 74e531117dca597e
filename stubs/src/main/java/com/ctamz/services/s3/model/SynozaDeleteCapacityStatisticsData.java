package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period.
 */
public class SynozaDeleteCapacityStatisticsData {
    private long deleteCapacity;

    public long getDeleteCapacity() {
        return deleteCapacity;
    }
}
