package cn.synoza.oos.common.http;

import com.amazonaws.DefaultRequest;
import com.amazonaws.http.HttpMethodName;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

/** An HTTP request as the AWS SDK's signers read it: its method and headers. */
public class OOSRequest extends DefaultRequest<Object> {
    public OOSRequest(HttpRequestBase request) {
        super("OOS");
        setHttpMethod(HttpMethodName.fromValue(request.getMethod()));
        for (Header header : request.getAllHeaders()) {
            addHeader(header.getName(), header.getValue());
        }
    }
}
