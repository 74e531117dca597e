/*
 * Loads bucket/owner consistency records from a text file into HBase. exec reads the -file, -pool
 * and -type options and creates the table through HBaseBucketOwnerConsistency.createTable. It then
 * turns each line into a BucketOwnerConsistencyMeta tagged with the pool and type, and inserts it
 * through the shared HBaseClient. The table is created only after the file opens, so a missing
 * file stops the run before any table work. Any failure is printed and ends the run without the
 * ready message, and rows inserted before it remain.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseBucketOwnerConsistency;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;

import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.FileReader;

public class InitBucketOwnerConsistency implements Program {
    private static HBaseClient hbaseClient = HBaseClient.getInstance();

    @Override
    public String usage() {
        return "bin/oos 100m initBucketOwnerConsistencyTable \n"
                + "-file fileName -pool poolName -type bucket|owner \n";
    }

    @Override
    public void exec(String[] args) {
        GetOpt opts = new GetOpt("[file]:[pool]:[type]:", args);

        String file = opts.getOpt("file");
        String pool = opts.getOpt("pool");
        String type = opts.getOpt("type");

        // All three options are required; a missing one exits the process with status -1 before
        // the file is touched.
        if (file == null || pool == null || type == null) {
            System.out.println("invalid argument");
            System.exit(-1);
        }

        try (
                BufferedReader reader = new BufferedReader(new FileReader(file));
        ) {
            HBaseBucketOwnerConsistency.createTable(OosHHZConfig.getConfig());

            String line;
            while ((line = reader.readLine()) != null) {
                // valueOf is case-sensitive and runs once per line, so a -type that matches no
                // enum constant exactly fails on the first line, after the table exists, and is
                // caught below. An empty file still creates the table and prints the ready
                // message.
                BucketOwnerConsistencyMeta bucketOwnerConsistency = new BucketOwnerConsistencyMeta(line,
                        BucketOwnerConsistencyMeta.BucketOwnerConsistencyType.valueOf(type), pool);
                hbaseClient.bucketOwnerConsistencyInsert(bucketOwnerConsistency);
            }
            System.out.println("oos-bucketOwnerConsistency table ready");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        InitBucketOwnerConsistency tool = new InitBucketOwnerConsistency();
        tool.exec(args);
    }

}
