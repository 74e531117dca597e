/*
 * Read-only counts per HTTP method and status group, internet and non-internet; nothing here sets
 * a field, so every getter gives 0 unless the object is filled from outside.
 */
package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the figures of one period.
 */
public class SynozaGetReturnCodeStatisticsData {
    private long get200;
    private long get206;
    private long get403;
    private long get404;
    private long get4xx;
    private long head200;
    private long head206;
    private long head403;
    private long head404;
    private long head4xx;
    private long put200;
    private long put403;
    private long put404;
    private long put4xx;
    private long post200;
    private long post403;
    private long post404;
    private long post4xx;
    private long delete200;
    private long delete204;
    private long delete403;
    private long delete404;
    private long delete4xx;
    private long others200;
    private long others403;
    private long others404;
    private long others4xx;
    private long get200NonInternet;
    private long get206NonInternet;
    private long get403NonInternet;
    private long get404NonInternet;
    private long get4xxNonInternet;
    private long head200NonInternet;
    private long head206NonInternet;
    private long head403NonInternet;
    private long head404NonInternet;
    private long head4xxNonInternet;
    private long put200NonInternet;
    private long put403NonInternet;
    private long put404NonInternet;
    private long put4xxNonInternet;
    private long post200NonInternet;
    private long post403NonInternet;
    private long post404NonInternet;
    private long post4xxNonInternet;
    private long delete200NonInternet;
    private long delete204NonInternet;
    private long delete403NonInternet;
    private long delete404NonInternet;
    private long delete4xxNonInternet;
    private long others200NonInternet;
    private long others403NonInternet;
    private long others404NonInternet;
    private long others4xxNonInternet;

    public long getGet200() {
        return get200;
    }

    public long getGet206() {
        return get206;
    }

    public long getGet403() {
        return get403;
    }

    public long getGet404() {
        return get404;
    }

    public long getGet4xx() {
        return get4xx;
    }

    public long getHead200() {
        return head200;
    }

    public long getHead206() {
        return head206;
    }

    public long getHead403() {
        return head403;
    }

    public long getHead404() {
        return head404;
    }

    public long getHead4xx() {
        return head4xx;
    }

    public long getPut200() {
        return put200;
    }

    public long getPut403() {
        return put403;
    }

    public long getPut404() {
        return put404;
    }

    public long getPut4xx() {
        return put4xx;
    }

    public long getPost200() {
        return post200;
    }

    public long getPost403() {
        return post403;
    }

    public long getPost404() {
        return post404;
    }

    public long getPost4xx() {
        return post4xx;
    }

    public long getDelete200() {
        return delete200;
    }

    public long getDelete204() {
        return delete204;
    }

    public long getDelete403() {
        return delete403;
    }

    public long getDelete404() {
        return delete404;
    }

    public long getDelete4xx() {
        return delete4xx;
    }

    public long getOthers200() {
        return others200;
    }

    public long getOthers403() {
        return others403;
    }

    public long getOthers404() {
        return others404;
    }

    public long getOthers4xx() {
        return others4xx;
    }

    public long getGet200NonInternet() {
        return get200NonInternet;
    }

    public long getGet206NonInternet() {
        return get206NonInternet;
    }

    public long getGet403NonInternet() {
        return get403NonInternet;
    }

    public long getGet404NonInternet() {
        return get404NonInternet;
    }

    public long getGet4xxNonInternet() {
        return get4xxNonInternet;
    }

    public long getHead200NonInternet() {
        return head200NonInternet;
    }

    public long getHead206NonInternet() {
        return head206NonInternet;
    }

    public long getHead403NonInternet() {
        return head403NonInternet;
    }

    public long getHead404NonInternet() {
        return head404NonInternet;
    }

    public long getHead4xxNonInternet() {
        return head4xxNonInternet;
    }

    public long getPut200NonInternet() {
        return put200NonInternet;
    }

    public long getPut403NonInternet() {
        return put403NonInternet;
    }

    public long getPut404NonInternet() {
        return put404NonInternet;
    }

    public long getPut4xxNonInternet() {
        return put4xxNonInternet;
    }

    public long getPost200NonInternet() {
        return post200NonInternet;
    }

    public long getPost403NonInternet() {
        return post403NonInternet;
    }

    public long getPost404NonInternet() {
        return post404NonInternet;
    }

    public long getPost4xxNonInternet() {
        return post4xxNonInternet;
    }

    public long getDelete200NonInternet() {
        return delete200NonInternet;
    }

    public long getDelete204NonInternet() {
        return delete204NonInternet;
    }

    public long getDelete403NonInternet() {
        return delete403NonInternet;
    }

    public long getDelete404NonInternet() {
        return delete404NonInternet;
    }

    public long getDelete4xxNonInternet() {
        return delete4xxNonInternet;
    }

    public long getOthers200NonInternet() {
        return others200NonInternet;
    }

    public long getOthers403NonInternet() {
        return others403NonInternet;
    }

    public long getOthers404NonInternet() {
        return others404NonInternet;
    }

    public long getOthers4xxNonInternet() {
        return others4xxNonInternet;
    }
}
