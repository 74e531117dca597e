package com.ctamz.auth;

import com.amazonaws.auth.BasicAWSCredentials;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): an access key and secret key given directly.
 */
public class PropertiesCredentials extends BasicAWSCredentials {
    public PropertiesCredentials(String accessKey, String secretKey) {
        super(accessKey, secretKey);
    }
}
