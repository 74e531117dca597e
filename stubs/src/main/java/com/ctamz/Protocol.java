package com.ctamz;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had).
 */
public enum Protocol {
    HTTP, HTTPS
}
