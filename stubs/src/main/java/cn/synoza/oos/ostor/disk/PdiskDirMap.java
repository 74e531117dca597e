package cn.synoza.oos.ostor.disk;

import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the storage-cluster map of this machine's pdisks to their folders: each folder
 * under ostor.pdiskRoot (conf/oos.xml) whose meta/pdiskid holds a pdisk id. Looked up again when
 * a pdisk is not (or no longer) found.
 */
public class PdiskDirMap {
    private static final PdiskDirMap INSTANCE = new PdiskDirMap();
    private final Map<Long, String> dirs = new HashMap<>();

    public static PdiskDirMap getInstance() {
        return INSTANCE;
    }

    public synchronized String getDirOfPdisk(long pdisk) throws IOException {
        String dir = dirs.get(pdisk);
        if (dir == null || !new File(dir).isDirectory()) {
            scan();
            dir = dirs.get(pdisk);
            if (dir == null) {
                throw new IOException("No folder of pdisk " + pdisk + " on this machine");
            }
        }
        return dir;
    }

    private void scan() throws IOException {
        dirs.clear();
        File[] folders = OstorHHZConfig.localFolder("ostor.pdiskRoot", "data/ostor/pdisks").listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            File id = new File(folder, "meta/pdiskid");
            if (id.isFile()) {
                String text = new String(Files.readAllBytes(id.toPath()), StandardCharsets.UTF_8).trim();
                dirs.put(Long.valueOf(text), folder.getPath());
            }
        }
    }
}
