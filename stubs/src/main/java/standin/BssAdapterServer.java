package standin;

import cn.synoza.common.Consts;
import cn.synoza.oos.metadata.BssPermission;
import cn.synoza.oos.server.conf.BssAdapterConfig;

import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.util.BinaryUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;

/**
 * Stand-in for the billing adapter, the billing service's HTTP front that the commands call (and
 * the billing service that BssClient calls at bss.endpoint), which cannot be had: it listens on 127.0.0.1 at the trusted port of the local pool (bssAdapter in
 * conf/oos.xml), refuses (403) a request not signed with that pool's ak/sk in the AWS signature
 * version 2 form, and answers each call from what it holds:
 * - /userpermissions, the user named by the x-amz-accountId and x-amz-userId headers: GET gives the
 *   permission JSON last PUT for that user, or a new user's (everything enabled); PUT keeps the
 *   JSON sent, which must read as a BssPermission (else 400).
 * - /offlineorderbill/<file name>: PUT stores the offline order bill file sent, as
 *   data/bss-adapter/offlineorderbill/<file name> under OOS_HOME.
 * Each call is one context in main. Started by bin/local-services: BssAdapterServer.
 */
public class BssAdapterServer {
    private final Map<String, String> permissions = new ConcurrentHashMap<String, String>();

    public static void main(String[] args) throws Exception {
        BssAdapterServer adapter = new BssAdapterServer();
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", BssAdapterConfig.localPool.trustedPort), 0);
        server.createContext("/userpermissions", signed(adapter::userPermissions));
        server.createContext("/offlineorderbill/", signed(BssAdapterServer::offlineOrderBill));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("billing adapter stand-in listening on " + BssAdapterConfig.localPool.trustedPort);
    }

    private void userPermissions(HttpExchange exchange) throws IOException {
        String accountId = exchange.getRequestHeaders().getFirst("x-amz-accountId");
        String userId = exchange.getRequestHeaders().getFirst("x-amz-userId");
        if (accountId == null || userId == null) {
            answer(exchange, 400, "missing x-amz-accountId or x-amz-userId");
            return;
        }
        String user = accountId + ";" + userId;
        if (exchange.getRequestMethod().equals("PUT")) {
            String body = IOUtils.toString(exchange.getRequestBody(), Consts.CS_UTF8);
            try {
                BssPermission.fromJsonObject(new BssPermission(), body);
            } catch (JSONException e) {
                answer(exchange, 400, "invalid permission: " + e.getMessage());
                return;
            }
            permissions.put(user, body);
            answer(exchange, 200, "");
        } else if (exchange.getRequestMethod().equals("GET")) {
            String permission = permissions.get(user);
            if (permission == null) {
                BssPermission p = new BssPermission();
                p.setAccountId(accountId);
                p.setUserId(userId);
                permission = new String(p.getJsonByte(), Consts.CS_UTF8);
            }
            answer(exchange, 200, permission);
        } else {
            answer(exchange, 405, "");
        }
    }

    private static void offlineOrderBill(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("PUT")) {
            answer(exchange, 405, "");
            return;
        }
        File file = new File(Consts.SYSTEM_ENV_OOS_HOME + "/data/bss-adapter/offlineorderbill",
                new File(exchange.getRequestURI().getPath()).getName());
        file.getParentFile().mkdirs();
        FileUtils.copyInputStreamToFile(exchange.getRequestBody(), file);
        answer(exchange, 200, "");
    }

    /** The handler behind a check of the request's signature. */
    private static HttpHandler signed(HttpHandler handler) {
        return exchange -> {
            try {
                String expected = "AWS " + BssAdapterConfig.localPool.ak + ":" + sign(canonicalString(exchange));
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 403, "SignatureDoesNotMatch");
                    return;
                }
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, String.valueOf(e.getMessage()));
            } finally {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getResponseCode());
                exchange.close();
            }
        };
    }

    /** Method, Content-MD5, Content-Type, Date, the x-amz- headers by name, then the resource. */
    private static String canonicalString(HttpExchange exchange) {
        StringBuilder sb = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String name : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            sb.append(value == null ? "" : value.trim()).append('\n');
        }
        TreeMap<String, String> amz = new TreeMap<String, String>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase().startsWith("x-amz-"))
                amz.put(h.getKey().toLowerCase(), String.join(",", h.getValue()).trim());
        }
        for (Map.Entry<String, String> h : amz.entrySet())
            sb.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        // a path of one segment names a bucket, signed as "/name/"
        String path = exchange.getRequestURI().getPath();
        return sb.append(path.lastIndexOf('/') == 0 ? path + "/" : path).toString();
    }

    private static String sign(String data) throws Exception {
        Mac mac = SigningAlgorithm.HmacSHA1.getMac();
        mac.init(new SecretKeySpec(BssAdapterConfig.localPool.getSK().getBytes(Consts.CS_UTF8), "HmacSHA1"));
        return BinaryUtils.toBase64(mac.doFinal(data.getBytes(Consts.CS_UTF8)));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(Consts.CS_UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
