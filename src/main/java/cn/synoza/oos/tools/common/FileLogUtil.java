/*
 * Appends text lines to numbered files in one folder, moving to the next file after maxLines
 * lines. The constructor creates the folder if missing and opens file 1. writeLine counts lines
 * and, at the limit, closes the writer, bumps logNum and reopens through createWriter, which names
 * the file via rename. writeLine is synchronized, so concurrent callers never interleave a write
 * with a rollover.
 */
package cn.synoza.oos.tools.common;

import cn.synoza.common.Consts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileLogUtil {

    private static final Log log = LogFactory.getLog(FileLogUtil.class);

    private static final String DEFAULT_FOLDER = "runlogs";
    private static final int DEFAULT_MAX_LINES = 1000 * 1000;       //一个文件默认100W行

    private final String fileName;
    private final String folder;
    private final int maxLines;         //一个文件最大行数，超过后新建一个文件写

    private int logNum = 1;
    private int lineCount = 0;          //当前文件已写入行数
    private File logFile;
    private BufferedWriter writer;

    public FileLogUtil(String fileName) throws IOException {
        this(fileName, DEFAULT_FOLDER, DEFAULT_MAX_LINES);
    }

    public FileLogUtil(String fileName, String folder, int maxLines) throws IOException {
        this.fileName = fileName;
        this.folder = folder;
        this.maxLines = maxLines;

        File folderFile = new File(folder);
        if (!folderFile.exists() && !folderFile.mkdirs()) {
            throw new IOException("Create dir fail: " + folderFile.getAbsolutePath());
        }

        createWriter();
    }

    /**
     * 按当前编号创建日志文件（不存在时），并打开writer
     */
    private void createWriter() throws IOException {
        logFile = new File(folder, rename());
        if (!logFile.exists()) {
            boolean created = logFile.createNewFile();
            if (!created) {
                throw new IOException("Create log file fail: " + logFile.getAbsolutePath());
            }
        }

        log.info("Create log file: " + logFile.getName());

        // FileOutputStream without append mode truncates an existing file, so a leftover file with
        // the same number is overwritten.
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), Consts.CS_UTF8));
    }

    /**
     * Inserts _logNum before the last dot: with logNum 2, a.b.txt gives a.b_2.txt, and run, which
     * has no dot, gives run_2.
     */
    private String rename() {
        String name = this.fileName;
        String suffix = "";
        if (fileName.contains(".")) {
            name = this.fileName.substring(0, this.fileName.lastIndexOf("."));
            suffix = this.fileName.substring(this.fileName.lastIndexOf("."));
        }
        return name + "_" + logNum + suffix;
    }

    /**
     * Closing flushes lines still held in the BufferedWriter buffer; until then the most recent
     * lines may not be on disk.
     */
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
        if (message == null) {
            return;
        }
        try {
            if (lineCount >= maxLines) {
                log.info("Log file write full: " + this.logFile.getName());

                this.close();
                logNum++;
                createWriter();
                // Reset only after createWriter succeeds; if it throws, the count stays at the
                // limit and the next call rotates again with logNum already advanced.
                lineCount = 0;
            }

            writer.write(message + System.lineSeparator());
            lineCount++;
        } catch (IOException e) {
            log.error("Write line fail. line: " + message + ", file: " + logFile.getName(), e);
        }
    }

}
