package cn.synoza.oos.common;

import com.amazonaws.DefaultRequest;
import com.amazonaws.http.HttpMethodName;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * A request about to be sent on an HttpURLConnection, as the AWS SDK's signers read it: its method
 * and the headers set on it so far (build it after the last signed header is set).
 */
public class OOSRequest extends DefaultRequest<Object> {
    public OOSRequest(HttpURLConnection conn) {
        super("OOS");
        setHttpMethod(HttpMethodName.fromValue(conn.getRequestMethod()));
        for (Map.Entry<String, List<String>> header : conn.getRequestProperties().entrySet()) {
            addHeader(header.getKey(), String.join(",", header.getValue()));
        }
    }
}
