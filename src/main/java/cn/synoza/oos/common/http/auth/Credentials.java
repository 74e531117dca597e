package cn.synoza.oos.common.http.auth;

import com.amazonaws.auth.BasicAWSCredentials;

/** The access key and secret key a ServiceClient signs its requests with. */
public class Credentials extends BasicAWSCredentials {
    public Credentials(String accessKey, String secretKey) {
        super(accessKey, secretKey);
    }
}
