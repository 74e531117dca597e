/*
 * Serves a narrow subset of each service's bucket and object calls from the local S3 server's
 * data, so any request outside that subset is answered differently from the real service; each
 * difference is noted at the step where it occurs.
 */
package standin;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;

/**
 * Stand-in for the Aliyun OSS, Tencent COS and Huawei OBS services, which cannot be reached here:
 * one listener a service (ports in conf/cloud-source.properties) answers the calls the migration
 * program's scanners and movers make through those services' SDKs (bucket check, list, head,
 * ranged get, restore) in each service's own headers and XML. The objects are the real stored
 * bytes of the bucket of the same name in the local S3 server, read through the AWS SDK.
 * Signatures are not checked. Runs on the Jetty that HBase brings (it keeps header names as given,
 * which these SDKs read case by case). Started by bin/local-services: CloudSourceServer &lt;conf&gt;.
 * Requests to the OOS host names (*.ctyunapi.cn) that reach port 80 are handed on as they are to
 * the plain-HTTP port of the OOS API stand-in (OOSApiServer, conf/oos-api.properties).
 */
public class CloudSourceServer extends AbstractHandler {
    private final String vendor;
    private final AmazonS3 s3;
    private static final CloseableHttpClient oosApi = HttpClients.custom().setMaxConnPerRoute(50).disableContentCompression()
            .disableRedirectHandling().build();
    private static String oosApiPort;

    CloudSourceServer(String vendor, AmazonS3 s3) {
        this.vendor = vendor;
        this.s3 = s3;
    }

