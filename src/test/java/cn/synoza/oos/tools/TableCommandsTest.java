/*
 * Runs the table-import tools, the management init, the HBase table tool and a stack-dump reader
 * in this JVM through exec or main, then checks the HBase rows they leave or the report they
 * print. Each test writes its input into the per-test temporary folder with the inherited file
 * helper. The meta client, HBase connection and tables come from the class-level setup in
 * ToolsTestSupport, which must run first. Row names that carry the run suffix keep one run's rows
 * apart from another's.
 */
package cn.synoza.oos.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.io.MD5Hash;
import org.junit.Test;

import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.ManagementUser;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta.BucketOwnerConsistencyType;
import cn.synoza.oos.ostor.tools.HBaseTableTool;

/** The commands that fill a table from a file, add a family, set up the management user, read a dump. */
public class TableCommandsTest extends ToolsTestSupport {

    @Test
    public void hostRoomAndDiskerModeLinesAreStoredUpToABadLine() throws Exception {
        // Each line is a host and a room split at the comma, and both well-formed lines end up in
        // the table.
        new InitHostRoomTable().exec(new String[] { file("rooms", "a:9000,r1\nb:9000,r2\n").getPath() });
        assertEquals("r1", client.hostRoomSelect("a:9000"));
        assertEquals("r2", client.hostRoomSelect("b:9000"));
        // the table is made anew; a line without a room ends the import
        new InitHostRoomTable().exec(new String[] { file("bad", "c:9000,r3\nd:9000\ne:9000,r5\n").getPath() });
        assertNull(client.hostRoomSelect("a:9000"));
        assertEquals("r3", client.hostRoomSelect("c:9000"));
        assertNull(client.hostRoomSelect("e:9000"));

        // The disker-mode import follows the same stop rule: b:9000 has no mode, so c:9000 after
        // it is never stored and selects null.
        new InitDiskerModeTable().exec(new String[] { file("modes", "a:9000,KV_CMR\nb:9000\nc:9000,DIR\n").getPath() });
        assertEquals("KV_CMR", client.diskerModeSelect("a:9000"));
        assertNull(client.diskerModeSelect("c:9000"));
    }

    /**
     * The -type value must match a BucketOwnerConsistencyType constant name exactly. BUCKET
     * matches, so the row keyed by name and type carries pool1.
     */
    @Test
    public void bucketOwnerConsistencyRowsTakeTheTypeAndPool() throws Exception {
        String name = "boc-" + run;
        new InitBucketOwnerConsistency().exec(new String[] { "-file", file("names", name + "\n").getPath(),
                "-pool", "pool1", "-type", "BUCKET" });
        // bucketOwnerConsistencySelect returns whether the row exists and fills poolName into the
        // meta passed in, which is why the same object is read afterwards.
        BucketOwnerConsistencyMeta meta = new BucketOwnerConsistencyMeta(name, BucketOwnerConsistencyType.BUCKET);
        assertTrue(client.bucketOwnerConsistencySelect(meta));
        assertEquals("pool1", meta.poolName);
        // a type that is not a constant name stores nothing
        new InitBucketOwnerConsistency().exec(new String[] { "-file", file("owners", name + "\n").getPath(),
                "-pool", "pool1", "-type", "owner" });
        assertFalse(client.bucketOwnerConsistencySelect(new BucketOwnerConsistencyMeta(name, BucketOwnerConsistencyType.OWNER)));
    }

    /**
     * The arguments are the table, then the family. The new family is expected to keep one version
     * with LZO compression, and a table that does not exist is expected to raise
     * TableNotFoundException.
     */
    @Test
    public void hbaseTableToolAddsAFamilyToAnExistingTable() throws Exception {
        String table = "tableTool-" + run;
        createTable(table, "a");
        try (HBaseAdmin admin = new HBaseAdmin(OosHHZConfig.getConfig())) {
            HBaseTableTool.main(new String[] { table, "b" });
            HColumnDescriptor family = admin.getTableDescriptor(TableName.valueOf(table)).getFamily("b".getBytes());
            assertEquals(1, family.getMaxVersions());
            assertEquals(Compression.Algorithm.LZO, family.getCompressionType());
            try {
                HBaseTableTool.main(new String[] { table + "-none", "b" });
                fail();
            } catch (TableNotFoundException e) {
            }
            // HBase deletes only disabled tables, so the table is disabled first.
            admin.disableTable(table);
            admin.deleteTable(table);
        }
    }

    /**
     * The admin row is written only when none exists. A pre-put admin with password kept-run
     * survives a second init. After that row is deleted, a third init restores admin with the MD5
     * hex of 123456.
     */
    @Test
    public void managementInitPutsTheAdminOnlyWhenAbsent() throws Exception {
        new ManagementServerInit().exec(new String[0]);
        try (HTableInterface table = conn.getTable(ManagementUser.getTableName())) {
            ManagementUser admin = new ManagementUser("admin", "kept-" + run);
            admin.put(table);
            new ManagementServerInit().exec(new String[0]);
            // The fresh object holds only the name, and get fills the password from the row and
            // returns whether the row was found.
            admin = new ManagementUser("admin");
            assertTrue(admin.get(table));
            assertEquals("kept-" + run, admin.getPwd());
            admin.delete(table);
            new ManagementServerInit().exec(new String[0]);
            assertTrue(admin.get(table));
            assertEquals(MD5Hash.digest("123456").toString(), admin.getPwd());
        }
    }

    /**
     * The dump holds three threads. t1 and t2 share the same two frames and t3 has its own, so
     * there are two distinct stacks, and the shared one is printed first with a count of 2.
     */
    @Test
    public void findMostFreqStackCountsIdenticalStacks() throws Exception {
        String dump = "\"t1\" tid=1 nid=1\n  at a.B.c\n  at a.B.d\n\n\"t2\" tid=2 nid=2\n  at a.B.c\n  at a.B.d\n"
                + "\"t3\" tid=3 nid=3\n  at x.Y.z\n";
        // System.out is swapped for a buffer so the report can be read back, and it is restored in
        // finally even if exec throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            new FindMostFreqStackTool().exec(new String[] { "-f", file("dump", dump).getPath() });
        } finally {
            System.setOut(out);
        }
        assertTrue(bytes.toString().startsWith("total thrnum number: 3\ntotal stack number: 2\nappears: 2\n  at a.B.c\n"));
        try {
            // The file option is -f, so -file is expected to be refused with
            // IllegalArgumentException.
            new FindMostFreqStackTool().exec(new String[] { "-file", "dump" });
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
