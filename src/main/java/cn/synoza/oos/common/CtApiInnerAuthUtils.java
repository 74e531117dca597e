/*
 * Checks an HMAC-SHA256 request signature. It rebuilds the signed string from the host, the path,
 * an optional query, the headers named in the signed-header list, a SHA-256 hash of any body, and
 * the access key. The Base64 result is then compared with the supplied signature. A missing
 * signature header or a missing listed header returns false with an error log instead of throwing.
 */
package cn.synoza.oos.common;

import cn.synoza.common.utils.BinaryUtils;

import com.amazonaws.auth.SigningAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CtApiInnerAuthUtils {

    private static Log                    log                             = LogFactory.getLog(CtApiInnerAuthUtils.class);


    /**校验签名
     * @param signAk 签名的AK
     * @param signSk 签名的SK
     * */
    public static boolean checkSign(String host , String uri, String query , Map<String,String> headers, byte[] body, String signAk, String signSk) throws Exception{

        // The parts are joined in a fixed order, mostly separated by newlines, and the signer must
        // build the same string byte for byte.
        StringBuilder builder = new StringBuilder();

        builder.append(host + "\n");

        // uri(不包含query的内容)
        builder.append(uri + "\n");

        // URL参数
        if(query != null && query.length() > 0){
            // A null or empty query adds nothing, not even a newline.
            builder.append(query + "\n");
        }

        String header2SignStr = headers.get(CtApiHeaders.CTAPI_SIGNATURE_HEADERS);
        String signature = headers.get(CtApiHeaders.CTAPI_SIGNATURE);
        if(header2SignStr == null || signature == null){
            log.error("missing signature header");
            return false;
        }

        // Names are split on ';' and signed in the listed order, each as 'name:value' followed by
        // a newline; a listed key whose value is null signs as empty.
        String[] header2SignStrArr = header2SignStr.split(";");
        StringBuilder headerSignBuilder = new StringBuilder();
        for(String key:header2SignStrArr){
            if(!headers.containsKey(key)){
                log.error("missing header : "+key);
                return false;
            }

            String value = headers.get(key);
            headerSignBuilder.append(String.format("%s:%s\n", key, value != null ? value : ""));

        }
        builder.append(headerSignBuilder.toString());

        // The body hash has no trailing newline and is left out for an empty body, so the access
        // key follows the headers directly.
        if(body != null && body.length > 0){
            String calculateContentHash = BinaryUtils.getSHA256(body);
            builder.append(calculateContentHash);
        }

        builder.append(signAk);

        byte[] rawSignature = BinaryUtils.sign(
                builder.toString().getBytes(StandardCharsets.UTF_8),
                signSk.getBytes(StandardCharsets.UTF_8),
                SigningAlgorithm.HmacSHA256);
        String expectedSignature = Base64.getEncoder().encodeToString(rawSignature);
        if (signature.equals(expectedSignature))
            return true;
        else {
            log.error("CtApiInnerAuthUtils.checkSign not match! input sign : " + signature);
            return false;
        }
    }
}
