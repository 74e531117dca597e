/*
 * Serves a local folder tree as a read-only Atmos namespace through one Jetty handler. main reads
 * atmos.properties once and gives the same Properties to the handler, so it holds both the server
 * settings and the uid.* secrets. The users and root fields are only read after construction, so
 * concurrent requests share no mutable state. Each request passes through handle in a fixed order:
 * signature, then path shape, then existence, then either list for a folder or the file answer.
 * Every rejection is written by error as an XML Error body with an Atmos code.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

/**
 * Stand-in for the EMC Atmos REST service, the source of the Atmos migration tools, which cannot be
 * had. It answers the calls those tools make, over a local folder in which the namespace of
 * subtenant S is the folder &lt;atmos.root&gt;/S: GET of a folder path ending in "/" (one page of
 * its ListDirectoryResponse, x-emc-limit entries after the x-emc-token name, with the next token
 * in x-emc-token while more remain, and the system metadata with x-emc-include-meta), and GET or
 * HEAD of a file (the bytes, x-emc-meta with its system metadata, x-emc-content-checksum
 * "MD5/&lt;hex&gt;"). A request is checked as Atmos checks it: x-emc-uid "S/uid" must be a user
 * of conf/atmos.properties (uid.S/uid=Base64 shared secret) and x-emc-signature the Base64
 * HMAC-SHA1 under that secret of "method\ncontent-type\nrange\ndate\n" + the lower-case resource +
 * "\nname:value" for each other x-emc- header in name order; else 403. Missing paths answer 404.
 * Started by bin/local-services: AtmosServer &lt;conf folder&gt; &lt;OOS_HOME&gt;.
 */
public class AtmosServer extends AbstractHandler {
    /**
     * The rest of the URI after this prefix is the path inside the caller's subtenant folder, e.g.
     * "/rest/namespace/dir/a.txt" gives "dir/a.txt".
     */
    private static final String NAMESPACE = "/rest/namespace/";
    /**
     * Looked up only as "uid." + the x-emc-uid value, so the atmos.root and atmos.port entries of
     * the same file never match a user.
     */
    private final Properties users;
    private final File root;

