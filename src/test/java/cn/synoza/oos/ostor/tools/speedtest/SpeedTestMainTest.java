/*
 * Runs the disk speed tool as a child bin/oos process over a temporary folder and judges it by the
 * per-operation CSV files under speedlogs. The dir test seeds pages with LocalOperate first, then
 * compares the bytes reported by get, list and del with the pages seeded and the files left. The
 * kvdisker test gives the tool a 64 MB file and expects the full-disk message. run() stops the
 * tool after a fixed number of seconds, so each count is what it logged in that time.
 */
package cn.synoza.oos.ostor.tools.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.synoza.common.Consts;

/** The disk speed test over page folders (dir) and the key-value disker (kvdisker). */
public class SpeedTestMainTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** bin/oos SpeedTestMain args in dir, stopped after seconds; its output. */
    String run(int seconds, String... args) throws Exception {
        // The command line is bin/oos, 200m, the tool's class name, then the arguments.
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(Consts.SYSTEM_ENV_OOS_HOME, "bin/oos").getPath());
        cmd.add("200m");
        cmd.add(SpeedTestMain.class.getName());
        for (String a : args) {
            cmd.add(a);
        }
        File out = new File(dir.getRoot(), "out.txt");
        // Output goes to out.txt rather than a pipe, so the child never blocks on unread output
        // while the test waits.
        Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true)
                .redirectOutput(out).start();
        // A tool still running at the deadline is destroyed and waited for, so out.txt is complete
        // before it is read.
        if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
            p.destroy();
            p.waitFor();
        }
        return FileUtils.readFileToString(out, StandardCharsets.UTF_8);
    }

    /** The last line of each CSV file, by operation. */
    long totalLength(String op) throws Exception {
        // Exactly one CSV must exist for each operation, matched by the op_ prefix.
        File[] csv = new File(dir.getRoot(), "speedlogs").listFiles((d, name) -> name.startsWith(op + "_"));
        assertEquals(1, csv.length);
        List<String> lines = FileUtils.readLines(csv[0], StandardCharsets.UTF_8);
        assertFalse(op, lines.isEmpty());
        // The fifth comma-separated field of the last line is the running total length.
        return Long.parseLong(lines.get(lines.size() - 1).split(",")[4]);
    }

    @Test
    public void dirGetsListsAndDeletesThePagesOfEachVdisk() throws Exception {
        File path = dir.newFolder("disk");
        LocalOperate local = new LocalOperate(path.getPath());
        ByteBuffer page = DataUtil.getData();
        // The flipped buffer is never consumed: the CRC and each put read from duplicates, so
        // every put gets the full page.
        page.flip();
        CRC32 crc = new CRC32();
        crc.update(page.duplicate());
        // the vdisks puts use, 65001..65250, with 3 pages in each of 65001, 65002 and 65250
        for (int v = SpeedTestMain.MAX_VDISK_ID - SpeedTestMain.VDISK_COUNT + 1; v <= SpeedTestMain.MAX_VDISK_ID; v++) {
            // Every vdisk in the range gets its mode folder, including the ones left empty.
            new File(path, v + "/" + SpeedTestMain.EC_MODE).mkdirs();
            for (int i = 0; (v < 65003 || v == SpeedTestMain.MAX_VDISK_ID) && i < 3; i++) {
                local.put("", String.valueOf(v), SpeedTestMain.EC_MODE, DataUtil.getPageKey(), "ok", "0",
                        page.duplicate(), crc.getValue());
            }
        }
        // There is one thread each for get, list and del, no put threads, a 1-second report
        // period, and a stop after 4 s.
        run(4, "-type", "dir", "-path", path.getPath(), "-getthreadcount", "1", "-listthreadcount", "1",
                "-delthreadcount", "1", "-peroidlengthsecond", "1");
        // the 9 pages: each vdisk was listed, read or emptied by one of the three
        assertEquals(9 * SpeedTestMain.PAGE_SIZE, totalLength("get") + totalLength("list") + totalLength("del"));
        // Each deleted page removes one file, so the files left are 9 minus del's bytes divided by
        // PAGE_SIZE.
        long left = FileUtils.listFiles(path, null, true).size();
        assertEquals(9 - totalLength("del") / SpeedTestMain.PAGE_SIZE, left);
        // An unknown type must print the allowed types.
        assertTrue(run(30, "-type", "foo").contains("error test type. only:disker,dir,kvdisker"));
    }

    @Test
    public void kvdiskerPutsUntilTheDiskIsFull() throws Exception {
        File disk = new File(dir.getRoot(), "disk");
        try (RandomAccessFile f = new RandomAccessFile(disk, "rw")) {
            // 64 << 20 is 67108864 bytes, a 64 MB file used as the disker.
            f.setLength(64 << 20);
        }
        String out = run(4, "-type", "kvdisker", "-path", disk.getPath(), "-putthreadcount", "1", "-getthreadcount",
                "1", "-listthreadcount", "1", "-delthreadcount", "1", "-peroidlengthsecond", "1");
        assertTrue(out, out.contains("Disker full"));
        // reported every 100 pages: the disk holds between 100 and 200
        assertEquals(100 * SpeedTestMain.PAGE_SIZE, totalLength("put"));
        // The other three operations must each still have written exactly one non-empty CSV.
        for (String op : new String[] { "get", "list", "del" }) {
            totalLength(op);
        }
    }
}
