package com.ctamz.services.s3.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): how a GET picks among gateway versions; EQUAL_OR_LESS takes the newest version not above
 * the one asked for.
 */
public enum VersionOpt {
    EQUAL_OR_LESS
}
