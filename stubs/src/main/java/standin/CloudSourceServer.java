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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Aliyun OSS, Tencent COS and Huawei OBS services, which cannot be reached here:
 * one listener a service (ports in conf/cloud-source.properties) answers the calls the migration
 * program's scanners and movers make through those services' SDKs (bucket check, list, head,
 * ranged get, restore) in each service's own headers and XML. The objects are the real stored
 * bytes of the bucket of the same name in the local S3 server, read through the AWS SDK.
 * Signatures are not checked. Started by bin/local-services: CloudSourceServer &lt;conf folder&gt;.
 */
public class CloudSourceServer {
    private final String vendor;
    private final AmazonS3 s3;

    CloudSourceServer(String vendor, AmazonS3 s3) {
        this.vendor = vendor;
        this.s3 = s3;
    }

    public static void main(String[] args) throws IOException {
        Properties s3proxy = load(args[0] + "/s3proxy.properties");
        Properties ports = load(args[0] + "/cloud-source.properties");
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        s3proxy.getProperty("s3proxy.identity"), s3proxy.getProperty("s3proxy.credential"))))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        s3proxy.getProperty("s3proxy.endpoint"), "us-east-1"))
                .withClientConfiguration(new ClientConfiguration().withMaxConnections(200))
                .withPathStyleAccessEnabled(true).build();
        for (String vendor : new String[]{"oss", "cos", "obs"}) {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress("127.0.0.1", Integer.parseInt(ports.getProperty(vendor + ".port"))), 50);
            CloudSourceServer handler = new CloudSourceServer(vendor, s3);
            server.createContext("/", handler::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println(vendor + " stand-in listening on " + server.getAddress());
        }
    }

    private static Properties load(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        exchange.getResponseHeaders().set("x-" + vendor + "-request-id", requestId);
        try {
            // The bucket is the first label of a virtual host name (COS), else the first path part.
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath().substring(1);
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
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (key.isEmpty()) {
                if (!s3.doesBucketExistV2(bucket)) {
                    error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.", requestId);
                } else if (method.equals("HEAD")) {
                    send(exchange, 200, null, null);
                } else if (query.containsKey("acl")) {
                    send(exchange, 200, "<AccessControlPolicy><Owner><ID>local</ID><DisplayName>local</DisplayName>"
                            + "</Owner><AccessControlList><Grant>private</Grant></AccessControlList></AccessControlPolicy>", null);
                } else {
                    list(exchange, bucket, query);
                }
            } else if (method.equals("POST") && query.containsKey("restore")) {
                s3.getObjectMetadata(bucket, key);
                send(exchange, 202, null, null);
            } else if (method.equals("HEAD")) {
                ObjectMetadata metadata = s3.getObjectMetadata(bucket, key);
                objectHeaders(exchange, metadata);
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(metadata.getContentLength()));
                exchange.sendResponseHeaders(200, -1);
            } else {
                get(exchange, bucket, key);
            }
        } catch (AmazonS3Exception e) {
            error(exchange, e.getStatusCode(), e.getErrorCode(), e.getErrorMessage(), requestId);
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
        ListObjectsRequest request = new ListObjectsRequest(bucket, query.get("prefix"), query.get("marker"),
                query.get("delimiter"), query.containsKey("max-keys") ? Integer.valueOf(query.get("max-keys")) : 1000);
        ObjectListing listing = s3.listObjects(request);
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(bucket).append("</Name>")
                .append("<Prefix>").append(escape(query.get("prefix"))).append("</Prefix>")
                .append("<Marker>").append(escape(query.get("marker"))).append("</Marker>")
                .append("<MaxKeys>").append(listing.getMaxKeys()).append("</MaxKeys>")
                .append("<IsTruncated>").append(listing.isTruncated()).append("</IsTruncated>");
        if (listing.getNextMarker() != null) {
            xml.append("<NextMarker>").append(escape(listing.getNextMarker())).append("</NextMarker>");
        }
        SimpleDateFormat iso = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        for (S3ObjectSummary summary : listing.getObjectSummaries()) {
            xml.append("<Contents><Key>").append(escape(summary.getKey())).append("</Key>")
                    .append("<LastModified>").append(iso.format(summary.getLastModified())).append("</LastModified>")
                    .append("<ETag>\"").append(summary.getETag()).append("\"</ETag>")
                    .append(vendor.equals("oss") ? "<Type>Normal</Type>" : "")
                    .append("<Size>").append(summary.getSize()).append("</Size>")
                    .append("<StorageClass>").append(vendor.equals("oss") ? "Standard" : "STANDARD").append("</StorageClass>")
                    .append("<Owner><ID>local</ID><DisplayName>local</DisplayName></Owner></Contents>");
        }
        send(exchange, 200, xml.append("</ListBucketResult>").toString(), null);
    }

    private void get(HttpExchange exchange, String bucket, String key) throws IOException {
        GetObjectRequest request = new GetObjectRequest(bucket, key);
        String range = exchange.getRequestHeaders().getFirst("Range");
        long[] bounds = null;
        if (range != null && range.matches("bytes=\\d+-\\d+")) {
            String[] parts = range.substring("bytes=".length()).split("-");
            bounds = new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
            request.setRange(bounds[0], bounds[1]);
        }
        try (S3Object object = s3.getObject(request)) {
            ObjectMetadata metadata = object.getObjectMetadata();
            objectHeaders(exchange, metadata);
            if (bounds != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + bounds[0] + "-"
                        + (bounds[0] + metadata.getContentLength() - 1) + "/" + metadata.getInstanceLength());
            }
            exchange.sendResponseHeaders(bounds != null ? 206 : 200, metadata.getContentLength());
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = object.getObjectContent().read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    private void objectHeaders(HttpExchange exchange, ObjectMetadata metadata) {
        exchange.getResponseHeaders().set("ETag", "\"" + metadata.getETag() + "\"");
        exchange.getResponseHeaders().set("Last-Modified",
                format("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(metadata.getLastModified()));
        exchange.getResponseHeaders().set("Content-Type", metadata.getContentType());
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (vendor.equals("oss")) {
            exchange.getResponseHeaders().set("x-oss-object-type", "Normal");
            exchange.getResponseHeaders().set("x-oss-storage-class", "Standard");
        }
        for (Map.Entry<String, String> meta : metadata.getUserMetadata().entrySet()) {
            exchange.getResponseHeaders().set("x-" + vendor + "-meta-" + meta.getKey(), meta.getValue());
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId)
            throws IOException {
        send(exchange, status, "<Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message><RequestId>"
                + requestId + "</RequestId></Error>", requestId);
    }

    private static void send(HttpExchange exchange, int status, String xml, String requestId) throws IOException {
        if (xml == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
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
}
