/*
 * Stand-in for the UIAS sign-in service's Java client (cn.synoza.uias.client), which is not
 * available: the signature of a call between the service and an application.
 */
package cn.synoza.uias.client.utils;

import cn.synoza.common.Consts;

import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UIASApiUtils {
    /** What a signature covers: the x-uias- headers and the URL parameters of a call. */
    public static class SignContent {
        private final Map<String, String> headers = new TreeMap<>();
        private final Map<String, String> urlParams = new TreeMap<>();

        /** A header's values join in the order added, separated by ",". */
        public void addHeader(String name, String value) {
            headers.merge(name.toLowerCase(), value, (a, b) -> a + "," + b);
        }

        public void addUrlParam(String name, String value) {
            urlParams.merge(name, value, (a, b) -> a + "," + b);
        }
    }

    /**
     * Base64 of the HMAC-SHA256 under secret of the headers as "name:value" lines, then the
     * parameters as "name=value" joined by "&", each in name order.
     */
    public static String sign(SignContent content, String secret) throws Exception {
        StringBuilder sb = new StringBuilder();
        content.headers.forEach((k, v) -> sb.append(k).append(':').append(v).append('\n'));
        StringBuilder params = new StringBuilder();
        content.urlParams.forEach((k, v) -> params.append(params.length() == 0 ? "" : "&").append(k).append('=').append(v));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(Consts.CS_UTF8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(sb.append(params).toString().getBytes(Consts.CS_UTF8)));
    }
}
