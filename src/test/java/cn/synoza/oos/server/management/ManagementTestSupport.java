/*
 * Gives the management tests one HBase admin and the global metadata client, set up once per class
 * after the owner and bucket tables are created. It also provides helpers that insert owners and
 * buckets whose names carry a per-run suffix, so rows from separate runs get distinct keys. The
 * request helper is a dynamic proxy that answers a fixed set of servlet getters from the given
 * maps and returns null for every other method.
 */
package cn.synoza.oos.server.management;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.junit.BeforeClass;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.hbase.HBaseBucket;
import cn.synoza.oos.hbase.HBaseOwner;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;

/** Shared setup of the management tests: the global client, owners and buckets of this run. */
public abstract class ManagementTestSupport {
    /**
     * The nanosecond clock at class load, written in base 36: a clock value of 1000 gives "rs". It
     * is appended to every owner and bucket name and to the request id, so each run writes fresh
     * rows.
     */
    static final String run = Long.toString(System.nanoTime(), 36);
    static MetaClient client;
    static HBaseAdmin admin;

    @BeforeClass
    public static void createTables() throws Exception {
        admin = new HBaseAdmin(GlobalHHZConfig.getConfig());
        HBaseOwner.createTable(admin);
        HBaseBucket.createTable(admin);
        // The client is fetched only after both tables exist, so the helpers below can insert into
        // them at once.
        client = MetaClient.getGlobalClient();
    }

    static OwnerMeta owner(String name) throws Exception {
        // The name gains the run suffix and a mail domain, and email is set to that same full
        // string.
        OwnerMeta owner = new OwnerMeta(name + "-" + run + "@example.com");
        owner.email = owner.name;
        client.ownerInsert(owner);
        return owner;
    }

    static BucketMeta bucket(String name, OwnerMeta owner) throws Exception {
        // The bucket is named name-run and belongs to the owner's id. Its meta location is always
        // "local".
        BucketMeta bucket = new BucketMeta(name + "-" + run, owner.getId());
        bucket.metaLocation = "local";
        client.bucketInsert(bucket);
        return bucket;
    }

    /** A request as a servlet container hands it on: method, URI, headers and parameters. */
    static HttpServletRequest request(String method, Map<String, String> headers, Map<String, String> params) {
        Map<String, String> h = new HashMap<>();
        // Header keys are lowercased here and again on lookup, so getHeader matches a header name
        // in any case. getHeaderNames still reports the keys as the caller gave them.
        headers.forEach((k, v) -> h.put(k.toLowerCase(), v));
        // The proxy dispatches on the method name alone, so every overload of a name gets the same
        // answer.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod": return method;
                        case "getRequestURI": return "/";
                        case "getRequestURL": return new StringBuffer("http://127.0.0.1/");
                        case "getServerName": return "127.0.0.1";
                        case "getRemoteAddr": return "127.0.0.1";
                        // Only the request-id attribute is set, to request-<run>. Every other
                        // attribute reads as null.
                        case "getAttribute": return "x-amz-request-id".equals(args[0]) ? "request-" + run : null;
                        case "getHeader": return h.get(((String) args[0]).toLowerCase());
                        case "getHeaderNames": return Collections.enumeration(headers.keySet());
                        // The enumeration always holds exactly one element, the lowercased
                        // lookup's value, which is null when the header is absent.
                        case "getHeaders": return Collections.enumeration(Collections.singleton(h.get(((String) args[0]).toLowerCase())));
                        case "getParameterMap": {
                            Map<String, String[]> map = new HashMap<>();
                            // Each parameter becomes a one-element array in a map that is built
                            // afresh on each call.
                            params.forEach((k, v) -> map.put(k, new String[] {v}));
                            return map;
                        }
                        default: return null;
                    }
                });
    }
}
