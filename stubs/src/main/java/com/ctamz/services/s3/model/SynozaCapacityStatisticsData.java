package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period.
 */
public class SynozaCapacityStatisticsData {
    private long maxCapacity;
    private long averageCapacity;
    private long sampleCapacity;

    public long getMaxCapacity() {
        return maxCapacity;
    }

    public long getAverageCapacity() {
        return averageCapacity;
    }

    public long getSampleCapacity() {
        return sampleCapacity;
    }
}
