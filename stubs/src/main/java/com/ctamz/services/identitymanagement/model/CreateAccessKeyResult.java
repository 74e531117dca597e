package com.ctamz.services.identitymanagement.model;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the answer to CreateAccessKey, which the management sample only constructs.
 */
public class CreateAccessKeyResult {
}
