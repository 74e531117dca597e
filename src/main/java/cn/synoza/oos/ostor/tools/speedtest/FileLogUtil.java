/*
 * Writes speed-test messages to a named file in a speedlogs folder under the working directory,
 * creating the folder and file first when they are missing. write is synchronized and flushes
 * after every message, so threads can share one instance. close releases the writer.
 */
package cn.synoza.oos.ostor.tools.speedtest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileLogUtil {
    private static final Log log = LogFactory.getLog(FileLogUtil.class);
    private String filePath = System.getProperty("user.dir") + File.separator + "speedlogs" + File.separator;
    private BufferedWriter out = null;
    private long times = 1;

    public FileLogUtil(String fileName) throws IOException {
        log.info("SpeedLogFilePath:" + this.filePath + fileName);

        File folder = new File(this.filePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File speedLogFile = new File(filePath + fileName);
        if (!speedLogFile.exists()) {
            speedLogFile.createNewFile();
        }

        // FileOutputStream opens without append, so an existing file of the same name is
        // truncated.
        this.out = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(speedLogFile), "UTF-8"));
    }

    /**
     * The flush makes each message reach the file at once, without waiting for close.
     */
    public synchronized void write(String message) throws IOException {
        out.write(message);
        out.flush();
    }

    public void close() {
        // An IOException from close is swallowed.
        try {
            if (this.out != null) {
                this.out.close();
            }
        } catch (IOException e) {
        }
    }
}
