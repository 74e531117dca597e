package com.ctamz.services.s3.model;

import java.util.List;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): a management statistics answer.
 */
public class SynozaGetConnectionResult extends SynozaStatisticsResult<SynozaPoolConnection> {
    public List<SynozaPoolConnection> getDetailConnections() {
        return list;
    }
}
