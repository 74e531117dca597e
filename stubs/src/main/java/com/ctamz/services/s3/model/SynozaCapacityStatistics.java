package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): one period of a statistics answer.
 */
public class SynozaCapacityStatistics extends SynozaStatistics<SynozaCapacityStatisticsData> {
}
