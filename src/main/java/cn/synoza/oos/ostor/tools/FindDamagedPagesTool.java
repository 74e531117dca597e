/*
 * Reads a list of damaged physical disk ids, scans the ostor object table in HBase, and for each
 * object finds the pages that have a replica on one of those disks. Damaged page numbers are
 * grouped by the host that owns the disk. One line per object and host goes to that host's Writer,
 * which runs as a task on the shared executor and writes a file in the output directory. exec
 * creates and submits the writers while reading the input, feeds them during the scan, then sends
 * each one END and waits on its future. The static block opens the HBase connection and loads the
 * route table, and exits the process on an IOException.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONObject;

public class FindDamagedPagesTool implements Program {

  private static final Log log = LogFactory
      .getLog(FindDamagedPagesTool.class);
  private static HConnection connection;
  /**
   * Supplies the pdisk-to-host map and the vdisk-to-pdisk lists, which are used both to pick
   * writers and to place each page's replicas.
   */
  private static Route.RouteTable routeTable = new Route.RouteTable();
  private static BlockingExecutor exec = new BlockingExecutor(30, 30, 100,
      100000, "writer_");

  static {
    System.setProperty("log4j.log.app", "tools");
    try {
      connection = HConnectionManager.createConnection(OstorHHZConfig
          .getConfig());
      routeTable.loadAndListen();
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      System.exit(-1);
    }
  }

  /**
   * Drains a queue of at most 10 lines into one file per host, stopping at the END sentinel, so
   * submit blocks while the file write falls behind. The file is opened only after a first real
   * line arrives, so a host with no damaged pages gets no file.
   */
  private static class Writer implements Runnable {
    final static String END = "END";
    Path path;
    BlockingQueue<String> queue = new LinkedBlockingQueue<String>(10);

    Writer(String outputDir, String host) {
      // A colon in the host is replaced so the host can be used in a file name, e.g. "node1:8080"
      // gives "node1_8080.txt".
      path = Paths.get(outputDir, host.replace(":", "_") + ".txt");
    }

    /**
     * Writes key, replica mode, total page count, then each damaged page number, all comma
     * separated. For key k, mode R, 5 pages and damaged pages 1 and 3, the line is "k,R,5,1,3".
     */
    void submit(String ostorKey, String rm, long totalPageNum,
        List<Long> damagedPageNums) throws InterruptedException {
      StringBuilder builder = new StringBuilder();
      builder.append(ostorKey).append(",").append(rm).append(",")
          .append(totalPageNum);
      for (long pageNum : damagedPageNums) {
        builder.append(",").append(pageNum);
      }
      builder.append("\n");
      queue.put(builder.toString());
    }

    /**
     * Must follow the last submit; until END is taken, run keeps waiting and its future does not
     * complete.
     */
    void end() throws InterruptedException {
      queue.put(END);
    }

    public void run() {
      String firstLine;
      boolean ended = false;
      while (true) {
        try {
          firstLine = queue.take();
          break;
        } catch (InterruptedException e) {
          ;
        }
      }
      if (firstLine.equals(END)) {
        return;
      }
      try (BufferedWriter out = new BufferedWriter(new FileWriter(path
          .toFile()))) {
        out.write(firstLine);
        while (true) {
          try {
            String line = queue.take();
            if (line.equals(END)) {
              ended = true;
              break;
            }
            out.write(line);
          } catch (InterruptedException e) {
            ;
          }
        }
      } catch (Exception e) {
        // ended is already true if the failure came from closing the file after END was taken, and
        // in that case the draining loop is skipped.
        log.error(e.getMessage(), e);
        // Keep taking lines until END so the scanning thread never blocks on a full queue.
        while (!ended) {
          try {
            ended = queue.take().equals(END);
          } catch (InterruptedException ie) {
            ;
          }
        }
      }
    }
  }

  /**
   * With ec_m zero the unit is pageSize bytes, otherwise pageSize*ec_n bytes, and any remainder
   * adds one page. For pageSize 1024, ec_n 4, ec_m 2 and 10000 bytes, the unit is 4096 and
   * 10000/4096 is 2 with remainder 1808, giving 3. An empty object has 0 pages.
   */
  private static long getPageNum(ReplicaMode rm, int pageSize, long objSize) {
    long groupSize = rm.ec_m == 0 ? pageSize : pageSize * rm.ec_n;
    long nPages = objSize / groupSize;
    nPages = objSize % groupSize == 0 ? nPages : nPages + 1;
    return nPages;
  }

  @Override
  public String usage() {
    return "bin/oos 200m findDamagedPagesTool"
        + " inputFile outputDir [startRow]\n";
  }

  public void exec(String[] args) throws Exception {
    if (!(args.length == 2 || args.length == 3)) {
      log.error("Wrong args length: " + args.length);
      throw new IllegalArgumentException();
    }

    String inputFile = args[0];
    String outputDir = args[1];
    if (!new File(outputDir).isDirectory()) {
      log.error(outputDir + " is not a directory.");
      throw new RuntimeException(outputDir + " is not a directory.");
    }
    byte[] startRow = null;
    // The scan starts at this row, inclusive, so the last ostorKey from a progress line can be
    // passed to resume there.
    if (args.length == 3)
      startRow = Bytes.toBytes(args[2]);

    Map<String, Writer> writerMap = new HashMap<>();
    List<Future<?>> futures = new LinkedList<>();
    Set<Long> damagedPdisks = new HashSet<>();

    // Each line holds one pdisk id. A line that is not a long ends reading through the catch
    // below. One Writer is made per distinct host, so several disks on one host share a writer.
    try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
      String line;
      while ((line = reader.readLine()) != null) {
        long pdisk = Long.parseLong(line.trim());
        damagedPdisks.add(pdisk);
        String host = routeTable.getPDTable().get(pdisk);
        if (!writerMap.containsKey(host)) {
          Writer writer = new Writer(outputDir, host);
          writerMap.put(host, writer);
          Future<?> future = exec.submit(writer);
          futures.add(future);
        }
      }
    } catch (Exception e) {
      log.error("Failed to read input: " + e.getMessage(), e);
      // Already-submitted writers get END so their tasks finish, and the method returns without
      // scanning.
      for (Writer writer : writerMap.values()) {
        writer.end();
      }
      return;
    }
    log.info("Damaged pdisks: " + damagedPdisks);

    HTableInterface table = null;
    ResultScanner scanner = null;
    try {
      table = connection.getTable(HBaseOstorObject.getTableName(OstorID
          .getOstorID()));
      Scan scan = new Scan();
      scan.setCaching(1000);
      if (startRow != null)
        scan.setStartRow(startRow);
      scanner = table.getScanner(scan);

      Map<String, List<Long>> damagedPageNumOnHost = new HashMap<>();
      long nObjectsChecked = 0;
      long nReplicasChecked = 0;
      long nDamagedReplicas = 0;
      long startTime = System.currentTimeMillis();
      log.info("Scanning started");
      for (Result result : scanner) {
        String ostorKey = Bytes.toString(result.getRow());
        byte[] value = result.getValue(HBaseOstorObject.getFamilyName(),
            HBaseOstorObject.getColumnName());
        // The JSON fields P, S and R give page size, object size and replica mode. A missing field
        // throws and ends the scan.
        JSONObject jsonObject = new JSONObject(Bytes.toString(value));
        int pageSize = jsonObject.getInt("P");
        long objectSize = jsonObject.getLong("S");
        ReplicaMode rm = ReplicaMode.parser(jsonObject.getString("R"));

        damagedPageNumOnHost.clear();

        long totalPageNum = getPageNum(rm, pageSize, objectSize);
        // Each page key is hashed to a vdisk, whose pdisk list gives the disk of each replica in
        // order. The first ec_n+ec_m entries are checked.
        for (long iPage = 0; iPage < totalPageNum; iPage++) {
          byte[] rawPageKey = Route.getPageKey(ostorKey, iPage);
          byte[] pageKey = Route.shaDigest(rawPageKey, 0, rawPageKey.length);
          int vdisk = Route.getVDisk(pageKey);
          List<Long> pdisks = routeTable.getVPTable().get(vdisk);

          for (int iReplica = 0; iReplica < rm.ec_n + rm.ec_m; iReplica++) {
            long pdisk = pdisks.get(iReplica);
            // A page is added once per damaged replica, so if two replicas of one page sit on
            // damaged disks of the same host, that page number appears twice.
            if (damagedPdisks.contains(pdisk)) {
              String host = routeTable.getPDTable().get(pdisk);
              List<Long> damagedPageNums = damagedPageNumOnHost.get(host);
              if (damagedPageNums == null) {
                damagedPageNums = new LinkedList<>();
                damagedPageNums.add(iPage);
                damagedPageNumOnHost.put(host, damagedPageNums);
              } else {
                damagedPageNums.add(iPage);
              }
              nDamagedReplicas++;
            }
            nReplicasChecked++;
          }
        }

        // Every host here comes from a pdisk in the input, so writerMap has a Writer for it.
        for (Map.Entry<String, List<Long>> entry : damagedPageNumOnHost.entrySet()) {
          String host = entry.getKey();
          List<Long> damagedPageNums = entry.getValue();
          Writer writer = writerMap.get(host);
          while (true) {
            try {
              writer.submit(ostorKey, rm.toString(), totalPageNum,
                  damagedPageNums);
              break;
            } catch (InterruptedException e) {
              ;
            }
          }
        }

        nObjectsChecked++;
        if (System.currentTimeMillis() - startTime > 60000) {
          log.info(nObjectsChecked + " objects checked, " + nReplicasChecked
              + " replicas checked, " + nDamagedReplicas
              + " damaged replicas found"
              + ", Last ostorKey is "
              + ostorKey);
          startTime = System.currentTimeMillis();
        }
      }

      log.info("Scanning finished, " + nObjectsChecked + " objects checked, "
          + nReplicasChecked + " replicas checked, "
          + nDamagedReplicas + " damaged replicas found.");
    } catch (Exception e) {
      // A scan failure is logged, and the writers are still ended below, so their files keep the
      // records found up to that point.
      log.error(e.getMessage(), e);
    } finally {
      if (scanner != null) {
        scanner.close();
      }
      if (table != null) {
        try {
          table.close();
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      }
    }

    // Each writer gets END before any future is awaited, because each task runs until it takes
    // END.
    for (Writer writer : writerMap.values()) {
      while (true) {
        try {
          writer.end();
          break;
        } catch (InterruptedException e) {
          ;
        }
      }
    }
    for (Future<?> future : futures) {
      try {
        future.get();
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
    log.info("done");
  }
}
