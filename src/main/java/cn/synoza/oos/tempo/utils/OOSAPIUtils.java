/*
 * Builds each S3 call from a few choices and runs it through send: the public methods only pick
 * the HTTP method, bucket, key, subresource query and, for PUT, a body. send forms the URI
 * /bucket/key?query, adds Content-MD5 and the caller's headers, and executes the request through a
 * newly built signing ServiceClient. Nothing but the shared timeouts is kept between calls.
 * Network and signing failures propagate as exceptions, while an S3 error answer comes back as a
 * status and body like any other response.
 */
package cn.synoza.oos.tempo.utils;

import cn.synoza.oos.common.http.OOSContext;
import cn.synoza.oos.common.http.ServiceClient;
import cn.synoza.oos.common.http.auth.AuthType;
import cn.synoza.oos.common.http.auth.Constants;
import cn.synoza.oos.common.http.auth.Credentials;

import com.amazonaws.util.Md5Utils;
import com.amazonaws.util.SdkHttpUtils;

import common.tuple.Pair;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.NodeList;

/**
 * Calls of the OOS S3 REST API for the smoke tests: each sends one request to proto://host:port,
 * signed in signature version signVer ("V2" or "V4", for region) with ak and sk, or unsigned when
 * ak is null, and returns the response's status and body. headers, when not null, are sent too.
 */
public class OOSAPIUtils {
    /**
     * Connect timeout 5 s and socket timeout 30 s, shared by every request; a server that goes
     * silent for 30 s fails the call instead of blocking it.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(5000).setSocketTimeout(30000).build();

    /**
     * GET / with no bucket: the service-level listing of the caller's buckets.
     */
    public static Pair<Integer, String> Service_Get(String proto, String host, int port, String signVer, String region,
            String ak, String sk, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", null, null, null, null, headers);
    }

    /** The data and metadata regions the service offers (GET /?regions). */
    public static Pair<Integer, String> Region_Get(String proto, String host, int port, String signVer, String region,
            String ak, String sk, HashMap<String, String> headers) throws Exception {
        // Sends GET /?regions: bucket, key and body are null, so only the query is added to the
        // root path.
        return send(proto, host, port, signVer, region, ak, sk, "GET", null, null, "regions", null, headers);
    }

