/*
 * Helpers shared by the tasks: gathering the per-status log files each task reprocesses, guarding
 * against a second running copy with a file lock, sleeping and exiting, and reading the
 * excluded-bucket list. File gathering works on status-named subdirectories under
 * TaskConfig.logDir, so TaskConfig.load must have run first. File names mark progress: a .done or
 * .checked suffix marks a handled file, and a leading dot marks a temporary one.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * 该类用于定义一些工具函数
 *
 */
public class Utils {

    private static final Log log = LogFactory.getLog(Utils.class);

    /**
     * Lock files sit in locks/ObjectMetaMigrate under the working directory, so copies started
     * from different directories do not see each other's locks.
     */
    private static final String LOCK_PATH = Paths.get(System.getProperty("user.dir"), "locks", "ObjectMetaMigrate").toString();

    public static final String LOG4J_FILE_NAME = "log4j2.xml,log4j2-migrateProgress.xml";
    public static final String META_MIGRATE_DIR = "metaMigrate";
    public static final String META_CHECK_OBJECT_DIR = "metaCheckObject";
    public static final String META_CHECK_MD5_DIR = "metaCheckMD5";
    public static final String SUFFIX_DONE = ".done";
    public static final String SUFFIX_CHECKED = ".checked";
    public static final String PREFIX_TEMP_FILE = ".";
    /**
     * Reverses natural string order, so "b" sorts before "a".
     */
    public static final Comparator<String> UPLOAD_ID_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return -o1.compareTo(o2);
        }
    };

    /**
     * The migrate task takes its own unhandled FAILED files plus the object check's unhandled MISS
     * and ERROR files. listFiles returns null for a missing directory, which is why each result is
     * checked before adding.
     */
    public static List<File> getMigrateFiles() {
        List<File> files = new ArrayList<>();
        String migrateLogDir = TaskConfig.logDir + "/" + META_MIGRATE_DIR;
        File[] files1 = listUndoneAndUncheckedFiles(new File(migrateLogDir + "/" + "FAILED"));
        if (files1 != null) {
            files.addAll(Arrays.asList(files1));
        }

        String checkLogDir = TaskConfig.logDir + "/" + META_CHECK_OBJECT_DIR;
        File[] files2 = listUndoneAndUncheckedFiles(new File(checkLogDir + "/" + "MISS"));
        if (files2 != null) {
            files.addAll(Arrays.asList(files2));
        }

        File[] files3 = listUndoneAndUncheckedFiles(new File(checkLogDir + "/" + "ERROR"));
        if (files3 != null) {
            files.addAll(Arrays.asList(files3));
        }
        return files;
    }

    /**
     * Besides unhandled RETRY files, this takes MISS and ERROR files already marked .done, not the
     * unhandled ones.
     */
    public static List<File> getCheckObjectFiles() {
        List<File> files = new ArrayList<>();

        String checkLogDir = null;
        checkLogDir = TaskConfig.logDir + File.separator + META_CHECK_OBJECT_DIR;

        File[] files1 = listUndoneAndUncheckedFiles(new File(checkLogDir + "/" + "RETRY"));
        if (files1 != null) {
            files.addAll(Arrays.asList(files1));
        }

        File[] files2 = listDoneFiles(new File(checkLogDir + "/" + "MISS"));
        if (files2 != null) {
            files.addAll(Arrays.asList(files2));
        }

        File[] files3 = listDoneFiles(new File(checkLogDir + "/" + "ERROR"));
        if (files3 != null) {
            files.addAll(Arrays.asList(files3));
        }
        return files;
    }

    /**
     * Only the MD5 check's own unhandled RETRY files are loaded.
     */
    public static List<File> getCheckMD5Files() {
        List<File> files = new ArrayList<>();

        String checkLogDir = null;
        checkLogDir = TaskConfig.logDir + File.separator + META_CHECK_MD5_DIR;

        File[] files1 = listUndoneAndUncheckedFiles(new File(checkLogDir + "/" + "RETRY"));
        if (files1 != null) {
            files.addAll(Arrays.asList(files1));
        }
        return files;
    }


    /**
     * 该方法用于获取dir文件夹目录下所有没有.done与.checked结尾且不以"."开头的文件
     */
    public static File[] listUndoneAndUncheckedFiles(File dir) {
        // A file such as "part1" passes, while "part1.done", "part1.checked" and ".part1" are
        // skipped; a subdirectory passes too if its name fits. Returns null if dir is missing or
        // cannot be listed.
        return dir.listFiles(file -> {
            String fileName = file.getName();
            return !fileName.endsWith(SUFFIX_DONE) && !fileName.endsWith(SUFFIX_CHECKED) && !fileName.startsWith(PREFIX_TEMP_FILE);
        });
    }


    /**
     * 该方法用于获取dir文件夹目录下所有以.done结尾且不以"."开头的文件
     */
    public static File[] listDoneFiles(File dir) {
        // "part1.done" passes; "part1" and ".part1.done" do not.
        return dir.listFiles(file -> {
            String fileName = file.getName();
            return fileName.endsWith(SUFFIX_DONE) && !fileName.startsWith(PREFIX_TEMP_FILE);
        });
    }

    /**
     * The one-second pause runs before System.exit, which also runs the shutdown hook that tryLock
     * registers.
     */
    public static void exit(int status) {
        // 退出前等待 1s
        Utils.sleep(1000);
        System.exit(status);
    }

    /**
     * 该方法用于防止执行程序被重复拉起
     */
    public static boolean tryLock(String fileName) {
        // Returns false when another process holds the lock or on any exception. A second tryLock
        // from the same JVM throws OverlappingFileLockException, which is caught and also returns
        // false. Once locked, the file is deliberately left open, because closing its channel would
        // release the lock.
        try {
            // If creating the directory fails, the RandomAccessFile constructor throws and the
            // catch below returns false.
            File lockDir = new File(LOCK_PATH);
            if (!lockDir.exists()) {
                lockDir.mkdirs();
            }
            File file = Paths.get(LOCK_PATH, fileName).toFile();
            // Mode rw creates the lock file if it is absent and opens it for the channel.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // tryLock does not block; it returns null when another process already holds the lock.
            FileLock fileLock = randomAccessFile.getChannel().tryLock();
            // 如果尝试锁失败, 则直接返回
            if (fileLock == null) {
                randomAccessFile.close();
                return false;
            }

            // 在系统退出时, 自动删除锁住的文件
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    // The hook releases the lock before closing the file and deleting it.
                    fileLock.release();
                    randomAccessFile.close();
                    file.delete();
                } catch (Exception e) {
                    log.error(e);
                }
            }));
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * An interrupt ends the sleep early; it is logged and not rethrown, so the caller simply
     * continues.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            log.error("Interrupted exception.", e);
        }
    }

    /**
     * Each line holds a bucket name and a timestamp separated by a comma; after trimming, "photos,
     * 1600" maps "photos" to 1600. A later line for the same bucket overwrites the earlier one. A
     * line without a comma, or with a non-numeric timestamp, throws.
     */
    public static Map<String, Long> getExcludeBuckets(String excludeBucketFile) throws IOException {
        Map<String, Long> excludeBuckets = new HashMap<>();
        try(Scanner scanner = new Scanner(new FileReader(excludeBucketFile));) {
            // hasNext looks for another token, so trailing blank lines end the loop instead of
            // being read.
            while(scanner.hasNext()) {
                String line = scanner.nextLine();
                String[] splits = line.split(",");
                excludeBuckets.put(splits[0].trim(), Long.valueOf(splits[1].trim()));
            }
        }
        return excludeBuckets;
    }
}
