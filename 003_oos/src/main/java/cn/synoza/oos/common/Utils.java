package cn.synoza.oos.common;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;

import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.SdkHttpUtils;

import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Helpers of the service's S3-style (AWS signature version 2) requests. */
public class Utils {
    /**
     * The resource a request signs: "/bucket/" followed by the key, which is URL-encoded (keeping
     * '/') when urlEncodeKey is set.
     */
    public static String toResourcePath(String bucket, String key, boolean urlEncodeKey) {
        String k = key == null ? "" : urlEncodeKey ? SdkHttpUtils.urlEncode(key, true) : key;
        return "/" + (bucket != null ? bucket + "/" : "") + k;
    }

    /** The Base64 HMAC of data under key. */
    public static String sign(String data, String key, SigningAlgorithm algorithm) throws BaseException {
        try {
            Mac mac = algorithm.getMac();
            mac.init(new SecretKeySpec(key.getBytes(Consts.CS_UTF8), algorithm.toString()));
            return BinaryUtils.toBase64(mac.doFinal(data.getBytes(Consts.CS_UTF8)));
        } catch (InvalidKeyException e) {
            throw new BaseException(e.getMessage(), 500, "InternalError");
        }
    }
}
