/*
 * Trails, trail events and IAM user names live only in this process's memory, so they are lost on
 * restart and are separated by the caller's access key. The statistics and object calls, by
 * contrast, read the metadata layer and the local S3 server. Where the real services would hold
 * state, several answers carry fixed or random fields instead.
 */
package standin;

import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta.UsageMetaType;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OOS service APIs the SDK samples call, which cannot be reached here; the host
 * name of a request picks the API:
 * <ul>
 * <li>oos-cn-cloudtrail.*: the CloudTrail JSON protocol (CreateTrail, UpdateTrail, DeleteTrail,
 * DescribeTrails, GetTrailStatus, Start/StopLogging, Put/GetEventSelectors, LookupEvents); the
 * trails are held per access key, and each change is recorded as an event that LookupEvents
 * returns;</li>
 * <li>oos-cn-iam.*: the IAM query protocol (CreateAccessKey gives a new random key, CreateUser
 * refuses a name it holds, CreateVirtualMFADevice gives a new seed and its QR code as a PNG);</li>
 * <li>oos-cn-mg.*: the management statistics the OOS SDK stand-in (com.ctamz) asks for, a JSON
 * request naming its Action: each answer is summed from the usage rows (oos-minutesUsage) of the
 * owner of the request's access key, read through the metadata layer;</li>
 * <li>any other oos-*.ctyunapi.cn host (the bucket as the first label, or the first path part):
 * the S3 object calls (put, get, multipart upload), handed on to the local S3 server.</li>
 * </ul>
 * Signatures are not checked; the access key names the caller. Listens with TLS and with plain
 * HTTP (the port-80 stand-in hands these hosts on to the latter); ports and key store in
 * conf/oos-api.properties. Started by bin/local-services: OOSApiServer &lt;conf&gt;.
 */
