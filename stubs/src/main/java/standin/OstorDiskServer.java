package standin;

import cn.synoza.common.conf.OOSConfig;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.disk.PDiskIO;
import cn.synoza.oos.ostor.disk.PdiskDirMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Stand-in for the storage cluster's disk servers, which are devices: one process listening on
 * 127.0.0.1 at each port of ostor.diskServerPorts in conf/oos.xml (a host:port of the route
 * table's PD table each), serving the pdisk folders under ostor.pdiskRoot (PdiskDirMap, layout in
 * PDiskIO) by the pdisk query parameter, whichever port is asked.
 * GET: pagelen bytes of the page from pageoffset (to its end when pagelen is absent or longer);
 * 404 when it is not there, 512 when the file's CRC32 is not the one in its meta. With withmeta
 * the page's meta follows the data, as JSON {ostorKey, pageNum, crc32}; with withmeta or headlen
 * the header headlen gives the data's length.
 * HEAD: 200 when the page is there (with headcrc, its CRC32 in the crc header), else 404.
 * PUT: the body becomes the page, with the user xattr meta {rk: realkey, cp: currpage, crc};
 * 512 when the body's CRC32 is not the crc header's.
 * DELETE: removes the page; 404 when it is not there.
 * Started by bin/local-services: OstorDiskServer (with OOS_HOME set).
 */
public class OstorDiskServer {
    private static final String META = "meta";

    public static void main(String[] args) throws IOException {
        String[] range = OOSConfig.getString("ostor.diskServerPorts", "9120-9123").split("-");
        int last = Integer.parseInt(range[range.length - 1]);
        for (int port = Integer.parseInt(range[0]); port <= last; port++) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            server.createContext("/", OstorDiskServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        System.out.println("disk server on 127.0.0.1:" + range[0] + "-" + last);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            File file = PDiskIO.getKeyDataLocation(PdiskDirMap.getInstance().getDirOfPdisk(Long.parseLong(q.get(
                    HttpParams.PARAM_PDISK))), q.get(HttpParams.PARAM_VDISK), q.get(HttpParams.PARAM_REPLICATE), q
                            .get(HttpParams.PARAM_PAGEKEY));
            switch (ex.getRequestMethod()) {
            case "GET":
                get(ex, file, q);
                break;
            case "HEAD":
                if (!file.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    break;
                }
                if (q.containsKey(HttpParams.PARAM_HEAD_CRC)) {
                    ex.getResponseHeaders().set(HttpParams.META_NAME_CRC, String.valueOf(crc(file)));
                }
                ex.sendResponseHeaders(200, -1);
                break;
            case "PUT":
                put(ex, file, q);
                break;
            case "DELETE":
                ex.sendResponseHeaders(file.delete() ? 200 : 404, -1);
                break;
            default:
                ex.sendResponseHeaders(405, -1);
            }
        } catch (IOException | RuntimeException e) {
            byte[] msg = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(e instanceof IOException ? 404 : 400, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
    }

    private static void get(HttpExchange ex, File file, Map<String, String> q) throws IOException {
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        Long stored = storedCrc(file);
        if (stored != null && stored != crc(file)) {
            ex.sendResponseHeaders(512, -1);
            return;
        }
        long offset = Long.parseLong(q.getOrDefault(HttpParams.PARAM_PAGEOFFSET, "0"));
        long length = Math.max(0, file.length() - offset);
        if (q.containsKey(HttpParams.PARAM_PAGELEN)) {
            length = Math.min(length, Long.parseLong(q.get(HttpParams.PARAM_PAGELEN)));
        }
        byte[] bytes = new byte[(int) length];
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(offset);
            f.readFully(bytes);
        }
        byte[] meta = new byte[0];
        if (q.containsKey(HttpParams.PARAM_WITH_META)) {
            meta = new JSONObject().put("ostorKey", PDiskIO.getMetaNew(file, "rk"))
                    .put("pageNum", Long.parseLong(PDiskIO.getMetaNew(file, "cp")))
                    .put("crc32", stored == null ? crc(file) : stored).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (q.containsKey(HttpParams.PARAM_WITH_META) || q.containsKey(HttpParams.PARAM_HEAD_LEN)) {
            ex.getResponseHeaders().set(HttpParams.PARAM_HEAD_LEN, String.valueOf(bytes.length));
        }
        int total = bytes.length + meta.length;
        ex.sendResponseHeaders(200, total == 0 ? -1 : total);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
            out.write(meta);
        }
    }

    private static void put(HttpExchange ex, File file, Map<String, String> q) throws IOException {
        byte[] body = IOUtils.toByteArray(ex.getRequestBody());
        CRC32 crc = new CRC32();
        crc.update(body);
        String given = ex.getRequestHeaders().getFirst(HttpParams.META_NAME_CRC);
        if (given != null && Long.parseLong(given) != crc.getValue()) {
            ex.sendResponseHeaders(512, -1);
            return;
        }
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), body);
        JSONObject meta = new JSONObject().put("rk", q.get(HttpParams.PARAM_REALKEY))
                .put("cp", q.get(HttpParams.PARAM_CURRPAGE)).put("crc", crc.getValue());
        view(tmp).write(META, StandardCharsets.UTF_8.encode(meta.toString()));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        ex.sendResponseHeaders(200, -1);
    }

    private static UserDefinedFileAttributeView view(File file) {
        return Files.getFileAttributeView(file.toPath(), UserDefinedFileAttributeView.class);
    }

    /** The CRC32 in the page's meta, or null when it has none. */
    private static Long storedCrc(File file) throws IOException {
        UserDefinedFileAttributeView view = view(file);
        if (!view.list().contains(META)) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.allocate(view.size(META));
        view.read(META, bb);
        bb.flip();
        return Long.valueOf(new JSONObject(StandardCharsets.UTF_8.decode(bb).toString()).optString("crc"));
    }

    private static long crc(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return crc.getValue();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int i = part.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8"));
        }
        return q;
    }
}