    public static void main(String[] args) throws Exception {
        Properties s3proxy = load(args[0] + "/s3proxy.properties");
        Properties ports = load(args[0] + "/cloud-source.properties");
        oosApiPort = load(args[0] + "/oos-api.properties").getProperty("http.port");
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        s3proxy.getProperty("s3proxy.identity"), s3proxy.getProperty("s3proxy.credential"))))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        s3proxy.getProperty("s3proxy.endpoint"), "us-east-1"))
                .withClientConfiguration(new ClientConfiguration().withMaxConnections(200))
                .withPathStyleAccessEnabled(true).build();
        for (String vendor : new String[]{"oss", "cos", "obs"}) {
            Server server = new Server();
            SocketConnector connector = new SocketConnector();
            connector.setHost("127.0.0.1");
            connector.setPort(Integer.parseInt(ports.getProperty(vendor + ".port")));
            server.addConnector(connector);
            server.setHandler(new CloudSourceServer(vendor, s3));
            server.start();
            System.out.println(vendor + " stand-in listening on " + ports.getProperty(vendor + ".port"));
        }
    }

    private static Properties load(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException {
        ((Request) request).setHandled(true);
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        response.setHeader("x-" + vendor + "-request-id", requestId);
        try {
            // The bucket is the first label of a virtual host name (COS), else the first path part.
            String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
            if (host.endsWith(".ctyunapi.cn")) {
                forward(request, response);
                return;
            }
            String path = URLDecoder.decode(request.getRequestURI().replace("+", "%2B"), "UTF-8").substring(1);
            String bucket;
            String key;
            if (host.matches("[\\d.]+") || host.equals("localhost")) {
                int slash = path.indexOf('/');
                bucket = slash < 0 ? path : path.substring(0, slash);
                key = slash < 0 ? "" : path.substring(slash + 1);
            } else {
                bucket = host.substring(0, host.indexOf('.'));
                key = path;
            }
            Map<String, String> query = query(request.getQueryString());
            String method = request.getMethod();
            if (key.isEmpty()) {
                if (!s3.doesBucketExistV2(bucket)) {
                    error(request, response, 404, "NoSuchBucket", "The specified bucket does not exist.", requestId);
                } else if (method.equals("HEAD")) {
                    send(request, response, 200, null);
                } else if (query.containsKey("acl")) {
                    // OSS names a canned ACL in Grant; COS grants a permission to a grantee.
                    send(request, response, 200, "<AccessControlPolicy><Owner><ID>local</ID><DisplayName>local</DisplayName>"
                            + "</Owner><AccessControlList><Grant>" + (vendor.equals("oss") ? "private"
                            : "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\"><ID>local</ID><DisplayName>local</DisplayName></Grantee><Permission>FULL_CONTROL</Permission>")
                            + "</Grant></AccessControlList></AccessControlPolicy>");
                } else {
                    list(request, response, bucket, query);
                }
            } else if (method.equals("POST") && query.containsKey("restore")) {
                // This only checks that the object exists and then answers 202. Nothing is
                // restored and no restore state is kept, unlike the services, where a restore
                // request starts bringing an archived object back.
                s3.getObjectMetadata(bucket, key);
                send(request, response, 202, null);
            } else if (method.equals("HEAD")) {
                ObjectMetadata metadata = s3.getObjectMetadata(bucket, key);
                objectHeaders(response, metadata);
                response.setHeader("Content-Length", String.valueOf(metadata.getContentLength()));
            } else {
                get(request, response, bucket, key);
            }
        } catch (AmazonS3Exception e) {
            error(request, response, e.getStatusCode(), e.getErrorCode(), e.getErrorMessage(), requestId);
        }
    }

    private void list(HttpServletRequest request, HttpServletResponse response, String bucket, Map<String, String> query) throws IOException {
        // The listing is always version 1 and marker-based, so a list-type=2 request's
        // continuation-token and start-after are ignored. OSS, by contrast, also offers the
        // version-2 listing.
        ListObjectsRequest listRequest = new ListObjectsRequest(bucket, query.get("prefix"), query.get("marker"),
                query.get("delimiter"), query.containsKey("max-keys") ? Integer.valueOf(query.get("max-keys")) : 1000);
        ObjectListing listing = s3.listObjects(listRequest);
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(bucket).append("</Name>")
                .append("<Prefix>").append(escape(query.get("prefix"))).append("</Prefix>")
                .append("<Marker>").append(escape(query.get("marker"))).append("</Marker>")
                .append("<MaxKeys>").append(listing.getMaxKeys()).append("</MaxKeys>")
                .append("<IsTruncated>").append(listing.isTruncated()).append("</IsTruncated>");
        if (listing.getNextMarker() != null) {
            xml.append("<NextMarker>").append(escape(listing.getNextMarker())).append("</NextMarker>");
        }
        SimpleDateFormat iso = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Only Contents entries are written. Keys that the delimiter rolls up land in the
        // listing's common prefixes, which are never emitted, so with a delimiter the folders
        // below the prefix are missing. The services return these as CommonPrefixes.
        for (S3ObjectSummary summary : listing.getObjectSummaries()) {
            xml.append("<Contents><Key>").append(escape(summary.getKey())).append("</Key>")
                    .append("<LastModified>").append(iso.format(summary.getLastModified())).append("</LastModified>")
                    .append("<ETag>\"").append(summary.getETag()).append("\"</ETag>")
                    .append(vendor.equals("oss") ? "<Type>Normal</Type>" : "")
                    .append("<Size>").append(summary.getSize()).append("</Size>")
                    .append("<StorageClass>").append(vendor.equals("oss") ? "Standard" : "STANDARD").append("</StorageClass>")
                    .append("<Owner><ID>local</ID><DisplayName>local</DisplayName></Owner></Contents>");
        }
        send(request, response, 200, xml.append("</ListBucketResult>").toString());
    }

    private void get(HttpServletRequest request, HttpServletResponse response, String bucket, String key) throws IOException {
        GetObjectRequest get = new GetObjectRequest(bucket, key);
        String range = request.getHeader("Range");
        long[] bounds = null;
        // Only a closed range such as bytes=0-99 is honoured. An open range (bytes=100-) or a
        // suffix range (bytes=-100) returns the whole object with 200, unlike the services, which
        // answer those forms with 206 as well.
        if (range != null && range.matches("bytes=\\d+-\\d+")) {
            String[] parts = range.substring("bytes=".length()).split("-");
            bounds = new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
            get.setRange(bounds[0], bounds[1]);
        }
        try (S3Object object = s3.getObject(get)) {
            ObjectMetadata metadata = object.getObjectMetadata();
            objectHeaders(response, metadata);
            if (bounds != null) {
                response.setHeader("Content-Range", "bytes " + bounds[0] + "-"
                        + (bounds[0] + metadata.getContentLength() - 1) + "/" + metadata.getInstanceLength());
            }
            response.setStatus(bounds != null ? 206 : 200);
            response.setHeader("Content-Length", String.valueOf(metadata.getContentLength()));
            try (OutputStream out = response.getOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = object.getObjectContent().read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    private void objectHeaders(HttpServletResponse response, ObjectMetadata metadata) {
        response.setHeader("ETag", "\"" + metadata.getETag() + "\"");
        response.setHeader("Last-Modified",
                format("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(metadata.getLastModified()));
        response.setHeader("Content-Type", metadata.getContentType());
        response.setHeader("Accept-Ranges", "bytes");
        // Every object is reported as a Normal, Standard object, here and in the listing, whatever
        // class it has in the local S3 server. The services report each object's real type and
        // storage class.
        if (vendor.equals("oss")) {
            response.setHeader("x-oss-object-type", "Normal");
            response.setHeader("x-oss-storage-class", "Standard");
        }
        for (Map.Entry<String, String> meta : metadata.getUserMetadata().entrySet()) {
            response.setHeader("x-" + vendor + "-meta-" + meta.getKey(), meta.getValue());
        }
    }

    private static void error(HttpServletRequest request, HttpServletResponse response, int status, String code, String message, String requestId)
            throws IOException {
        send(request, response, status, "<Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message><RequestId>"
                + requestId + "</RequestId></Error>");
    }

    private static void send(HttpServletRequest request, HttpServletResponse response, int status, String xml)
            throws IOException {
        response.setStatus(status);
        if (xml == null || request.getMethod().equals("HEAD")) {
            return;
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        response.setHeader("Content-Type", "application/xml");
        response.setContentLength(body.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Hands the request on to the OOS API stand-in with its Host and other headers, and its answer back. */
    private static void forward(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RequestBuilder forward = RequestBuilder.create(request.getMethod()).setUri("http://127.0.0.1:" + oosApiPort
                + request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
        for (Enumeration<?> names = request.getHeaderNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            if (!name.matches("(?i)Content-Length|Transfer-Encoding|Connection|Expect")) {
                for (Enumeration<?> values = request.getHeaders(name); values.hasMoreElements(); ) {
                    forward.addHeader(name, (String) values.nextElement());
                }
            }
        }
        if (request.getContentLength() > 0 || request.getHeader("Transfer-Encoding") != null) {
            forward.setEntity(new InputStreamEntity(request.getInputStream(), request.getContentLength()));
        }
        try (CloseableHttpResponse answer = oosApi.execute(forward.build())) {
            response.setStatus(answer.getStatusLine().getStatusCode());
            for (Header header : answer.getAllHeaders()) {
                if (!header.getName().matches("(?i)Transfer-Encoding|Connection")) {
                    response.addHeader(header.getName(), header.getValue());
                }
            }
            if (answer.getEntity() != null) {
                try (OutputStream out = response.getOutputStream()) {
                    answer.getEntity().writeTo(out);
                }
            }
        }
    }
}