    AtmosServer(Properties users, File root) {
        this.users = users;
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(args[0] + "/atmos.properties")) {
            conf.load(in);
        }
        File root = new File(args[1], conf.getProperty("atmos.root"));
        root.mkdirs();
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        // Bound to loopback only, so only local tools can reach it.
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(conf.getProperty("atmos.port")));
        server.addConnector(connector);
        server.setHandler(new AtmosServer(conf, root));
        server.start();
        System.out.println("atmos stand-in listening on " + connector.getPort() + ", folder " + root);
        server.join();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Marked handled before any check so that error answers also end here and Jetty passes the
        // request to no other handler.
        baseRequest.setHandled(true);
        String uid = req.getHeader("x-emc-uid");
        // A missing uid gives a null secret and so the 403 below; that also means uid is non-null
        // from here on.
        String secret = uid == null ? null : users.getProperty("uid." + uid);
        String resource = req.getRequestURI();
        // The signature covers the raw, still percent-encoded URI, so it is checked before
        // decoding; a missing x-emc-signature header compares unequal and answers 403.
        if (secret == null || !sign(req, resource, secret).equals(req.getHeader("x-emc-signature"))) {
            error(resp, 403, 1032, "There was a mismatch between the signature in the request and the signature computed by the server.");
            return;
        }
        // Math.min keeps a URI shorter than the prefix from throwing: it yields an empty path, and
        // the startsWith test below then rejects it.
        String path = URLDecoder.decode(resource.substring(Math.min(resource.length(), NAMESPACE.length())), "UTF-8");
        // Rejecting any ".." segment keeps the resolved file inside the subtenant folder.
        if (!resource.startsWith(NAMESPACE) || Arrays.asList(path.split("/")).contains("..")) {
            error(resp, 400, 1004, "The specified range cannot be satisfied.");
            return;
        }
        // For uid "S/uid" the prefix is "S/", so the file is <root>/S/<path>; a uid without '/'
        // gives "" and so the root folder itself.
        File file = new File(new File(root, uid.substring(0, uid.indexOf('/') + 1)), path);
        // The path's form must match the kind on disk: empty or ending in "/" asks for a folder,
        // anything else for a file; "dir" naming a folder answers 404 like a missing path.
        if (!file.exists() || file.isDirectory() != (path.isEmpty() || path.endsWith("/"))) {
            error(resp, 404, 1003, "The requested object was not found.");
            return;
        }
        if (file.isDirectory()) {
            list(req, resp, file);
            return;
        }
        // The whole file is read into memory for the checksum, and read again below for the body.
        String md5 = md5(FileUtils.readFileToByteArray(file));
        // The name=value lines become one header, e.g. "atime=..., mtime=..., ...,
        // policyname=default".
        resp.setHeader("x-emc-meta", String.join(", ", metadata(file, md5).split("\n")));
        resp.setHeader("x-emc-content-checksum", "MD5/" + md5);
        resp.setContentType("application/octet-stream");
        // Set for HEAD too, so HEAD reports the size while sending no body.
        resp.setHeader("Content-Length", String.valueOf(file.length()));
        if ("GET".equals(req.getMethod())) {
            FileUtils.copyFile(file, resp.getOutputStream());
        }
    }

    private void list(HttpServletRequest req, HttpServletResponse resp, File folder) throws IOException {
        String[] names = folder.list();
        // Sorting gives a stable order across calls, which the token paging relies on.
        Arrays.sort(names);
        List<String> all = Arrays.asList(names);
        String token = req.getHeader("x-emc-token");
        int from = 0;
        // Skips every name up to and including the token, which need not still exist; for [a, b,
        // c, d] and token "b", from becomes 2.
        while (token != null && from < all.size() && all.get(from).compareTo(token) <= 0) {
            from++;
        }
        // Without the header the page is 5000 entries; a non-numeric value throws
        // NumberFormatException out of handle.
        int limit = req.getHeader("x-emc-limit") == null ? 5000 : Integer.parseInt(req.getHeader("x-emc-limit"));
        // A limit of zero or below also means 5000. With 7 names, no token and limit 3, to is 3
        // and the next token is the third name.
        int to = Math.min(all.size(), from + (limit <= 0 ? 5000 : limit));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ListDirectoryResponse xmlns=\"http://www.emc.com/cos/\"><DirectoryList>");
        for (String name : all.subList(from, to)) {
            File child = new File(folder, name);
            xml.append("<DirectoryEntry><ObjectID>").append(objectId(child)).append("</ObjectID><FileType>")
                    .append(child.isDirectory() ? "directory" : "regular").append("</FileType><Filename>")
                    .append(StringEscapeUtils.escapeXml10(name)).append("</Filename>");
            // Metadata is added only for the exact value "1".
            if ("1".equals(req.getHeader("x-emc-include-meta"))) {
                xml.append("<SystemMetadataList>");
                // Folders are not read; their metadata has size 0.
                String md5 = child.isDirectory() ? null : md5(FileUtils.readFileToByteArray(child));
                for (String meta : metadata(child, md5).split("\n")) {
                    // Splitting at the first "=" only keeps values that contain "=" whole.
                    String[] nameValue = meta.split("=", 2);
                    xml.append("<Metadata><Name>").append(nameValue[0]).append("</Name><Value>")
                            .append(StringEscapeUtils.escapeXml10(nameValue[1])).append("</Value></Metadata>");
                }
                xml.append("</SystemMetadataList><UserMetadataList/>");
            }
            xml.append("</DirectoryEntry>");
        }
        xml.append("</DirectoryList></ListDirectoryResponse>");
        if (to < all.size()) {
            // The token is sent only while names remain, so a page without it tells the client the
            // listing is complete.
            resp.setHeader("x-emc-token", all.get(to - 1));
        }
        resp.setContentType("text/xml");
        resp.getOutputStream().write(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The system metadata of a file or folder, name=value lines. */
    private String metadata(File file, String md5) {
        // A fresh SimpleDateFormat per call, because that class is not thread-safe and requests
        // may run concurrently.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // lastModified stands for all four times.
        String time = format.format(new Date(file.lastModified()));
        return "atime=" + time + "\nmtime=" + time + "\nctime=" + time + "\nitime=" + time + "\ntype="
                + (file.isDirectory() ? "directory" : "regular") + "\nobjectid=" + objectId(file) + "\nobjname="
                + file.getName() + "\nsize=" + (file.isDirectory() ? 0 : file.length()) + "\nnlink=1\npolicyname=default";
    }

    private String objectId(File file) {
        // MD5 of the path relative to root, e.g. "/S/dir/a.txt", so a path keeps the same
        // 32-hex-digit id across restarts.
        return md5(file.getAbsolutePath().substring(root.getAbsolutePath().length()).getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(HttpServletRequest req, String resource, String secret) throws IOException {
        TreeMap<String, String> emc = new TreeMap<String, String>();
        for (Object header : Collections.list(req.getHeaderNames())) {
            String name = (String) header;
            // Header names are lower-cased so that the TreeMap orders and names them the same
            // whatever case the client sent.
            String lower = name.toLowerCase(Locale.ENGLISH);
            if (lower.startsWith("x-emc-") && !lower.equals("x-emc-signature")) {
                emc.put(lower, req.getHeader(name).trim());
            }
        }
        // An absent Content-Type, Range or Date contributes an empty line, so the line count stays
        // fixed.
        StringBuilder toSign = new StringBuilder(req.getMethod()).append('\n')
                .append(req.getContentType() == null ? "" : req.getContentType()).append('\n')
                .append(req.getHeader("Range") == null ? "" : req.getHeader("Range")).append('\n')
                .append(req.getHeader("Date") == null ? "" : req.getHeader("Date")).append('\n')
                .append(resource.toLowerCase(Locale.ENGLISH));
        for (String name : emc.keySet()) {
            toSign.append('\n').append(name).append(':').append(emc.get(name));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // An invalid Base64 secret throws IllegalArgumentException here, which the catch below
            // does not take.
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Wrapped so that handle can declare only IOException.
            throw new IOException(e);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            // "%02x" on a byte prints its unsigned value in two digits, giving 32 lower-case hex
            // characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpServletResponse resp, int status, int code, String message) throws IOException {
        // Status, content type and XML body give the clients the HTTP code and the numeric Atmos
        // code together.
        resp.setStatus(status);
        resp.setContentType("text/xml");
        IOUtils.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>", resp.getOutputStream(), StandardCharsets.UTF_8);
    }
}
