package cn.synoza.oos.ostor.hbase;

import cn.synoza.common.Consts;
import cn.synoza.common.conf.OOSConfig;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * Stand-in for the storage-cluster (ostor) client's settings of its HBase, HDFS and ZooKeeper.
 * HBase and ZooKeeper: the ostorHHZ element of conf/oos.xml (quorum, sessionTimeout). HDFS: the
 * cluster's paths under /ostor (route tables) are the local folder ostor.fsRoot/ostor, mounted at
 * /ostor through Hadoop's view file system, so FileSystem.get(getConfig()) reads and writes there.
 */
public class OstorHHZConfig {
    public static String getQuorumServers() {
        return OOSConfig.getString("ostorHHZ.quorum", "127.0.0.1:2181");
    }

    public static int getSessionTimeout() {
        return OOSConfig.getInt("ostorHHZ.sessionTimeout", 30000);
    }

    public static Configuration getConfig() {
        Configuration c = HBaseConfiguration.create();
        c.set("hbase.zookeeper.quorum", getQuorumServers());
        c.set("fs.defaultFS", "viewfs://ostor/");
        c.set("fs.viewfs.mounttable.ostor.link./ostor", localFolder("ostor.fsRoot", "data/ostor/fs").toURI() + "ostor");
        // plain files, without the .crc files beside them, so that a table can be edited by hand
        c.set("fs.file.impl", RawLocalFileSystem.class.getName());
        c.setBoolean("fs.file.impl.disable.cache", true);
        return c;
    }

    /** A folder that conf/oos.xml names under key, relative to $OOS_HOME unless absolute. */
    public static File localFolder(String key, String defaultValue) {
        File f = new File(OOSConfig.getString(key, defaultValue));
        return f.isAbsolute() ? f : new File(Consts.SYSTEM_ENV_OOS_HOME, f.getPath());
    }
}
