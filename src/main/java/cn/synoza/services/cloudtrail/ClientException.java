package cn.synoza.services.cloudtrail;

/** The request did not get an answer from the CloudTrail service (network, TLS, parsing). */
public class ClientException extends Exception {
    public ClientException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
