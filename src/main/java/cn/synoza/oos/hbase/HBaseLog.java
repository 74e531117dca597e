/*
 * Appends lines to a local text log and rolls it by renaming it with a timestamp suffix. Settings
 * come from conf/hbase.conf under the working directory when the class loads, with defaults if
 * reading fails. Each writeOneLine call first runs createNewFile, which creates the file or rolls
 * it by size or age, then writes through the shared FileWriter. A daemon thread calls rename every
 * five minutes to roll a file left idle too long. writeOneLine and rename are both synchronized on
 * the class, so they never touch fw, last or the date format at once.
 */
package cn.synoza.oos.hbase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HBaseLog {
    
    /**
     * Byte size above which createNewFile rolls the file; the default is 10 MiB.
     */
    private static int logSize;
    
    private static String logName;
    
    /**
     * Age in milliseconds, compared with time since the last creation in createNewFile and with
     * time since last modification in rename; the default is ten minutes.
     */
    private static long logFlushInterval;
    
    /**
     * Writer on the current file, opened in append mode; null until the first createNewFile call
     * opens it.
     */
    private static FileWriter fw;
    
    private static Log log = LogFactory.getLog(HBaseLog.class);
    
    /**
     * Builds the 14-digit suffix of rolled file names; this format is not thread-safe and is used
     * only under the class lock.
     */
    private static DateFormat yyyyMMddHHmmss;
    
    /**
     * Millisecond time of the last file creation by createNewFile, or of class load; drives the
     * age-based roll.
     */
    private static long last;
    
    static {
        InputStream is = null;
        try {
            is = new FileInputStream(System.getProperty("user.dir") + "/conf/hbase.conf");
            Properties p = new Properties();
            p.load(is);
            
            logSize = Integer.parseInt(p.getProperty("logSize"));
            logName = Objects.requireNonNull(p.getProperty("logName"), "logName is not set");
            logFlushInterval = Long.parseLong(p.getProperty("logFlushInterval"));
        } catch (Exception e) { // 读取配置文件出错，则使用默认值
            logSize = 10 * 1024 * 1024;
            logName = System.getProperty("user.dir") + "/hbaseLog/hbase.log";
            logFlushInterval = 10 * 60 * 1000;
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        last = System.currentTimeMillis();
    }
    
    /**
     * Rolls only an existing file unmodified for more than logFlushInterval. On success fw is
     * closed and the file is gone, so the next writeOneLine finds no file and createNewFile makes
     * a fresh one with a new writer. On failure the writer is reopened in append mode on the same
     * file.
     */
    private synchronized static void rename(String logName) throws IOException {
        File file = new File(logName);
        if (!file.exists()) {
            return;
        }

        if (System.currentTimeMillis() - file.lastModified() <= logFlushInterval) {
            return;
        }
        if (fw != null) {
            fw.close();
        }
        String newFile = logName + "_" + yyyyMMddHHmmss.format(new Date());
        boolean renamed = file.renameTo(new File(newFile));
        if (!renamed) {
            log.info("Rename file " + logName + " to file " + newFile + " failed.");
            fw = new FileWriter(logName, true);
            return;
        } else {
            log.info("Rename file " + logName + " to file " + newFile + " success.");
        }
    }
    
    private static void createNewFile(String name) throws IOException {
        // A bare file name has no parent until it is made absolute against the working directory.
        File file = new File(name).getAbsoluteFile();
        if (!file.exists()) {
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    log.error("create file failed, name is: " + name);
            }
            if (!file.createNewFile()) {
                log.error("create file failed, name is: " + name);
            } else {
                fw = new FileWriter(name, true);
                last = System.currentTimeMillis();
                log.info("Create new file " + name + " success.");
            }
        } else if (file.length() > logSize || System.currentTimeMillis() - last > logFlushInterval) {
            if (fw != null) {
                fw.close();
            }
            String newFile = name + "_" + yyyyMMddHHmmss.format(new Date());
            boolean renamed = file.renameTo(new File(newFile));
            if (!renamed) {
                log.info("Rename file " + name + " to file " + newFile +" failed.");
                fw = new FileWriter(name, true);
                return;
            } else {
                log.info("Rename file " + name + " to file " + newFile + " success.");
            }
            // The File object still names the original path, so this makes a new empty file there
            // after the rename.
            boolean success = file.createNewFile();
            if (!success) {
                log.error("create file failed, name is: " + name);
            } else {
                log.info("Create new file " + name + " success.");
                last = System.currentTimeMillis();
            }
            fw = new FileWriter(name, true);
        } else if (file.exists() && fw == null) {
            fw = new FileWriter(name, true);
        }
    }
    
    /**
     * Rolls or creates the file first, then writes the line with the platform separator and
     * flushes before the lock is released.
     */
    public synchronized static void writeOneLine(String line) throws IOException {
        createNewFile(logName);
        fw.write(line);
        fw.write(System.lineSeparator());
        fw.flush();
    }
    
    /**
     * Writes 100 numbered lines one second apart.
     */
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < 100; i++) {
            writeOneLine("aaaaaaaaaaaaaaaaaaaaaaaaa" + i);
            Thread.sleep(1000);
        }
    }
    static {
        // Every 5 minutes this rolls an idle file. Errors are logged and the loop continues. As a
        // daemon it does not keep the JVM alive once the program's own threads end.
        Thread roller = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(5 * 60 * 1000L);
                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                    }
                    try {
                        rename(HBaseLog.logName);
                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            
        };
        roller.setDaemon(true);
        roller.start();
    }
}
