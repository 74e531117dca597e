package cn.synoza.oos.common;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.OwnerMeta;

import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.util.BinaryUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Helpers of the service's request handling. */
public class Utils {
    /** The first active access key of the owner's own keys; null when it has none. */
    public static AkSkMeta getAvailableAk(OwnerMeta owner) throws Exception {
        for (AkSkMeta ak : MetaClient.getGlobalClient().akskSelectAll(new AkSkMeta(owner.getId()), null, 100)) {
            if (ak.status == 1) {
                return ak;
            }
        }
        return null;
    }

    /** A frozen owner gets 403 AccessDenied; its frozen date must be a yyyy-MM-dd date. */
    public static void checkFrozenUser(OwnerMeta owner) throws BaseException, ParseException {
        if (owner.isFrozen()) {
            new SimpleDateFormat("yyyy-MM-dd").parse(owner.frozenDate);
            throw new BaseException("Owner " + owner.getName() + " frozen on " + owner.frozenDate, 403,
                    "AccessDenied", "Your account is frozen.");
        }
    }

    /** "arn:aws:s3:::bucket" or "arn:synoza:oos:::bucket" gives "bucket". */
    public static String getBucketNameFromARN(String arn) {
        return arn.substring(arn.lastIndexOf(":::") + 3);
    }

    public static byte[] calcMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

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
}
