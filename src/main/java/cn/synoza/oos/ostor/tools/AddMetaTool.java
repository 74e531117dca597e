/*
 * Adds a "meta" user-defined file attribute to page replicas stored on this host, using an input
 * file that lists objects and their page numbers. The main thread reads lines into a bounded
 * queue, and threadNum Checker workers take lines from it. For each page, a worker derives the
 * page key, vdisk and pdisk list from the shared route table. For the first replica whose pdisk
 * belongs to this host's hostPort, it writes a JSON with key, page, total pages and CRC32 onto the
 * file if the attribute is not already there. Shared atomic counters feed the progress logs, and
 * one END sentinel per worker shuts the pool down.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Consts;
import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.disk.PDiskIO;
import cn.synoza.oos.ostor.disk.PdiskDirMap;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.HexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

// 给磁盘上已存储的分片加上meta信息.
// 读入输入文件, 对其中位于本机的每个分片都添加meta属性.
public class AddMetaTool implements Program {
  private static final Log log;
  static {
    System.setProperty("log4j.log.app", "tools");
    log = LogFactory.getLog(AddMetaTool.class);
  }
  
  /**
   * The attribute name and the JSON field names stored in its value. END is the sentinel a Checker
   * stops on, so any trimmed input line equal to END also stops one worker.
   */
  private static final String META_KEY = "meta";
  private static final String META_JSON_REALKEY     = "rk";
  private static final String META_JSON_CURRENTPAGE = "cp";
  private static final String META_JSON_TOTALPAGE   = "tp";
  private static final String META_JSON_CRC32       = "crc";
  private static final String END = "END";
  
  private static Charset charset = Consts.CS_UTF8;
  
  /**
   * Shared by all Checker threads for read-only lookups of vdisk to pdisks (VP table) and pdisk to
   * host:port (PD table).
   */
  private static Route.RouteTable routeTable = new Route.RouteTable();
  private static PdiskDirMap pdiskDirMap = PdiskDirMap.getInstance();
  private static String hostPort;
  
  /**
   * Counters updated from every worker. "checked" counts pages, "recovered" counts attributes
   * written, and "errors" counts failed addMeta calls.
   */
  private static AtomicLong nReplicasChecked = new AtomicLong(0);
  private static AtomicLong nReplicasRecovered = new AtomicLong(0);
  private static AtomicLong nErrors = new AtomicLong(0);

  static {
    // hostPort is the canonical host name plus the fixed port 9000. It must equal the PD table's
    // string for a pdisk for that pdisk to count as local. If the name cannot be resolved, the
    // process exits with -1.
    routeTable.loadAndListen();
    try {
      String hostName = InetAddress.getLocalHost().getCanonicalHostName();
      hostPort = hostName + ":" + 9000;
      log.info("hostPort is " + hostPort);
    } catch (UnknownHostException e) {
      log.error(e.getMessage(), e);
      System.exit(-1);
    }
  }
  
  /**
   * Only the attribute's name is checked, not its content, so any existing "meta" value is left as
   * it is.
   */
  private static boolean hasMeta(File file) throws IOException {
    UserDefinedFileAttributeView udfa = Files
        .getFileAttributeView(file.toPath(),
            UserDefinedFileAttributeView.class);
    List<String> keys = udfa.list();
    if (keys.contains(META_KEY))
      return true;
    else
      return false;
  }
  
  /**
   * All four values are stored as strings, e.g. {"rk":key,"cp":"3","tp":"10","crc":"123"}, encoded
   * as UTF-8. JSONException is wrapped so callers only handle IOException.
   */
  private static void writeUDFA(File file, String ostorKey, String pageNum, String totalPageNum,
      String crc) throws IOException {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put(META_JSON_REALKEY, ostorKey);
      jsonObject.put(META_JSON_CURRENTPAGE, pageNum);
      jsonObject.put(META_JSON_TOTALPAGE, totalPageNum);
      jsonObject.put(META_JSON_CRC32, crc);
      UserDefinedFileAttributeView udfa = Files
          .getFileAttributeView(file.toPath(),
              UserDefinedFileAttributeView.class);
      udfa.write(META_KEY, charset.encode(jsonObject.toString()));
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }
  
  /**
   * The file path is built from the pdisk's directory, the vdisk number, the replica mode's string
   * and the hex page key. A missing file is logged and thrown, and the caller counts it as an
   * error.
   */
  private static void addMeta(long pdisk, int vdisk, ReplicaMode rm, 
      byte[] pageKey, long pageNum, String totalPageNum, String ostorKey
      ) throws IOException {
    String pdiskDir = pdiskDirMap.getDirOfPdisk(pdisk);
    File file = PDiskIO.getKeyDataLocation(pdiskDir, String.valueOf(vdisk), rm.toString(),
        HexUtils.toHexString(pageKey));
    if (!file.exists()) {
      log.error("Not found: " + file.getAbsolutePath());
      throw new FileNotFoundException(file.getAbsolutePath());
    } else {
      if (!hasMeta(file)) {
        // The whole file is read in 1024-byte chunks only to feed the CRC32. getValue() is an
        // unsigned 32-bit value, so crc is a decimal from 0 to 4294967295.
        String crc;
        try (CheckedInputStream in = new CheckedInputStream(new FileInputStream(file),
            new CRC32())) {
          final int BUF_SIZE = 1024;
          byte[] tmp = new byte[BUF_SIZE];
          while ( in.read(tmp) != -1 )
            ;
          crc = String.valueOf(in.getChecksum().getValue());
        }
        writeUDFA(file, ostorKey, String.valueOf(pageNum), totalPageNum, crc);
        // Incremented only when the attribute was actually written; files that already have meta
        // are skipped silently.
        nReplicasRecovered.incrementAndGet();
      }    
    }
  }
  
  private static class Checker implements Runnable {
    BlockingQueue<String> queue;
    
    Checker(BlockingQueue<String> queue) {
      this.queue = queue;
    }

    public void run() {
      while (true) { 
        try { 
          String line;
          // take() blocks until a line arrives. An InterruptedException here lands in the outer
          // catch, is logged, and the loop goes on.
          line = queue.take();
          
          if (line.equals(END))
            break;
          
          // Expected format: key,mode,totalPages,page[,page...]. For example, "k,mode,5,0,2"
          // handles pages 0 and 2. Lines with fewer than 4 fields are skipped.
          String[] lineSplitted = line.split(",");
          if (lineSplitted.length < 4) {
            log.error("Wrong line: " + line);
            continue;
          } 
          String ostorKey = lineSplitted[0];
          ReplicaMode rm = ReplicaMode.parser(lineSplitted[1]);
          String totalPageNum = lineSplitted[2];
          
          // get ostor key of the page and calculate its VDisk and its PDisks
          for (int iField = 3; iField < lineSplitted.length; ++iField) {
            long pageNum = Long.parseLong(lineSplitted[iField]);
            byte[] rawPageKey = Route.getPageKey(ostorKey, pageNum); 
            // 需要再做一次sha摘要, 才能得到真正的Ostor Page Key!
            byte[] pageKey = Route.shaDigest(rawPageKey, 0, rawPageKey.length);
            
            int vdisk = Route.getVDisk(pageKey);
            List<Long> pdisks = routeTable.getVPTable().get(vdisk);
            // Only the first rm.ec_m + rm.ec_n pdisks are tried. The break after the first local
            // one means at most one local replica per page is handled, whether or not addMeta
            // succeeded.
            for (int iReplica = 0; iReplica < rm.ec_m + rm.ec_n; ++iReplica) {
              long pdisk = pdisks.get(iReplica);
              if (!hostPort.equals(routeTable.getPDTable().get(pdisk)))
                continue;
              
              try {
                addMeta(pdisk, vdisk, rm, pageKey, pageNum, totalPageNum, ostorKey);
              } catch (Exception e) {
                log.error(e.getMessage() + "ostorKey=" + ostorKey + ", rm=" + rm + 
                    ", totalPageNum=" + totalPageNum + ", pageNum=" + pageNum + 
                    ", pageKey=" + HexUtils.toHexString(pageKey) + 
                    ", vdisk=" + vdisk + ", pdisk=" + pdisk, e);
                nErrors.incrementAndGet();
              }
              break;
            }
            // Counted once per page, even when no replica is on this host.
            nReplicasChecked.incrementAndGet();
          }
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
      }
    }
  }

  public String usage() { 
    return "bin/oos 200m addMetaTool inputFile threadNum\n"
         ; 
  }
  
  public void exec(String[] args) throws Exception {
    String inputFile = args[0];
    int threadNum = Integer.parseInt(args[1]);
    
    // Capacity 10 keeps the reader at most ten lines ahead; put() blocks while the workers are
    // busy.
    final BlockingQueue<String> queue = new LinkedBlockingQueue<>(10);
    BlockingExecutor exec = new BlockingExecutor(threadNum, threadNum, 100, 100000, 
        "checker_");
    List<Future<?>> futures = new LinkedList<>();
    // Each Checker occupies one pool task until it takes an END.
    for (int i = 0; i < threadNum; ++i) {
      Checker checker = new Checker(queue);
      futures.add(exec.submit(checker));
    }
    
    log.info("Start reading file: " + inputFile);
    long linesRead = 0;
    // Starting at 0 makes the first line log progress at once. After that it logs at most once a
    // minute while reading.
    long startTime = 0;
    try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // put is retried on interrupt so no line is dropped.
        while (true) {
          try {
            queue.put(line.trim());
            break;
          } catch (InterruptedException e) {
            continue;
          }
        }
        linesRead ++;
        if (System.currentTimeMillis() - startTime > 60 * 1000) {
          log.info(linesRead + " lines read, " + nReplicasChecked.get() + " replicas checked, " + 
              nReplicasRecovered.get() + " replicas recovered, " + 
              nErrors.get() + " errors.");
          startTime = System.currentTimeMillis();
        }
      }
      log.info("Finished reading file.");
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    
    // One END per worker, since each Checker exits on the first END it takes. The queue is FIFO,
    // so the ENDs come after all real lines.
    for (int i = 0; i < threadNum; ++i) {
      while (true) {
        try {
          queue.put(END);
          break;
        } catch (InterruptedException e) {
          continue;
        }
      }
    }
    // Waiting on every future before the final log makes the totals complete.
    for (Future<?> future : futures) {
      try { 
        future.get();
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }

    log.info("done, " + nReplicasChecked.get() + " replicas checked, " + 
        nReplicasRecovered.get() + " replicas recovered, " + 
        nErrors.get() + " errors.");
  }
}
