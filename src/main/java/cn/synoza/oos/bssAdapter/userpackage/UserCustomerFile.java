package cn.synoza.oos.bssAdapter.userpackage;

import cn.synoza.common.Consts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of text files for the billing service: prefix + [dateSuffix_] + n + ".txt" in one folder,
 * n from 1, a new file begun when the current one holds maxRow lines or would pass maxSize bytes.
 * Writers on several threads may share one.
 */
public class UserCustomerFile {
    private String dir;
    private int maxRow;
    private int maxSize;
    private String prefix;
    private String dateSuffix;
    private BufferedWriter writer;
    private File file;
    private int fileCount;
    private int rows;
    private long size;

    /** mkdirs: create the folder when it is missing. */
    public UserCustomerFile init(String dir, boolean mkdirs, int maxRow, int maxSize, String prefix,
            String dateSuffix) throws IOException {
        this.dir = dir;
        this.maxRow = maxRow;
        this.maxSize = maxSize;
        this.prefix = prefix;
        this.dateSuffix = dateSuffix;
        if (mkdirs && !new File(dir).isDirectory() && !new File(dir).mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return this;
    }

    /** Appends msg as it is (it carries its own line end). */
    public synchronized void addMsg(String msg) throws IOException {
        byte[] bytes = msg.getBytes(Consts.CS_UTF8);
        if (writer == null || rows >= maxRow || size + bytes.length > maxSize) {
            next();
        }
        writer.write(msg);
        rows++;
        size += bytes.length;
    }

    /** Appends msg as a line; returns the name of the file it went to. */
    public synchronized String addMsgWhitFileName(String msg) throws IOException {
        addMsg(msg + System.lineSeparator());
        return file.getName();
    }

    public synchronized void close() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    private void next() throws IOException {
        close();
        fileCount++;
        file = new File(dir, prefix + (dateSuffix.isEmpty() ? "" : dateSuffix + "_") + fileCount + ".txt");
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Consts.CS_UTF8));
        files.add(file);
        rows = 0;
        size = 0;
    }

    private final List<File> files = new ArrayList<>();

    /** The files written, in order. */
    public synchronized List<File> getFiles() {
        return new ArrayList<>(files);
    }
}
