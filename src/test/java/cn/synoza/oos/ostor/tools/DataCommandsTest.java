/*
 * Builds objects on the test pdisks and in the OOS metadata, then runs the data tools against
 * them. findDamagedPagesTool and addMetaTool handle the pages of a damaged pdisk. objectAuditTool
 * checks whole, corrupted, etag-mismatched and erasure-coded objects. recoverDisabledTool copies
 * pages from a disabled pdisk to the pdisk that took its place. The helpers write replicated pages
 * with putPage, insert ObjectMeta rows whose storageId is the ostor key plus "::2", and find a
 * page's file from its pdisk, vdisk, mode and page key. All objects share one bucket named with a
 * base-36 time, and the audit and recovery tests delete the queue rows they check.
 */
package cn.synoza.oos.ostor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONObject;
import org.junit.Test;

import cn.synoza.common.ReplicaMode;
import cn.synoza.ec.ErasureCode;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.disk.PDiskIO;
import cn.synoza.oos.ostor.hbase.OstorMq.KeyType;
import common.util.HexUtils;

/** The commands that find, check and recover pages on the disks. */
public class DataCommandsTest extends OstorTestSupport {
    /**
     * Objects built with this mode have each page written to all three columns of its vdisk's row.
     */
    static final ReplicaMode RM = new ReplicaMode(3, 0, 3);
    static final String BUCKET = "ostor-" + Long.toString(System.nanoTime(), 36);

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new Random().nextBytes(b);
        return b;
    }

    static String md5(byte[] data) throws Exception {
        return HexUtils.toHexString(MessageDigest.getInstance("MD5").digest(data));
    }

    /** An ostor key whose page has its vdisk's row holding pdisk. */
    static String keyWith(long[][] rows, long page, long pdisk) {
        // New keys are drawn until page's vdisk, chosen from the key through vdisk(key, page), has
        // a row that contains pdisk.
        while (true) {
            String key = HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
            if (Arrays.stream(rows[vdisk(key, page)]).anyMatch(p -> p == pdisk)) {
                return key;
            }
        }
    }

    /** A replicated object of pageSize 1000 in the OOS metadata and on all its replicas. */
    static String object(String name, byte[] data, String etag, long[][] rows, String ostorKey) throws Exception {
        // Pages are 1000-byte slices: 2500 bytes give pages 0, 1 and 2, the last holding 500
        // bytes, and each slice goes to columns 0, 1 and 2.
        for (int page = 0; page * 1000 < data.length; page++) {
            putPage(ostorKey, page, RM, Arrays.copyOfRange(data, page * 1000, Math.min(data.length, page * 1000 + 1000)),
                    rows, 0, 1, 2);
        }
        oosObject(name, data.length, etag, RM, ostorKey);
        return ostorKey;
    }

    static void oosObject(String name, long size, String etag, ReplicaMode rm, String ostorKey) throws Exception {
        ObjectMeta object = new ObjectMeta(name, BUCKET);
        object.size = size;
        object.etag = etag;
        object.ostorId = OSTOR;
        object.storageId = ostorKey + "::2";
        object.storageClass = rm;
        // Replicated objects use 1000-byte pages and coded ones use 512, which matches the shard
        // size in the erasure-coded test.
        object.ostorPageSize = rm.ec_m == 0 ? 1000 : 512;
        object.timestamp = System.currentTimeMillis();
        MetaClient.getInstance().objectInsert(object);
    }

    static File pageFile(long pdisk, String ostorKey, long page, ReplicaMode rm) throws Exception {
        // Pdisk directories sit beside the first one and are named test plus the pdisk id, so the
        // path can be built even for a pdisk that a test adds.
        return PDiskIO.getKeyDataLocation(new File(pdiskDirs.get(0).getParentFile(), "test" + pdisk).getPath(),
                String.valueOf(vdisk(ostorKey, page)), rm.toString(), HexUtils.toHexString(pageKey(ostorKey, page)));
    }

    @Test
    public void findDamagedPagesListsThePagesOfADamagedPdiskAndAddMetaGivesTheirFilesMeta() throws Exception {
        String local = InetAddress.getLocalHost().getCanonicalHostName() + ":9000";
        long damaged = base + 5;
        pdiskDirs.add(pdisk(damaged));
        hosts.put(damaged, local);
        long[][] rows = rows(3);
        for (long[] row : rows) {
            for (int c = 0; c < 3; c++) {
                // Every occurrence of pdisk base + 4 is replaced by the damaged pdisk, which is
                // registered on the local host at port 9000.
                row[c] = row[c] == base + 4 ? damaged : row[c];
            }
        }
        routeTable(1, rows, true);
        // keyWith picks a key whose page 2 lies on the damaged pdisk, so at least the object's
        // 500-byte last page is listed.
        String ostorKey = ostorObject(keyWith(rows, 2, damaged), BUCKET, "damaged", 2500, RM, 1000);
        List<Long> pages = new ArrayList<>();
        for (long page = 0; page < 3; page++) {
            if (Arrays.stream(rows[vdisk(ostorKey, page)]).anyMatch(p -> p == damaged)) {
                pages.add(page);
            }
        }
        File out = dir.newFolder("out");
        oos("findDamagedPagesTool", file("pdisks", damaged + "\n").getPath(), out.getPath());
        // The tool writes one file per host, named by host and port with the colon turned into an
        // underscore.
        File listed = new File(out, local.replace(":", "_") + ".txt");
        // Each line holds the ostor key, the mode, the page count, and then the pages whose row
        // holds the damaged pdisk, for example key,3_0_3,3,0,2.
        StringBuilder line = new StringBuilder(ostorKey + ",3_0_3,3");
        pages.forEach(p -> line.append(",").append(p));
        List<String> lines = FileUtils.readLines(listed, StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.contains(line.toString()));
        // Passing a file where an output folder is expected must be rejected.
        assertTrue(oos("findDamagedPagesTool", listed.getPath(), listed.getPath()).contains("is not a directory."));

        // the page files, whose meta was lost
        List<byte[]> data = new ArrayList<>();
        for (long page : pages) {
            // Page 2 is the last page of 2500 bytes, so it holds only 500 bytes.
            byte[] bytes = random(page == 2 ? 500 : 1000);
            data.add(bytes);
            File f = pageFile(damaged, ostorKey, page, RM);
            FileUtils.writeByteArrayToFile(f, bytes);
        }
        // A two-field line placed ahead of the valid one checks that a bad line is reported and
        // skipped without stopping the run.
        FileUtils.writeStringToFile(listed, "short,line\n" + line + "\n", StandardCharsets.UTF_8);
        String added = oos("addMetaTool", listed.getPath(), "2");
        assertTrue(added, added.contains("Wrong line: short,line") && added.contains(pages.size() + " replicas recovered, 0 errors"));
        for (int i = 0; i < pages.size(); i++) {
            UserDefinedFileAttributeView view = Files.getFileAttributeView(pageFile(damaged, ostorKey, pages.get(i), RM)
                    .toPath(), UserDefinedFileAttributeView.class);
            ByteBuffer meta = ByteBuffer.allocate(view.size("meta"));
            view.read("meta", meta);
            meta.flip();
            CRC32 crc = new CRC32();
            crc.update(data.get(i));
            JSONObject json = new JSONObject(StandardCharsets.UTF_8.decode(meta).toString());
            // The meta extended attribute must be JSON holding the ostor key, the page as cp, tp
            // set to 3, and the CRC32 of the page data, each value as a string.
            assertEquals(new JSONObject().put("rk", ostorKey).put("cp", String.valueOf(pages.get(i))).put("tp", "3")
                    .put("crc", String.valueOf(crc.getValue())).toString(), json.toString());
        }
    }

    @Test
    public void objectAuditToolPassesWholeObjectsAndQueuesDamagedOnes() throws Exception {
        long[][] rows = rows(3);
        routeTable(1, rows, true);
        byte[] good = random(2500), corrupt = random(1800), badEtag = random(1000);
        String goodKey = object("good", good, md5(good), rows, HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey()));
        String corruptKey = object("corrupt", corrupt, md5(corrupt), rows,
                HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey()));
        // Page 1 of corrupt is overwritten on column 2 with 800 random bytes, the real page's
        // length, so only its content differs.
        FileUtils.writeByteArrayToFile(pageFile(rows[vdisk(corruptKey, 1)][2], corruptKey, 1, RM), random(800));
        // badetag is stored intact but carries good's MD5 as its etag, so only the etag comparison
        // can catch it.
        String badKey = object("badetag", badEtag, md5(good), rows,
                HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey()));

        // an erasure-coded object: 2 data and 1 coding shard a page, two pages
        ReplicaMode ec = new ReplicaMode(2, 1, 3);
        byte[] data = random(1500);
        String ecKey = HexUtils.toHexString(OstorProxy.getProxy().generateOstorKey());
        for (int page = 0; page < 2; page++) {
            ByteBuffer[] shards = { ByteBuffer.allocate(512), ByteBuffer.allocate(512) };
            for (int i = 0; i < 2; i++) {
                // Each page covers 1024 bytes split into two 512-byte shards; for page 1's second
                // shard, from is 1536, past the 1500 bytes, so both bounds clamp to 1500 and the
                // shard stays all zeros.
                int from = page * 1024 + i * 512;
                shards[i].put(Arrays.copyOfRange(data, Math.min(from, data.length), Math.min(from + 512, data.length)));
                // clear resets the position so that decode sees all 512 bytes of each shard.
                shards[i].clear();
            }
            ByteBuffer[] coding = { ByteBuffer.allocate(512) };
            // Slot 2, the coding shard, is marked as the one to compute.
            new ErasureCode(2, 1).decode(shards, coding, new int[] { 2, -1 });
            for (int i = 0; i < 3; i++) {
                putPage(ecKey, page, ec, (i < 2 ? shards[i] : coding[0]).array(), rows, i);
            }
        }
        oosObject("ec", data.length, md5(data), ec, ecKey);

        File outFile = new File(dir.getRoot(), "failed");
        String out = oos("objectAuditTool", "-f", file("objects", BUCKET + "\tgood\n" + BUCKET + "\tcorrupt\n"
                + BUCKET + "\tbadetag\n" + BUCKET + "\tec\nno tab\n").getPath(), "-o", outFile.getPath());
        // The fifth line has no tab, so it is reported and not counted, leaving four objects
        // checked; corrupt fails the data check and badetag fails the etag check.
        assertTrue(out, out.contains("4 objects checked.") && out.contains("1 failed ostor objects.")
                && out.contains("1 etag unmatched ostor objects") && out.contains("Line 5: Wrong format."));
        List<String> failed = FileUtils.readLines(outFile, StandardCharsets.UTF_8);
        failed.sort(null);
        // Sorting removes any dependence on the order in which the tool writes lines.
        assertEquals(Arrays.asList(BUCKET + "\tbadetag", BUCKET + "\tcorrupt"), failed);
        // The audit-failed row key is built from the ostor key, the mode, the etag, the size of
        // 1800, the page size of 1000 and a flag; its cell must hold UNHANDLED.
        String auditKey = KeyType.AUDIT_FAILED.buildAuditFailed(corruptKey, "3_0_3", md5(corrupt), 1800, 1000, true);
        assertArrayEquals(Bytes.toBytes(MessageQueue.Status.UNHANDLED.intValue()), cell(mq.mq_audit_failed.getName(),
                auditKey, "fy"));
        // The incurable row's details name ObjectAuditTool as the tool that queued it.
        assertEquals("ObjectAuditTool", Bytes.toString(cell(mq.mq_incurable.getName(), badKey, "details")));
        mq.delete(mq.mq_audit_failed, Bytes.toBytes(auditKey));
        mq.delete(mq.mq_incurable, Bytes.toBytes(badKey));
        assertFalse(goodKey.equals(badKey));
        // Without -f there is no object list, and the tool says so.
        assertTrue(oos("objectAuditTool", "-o", outFile.getPath()).contains("Filename is required."));
    }

    @Test
    public void recoverDisabledToolCopiesThePagesOfADisabledPdiskToItsCurrentOne() throws Exception {
        // Version 8 has the disabled pdisk wherever version 9 has current, and both pdisks are on
        // host port 9123.
        long disabled = base + 6, current = base + 4;
        pdiskDirs.add(pdisk(disabled));
        hosts.put(disabled, "127.0.0.1:9123");
        long[][] now = rows(3), old = rows(3);
        for (long[] row : old) {
            for (int c = 0; c < 3; c++) {
                row[c] = row[c] == current ? disabled : row[c];
            }
        }
        routeTable(8, old, false);
        routeTable(9, now, true);
        // its last page, of 500 bytes, on the disabled pdisk
        String ostorKey = keyWith(now, 2, current);
        byte[] data = random(2500);
        ostorObject(ostorKey, BUCKET, "recovered", data.length, RM, 1000);
        oosObject("recovered", data.length, md5(data), RM, ostorKey);
        List<Long> pages = new ArrayList<>();
        for (int page = 0; page < 3; page++) {
            // This finds the disabled pdisk's column in the old row, or -1; only pages found there
            // are written, to that column, as the copies to recover.
            int col = Arrays.asList(Arrays.stream(old[vdisk(ostorKey, page)]).boxed().toArray()).indexOf(disabled);
            if (col >= 0) {
                pages.add((long) page);
                putPage(ostorKey, page, RM, Arrays.copyOfRange(data, page * 1000, Math.min(2500, page * 1000 + 1000)),
                        old, col);
            }
        }
        // -v names the old route table version, -m the disabled pdisk's directory and -i a file of
        // ostor keys.
        String out = oos("recoverDisabledTool", "-v", "8", "-m", new File(pdiskDirs.get(0).getParentFile(), "test"
                + disabled).getPath(), "-i", file("keys", ostorKey + "\n").getPath());
        assertTrue(out, out.contains("ostorKey=" + ostorKey + " handled"));
        for (long page : pages) {
            assertArrayEquals(Arrays.copyOfRange(data, (int) page * 1000, Math.min(2500, (int) page * 1000 + 1000)),
                    Files.readAllBytes(pageFile(current, ostorKey, page, RM).toPath()));
            // Each copied page must also leave a page-rescue row in mq_todo, keyed by vdisk, mode
            // and page key.
            String todo = KeyType.PAGE_RESCUE.buildRescuePageKey(vdisk(ostorKey, page), "3_0_3",
                    HexUtils.toHexString(pageKey(ostorKey, page)));
            assertNotNull(cell(mq.mq_todo.getName(), todo, "fy"));
            mq.delete(mq.mq_todo, Bytes.toBytes(todo));
        }
        // checking only, over the incurable queue: the object stays incurable
        mq.putWithRetries(mq.mq_incurable, Bytes.toBytes(ostorKey), MessageQueue.Status.UNHANDLED.bytesValue(),
                Bytes.toBytes("ObjectRescuer: incurable page"), 3);
        // -c runs without a key file, so the key is found through the incurable queue; the row
        // must still be there afterwards.
        out = oos("recoverDisabledTool", "-v", "8", "-m", new File(pdiskDirs.get(0).getParentFile(), "test" + disabled)
                .getPath(), "-c");
        assertTrue(out, out.contains("ostorKey=" + ostorKey + " handled"));
        assertNotNull(cell(mq.mq_incurable.getName(), ostorKey, "fy"));
        mq.delete(mq.mq_incurable, Bytes.toBytes(ostorKey));
        // Without -v the tool refuses to run.
        assertTrue(oos("recoverDisabledTool", "-m", "/x").contains("Route table version must be specified."));
    }
}
