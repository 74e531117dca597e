/*
 * Each call goes straight to ZooKeeper through the shared Curator client; nothing is cached.
 */
package cn.synoza.common.dsync;

import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/** The data of one ZooKeeper node; get is null while the node does not exist. */
public class DValue {
    private final CuratorFramework client;
    private final String path;

    DValue(CuratorFramework client, String path) {
        this.client = client;
        this.path = path;
    }

    public byte[] get() throws IOException {
        try {
            return client.getData().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            // Only a missing node maps to null; other failures become IOException.
            return null;
        } catch (Exception e) {
            throw new IOException("Cannot read " + path, e);
        }
    }

    public void set(byte[] data) throws IOException {
        try {
            // Creates the node and any missing parents when it is absent, otherwise overwrites it
            // at any version; a create racing another client's surfaces as IOException.
            if (client.checkExists().forPath(path) == null)
                client.create().creatingParentsIfNeeded().forPath(path, data);
            else
                client.setData().forPath(path, data);
        } catch (Exception e) {
            throw new IOException("Cannot write " + path, e);
        }
    }
}
