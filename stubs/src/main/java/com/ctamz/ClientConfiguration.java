package com.ctamz;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): the AWS SDK's client configuration, with the protocol given as this SDK's Protocol.
 */
public class ClientConfiguration extends com.amazonaws.ClientConfiguration {
    public void setProtocol(Protocol protocol) {
        setProtocol(com.amazonaws.Protocol.valueOf(protocol.name()));
    }
}
