package com.ctamz.services.s3.model;

import java.util.ArrayList;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): one pool of a statistics answer.
 */
public class SynozaPoolBandwidth extends SynozaPool<SynozaPoolBandwidthData> {
    public ArrayList<SynozaPoolBandwidthData> getSynozaPoolBandwidthData() {
        return data;
    }
}
