package com.ctamz.services.s3.model;

import java.util.Date;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the period every management statistics request asks about.
 */
public abstract class SynozaStatisticsRequest {
    private Date beginDate;
    private Date endDate;

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