    /**
     * Creates the bucket; with a data location type, metadata region or data regions set, its
     * CreateBucketConfiguration goes in the body.
     */
    public static Pair<Integer, String> Bucket_Put(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String locType, String metaRegion, List<String> dataRegions,
            String strategy, HashMap<String, String> headers) throws Exception {
        // There is no body, and so no Content-MD5, unless locType, metaRegion or dataRegions is
        // set; strategy alone is dropped because it is only written inside the configuration.
        String body = null;
        if (locType != null || metaRegion != null || dataRegions != null) {
            StringBuilder sb = new StringBuilder("<CreateBucketConfiguration>");
            if (metaRegion != null) {
                sb.append("<MetadataLocationConstraint><Location>").append(metaRegion).append("</Location></MetadataLocationConstraint>");
            }
            // DataLocationConstraint is written whenever a body is built, even when only
            // metaRegion is given, in which case it stays empty.
            sb.append("<DataLocationConstraint>");
            if (locType != null) {
                sb.append("<Type>").append(locType).append("</Type>");
            }
            // An empty list still writes an empty LocationList element, and each region becomes
            // one Location element in the given order.
            if (dataRegions != null) {
                sb.append("<LocationList>");
                for (String dataRegion : dataRegions) {
                    sb.append("<Location>").append(dataRegion).append("</Location>");
                }
                sb.append("</LocationList>");
            }
            // The strategy element comes last inside DataLocationConstraint, after Type and
            // LocationList.
            if (strategy != null) {
                sb.append("<ScheduleStrategy>").append(strategy).append("</ScheduleStrategy>");
            }
            body = sb.append("</DataLocationConstraint></CreateBucketConfiguration>").toString();
        }
        // The bucket goes into the path, so the request is PUT /bucket.
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, null, null, body, headers);
    }

    /**
     * Returns only the status code; a HEAD answer has no entity, which send turns into an empty
     * body that is dropped here.
     */
    public static int Bucket_Head(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "HEAD", bucket, null, null, null, headers).first();
    }

    public static Pair<Integer, String> Bucket_Get(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, null, null, headers);
    }

    public static Pair<Integer, String> Bucket_Delete(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "DELETE", bucket, null, null, null, headers);
    }

    /**
     * send URL-encodes the key into the path; a null body sends the PUT with no entity and no
     * Content-MD5.
     */
    public static Pair<Integer, String> Object_Put(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String key, String body, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, key, null, body, headers);
    }

    /**
     * DELETE of one object; the key is encoded the same way as in Object_Put.
     */
    public static Pair<Integer, String> Object_Delete(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String key, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "DELETE", bucket, key, null, null, headers);
    }

    /**
     * The PUT subresource calls below differ only in the query word; each sends body unchanged as
     * the configuration document, with Content-MD5 over its UTF-8 bytes.
     */
    public static Pair<Integer, String> Bucket_PutPolicy(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String body, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, null, "policy", body, headers);
    }

    public static Pair<Integer, String> Bucket_PutWebsite1(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String body, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, null, "website", body, headers);
    }

    public static Pair<Integer, String> Bucket_PutCors(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String body, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, null, "cors", body, headers);
    }

    public static Pair<Integer, String> Bucket_PutLifecycle2(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String body, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, null, "lifecycle", body, headers);
    }

    public static Pair<Integer, String> Bucket_PutObjectLock(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String body, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, null, "object-lock", body, headers);
    }

    public static Pair<Integer, String> Bucket_PutLogging2(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, String body, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, null, "logging", body, headers);
    }

    /** Sets the addresses the bucket's accelerated access allows, one IP element each. */
    public static Pair<Integer, String> Bucket_PutAccelerate(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, List<String> ips, HashMap<String, String> headers) throws Exception {
        // ips must not be null; an empty list sends an AccelerateConfiguration with no IP
        // elements.
        StringBuilder body = new StringBuilder("<AccelerateConfiguration>");
        for (String ip : ips) {
            body.append("<IP>").append(ip).append("</IP>");
        }
        body.append("</AccelerateConfiguration>");
        return send(proto, host, port, signVer, region, ak, sk, "PUT", bucket, null, "accelerate", body.toString(), headers);
    }

    /**
     * The GET subresource calls below send no body; the configuration comes back as the response
     * body, or the service's error document comes back with its status.
     */
    public static Pair<Integer, String> Bucket_GetPolicy(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "policy", null, headers);
    }

    public static Pair<Integer, String> Bucket_GetWebsite(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "website", null, headers);
    }

    public static Pair<Integer, String> Bucket_GetCors(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "cors", null, headers);
    }

    public static Pair<Integer, String> Bucket_GetLifecycle(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "lifecycle", null, headers);
    }

    public static Pair<Integer, String> Bucket_GetObjectLock(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "object-lock", null, headers);
    }

    public static Pair<Integer, String> Bucket_GetLogging(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "logging", null, headers);
    }

    public static Pair<Integer, String> Bucket_GetAccelerate(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "accelerate", null, headers);
    }

    public static Pair<Integer, String> Bucket_GetAcl(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "acl", null, headers);
    }

    public static Pair<Integer, String> Bucket_GetLocation(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, "location", null, headers);
    }

    /** GET of the bucket with the given query parameters, e.g. subresource=acl,policy. */
    public static Pair<Integer, String> Bucket_GetResource(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers, HashMap<String, String> query) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Keys and values are percent-encoded, slashes included; HashMap order is unspecified, so
        // several parameters may appear in any order. For subresource=acl,policy the query becomes
        // subresource=acl%2Cpolicy.
        for (Map.Entry<String, String> param : query.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(SdkHttpUtils.urlEncode(param.getKey(), false))
                    .append('=').append(SdkHttpUtils.urlEncode(param.getValue(), false));
        }
        return send(proto, host, port, signVer, region, ak, sk, "GET", bucket, null, sb.toString(), null, headers);
    }

    /**
     * The DELETE subresource calls below each remove one configuration of the bucket; the returned
     * status shows the outcome.
     */
    public static Pair<Integer, String> Bucket_DeleteWebsite(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "DELETE", bucket, null, "website", null, headers);
    }

    public static Pair<Integer, String> Bucket_DeletePolicy(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "DELETE", bucket, null, "policy", null, headers);
    }

    public static Pair<Integer, String> Bucket_DeleteLifecycle(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "DELETE", bucket, null, "lifecycle", null, headers);
    }

    public static Pair<Integer, String> Bucket_DeleteCors(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "DELETE", bucket, null, "cors", null, headers);
    }

    public static Pair<Integer, String> Bucket_DeleteObjectLock(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String bucket, HashMap<String, String> headers) throws Exception {
        return send(proto, host, port, signVer, region, ak, sk, "DELETE", bucket, null, "object-lock", null, headers);
    }

    /** The keys of a ListBucketResult (the Key of each Contents). */
    public static List<String> parseObjectsFromGetBucketResponse(String xml) throws Exception {
        // getElementsByTagName collects every Key element in document order wherever it stands, so
        // a listing without Contents gives an empty list; a body that is not XML makes parse
        // throw.
        NodeList keys = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("Key");
        List<String> objects = new ArrayList<>();
        for (int i = 0; i < keys.getLength(); i++) {
            // Each text content is the key as stored, with XML character entities already decoded
            // by the parser.
            objects.add(keys.item(i).getTextContent());
        }
        return objects;
    }

    /**
     * One request to /bucket/key?query, through a ServiceClient that signs it; a body goes with its
     * Content-MD5.
     */
    private static Pair<Integer, String> send(String proto, String host, int port, String signVer, String region,
            String ak, String sk, String method, String bucket, String key, String query, String body,
            Map<String, String> headers) throws Exception {
        // signVer is matched case-insensitively against AuthType, so v4 becomes V4; a name the
        // enum lacks makes valueOf throw IllegalArgumentException before anything is sent.
        OOSContext context = OOSContext.OOSContextBuilder.builder().authType(AuthType.valueOf(signVer.toUpperCase()))
                .service(Constants.OOSService.S3).region(region).build();
        // proto is the scheme, such as http or https, and the port is always written explicitly,
        // even when it is the scheme's default.
        String endpoint = proto + "://" + host + ":" + port;
        // A new client is built for every request; a null ak passes null credentials instead of a
        // Credentials object, and sk is then not used.
        ServiceClient client = new ServiceClient(endpoint, ak == null ? null : new Credentials(ak, sk), context,
                REQUEST_CONFIG, null) {};
        // The bucket goes into the path as given, while the key is encoded with slashes kept as
        // path separators: key a b/c becomes /bucket/a%20b/c. query is appended with no further
        // encoding.
        String uri = endpoint + "/" + (bucket == null ? "" : bucket)
                + (key == null ? "" : "/" + SdkHttpUtils.urlEncode(key, true))
                + (query == null ? "" : "?" + query);
        HttpRequestBase request;
        // Only PUT carries a body, which matches every caller: each one that passes a body uses
        // PUT.
        switch (method) {
            case "PUT":
                HttpPut put = new HttpPut(URI.create(uri));
                // The MD5 is taken over the same UTF-8 bytes the StringEntity sends, so the
                // server's check of Content-MD5 against the received body can match.
                if (body != null) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    put.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
                    put.setHeader("Content-MD5", Md5Utils.md5AsBase64(bytes));
                }
                request = put;
                break;
            case "DELETE":
                request = new HttpDelete(URI.create(uri));
                break;
            case "HEAD":
                request = new HttpHead(URI.create(uri));
                break;
            // GET, and any method name not listed above, becomes a GET.
            default:
                request = new HttpGet(URI.create(uri));
        }
        // Caller headers are set after Content-MD5, so a header of the same name replaces it;
        // setHeader also replaces any earlier value of a header.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        // try-with-resources closes the response after its body has been read into the returned
        // pair.
        try (CloseableHttpResponse response = client.exec(request)) {
            // A response with no entity, such as a HEAD answer, yields an empty string rather than
            // null.
            String content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // The status and body are returned whatever the status is, so callers compare the
            // status themselves.
            return new Pair<>(response.getStatusLine().getStatusCode(), content);
        }
    }
}
