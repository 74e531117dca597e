/*
 * Base class for the command tests: it creates the metadata tables once per class and opens a
 * shared MetaClient and HConnection. Its helpers insert owner, bucket, object and upload rows, or
 * run bin/oos as a child process. Each test gets its own TemporaryFolder. That folder is the
 * working directory of started processes and the place where file writes inputs. createTables must
 * have run before any row helper, because those helpers use client.
 */
package cn.synoza.oos.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import cn.synoza.common.Consts;
import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseAkSk;
import cn.synoza.oos.hbase.HBaseBucket;
import cn.synoza.oos.hbase.HBaseInitialUpload;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseOwner;
import cn.synoza.oos.hbase.HBaseProgress;
import cn.synoza.oos.hbase.HBaseUpload;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UploadMeta;

/** Shared setup of the command tests: the local HBase's tables, metadata rows and bin/oos. */
public abstract class ToolsTestSupport {
    /**
     * Every command a test starts goes through this launcher under the OOS home taken from Consts.
     */
    static final String BIN_OOS = new File(Consts.SYSTEM_ENV_OOS_HOME, "bin/oos").getPath();
    /**
     * A base-36 nanoTime, set once per class load and shared by every subclass, that is appended
     * to owner and bucket names.
     */
    static final String run = Long.toString(System.nanoTime(), 36);
    static MetaClient client;
    static HConnection conn;

    /**
     * JUnit gives each test method a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Runs once before the tests of each subclass. One HBaseAdmin serves all seven table creators
     * and is closed by try-with-resources.
     */
    @BeforeClass
    public static void createTables() throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(OosHHZConfig.getConfig())) {
            HBaseOwner.createTable(admin);
            HBaseAkSk.createTable(admin);
            HBaseBucket.createTable(admin);
            HBaseObject.createTable(admin);
            HBaseInitialUpload.createTable(admin);
            HBaseUpload.createTable(admin);
            HBaseProgress.createTable(admin);
        }
        client = MetaClient.getInstance();
        conn = HConnectionManager.createConnection(OosHHZConfig.getConfig());
    }

    /** A table no first-commit code creates (the program finds it made). */
    static void createTable(String name, String family) throws Exception {
        // An existing table is left untouched even if its family differs, so repeated calls are
        // harmless. A new table gets one family that keeps up to 100 versions.
        try (HBaseAdmin admin = new HBaseAdmin(OosHHZConfig.getConfig())) {
            if (!admin.tableExists(name))
                admin.createTable(new HTableDescriptor(TableName.valueOf(name)).addFamily(
                        new HColumnDescriptor(family).setMaxVersions(100)));
        }
    }

    /** bin/oos heap command args, in dir; the output (stdout and stderr) once it ends. */
    Process start(String... args) throws Exception {
        return builder(args).start();
    }

    /**
     * The command is bin/oos, then the heap size 200m, then args. For example, args {X, -f, a}
     * give [bin/oos, 200m, X, -f, a]. stderr is merged into stdout so one stream holds all output.
     */
    ProcessBuilder builder(String... args) {
        String[] cmd = new String[args.length + 2];
        cmd[0] = BIN_OOS;
        cmd[1] = "200m";
        System.arraycopy(args, 0, cmd, 2, args.length);
        return new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true);
    }

    /** As start, with OOS_HOME a copy of this one whose conf file has from changed to to. */
    Process startChanged(String conf, String from, String to, String... args) throws Exception {
        // Only conf is copied into the fresh home. target is a symbolic link to the real home's
        // target.
        File home = dir.newFolder();
        FileUtils.copyDirectory(new File(Consts.SYSTEM_ENV_OOS_HOME, "conf"), new File(home, "conf"));
        File changed = new File(home, "conf/" + conf);
        // String.replace changes every occurrence of from, not only the first.
        FileUtils.writeStringToFile(changed, FileUtils.readFileToString(changed, StandardCharsets.UTF_8).replace(from, to),
                StandardCharsets.UTF_8);
        Files.createSymbolicLink(new File(home, "target").toPath(), new File(Consts.SYSTEM_ENV_OOS_HOME, "target").toPath());
        ProcessBuilder builder = builder(args);
        // Only the child's environment changes, so this JVM keeps its own OOS_HOME.
        builder.environment().put("OOS_HOME", home.getPath());
        return builder.start();
    }

    static String output(Process p) throws Exception {
        // The output is read to end of stream before waiting, so a child that fills the pipe
        // cannot stall on a full buffer. The wait is capped at three minutes.
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        p.waitFor(3, TimeUnit.MINUTES);
        return out;
    }

    String oos(String... args) throws Exception {
        return output(start(args));
    }

    /**
     * Creates or overwrites name directly in the test folder as UTF-8 text.
     */
    File file(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
        return f;
    }

    /**
     * The owner is named name-run, its email is built from that name, and it is inserted through
     * client.
     */
    static OwnerMeta owner(String name) throws Exception {
        OwnerMeta owner = new OwnerMeta(name + "-" + run);
        owner.email = owner.name + "@example.com";
        client.ownerInsert(owner);
        return owner;
    }

    /**
     * The bucket is named name-run, owned by the owner's id, and has its meta location set to
     * local.
     */
    static BucketMeta bucket(String name, OwnerMeta owner) throws Exception {
        BucketMeta bucket = new BucketMeta(name + "-" + run, owner.getId());
        bucket.metaLocation = "local";
        client.bucketInsert(bucket);
        return bucket;
    }

    /** A stored object; no ostorId makes it a multipart one. */
    static ObjectMeta object(BucketMeta bucket, String name, long size, String ostorId) throws Exception {
        ObjectMeta object = new ObjectMeta(name, bucket.name);
        object.size = size;
        object.etag = "etag";
        object.ostorId = ostorId;
        // Every object gets etag "etag" and ReplicaMode(3, 0, 3). A multipart object has an empty
        // storageId, and any other object has a fixed one.
        object.storageId = ostorId == null ? "" : "0a1b::1";
        object.storageClass = new ReplicaMode(3, 0, 3);
        object.timestamp = System.currentTimeMillis();
        client.objectInsert(object);
        return object;
    }

    /** An unfinished multipart upload of name with parts of the given sizes, stored in mode. */
    static void upload(BucketMeta bucket, String name, ReplicaMode mode, long... sizes) throws Exception {
        // Parts are numbered from 1. For example, sizes 5 and 7 give part 1 of size 5 and part 2
        // of size 7, both under one nanoTime upload id.
        String uploadId = Long.toString(System.nanoTime());
        client.initialUploadInsert(new InitialUploadMeta(bucket.name, name, uploadId));
        for (int i = 0; i < sizes.length; i++) {
            UploadMeta part = new UploadMeta(uploadId, i + 1);
            part.size = sizes[i];
            part.replicaMode = mode;
            client.uploadInsert(part);
        }
    }
}
