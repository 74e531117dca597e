/*
 * Adds one column family to an existing HBase table, taking the table name and family name as the
 * two command-line arguments.
 */
package cn.synoza.oos.ostor.tools;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.compress.Compression;

public class HBaseTableTool {

  public static void main(String[] args) throws Exception {
    HBaseTableTool tool = new HBaseTableTool();
    tool.addColumnFamily(args[0], args[1]);
  }

  /**
   * Uses the default HBase configuration from the classpath. The family gets LZO compression,
   * on-disk encoding and one version, and the admin is closed even when addColumn throws.
   */
  void addColumnFamily(String tableName, String fy) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    HBaseAdmin admin = new HBaseAdmin(conf);
    HColumnDescriptor columnDesc = new HColumnDescriptor(fy);
    columnDesc.setCompressionType(Compression.Algorithm.LZO);
    columnDesc.setEncodeOnDisk(true);
    columnDesc.setMaxVersions(1);
    try {
      admin.addColumn(tableName, columnDesc);
    } finally {
      admin.close();
    }
  }
}
