package com.ctamz.services.s3.internal;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's sub-range stream (final there, so wrapped here).
 */
public class InputSubstream extends FilterInputStream {
    public InputSubstream(InputStream in, long startingPosition, long length, boolean closeSourceStream) {
        super(new com.amazonaws.services.s3.internal.InputSubstream(in, startingPosition, length, closeSourceStream));
    }
}
