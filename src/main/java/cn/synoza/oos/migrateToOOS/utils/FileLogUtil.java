/*
 * Writes log lines into numbered files under Consts.DEFAULT_MIGRATE_LOG_PATH. After
 * Consts.MAX_LOG_LINES lines it closes the current file and opens the next number. writeLine is
 * synchronized so threads can share one instance, and every line is flushed immediately. Write and
 * close errors are logged rather than thrown.
 */
package cn.synoza.oos.migrateToOOS.utils;

import cn.synoza.oos.migrateToOOS.common.Consts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileLogUtil {
    private static final Log log = LogFactory.getLog(FileLogUtil.class);
    private String fileName;
    /**
     * Starts at 1, so the first file of migrate.log is migrate_1.log.
     */
    private int logNum = 1;
    /**
     * Lines written to the current file; reset after each rollover.
     */
    private int lineCount = 0;

    private File logFile;
    private BufferedWriter writer;

    public FileLogUtil(String fileName) throws IOException {
        this.fileName = fileName;
        File folder = new File(Consts.DEFAULT_MIGRATE_LOG_PATH);
        // The directory is created once in the constructor, and failure to create it throws an
        // unchecked exception.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new RuntimeException("mkdirs make directory failed");
        }
        createWriter();
    }

    private void createWriter() throws IOException {
        this.logFile = new File(Consts.DEFAULT_MIGRATE_LOG_PATH, rename());
        if (!logFile.exists()) {
            logFile.createNewFile();
        }
        // FileOutputStream opens without append, so an existing file with the same numbered name
        // is overwritten from the start.
        writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(logFile), Consts.CS_UTF8));
    }

    /**
     * Inserts _logNum before the last dot, or appends it when there is no dot; for example,
     * a.b.log becomes a.b_1.log and log becomes log_1.
     */
    private String rename() {
        String name = this.fileName;
        String suffix = "";
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            name = fileName.substring(0, index);
            suffix = fileName.substring(index);
        }

        return name + "_" + logNum + suffix;
    }

    public void close() {
        try {
            if (this.writer != null) {
                this.writer.close();
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    public synchronized void writeLine(String message) {
        // A null message is ignored and does not count toward the line limit.
        if (message == null) {
            return;
        }
        try {
            // 每个文件最多10万行,超过后切换到新文件
            if (lineCount >= Consts.MAX_LOG_LINES) {
                // The old writer is closed before the number is incremented, so the next file gets
                // the following index; lineCount resets only after the new writer opens.
                close();
                logNum++;
                createWriter();
                lineCount = 0;
            }

            writer.write(message + System.lineSeparator());
            // Flushing every line keeps the file current if the process stops, at the cost of one
            // write per line.
            writer.flush();
            lineCount++;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }
}
