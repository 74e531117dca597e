package com.ctamz.services.s3.model;

import java.util.List;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the list a management statistics answer carries.
 */
public abstract class SynozaStatisticsResult<T> {
    protected List<T> list;
}
