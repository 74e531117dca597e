package cn.synoza.oos.server.conf;

import cn.synoza.common.Consts;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

/** Settings of the multipart-upload metadata, the synchro element of $OOS_HOME/conf/oos.xml. */
public class SynchroConfig {
    /** Whether a multipart upload keeps its part sizes in the ps column of its MD5 row. */
    public static boolean enableInitialUploadPs;
    static {
        File file = new File(Consts.SYSTEM_ENV_OOS_HOME, "conf" + File.separator + "oos.xml");
        try {
            enableInitialUploadPs = file.exists()
                    && new XMLConfiguration(file).getBoolean("synchro.enableInitialUploadPs", false);
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
