/*
 * Runs bin/oos as a child process in a temporary working folder, then checks its printed output,
 * its exit code and the files it writes. The start method builds the command line and launches it.
 * The output method reads the merged output to the end and only then waits, and each test calls
 * them in that order. The HBaseLog checks write conf/hbase.conf inside that folder before each
 * run.
 */
package cn.synoza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Commands started the way a person starts them: bin/oos heap command args. */
public class ProgramTest {
    /**
     * Resolved against Consts.SYSTEM_ENV_OOS_HOME, so every test needs that installation to run.
     */
    static final String BIN_OOS = new File(Consts.SYSTEM_ENV_OOS_HOME, "bin/oos").getPath();

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static Process start(File cwd, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = BIN_OOS;
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Stderr is merged into stdout, so usage and error text arrive on one stream. The working
        // folder is the test's temporary one, so relative paths land there.
        return new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
    }

    static String output(Process p) throws Exception {
        // Read before waiting, because a child writing to a pipe nobody drains can block and never
        // exit.
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        // The result of the timed wait is ignored, and exitValue later throws if the process is
        // still running.
        p.waitFor(60, TimeUnit.SECONDS);
        return out;
    }

    @Test
    public void noCommandOrAnUnknownOneIsRefused() throws Exception {
        // The heap argument alone, with no command.
        Process p = start(dir.getRoot(), "100m");
        assertTrue(output(p).contains("usage: bin/oos <heap> <command>"));
        assertEquals(2, p.exitValue());
        p = start(dir.getRoot(), "100m", "noSuchCommand");
        assertTrue(output(p).contains("unknown command: noSuchCommand"));
        assertEquals(2, p.exitValue());
    }

    @Test
    public void initialUploadRowKeysRoundTrip() throws Exception {
        Process p = start(dir.getRoot(), "100m", "cn.synoza.oos.hbase.HBaseInitialUpload");
        String out = output(p);
        // The output serves as the assertion message, so a failure shows what the program printed.
        assertEquals(out, 0, p.exitValue());
        assertTrue(out, out.contains("metaRegion=metaRegion, bucketName=bucketName, objectName=objectName/AA/BB, uploadId=123"));
    }

    @Test
    public void hbaseLogWritesLinesToItsConfiguredFile() throws Exception {
        File log = new File(dir.getRoot(), "logs/h.log");
        hbaseLogWrites(log, "logName=" + log + "\n");
        // a bare file name lies in the working folder; without a name all three settings take their defaults
        hbaseLogWrites(new File(dir.getRoot(), "h.log"), "logName=h.log\n");
        hbaseLogWrites(new File(dir.getRoot(), "hbaseLog/hbase.log"), "");
    }

    void hbaseLogWrites(File log, String logName) throws Exception {
        FileUtils.writeStringToFile(new File(dir.getRoot(), "conf/hbase.conf"),
                "logSize=1048576\n" + logName + "logFlushInterval=600000\n", StandardCharsets.UTF_8);
        Process p = start(dir.getRoot(), "100m", "cn.synoza.oos.hbase.HBaseLog");
        try {
            // Polls for up to 30 seconds until the file has two lines. After that the asserts fail
            // rather than hang.
            for (int i = 0; i < 30 && (!log.exists() || Files.readAllLines(log.toPath()).size() < 2); i++)
                Thread.sleep(1000);
            assertEquals("aaaaaaaaaaaaaaaaaaaaaaaaa0", Files.readAllLines(log.toPath()).get(0));
            assertEquals("aaaaaaaaaaaaaaaaaaaaaaaaa1", Files.readAllLines(log.toPath()).get(1));
        } finally {
            // The program is not waited on, so it is destroyed whether the asserts pass or not.
            p.destroy();
        }
    }
}
