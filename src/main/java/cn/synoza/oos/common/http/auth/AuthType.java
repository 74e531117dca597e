/*
 * Builds, for each outgoing Apache HttpClient request, an AWS SDK request that copies its method,
 * target host, raw path, decoded query parameters, headers and repeatable body. It lets the chosen
 * SDK signer sign that copy, then writes every header of the signed copy back onto the real
 * request. Each constant returns a new interceptor that reads its settings from the HttpContext on
 * every call, so one client can hold different credentials or regions per request.
 */
package cn.synoza.oos.common.http.auth;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.Signer;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.services.s3.internal.S3Signer;
import com.amazonaws.services.s3.request.S3HandlerContextKeys;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * How a ServiceClient signs its requests: the S3 signature version 2 or 4, by the AWS SDK's
 * signers. The interceptor reads the context attributes ServiceClient sets (OOS_CTX_CRED,
 * OOS_CTX_SIGN_PAYLOADS, and for V4 OOS_CTX_SERVICE and OOS_CTX_REGION); without credentials the
 * request goes unsigned.
 */
public enum AuthType {
    V2, V4;

    public HttpRequestInterceptor getInterceptor() {
        return (HttpRequest request, HttpContext context) -> {
            Credentials credentials = (Credentials) context.getAttribute("OOS_CTX_CRED");
            if (credentials == null) {
                return;
            }
            String method = request.getRequestLine().getMethod();
            // Only the path and query of this URI are used; the endpoint below comes from the
            // context's target host, so a request line that holds just a path still signs against
            // the right host.
            URI uri = URI.create(request.getRequestLine().getUri());
            DefaultRequest<Object> signable = new DefaultRequest<>("oos");
            signable.setHttpMethod(HttpMethodName.valueOf(method));
            signable.setEndpoint(URI.create(HttpClientContext.adapt(context).getTargetHost().toURI()));
            signable.setResourcePath(uri.getRawPath());
            if (uri.getRawQuery() != null) {
                // Each parameter is URL-decoded before it is added. A bare parameter without '='
                // (for example "acl") gets a null value, and "a=b=c" splits only at the first '='
                // into name "a" and value "b=c".
                for (String param : uri.getRawQuery().split("&")) {
                    String[] nameValue = param.split("=", 2);
                    signable.addParameter(URLDecoder.decode(nameValue[0], "UTF-8"),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : null);
                }
            }
            for (Header header : request.getAllHeaders()) {
                // A retry passes the request through again: its old signature is not signed.
                if (!header.getName().equalsIgnoreCase("Authorization")) {
                    signable.addHeader(header.getName(), header.getValue());
                }
            }
            InputStream content = null;
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                // Only a repeatable entity is read here, so the body the client sends later can
                // still be read from the start; a non-repeatable body is left out of the signed
                // copy.
                if (entity != null && entity.isRepeatable()) {
                    content = entity.getContent();
                    signable.setContent(content);
                }
            }
            Signer signer;
            if (this == V2) {
                // V2 gets the method and the decoded path as the resource it signs; the region and
                // service attributes are used only by V4.
                signer = new S3Signer(method, uri.getPath());
            } else {
                AWSS3V4Signer v4 = new AWSS3V4Signer();
                v4.setServiceName((String) context.getAttribute("OOS_CTX_SERVICE"));
                v4.setRegionName((String) context.getAttribute("OOS_CTX_REGION"));
                // Payload signing is on only when the attribute is exactly Boolean.TRUE; a missing
                // attribute or any other value leaves it off.
                signable.addHandlerContext(S3HandlerContextKeys.IS_PAYLOAD_SIGNING_ENABLED,
                        Boolean.TRUE.equals(context.getAttribute("OOS_CTX_SIGN_PAYLOADS")));
                signer = v4;
            }
            try {
                signer.sign(signable, credentials);
            } finally {
                // The stream opened for signing is closed even when sign throws, so each signing
                // attempt leaves no body stream open.
                if (content != null) {
                    content.close();
                }
            }
            // setHeader replaces any header of the same name, so the Authorization header and the
            // other headers the signer added overwrite what the request carried before.
            for (Map.Entry<String, String> header : signable.getHeaders().entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        };
    }
}
