package cn.synoza.common.dsync;

import java.io.IOException;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * A plain ZooKeeper session. Calls made before the session is up wait for it.
 */
public class ZKClient extends ZooKeeper {
    public ZKClient(String quorumServers, int sessionTimeout) throws IOException {
        super(quorumServers, sessionTimeout, event -> {
        });
    }

    /** The node's data version, or -1 when there is no such node. */
    public int checkExists(String path, boolean watch) throws KeeperException, InterruptedException {
        Stat stat = exists(path, watch);
        return stat == null ? -1 : stat.getVersion();
    }
}