public class OOSApiServer implements HttpHandler {
    private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/]+)/|^AWS ([^:]+):");
    private static final Pattern VIRTUAL_HOST = Pattern.compile("(.+)\\.(oos-[^.]+\\.ctyunapi\\.cn)");
    private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>");
    private final SecureRandom random = new SecureRandom();
    private final AmazonS3 s3;
    private final Map<String, Map<String, Trail>> trails = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, Set<String>> users = new HashMap<>();

    private static class Trail {
        JSONObject trail;
        JSONObject status = new JSONObject().put("IsLogging", false);
        JSONArray eventSelectors = new JSONArray().put(
                new JSONObject().put("ReadWriteType", "All").put("IncludeManagementEvents", true));
    }

    OOSApiServer(AmazonS3 s3) {
        this.s3 = s3;
    }

    public static void main(String[] args) throws Exception {
        Properties s3proxy = load(args[0] + "/s3proxy.properties");
        Properties settings = load(args[0] + "/oos-api.properties");
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        s3proxy.getProperty("s3proxy.identity"), s3proxy.getProperty("s3proxy.credential"))))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        s3proxy.getProperty("s3proxy.endpoint"), "us-east-1"))
                .withClientConfiguration(new ClientConfiguration().withMaxConnections(50))
                .withPathStyleAccessEnabled(true).build();
        OOSApiServer handler = new OOSApiServer(s3);
        char[] password = settings.getProperty("keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(settings.getProperty("keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("https.port"))), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("http.port"))), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", handler);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("OOS API stand-in listening on " + settings.getProperty("https.port") + " (TLS) and "
                + settings.getProperty("http.port"));
    }

    private static Properties load(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String accessKey = "";
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher matcher = ACCESS_KEY.matcher(authorization == null ? "" : authorization);
            if (matcher.find()) {
                accessKey = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            }
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            if (host.startsWith("oos-cn-cloudtrail.")) {
                cloudTrail(exchange, accessKey, new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)));
            } else if (host.startsWith("oos-cn-iam.")) {
                Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
                params.putAll(query(new String(body, StandardCharsets.UTF_8)));
                iam(exchange, accessKey, params);
            } else if (host.startsWith("oos-cn-mg.")) {
                management(exchange, accessKey, query(exchange.getRequestURI().getRawQuery()).get("Action"),
                        new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else {
                s3(exchange, host, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ---- CloudTrail (JSON 1.1 protocol) ----

    private synchronized void cloudTrail(HttpExchange exchange, String accessKey, JSONObject in) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        String operation = target == null ? "" : target.substring(target.lastIndexOf('.') + 1);
        Map<String, Trail> mine = trails.computeIfAbsent(accessKey, k -> new LinkedHashMap<>());
        String name = in.optString("Name", in.optString("TrailName", "")).replaceFirst(".*:trail/", "");
        Trail trail = mine.get(name);
        JSONObject out = new JSONObject();
        if (operation.equals("CreateTrail")) {
            if (trail != null) {
                jsonError(exchange, "TrailAlreadyExistsException", "Trail " + name + " already exists for customer: " + accessKey);
                return;
            }
            trail = new Trail();
            trail.trail = new JSONObject().put("Name", name).put("S3BucketName", in.optString("S3BucketName"))
                    .put("S3KeyPrefix", in.optString("S3KeyPrefix", null)).put("TrailARN", arn(accessKey, "cloudtrail:cn", "trail/" + name))
                    .put("HomeRegion", "cn").put("IsMultiRegionTrail", false);
            mine.put(name, trail);
            out = trail.trail;
        } else if (operation.equals("DescribeTrails")) {
            JSONArray list = new JSONArray();
            JSONArray names = in.optJSONArray("trailNameList");
            for (Map.Entry<String, Trail> each : mine.entrySet()) {
                if (names == null || names.toList().contains(each.getKey())
                        || names.toList().contains(each.getValue().trail.getString("TrailARN"))) {
                    list.put(each.getValue().trail);
                }
            }
            out.put("trailList", list);
        } else if (operation.equals("LookupEvents")) {
            // LookupAttributes, StartTime and EndTime are ignored, so every recorded event of the
            // key is returned, newest first. NextToken is simply the index of the next event: for
            // 5 events and MaxResults 2, the tokens are "2", then "4", then none. In CloudTrail,
            // those filters narrow the result and the token is opaque.
            List<JSONObject> mineEvents = events.getOrDefault(accessKey, new ArrayList<>());
            int from = Integer.parseInt(in.optString("NextToken", "0"));
            int to = Math.min(mineEvents.size(), from + in.optInt("MaxResults", 50));
            JSONArray page = new JSONArray();
            for (int i = from; i < to; i++) {
                page.put(mineEvents.get(mineEvents.size() - 1 - i));
            }
            out.put("Events", page);
            if (to < mineEvents.size()) {
                out.put("NextToken", String.valueOf(to));
            }
        } else if (trail == null) {
            jsonError(exchange, operation.isEmpty() ? "UnknownOperationException" : "TrailNotFoundException",
                    "Unknown trail: " + name + " for the user: " + accessKey);
            return;
        } else if (operation.equals("UpdateTrail")) {
            // Only the bucket and the key prefix are changed, and any other UpdateTrail field is
            // ignored. CloudTrail also updates the other fields it is given.
            for (String key : new String[]{"S3BucketName", "S3KeyPrefix"}) {
                if (in.has(key)) {
                    trail.trail.put(key, in.get(key));
                }
            }
            out = trail.trail;
        } else if (operation.equals("DeleteTrail")) {
            mine.remove(name);
        } else if (operation.equals("GetTrailStatus")) {
            out = trail.status;
        } else if (operation.equals("StartLogging") || operation.equals("StopLogging")) {
            // Only the status is flipped. No log files are ever delivered to the trail's bucket,
            // unlike CloudTrail, where logging writes them there.
            boolean start = operation.equals("StartLogging");
            trail.status.put("IsLogging", start).put(start ? "StartLoggingTime" : "StopLoggingTime",
                    System.currentTimeMillis() / 1000.0);
        } else if (operation.equals("PutEventSelectors") || operation.equals("GetEventSelectors")) {
            if (operation.startsWith("Put")) {
                trail.eventSelectors = in.getJSONArray("EventSelectors");
            }
            out.put("TrailARN", trail.trail.getString("TrailARN")).put("EventSelectors", trail.eventSelectors);
        } else {
            jsonError(exchange, "UnknownOperationException", "Unknown operation " + operation);
            return;
        }
        if (!operation.startsWith("Get") && !operation.startsWith("Describe") && !operation.startsWith("Lookup")) {
            events.computeIfAbsent(accessKey, k -> new ArrayList<>()).add(new JSONObject()
                    .put("EventId", UUID.randomUUID().toString()).put("EventName", operation).put("ReadOnly", "false")
                    .put("AccessKeyId", accessKey).put("Username", accessKey).put("EventTime", System.currentTimeMillis() / 1000.0)
                    .put("EventSource", "cloudtrail.ctyunapi.cn")
                    .put("Resources", new JSONArray().put(new JSONObject().put("ResourceType", "Trail").put("ResourceName", name)))
                    .put("CloudTrailEvent", new JSONObject().put("eventName", operation).put("requestParameters", in).toString()));
        }
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        send(exchange, 200, "application/x-amz-json-1.1", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void jsonError(HttpExchange exchange, String type, String message) throws IOException {
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        send(exchange, 400, "application/x-amz-json-1.1",
                new JSONObject().put("__type", type).put("message", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** arn:ctyun:service:region:account:resource, the account a number made from the access key. */
    private static String arn(String accessKey, String serviceAndRegion, String resource) {
        return "arn:ctyun:" + serviceAndRegion + ":" + String.format("%012d", Math.abs((long) accessKey.hashCode())) + ":" + resource;
    }

    // ---- IAM (query protocol) ----

    private synchronized void iam(HttpExchange exchange, String accessKey, Map<String, String> params) throws IOException {
        String action = params.getOrDefault("Action", "");
        String userName = params.get("UserName");
        String now = iso(new Date());
        String result;
        if (action.equals("CreateAccessKey")) {
            // The new key is stored nowhere. The metadata layer therefore doesn't know it, and the
            // statistics calls refuse it with 403, unlike IAM, where a created key becomes usable
            // for requests.
            result = "<AccessKey>" + (userName == null ? "" : "<UserName>" + escape(userName) + "</UserName>")
                    + "<AccessKeyId>" + randomString("0123456789ABCDEF", 20) + "</AccessKeyId><Status>Active</Status>"
                    + "<SecretAccessKey>" + randomString("0123456789abcdef", 40) + "</SecretAccessKey>"
                    + "<CreateDate>" + now + "</CreateDate></AccessKey>";
        } else if (action.equals("CreateUser")) {
            // User names are remembered per caller's access key and only in memory. Nothing else
            // about the user is kept, and no call here lists or deletes users.
            if (!users.computeIfAbsent(accessKey, k -> new HashSet<>()).add(userName)) {
                xmlError(exchange, 409, "EntityAlreadyExists", "User with name " + userName + " already exists.");
                return;
            }
            String path = params.getOrDefault("Path", "/");
            result = "<User><Path>" + escape(path) + "</Path><UserName>" + escape(userName) + "</UserName><UserId>"
                    + randomString("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", 21) + "</UserId><Arn>"
                    + escape(arn(accessKey, "iam:", "user" + path + userName)) + "</Arn><CreateDate>" + now + "</CreateDate></User>";
        } else if (action.equals("CreateVirtualMFADevice")) {
            String name = params.get("VirtualMFADeviceName");
            String path = params.getOrDefault("Path", "/");
            byte[] seed = new byte[20];
            random.nextBytes(seed);
            String base32 = new Base32().encodeAsString(seed);
            result = "<VirtualMFADevice><SerialNumber>" + escape(arn(accessKey, "iam:", "mfa" + path + name)) + "</SerialNumber>"
                    + "<Base32StringSeed>" + Base64.getEncoder().encodeToString(base32.getBytes(StandardCharsets.US_ASCII))
                    + "</Base32StringSeed><QRCodePNG>" + Base64.getEncoder().encodeToString(qrCode(
                    "otpauth://totp/" + name + "@" + accessKey + "?secret=" + base32)) + "</QRCodePNG></VirtualMFADevice>";
        } else {
            // Every other IAM action, such as ListUsers or DeleteUser, is refused with 400
            // InvalidAction, whereas IAM would carry it out.
            xmlError(exchange, 400, "InvalidAction", "Could not find operation " + action);
            return;
        }
        send(exchange, 200, "text/xml", ("<" + action + "Response xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"><"
                + action + "Result>" + result + "</" + action + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID()
                + "</RequestId></ResponseMetadata></" + action + "Response>").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] qrCode(String text) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (com.google.zxing.WriterException e) {
            throw new IOException(e);
        }
    }

    private static void xmlError(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, "text/xml", ("<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
                + escape(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private String randomString(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    // ---- management statistics (from the usage rows) ----

    /** Answer field -> usage field, per statistics kind (the usage fields summed over matching rows). */
    private static final Map<String, String[][]> FIELDS = new HashMap<>();

    static {
        FIELDS.put("GetCapacity", new String[][]{{"maxCapacity", "size_peak"}, {"averageCapacity", "size_avgTotal"},
                {"sampleCapacity", "size_total"}});
        FIELDS.put("DeleteCapacity", new String[][]{{"deleteCapacity", "flow_delete"}});
        FIELDS.put("GetTraffics", new String[][]{{"internetDirectInbound", "flow_upload"}, {"internetRoamInbound", "flow_roamUpload"},
                {"nonInternetDirectInbound", "flow_noNetUpload"}, {"nonInternetRoamInbound", "flow_noNetRoamUpload"},
                {"internetDirectOutbound", "flow_download"}, {"internetRoamOutbound", "flow_roamDownload"},
                {"nonInternetDirectOutbound", "flow_noNetDownload"}, {"nonInternetRoamOutbound", "flow_noNetRoamDownload"}});
        FIELDS.put("GetAvailableBandwidth", new String[][]{{"internetInbound", "pubInBW"}, {"nonInternetInbound", "priInBW"},
                {"internetOutbound", "pubOutBW"}, {"nonInternetOutbound", "priOutBW"}});
        FIELDS.put("GetRequests", new String[][]{{"getRequest", "req_get"}, {"headRequest", "req_head"}, {"putRequest", "req_put"},
                {"postRequest", "req_post"}, {"deleteRequest", "req_delete"}, {"otherRequest", "req_other"},
                {"nonInternetGetRequest", "req_noNetGet"}, {"nonInternetHeadRequest", "req_noNetHead"},
                {"nonInternetPutRequest", "req_noNetPut"}, {"nonInternetPostRequest", "req_noNetPost"},
                {"nonInternetDeleteRequest", "req_noNetDelete"}, {"nonInternetOtherRequest", "req_noNetOther"}});
        FIELDS.put("GetConcurrentConnection", new String[][]{{"internetConnection", "connections"},
                {"nonInternetConnection", "noNet_connections"}});
        FIELDS.put("GetUsage", new String[][]{{"capacity", "size_total"}, {"upload", "flow_upload"}, {"download", "flow_download"},
                {"deleteFlow", "flow_delete"}, {"getRequest", "req_get"}, {"headRequest", "req_head"},
                {"nonInternetUpload", "flow_noNetUpload"}, {"nonInternetOtherRequest", "req_noNetOther"}});
        FIELDS.put("GetAvailBandwidth", new String[][]{{"availableUploadBW", "pubInBW"}, {"availableDownloadBW", "pubOutBW"},
                {"nonInternetAvailableUploadBW", "priInBW"}, {"nonInternetAvailableDownloadBW", "priOutBW"}});
        FIELDS.put("GetBandwidth", new String[][]{{"uploadBW", "flow_upload"}, {"downloadBW", "flow_download"},
                {"roamUploadBW", "flow_roamUpload"}, {"roamDownloadBW", "flow_roamDownload"},
                {"nonInternetUploadBW", "flow_noNetUpload"}, {"nonInternetDownloadBW", "flow_noNetDownload"},
                {"nonInternetRoamDownloadBW", "flow_noNetRoamDownload"}});
        FIELDS.put("GetConnection", new String[][]{{"connection", "connections"}});
    }

    private void management(HttpExchange exchange, String accessKey, String action, JSONObject in) throws Exception {
        AkSkMeta key = new AkSkMeta(accessKey);
        if (!MetaClient.getGlobalClient().akskSelect(key)) {
            send(exchange, 403, "application/json", new JSONObject().put("code", "InvalidAccessKeyId")
                    .put("message", "The access key " + accessKey + " does not exist.").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean days = "byDay".equals(in.optString("freq", "byDay")) && !in.optBoolean("minutesFrequenceEnabled")
                && !action.matches("GetBandwidth|GetConnection|GetAvailBandwidth"); // these are 5-minute data
        String bucket = in.has("bucket") ? in.getString("bucket") : in.optString("bucketName", null);
        String from = time(new Date(in.getLong("beginDate")), days);
        String to = time(new Date(in.getLong("endDate")), days);
        boolean pools = action.equals("GetUsage") || action.equals("GetAvailBandwidth") || action.equals("GetBandwidth")
                || action.equals("GetConnection");
        UsageMetaType type;
        if (action.contains("AvailBandwidth") || action.contains("AvailableBandwidth")) {
            type = UsageMetaType.MINUTES_AVAIL_BW;
        } else if (bucket != null) {
            type = days ? UsageMetaType.DAY_BUCKET : UsageMetaType.MINUTES_BUCKET;
        } else {
            type = days ? UsageMetaType.DAY_OWNER : UsageMetaType.MINUTES_OWNER;
        }
        List<String> regions = new ArrayList<>();
        if (in.has("region")) {
            regions.add(in.getString("region"));
        } else if (in.has("pools")) {
            in.getJSONArray("pools").forEach(pool -> regions.add((String) pool));
        }
        // region -> time -> usage field -> sum
        Map<String, TreeMap<String, Map<String, Long>>> sums = new TreeMap<>();
        for (MinutesUsageMeta row : rows(type, type == UsageMetaType.MINUTES_AVAIL_BW ? -1 : key.ownerId, bucket, regions, from, to)) {
            sum(sums.computeIfAbsent(pools || action.equals("GetAvailableBandwidth") ? row.regionName : "", r -> new TreeMap<>())
                    .computeIfAbsent(row.time, t -> new HashMap<>()), row);
        }
        for (String region : regions) {
            sums.computeIfAbsent(pools ? region : "", r -> new TreeMap<>());
        }
        long divisor = action.equals("GetBandwidth") ? 300 : 1;
        JSONArray list = new JSONArray();
        if (pools) {
            for (Map.Entry<String, TreeMap<String, Map<String, Long>>> pool : sums.entrySet()) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, Map<String, Long>> at : pool.getValue().entrySet()) {
                    data.put(data(action, at.getValue(), divisor).put("date", at.getKey()));
                }
                list.put(new JSONObject().put("poolName", pool.getKey()).put("data", data));
            }
        } else if (action.equals("GetAvailableBandwidth")) {
            TreeMap<String, JSONArray> byTime = new TreeMap<>();
            for (Map.Entry<String, TreeMap<String, Map<String, Long>>> region : sums.entrySet()) {
                for (Map.Entry<String, Map<String, Long>> at : region.getValue().entrySet()) {
                    byTime.computeIfAbsent(at.getKey(), t -> new JSONArray())
                            .put(data(action, at.getValue(), 1).put("regionName", region.getKey()));
                }
            }
            byTime.forEach((time, data) -> list.put(new JSONObject().put("statisticsDate", time).put("statisticsData", data)));
        } else {
            for (Map.Entry<String, Map<String, Long>> at : sums.getOrDefault("", new TreeMap<>()).entrySet()) {
                list.put(new JSONObject().put("statisticsDate", at.getKey()).put("statisticsData", data(action, at.getValue(), 1)));
            }
        }
        send(exchange, 200, "application/json", new JSONObject().put("list", list).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The rows of type of this owner (any when -1) and bucket (any when null) in [from, to), in the regions named, else in all. */
    private static List<MinutesUsageMeta> rows(UsageMetaType type, long owner, String bucket, List<String> regions,
            String from, String to) throws Exception {
        Set<String> inRegions = new TreeSet<>(regions);
        if (inRegions.isEmpty()) {
            for (MinutesUsageMeta row : MetaClient.getGlobalClient().listMinutesUsage(type + "|", type + "|\uffff", 0,
                    Long.MAX_VALUE, 40000)) {
                inRegions.add(row.regionName);
            }
        }
        List<MinutesUsageMeta> rows = new ArrayList<>();
        for (String region : inRegions) {
            rows.addAll(MetaClient.getGlobalClient().minutesUsageList(region, owner, bucket, type, from, to));
        }
        return rows;
    }

    private static void sum(Map<String, Long> into, MinutesUsageMeta row) throws IllegalAccessException {
        for (Object stats : new Object[]{row.sizeStats, row.flowStats, row.requestStats, row.codeRequestStats,
                row.availableBandwidth, row}) {
            if (stats == null) {
                continue;
            }
            for (Field field : stats.getClass().getFields()) {
                if (field.getType() == long.class && (stats != row || field.getName().contains("connections"))) {
                    into.merge(field.getName(), field.getLong(stats), Long::sum);
                }
            }
        }
    }

    /** The answer's data fields; the return codes by name: code_get4_n is get4xx, code_noNetGet200 get200NonInternet. */
    private static JSONObject data(String action, Map<String, Long> sums, long divisor) {
        JSONObject data = new JSONObject();
        if (action.equals("GetReturnCode")) {
            for (Map.Entry<String, Long> sum : sums.entrySet()) {
                Matcher code = Pattern.compile("code_(noNet)?([A-Za-z]+)(\\d+|\\d_n)").matcher(sum.getKey());
                if (code.matches()) {
                    String method = code.group(2).substring(0, 1).toLowerCase() + code.group(2).substring(1);
                    data.put((method.equals("other") ? "others" : method) + code.group(3).replace("_n", "xx")
                            + (code.group(1) == null ? "" : "NonInternet"), sum.getValue());
                }
            }
            return data;
        }
        for (String[] field : FIELDS.get(action)) {
            data.put(field[0], sums.getOrDefault(field[1], 0L) / divisor);
        }
        return data;
    }

    private static String time(Date date, boolean days) {
        return new SimpleDateFormat(days ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm").format(date);
    }

    // ---- S3 objects, handed on to the local S3 server ----

    private void s3(HttpExchange exchange, String host, byte[] body) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8").substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher virtualHost = VIRTUAL_HOST.matcher(host);
        String bucket = virtualHost.matches() ? virtualHost.group(1) : path.replaceFirst("/.*", "");
        String key = virtualHost.matches() ? path : path.substring(Math.min(path.length(), bucket.length() + 1));
        String method = exchange.getRequestMethod();
        Headers headers = exchange.getRequestHeaders();
        try {
            // A PUT carrying x-amz-copy-source is stored as written, so its empty body becomes an
            // empty object. The x-amz-meta- headers and Content-MD5 are also dropped. S3, by
            // contrast, copies the source object, keeps the user metadata and checks the digest.
            if (method.equals("PUT")) {
                if (String.valueOf(headers.getFirst("x-amz-content-sha256")).startsWith("STREAMING-")) {
                    body = decodeChunks(body);
                }
                String etag;
                if (query.containsKey("uploadId")) {
                    etag = s3.uploadPart(new UploadPartRequest().withBucketName(bucket).withKey(key)
                            .withUploadId(query.get("uploadId")).withPartNumber(Integer.parseInt(query.get("partNumber")))
                            .withInputStream(new ByteArrayInputStream(body)).withPartSize(body.length)).getETag();
                } else {
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentLength(body.length);
                    metadata.setContentType(headers.getFirst("Content-Type"));
                    etag = s3.putObject(bucket, key, new ByteArrayInputStream(body), metadata).getETag();
                }
                exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
                send(exchange, 200, null, new byte[0]);
            } else if (method.equals("POST") && query.containsKey("uploads")) {
                String uploadId = s3.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket, key)).getUploadId();
                send(exchange, 200, "application/xml", ("<InitiateMultipartUploadResult><Bucket>" + escape(bucket) + "</Bucket><Key>"
                        + escape(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && query.containsKey("uploadId")) {
                List<PartETag> parts = new ArrayList<>();
                Matcher part = PART.matcher(new String(body, StandardCharsets.UTF_8));
                while (part.find()) {
                    parts.add(new PartETag(Integer.parseInt(part.group(1)), part.group(2).replace("&quot;", "").replace("\"", "")));
                }
                CompleteMultipartUploadResult result = s3.completeMultipartUpload(
                        new CompleteMultipartUploadRequest(bucket, key, query.get("uploadId"), parts));
                send(exchange, 200, "application/xml", ("<CompleteMultipartUploadResult><Location>http://" + escape(host) + "/"
                        + escape(virtualHost.matches() ? key : path) + "</Location><Bucket>" + escape(bucket) + "</Bucket><Key>"
                        + escape(key) + "</Key><ETag>\"" + result.getETag() + "\"</ETag></CompleteMultipartUploadResult>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET")) {
                // Range and conditional headers are ignored, so the whole object comes back with
                // 200 and only the ETag and Content-Type headers. S3 answers a range with 206 and
                // also returns Last-Modified and the x-amz-meta- headers.
                try (S3Object object = s3.getObject(bucket, key)) {
                    exchange.getResponseHeaders().set("ETag", "\"" + object.getObjectMetadata().getETag() + "\"");
                    send(exchange, 200, object.getObjectMetadata().getContentType(), IOUtils.toByteArray(object.getObjectContent()));
                }
            } else {
                // HEAD, DELETE, bucket listing and every other object call get 405 here, although
                // S3 serves them.
                send(exchange, 405, "application/xml", "<Error><Code>MethodNotAllowed</Code></Error>".getBytes(StandardCharsets.UTF_8));
            }
        } catch (AmazonS3Exception e) {
            send(exchange, e.getStatusCode(), "application/xml", ("<Error><Code>" + e.getErrorCode() + "</Code><Message>"
                    + escape(e.getErrorMessage()) + "</Message><RequestId>" + e.getRequestId() + "</RequestId></Error>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The payload of an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", up to a 0-size chunk. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            int size = Integer.parseInt(new String(body, at, lineEnd - at, StandardCharsets.US_ASCII).replaceFirst(";.*", ""), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    // ---- plumbing ----

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
