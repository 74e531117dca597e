package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period and pool.
 */
public class SynozaPoolConnectionData {
    private String date;
    private long connection;

    public String getDate() {
        return date;
    }

    public long getConnection() {
        return connection;
    }
}
