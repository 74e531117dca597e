package cn.synoza.oos.ostor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the storage-cluster client's entry: the proxy of each cluster, by its id. */
public class OstorClient {
    private static final Map<String, OstorProxy> PROXIES = new ConcurrentHashMap<>();

    public static OstorProxy getProxy(String ostorId) {
        return PROXIES.computeIfAbsent(ostorId, OstorProxy::new);
    }
}
