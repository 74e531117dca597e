/*
 * Caches one HConnection per ZooKeeper quorum string, so all callers with the same quorum share
 * one connection. A map read without a lock serves the common case; creation happens under a lock
 * with a second lookup, so two threads cannot both create and store a connection for one key.
 */
package cn.synoza.oos.hbase;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

public class HBaseConnectionManager {

	private static final Log LOG = LogFactory.getLog(HBaseConnectionManager.class);

	private static final Map<String, HConnection> conns = new ConcurrentHashMap<String, HConnection>();

	public static HConnection createConnection(Configuration conf) throws IOException {
		// A configuration without this key gives a null key, and ConcurrentHashMap lookups throw
		// NullPointerException on null.
		String key = conf.get("hbase.zookeeper.quorum");
		HConnection conn = conns.get(key);
		if (conn != null) {
			return conn;
		}
		synchronized (conns) {
			conn = conns.get(key);
			if (conn == null) {
				conn = HConnectionManager.createConnection(conf);
				conns.put(key, conn);
				LOG.info("Create HBaseConnection to " + key);
			}
			return conn;
		}
	}

}
