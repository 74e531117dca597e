package cn.synoza.common.dsync;

import java.io.IOException;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Locks, shared values and change listeners kept in ZooKeeper, for processes that share work.
 */
public class DSyncService {
    private final CuratorFramework client;

    public DSyncService(String quorumServers, int sessionTimeout) throws IOException {
        client = CuratorFrameworkFactory.newClient(quorumServers, sessionTimeout, 15000,
                new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    /** A lock that holds across processes, under path. The lock node carries no data. */
    public DLock createLock(String path, String data) {
        return new DLock(new InterProcessMutex(client, path));
    }

    /** The value at path. Each get reads ZooKeeper, so a watch adds nothing. */
    public DValue getDValue(String path, boolean watch) {
        return new DValue(client, path);
    }

    /** The value at path; the listener is told each time it changes. */
    public DValue listen(String path, DListener listener) {
        NodeCache cache = new NodeCache(client, path);
        cache.getListenable().addListener(listener::onChanged);
        try {
            cache.start();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot listen on " + path, e);
        }
        return new DValue(client, path);
    }

    /** The children of path; the listener, when given, is told each time they change. */
    public List<String> listenOnChildrenNode(String path, DListener listener) {
        try {
            if (listener != null) {
                PathChildrenCache cache = new PathChildrenCache(client, path, false);
                cache.getListenable().addListener((c, event) -> listener.onChanged());
                cache.start();
            }
            return client.getChildren().forPath(path);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the children of " + path, e);
        }
    }
}
