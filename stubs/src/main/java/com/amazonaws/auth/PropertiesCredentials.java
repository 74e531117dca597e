package com.amazonaws.auth;

/**
 * Stand-in for the OOS SDK 6.x form of this class (the OOS SDK is a fork of the AWS SDK for Java
 * v1 under the same package names, and cannot be had): an access key and secret key given
 * directly. It takes the place of the served AWS SDK class of this name, whose forms read the keys
 * from a properties file and which nothing here uses.
 */
public class PropertiesCredentials implements AWSCredentials {
    private final String accessKey;
    private final String secretKey;

    public PropertiesCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAWSAccessKeyId() {
        return accessKey;
    }

    public String getAWSSecretKey() {
        return secretKey;
    }
}
