package cn.synoza.oos.common;

import com.amazonaws.DefaultRequest;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.util.SdkHttpUtils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * A request about to be sent on an HttpURLConnection, as the SDK's signers read it: its method,
 * the headers set on it so far and its query parameters. Build it after the last header that is
 * signed has been set.
 */
public class OOSRequest extends DefaultRequest<Object> {
    public OOSRequest(HttpURLConnection conn) {
        super("OOS");
        setHttpMethod(HttpMethodName.fromValue(conn.getRequestMethod()));
        for (Map.Entry<String, List<String>> header : conn.getRequestProperties().entrySet()) {
            addHeader(header.getKey(), String.join(",", header.getValue()));
        }
        String query = conn.getURL().getQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                int eq = param.indexOf('=');
                addParameter(SdkHttpUtils.urlDecode(eq < 0 ? param : param.substring(0, eq)),
                        eq < 0 ? null : SdkHttpUtils.urlDecode(param.substring(eq + 1)));
            }
        }
    }
}
