/*
 * Dumps every object key of one bucket into a text file named after the bucket under the given
 * path, one key per line. Keys are fetched 1000 per HBase listing call, and the last key of each
 * page becomes the marker for the next. With append set and no start row, the dump resumes after
 * the last line already in that file, which getLastLine reads from the end. exec must set the
 * static path before either helper runs.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.hbase.HBaseClient;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import common.util.GetOpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HbaseTools implements Program {
    static {
        System.setProperty("log4j.log.app", "tools");
    }
    private static final Log log = LogFactory.getLog(HbaseTools.class);
    private static HBaseClient hClient = HBaseClient.getInstance();
    /**
     * Output directory, set once by exec from the path option.
     */
    private static String path ="";

    /**
     * Returns the last line of path/bucketName without its trailing separator, expecting the file
     * to end with one. It returns an empty string for an empty or unreadable file, so a resume
     * then starts from the first key. Example with \n: for a\nbb\n, len is 5 and sub is 2, the
     * backward scan stops at pos 1, and 5 - 2 - 1 = 2 bytes are read, giving bb.
     */
    private static String getLastLine(String bucketName) {
        RandomAccessFile randomAccessFile = null;
        try {
            String lineSeparator = System.getProperty("line.separator", "\n");
            int sub = lineSeparator.length() + 1;
            randomAccessFile = new RandomAccessFile(path + File.separator +bucketName, "r");
            long len = randomAccessFile.length();
            if (len == 0L) {
                return "";
            } else {
                long pos = len - sub;
                while (pos > 0) {
                    pos--;
                    randomAccessFile.seek(pos);
                    byte bt = randomAccessFile.readByte();
                    if (bt == '\n' || bt == '\r')
                        break;
                }
                // No earlier newline means the whole file before the final separator is one line,
                // so reading restarts at 0, and pos -1 makes the length len - sub + 1.
                if (pos == 0L) {
                    randomAccessFile.seek(0L);
                    pos = -1L;
                }
                byte[] bytes = new byte[(int) (len - sub - pos)];
                randomAccessFile.read(bytes);
                return new String(bytes, "UTF-8");
            }
        } catch (IOException ex) {
            log.info(ex);
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ex) {
                    log.info(ex);
                }
            }
        }
        return "";
    }
    /**
     * Each call after the first passes the last written key as the marker, and the listing returns
     * that key again as its first entry, so that entry is skipped. A page holding only that key
     * means nothing is left. The first page is filtered the same way only when resuming in append
     * mode from a non-empty start row.
     */
    private static void listObjects(String bucketName, String startRow, boolean append) throws Exception {
        String endRow= startRow;
        BufferedWriter bw = null;
        try {
            File file = new File(path + File.separator + bucketName);
            bw = new BufferedWriter(new FileWriter(file, append));
            ObjectListing list = null;
            boolean appendLocal = append && !startRow.isEmpty();
            while (true) {
                list = hClient.objectList(bucketName, "", endRow, "", 1000);
                List<S3ObjectSummary> objectList = list.getObjectSummaries();
                //没有数据表明已经列出bucket下的所有对象
                if (objectList.isEmpty() || (objectList.size() <= 1 && appendLocal)) {
                    break;
                }
                for (int i = 0; i < objectList.size(); i++) {
                    //防止回滚数据的重复性，将endRow行剥离
                    if (appendLocal && i == 0) {
                        continue;
                    }
                    bw.write(objectList.get(i).getKey());
                    bw.newLine();
                }
                bw.flush();
                // Example: a 1000-key page ending in k999 makes k999 the next marker, and k999,
                // the first entry of the next page, is not written again.
                endRow = objectList.get(objectList.size() - 1).getKey();
                appendLocal = true;
            }
        } catch (Exception ex) {
            log.error(ex);
            throw ex;
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new HbaseTools().exec(args);
    }

    public String usage() {
        return null;
    }

    @Override
    public void exec(String[] args) throws Exception {

        if (args.length == 0) {
            throw new IllegalArgumentException("at least bucketname is not null!");
        }
        GetOpt opts = new GetOpt("[bucketname]:[path]:[startrow]:[append]:", args);
        String bucketName = opts.getOpt("bucketname", null);
        if (bucketName == null) {
            throw new IllegalArgumentException("bucketname must not null!");
        }
        path = opts.getOpt("path", null);
        if (path == null) {
            throw new IllegalArgumentException("path must not null!");
        }
        String startRow = opts.getOpt("startrow", "");
        // Any value other than true, ignoring case, means the file is overwritten from the start.
        boolean append = Boolean.valueOf(opts.getOpt("append", "false"));
        try {
            // An explicit start row takes precedence over resuming from the last line of the file.
            if (startRow.isEmpty() && append) {
                startRow = getLastLine(bucketName);
            }
            listObjects(bucketName, startRow, append);
        } catch (Exception ex) {
            log.error(ex);
            throw ex;
        }
    }
}
