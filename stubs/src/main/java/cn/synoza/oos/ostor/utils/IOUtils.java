package cn.synoza.oos.ostor.utils;

import cn.synoza.oos.ostor.Route;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/** Stand-in for the storage-cluster client's reading of route tables (see Route.RouteTable). */
public class IOUtils {
    public static InputStream loadFromHdfs(FileSystem fs, String path) throws IOException {
        return fs.open(new Path(path));
    }

    /**
     * The maps of a route table's JSON text: [0] pdisk to host:port, [1] vdisk to its row of
     * pdisks, [2] host:port to its pdisks, [3] pdisk to the vdisks whose rows hold it.
     */
    public static Map<?, ?>[] toMaps(InputStream in) throws IOException {
        Route.RouteTable table = new Route.RouteTable();
        table.read(in);
        return table.toMaps();
    }
}
