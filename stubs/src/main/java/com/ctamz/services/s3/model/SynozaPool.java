package com.ctamz.services.s3.model;

import java.util.ArrayList;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): one pool (region) of a statistics answer: its name and data by date.
 */
public abstract class SynozaPool<D> {
    private String poolName;
    protected ArrayList<D> data;

    public String getPoolName() {
        return poolName;
    }
}
