/*
 * Command-line helper for the ostor HBase cluster that dispatches on its first argument. The
 * commands read one cell, dump cell values from a start key, create the ostor queue and object
 * tables, create a single table, or print a table's regions split into n ranges. getvalue, list,
 * createTable and getRange share one connection opened when the class loads. exec prints each
 * command's result and exits the JVM, printing usage and exiting with -1 on an unknown command or
 * a wrong argument count. Errors inside the operations are caught and either returned as text to
 * print or logged, not thrown.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.hbase.HBaseInitialUpload;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUpload;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.hbase.OstorMq;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseTool implements Program{

  /**
   * Opened once at class load. If opening fails, class loading fails with a RuntimeException.
   */
  private static final HConnection CONN;
  private static final Log LOG = LogFactory.getLog(HBaseTool.class);

  static {
    System.setProperty("log4j.log.app", "tools");
    try {
      CONN =
          HConnectionManager.createConnection(OstorHHZConfig.getConfig());
    } catch (IOException e) {
      throw new RuntimeException("Create connection to hbase failed.", e);
    }
  }

  /**
   * Decodes the cell as a UTF-8 string. An IOException is returned as its message, so the printed
   * output is either the value or the error text.
   */
  public static String getValue(String table, byte[] key, byte[] fy, byte[] cl,
      long version) {
    HTableInterface htable = null;
    try {
      htable = CONN.getTable(table);
      Result rs = HBaseUtil.get(htable, key, fy, cl, 1, version);
      byte[] value = rs.getValue(fy, cl);
      return Bytes.toString(value);
    } catch (IOException e) {
      return e.getMessage();
    } finally {
      if (htable != null) {
        try {
          htable.close();
        } catch (IOException e) {
          LOG.error(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Appends the value of every cell of the returned rows, in order and with no separator, so
   * neighbouring values run together. An IOException yields its message.
   */
  public static String list(String table, byte[] startKey, int maxNum) {
    StringBuilder result = new StringBuilder();
    HTableInterface htable = null;
    try {
      htable = CONN.getTable(table);
      Result[] rss =
          HBaseUtil.scan(htable, null, startKey, null, maxNum, maxNum);
      for (Result rs : rss) {
        CellScanner cellscanner = rs.cellScanner();
        while (cellscanner.advance()) {
          Cell cell = cellscanner.current();
          result.append(Bytes.toString(cell.getValueArray(),
              cell.getValueOffset(), cell.getValueLength()));
        }
      }
      return result.toString();
    } catch (IOException e) {
      return e.getMessage();
    } finally {
      if (htable != null) {
        try {
          htable.close();
        } catch (IOException e) {
          LOG.error(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Creates the tables in order. The first failure stops the rest, and tables created before it
   * remain.
   */
  public static String createAllOstorTables() {
    Configuration conf = OstorHHZConfig.getConfig();
    OstorMq mq = new OstorMq();
    try {
      mq.mq_emergency.createTable(conf);
      mq.mq_directory.createTable(conf);
      mq.mq_incurable.createTable(conf);
      mq.mq_todo.createTable(conf);
      mq.opt_log.createTable(conf);
      mq.mq_redundancy.createTable(conf);
      mq.mq_audit_failed.createTable(conf);
      HBaseOstorObject.createTable(conf);
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
      return e.getMessage();
    }
    // Reached only when all eight creations succeeded, and lists the table names one per line.
    return "Create Table: "
        + System.lineSeparator()
        + mq.mq_emergency.getName()
        + System.lineSeparator()
        + mq.mq_directory.getName()
        + System.lineSeparator()
        + mq.mq_incurable.getName()
        + System.lineSeparator()
        + mq.mq_todo.getName()
        + System.lineSeparator()
        + mq.opt_log.getName()
        + System.lineSeparator()
        + mq.mq_redundancy.getName()
        + System.lineSeparator()
        + mq.mq_audit_failed.getName()
        + System.lineSeparator()
        + HBaseOstorObject.getTableName(OstorID.getOstorID())
        + System.lineSeparator()
        + " success";
  }

  /**
   * Creates the table only if it is absent, with one family set to LZO compression, no kept
   * deleted cells and one version. Returns an empty string both on creation and when the table
   * exists, and returns the message on other failures.
   */
  public static String createTable(String tableName, String familyName) {
    try (HBaseAdmin admin = new HBaseAdmin(CONN)) {
      boolean isExists = admin.tableExists(tableName);
      if (!isExists) {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(tableName));
		HColumnDescriptor fyDesc = new HColumnDescriptor(familyName);
        desc.setCompactionEnabled(true);
        fyDesc.setCompressionType(Compression.Algorithm.LZO);
        fyDesc.setKeepDeletedCells(false);
		fyDesc.setMaxVersions(1);
		desc.addFamily(fyDesc);
        try {
          admin.createTable(desc);
        } catch (TableExistsException e) {
          LOG.warn(e.getMessage(), e);
        }
      }
      return "";
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      return e.getMessage();
    }
  }

  /**
   * Each printed range runs from its first region's start key to its last region's end key, shown
   * with toStringBinary. An n of zero throws ArithmeticException, which is caught and logged.
   */
  public static void getTableRange(String tableName, int n) {
    try (HBaseAdmin admin = new HBaseAdmin(CONN)) {
      if (!admin.tableExists(tableName)) {
        System.out.format("\nTable %s doesn't exists.\n", tableName);
        return;
      }
      List<HRegionInfo> regions =
          admin.getTableRegions(Bytes.toBytes(tableName));
      if (regions.isEmpty()) {
        System.out.format("\nTable %s is empty.\n", tableName);
        return;
      }
      int size = regions.size();
      System.out.format("\nTable %s split ranges(%d regions):\n", tableName,
          size);
      // spread the regions over n ranges, the first r ranges get one region more
      int m = size / n;
      // For 10 regions and n of 3, m is 3 and r is 1, so range1 takes 4 regions and range2 and
      // range3 take 3 each. With n above the region count, m is 0 and each region forms its own
      // range.
      int r = size % n;
      int index = 1;
      int i = 0;
      byte[] rangeStart = null;
      byte[] rangeEnd = null;
      for (HRegionInfo region : regions) {
        byte[] startKey = region.getStartKey();
        byte[] endKey = region.getEndKey();
        // A lone region with empty start and end covers the whole table. Its keys are not kept, so
        // the range prints the empty start and end rows through the null fallbacks.
        if (!(Bytes.equals(startKey, HConstants.EMPTY_START_ROW) && Bytes
            .equals(endKey, HConstants.EMPTY_END_ROW))) {
          if ((i == 0) || (rangeStart == null)) {
            rangeStart = startKey;
          }
          rangeEnd = endKey;
        }
        i++;
        // The first r ranges close after m+1 regions and the rest after m. Closing a range resets
        // the counters for the next one.
        if (((index <= r) && (i >= (m + 1)))
            || ((index > r) && (i >= m))) {
          System.out
              .format(
                  "range%d [%s, %s]\n",
                  index++,
                  Bytes.toStringBinary(rangeStart == null ? HConstants.EMPTY_START_ROW
                      : rangeStart),
                  Bytes.toStringBinary(rangeEnd == null ? HConstants.EMPTY_END_ROW
                      : rangeEnd));
          i = 0;
          rangeStart = null;
          rangeEnd = null;
        }
      }
      if (i != 0) {
        System.out
            .format(
                "range%d [%s, %s]\n",
                index,
                Bytes.toStringBinary(rangeStart == null ? HConstants.EMPTY_START_ROW
                    : rangeStart),
                Bytes.toStringBinary(rangeEnd == null ? HConstants.EMPTY_END_ROW
                    : rangeEnd));
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  /**
   * Runs exec and rethrows any exception, such as a bad number argument, wrapped in a
   * RuntimeException.
   */
  public static void main(String[] args) throws IOException {
	HBaseTool ht = new HBaseTool();
	try {
		ht.exec(args);
	}catch(Exception e) {
		throw new RuntimeException(e);
	}
  }

  public String usage() {
    StringBuilder ss = new StringBuilder();
	String newline = System.lineSeparator();
	String tab = "\u0020\u0020\u0020\u0020";
	// The sample ostor table name wraps the placeholder "ostorid" in the ANSI italic and reset
	// escape codes, so it shows in italics on a terminal.
	ss.append("Usage: bin/oos 200m hbaseTool [option] [args]").append(System.lineSeparator())
	.append(tab).append("createOstorTables").append(newline)
	.append(tab).append("[getvalue] [tableName rowKey familyName columnName version]").append(tab).append("get some version value").append(newline)
	.append(tab).append("[list] [tableName startRowKey rowNum]").append(tab).append("list rowkeys").append(newline)
	.append(tab).append("[createTable] [tableName familyName]").append(tab).append("create Table").append(newline)
	.append(tab).append("[getRange] [tableName rangeNum]").append(tab).append("get Table range").append(newline)
	.append(newline).append(tab).append("Example tableName: ")
	.append(newline).append(tab).append(tab)
	.append(HBaseObject.getObjectMD5TableName())
	.append(newline).append(tab).append(tab)
	.append(HBaseObject.getObjectTableName())
	.append(newline).append(tab).append(tab)
	.append(HBaseObject.getMetaTableName())
	.append(newline).append(tab).append(tab)
	.append(HBaseInitialUpload.getTableMd5Name())
	.append(newline).append(tab).append(tab)
	.append(HBaseInitialUpload.getTableUploadName())
	.append(newline).append(tab).append(tab)
	.append(HBaseInitialUpload.getTableMetaName())
	.append(newline).append(tab).append(tab)
	.append(HBaseUpload.getTableName())
	.append(newline).append(tab).append(tab)
	.append(HBaseOstorObject.getTableName("\u001B[3mostorid \u001B[0m"))
	.append(newline);
	return ss.toString();
  }

  /**
   * Every branch, including the fallback for an unknown command, ends with System.exit, so exec
   * never returns normally. It exits with 0 after a command runs and with -1 for a missing command
   * or a wrong argument count. Number parse failures throw before any exit.
   */
  public void exec(String[] args) throws Exception {
    HBaseTool ht = new HBaseTool();
    if (args.length == 0) {
      System.out.println(ht.usage());
	  System.exit(-1);
    }
    if (args[0].equalsIgnoreCase("createOstorTables")) {
      String rs = createAllOstorTables();
	  System.out.println(rs);
	  System.exit(0);
    }
    if (args[0].equalsIgnoreCase("getvalue")) {
		if (args.length != 6) {
			System.out.println(ht.usage());
			System.exit(-1);
		}
		// Row key, family and column are taken as UTF-8 bytes, and the version is parsed as a
		// long.
		String rs = getValue(args[1], Bytes.toBytes(args[2]),
			Bytes.toBytes(args[3]), Bytes.toBytes(args[4]),
			Long.parseLong(args[5]));
		System.out.println(rs);
		System.exit(0);
    }
    if (args[0].equalsIgnoreCase("list")) {
		if (args.length != 4) {
			System.out.println(ht.usage());
			System.exit(-1);
		}
		String rs = list(args[1], Bytes.toBytes(args[2]),
			Integer.parseInt(args[3]));
		System.out.println(rs);
		System.exit(0);
    }
    if (args[0].equalsIgnoreCase("createTable")) {
		if (args.length != 3) {
			System.out.println(ht.usage());
			System.exit(-1);
		}
		String rs = createTable(args[1], args[2]);
		System.out.println(rs);
		System.exit(0);
    }
    if (args[0].equalsIgnoreCase("getRange")) {
		if (args.length != 3) {
			System.out.println(ht.usage());
			System.exit(-1);
		}
		// getTableRange prints its output and returns nothing, so the exit status is 0 even when
		// the table is missing or the call fails.
		getTableRange(args[1], Integer.parseInt(args[2]));
		System.exit(0);
    }
	System.out.println(ht.usage());
	System.exit(-1);
  }

}
