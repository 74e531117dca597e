package cn.synoza.oos.common;

import cn.synoza.common.Consts;

import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.SdkHttpUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Helpers of the service's request handling. */
public class Utils {
    /** The Base64 HMAC of data under key. */
    public static String sign(String data, String key, SigningAlgorithm algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm.toString());
            mac.init(new SecretKeySpec(key.getBytes(Consts.CS_UTF8), algorithm.toString()));
            return BinaryUtils.toBase64(mac.doFinal(data.getBytes(Consts.CS_UTF8)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The resource a request signs (AWS signature version 2): "/bucket/" and the key, URL-encoded
     * (keeping '/') when urlEncodeKey is set.
     */
    public static String toResourcePath(String bucket, String key, boolean urlEncodeKey) {
        String k = key == null ? "" : urlEncodeKey ? SdkHttpUtils.urlEncode(key, true) : key;
        return "/" + (bucket != null ? bucket + "/" : "") + k;
    }
}
