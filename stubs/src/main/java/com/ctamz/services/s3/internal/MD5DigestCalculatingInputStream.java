package com.ctamz.services.s3.internal;

import java.io.InputStream;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's MD5-calculating stream.
 */
public class MD5DigestCalculatingInputStream extends com.amazonaws.services.s3.internal.MD5DigestCalculatingInputStream {
    public MD5DigestCalculatingInputStream(InputStream in) {
        super(in);
    }
}
