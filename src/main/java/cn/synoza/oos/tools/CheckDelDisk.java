/*
 * Checks, before an old physical disk is removed, whether every page file stored on it also exists
 * on the new physical disk that the route table assigns to the same vdisk. It reads vdisk-to-pdisk
 * lists from a route file on HDFS and picks the vdisks whose list points at the old disk. Each
 * vdisk directory is then walked on a worker pool, with one HTTP HEAD per page sent to the host
 * the live route table gives for the new disk. Missing pages whose replica mode has ec_n other
 * than 1 are re-examined on a second pool, which queries the vdisk's other disks and HBase object
 * metadata and logs a TYPE1, TYPE2 or TYPE3 line. Shared atomic counters are printed every three
 * seconds by a daemon thread.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.disk.PDiskIO;
import cn.synoza.oos.ostor.hbase.HBaseClient;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.http.HttpHead;
import cn.synoza.oos.ostor.utils.IOUtils;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;
import common.util.HexUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 *检查文件版本在迁移删除盘前，是否同步到位。
 */
public class CheckDelDisk implements Program {
  public static Log log;
  /**
   * Counts every page file visited. It is incremented before the existence check, so it includes
   * pages whose check later failed.
   */
  AtomicLong total = new AtomicLong(0);
  /**
   * Counts pages for which the new disk answered 404.
   */
  AtomicLong noexist = new AtomicLong(0) ;
  /**
   * Counts pages whose existence could not be decided because all ten attempts threw.
   */
  AtomicLong unknowsExist = new AtomicLong(0) ;
  /**
   * Runs one scanning task per vdisk submitted by checkVdisks.
   */
  BlockingExecutor exe = new BlockingExecutor(100, 100, 100,5000,"checkvdiskpage");
  private static FileSystem fs;
  /**
   * Static pool for the double checks in doubleCheckPage; checkVdisks shuts it down once every
   * vdisk scan has finished.
   */
  private static BlockingExecutor referPdiskPool = new BlockingExecutor(100, 100, 1000, 100, "refer pdisk pool");
  private static Route.RouteTable routeTable;
  private static HBaseClient ostorClient;
  static {
    // Set before the logger is created so that logging setup can read it.
    System.setProperty("log4j.log.app", "tools");
    log = LogFactory.getLog(CheckDelDisk.class);
    try {
      // An IOException here is rethrown unchecked, so class initialization fails and the tool
      // cannot start without HDFS.
      fs = DistributedFileSystem.get(OstorHHZConfig.getConfig());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    
    routeTable = new Route.RouteTable();
    ostorClient  = new HBaseClient();
    // routeTable is what pageExist uses to turn a pdisk id into a host address.
    routeTable.loadAndListen();
  }
 
  public CheckDelDisk(){
    // Reporter loop that logs the three counters every three seconds; an interrupt is ignored and
    // the loop goes on.
    Thread t = new Thread(){

      @Override
      public void run() {
        while(true){
         log.info("Total = " + total.get());
         log.info("Noexist = " + noexist.get());
         log.info("UnknowExist = " + unknowsExist );
         try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        }
        
      }
    };
    // Daemon, so this endless loop does not keep the JVM alive after exec returns.
    t.setDaemon(true);
    t.start();
  }
 
  public static void main(String args[]) throws Exception {
    new CheckDelDisk().exec(args);
  }
  /**
   *检查一块盘上所有映射
   *@param pdiskRoot 扫描的磁盘根目录
   *@param pdiskOld 旧盘 
   *@param ostorId
   * @param tablePath 如/2/big.table
   */
  public void checkVdisks(final File pdiskRoot, final long pdiskOld, String ostorId,String tablePath) {
    // The route file is read from HDFS twice, once here and once for vp just below.
    final Map<Integer, Long> v2pdiskNew = getV2PdiskNew(pdiskOld,ostorId,tablePath);
    //vp mapping
    final Map<Integer,List<Long>> vp = getOldVpMap(ostorId,tablePath);
    // One count per selected vdisk. Each task counts down in its finally block, even after an
    // IOException. With an empty map, await returns at once.
    final CountDownLatch latch = new CountDownLatch(v2pdiskNew.size());
    Iterator<Entry<Integer, Long>> iter = v2pdiskNew.entrySet().iterator();
    while (iter.hasNext()) {
      Entry<Integer, Long> entry = iter.next();
      final int vdisk = entry.getKey();
      final long pdiskNew = entry.getValue();
      exe.execute(new Runnable() {
        @Override
        public void run() {
          try {
            checkOneVdisk(vp,pdiskRoot, vdisk, pdiskNew,pdiskOld);
          } catch (IOException e) {
            log.error(e.getMessage(), e);
          } finally{
            log.info("vdisk " + vdisk + " ended");
            latch.countDown();
          }
        }
      });
    }
    try {
      latch.await();
      // Every double check is submitted synchronously from visitFile before its vdisk task counts
      // down. Shutting the pool only after the latch therefore loses no submissions, and
      // awaitTermination waits for them to finish.
      referPdiskPool.shutdown();
      referPdiskPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      log.error(e.getMessage(), e);
    }
    log.info("system ended");
  }

  /**
   *检查一个vdisk下所有文件
   * @param pdiskRoot
   * @param vdisk
   * @param pdiskNew
   * @param pdiskOld
   * @throws IOException
   */
  private void checkOneVdisk(final Map<Integer,List<Long>> vp,final File pdiskRoot,final int vdisk ,final long pdiskNew,final long pdiskOld) throws IOException {
    // Vdisk directories are named by the decimal vdisk number; a missing directory means no pages,
    // and nothing is counted.
    File vdiskDir = new File(pdiskRoot, String.valueOf(vdisk));
    if(!vdiskDir.exists()){
      return;
    }
    // SimpleFileVisitor's default visitFileFailed rethrows the IOException, which ends this walk
    // and is logged by the task in checkVdisks.
    Files.walkFileTree(vdiskDir.toPath(), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
        Objects.requireNonNull(path);
        Objects.requireNonNull(attrs);
        String pageKey = path.getFileName().toString();
        // The replica mode comes from the name of the directory two levels above the page file.
        ReplicaMode replica = ReplicaMode.parser(path.getParent().getParent().getFileName().toString());
        total.incrementAndGet();
        int retry;
        // Up to ten attempts: a definite 200 or 404 breaks out, and only an exception triggers
        // another attempt.
        for(retry = 0; retry < 10; retry ++){
          try{
            if(!pageExist(vdisk, pdiskNew,replica, pageKey)){
              log.warn("page not found on del disk. vdisk:"+ vdisk+" pdisknew:"+pdiskNew+" "+replica.toStringAll()+ " "+ pageKey);
              noexist.incrementAndGet();
              // Pages whose mode has ec_n equal to 1 are counted as missing but not double
              // checked.
              if(replica.ec_n != 1){
                doubleCheckPage(vp,vdisk, pdiskOld, pdiskNew, replica, pageKey, path);
              }
            }
            break;
          }catch(Exception e){   
            log.error(e.getMessage(), e);
            continue;
          }
        }
        // retry reaches 10 only when every attempt threw.
        if(retry ==10){
          unknowsExist.incrementAndGet();
          log.error("Caution:when head catch exception "+vdisk +" " +replica.toStringAll()+ " "+ pageKey);
        }
        // Always CONTINUE, so one unresolved page never stops the rest of the vdisk.
        return FileVisitResult.CONTINUE;
      }
    });
  }
  /**
   * try to check why lost page
   * @param vp
   * @param vdisk
   * @param pdiskOld
   * @param pdiskNew
   * @param replica
   * @param pageKey
   * @param path
   */
  private void doubleCheckPage(final Map<Integer, List<Long>> vp,
      final int vdisk, final long pdiskOld, final long pdiskNew,
      final ReplicaMode replica, final String pageKey, final Path path) {
    // The double check runs asynchronously on its own pool; checkVdisks waits for that pool after
    // its latch.
    referPdiskPool.submit(new Runnable(){
      @Override
      public void run() {
        boolean objectInOstor =  false;
        File page = path.toFile();
        try {
          // Reads the "rk" metadata of the page file and hex-decodes it into the object key. Any
          // failure here abandons the double check without a TYPE line.
          String ostorkey = PDiskIO.getMetaNew(page, "rk");
          OstorProxy.OstorObjectMeta meta = new OstorProxy.OstorObjectMeta(
              HexUtils.toByteArray((ostorkey)));
         objectInOstor = ostorClient.objectMetaGet(meta);
        } catch (Exception e) {
          log.error("TYPEX:check meta failed."+e.getMessage(), e);
          return;
        }
        // Worked example: with ec_m=4 and ec_n=2, six list entries are examined and the one
        // matching pdiskOld is skipped, so at most five disks are asked. Five lost gives TYPE1,
        // zero gives TYPE2, and one to four gives TYPE3.
        int scanPdiskNum = replica.ec_m + replica.ec_n;
        boolean scanAllPagesFailed = false;
        int lostPage = 0;
        outer:for (int i = 0; i < scanPdiskNum; i++) {
          // Requires the vdisk's list to hold at least ec_m + ec_n entries. Each entry is reduced
          // to its old-table disk, as in getV2PdiskNew.
          long referPdisk = Route.getOldPDisk(vp.get(vdisk).get(i));
          // The TYPE1 test lostPage == scanPdiskNum - 1 relies on exactly one entry being skipped
          // here.
          if(referPdisk == pdiskOld){
            continue;
          }
          int retry;
          for(retry = 0; retry < 10; retry ++){
            try{
              if(!pageExist(vdisk, referPdisk,replica, pageKey)){
                log.info("WARN. one lost page slibing disk."+vdisk+" pdisknew:"+pdiskNew+" "+
                    replica.toStringAll()+ " "+pageKey);
                lostPage ++;
              }
              break;
            }catch(Exception e){   
              log.error(e.getMessage(), e);
              continue;
            }
          }
          // If one sibling disk cannot be checked after ten attempts, the whole classification is
          // abandoned.
          if(retry ==10){
            log.error("Caution:when head catch exception "+vdisk +" " +replica.toStringAll()+ " "+ pageKey);
            scanAllPagesFailed = true;
            break outer;
          }     
        }
        String inOrNotInOstor =  objectInOstor?"object in ostor": "object not in ostor";
        if(!scanAllPagesFailed){
          if(lostPage == scanPdiskNum - 1){
            log.error("TYPE1:(all page lost,"+inOrNotInOstor+") vdisk:"+vdisk+" pdisknew:"+
                pdiskNew+" "+replica.toStringAll()+ " "+pageKey);
          }else if(lostPage == 0){
            log.fatal("TYPE2:(one page lost by deldisk, "+inOrNotInOstor+") vdisk"+ vdisk+" pdisknew:"+
                pdiskNew+" "+replica.toStringAll()+ " "+pageKey);
          }else if(lostPage > 0 && lostPage <scanPdiskNum -1){
           log.error("TYPE3:("+lostPage+"pages lost, "+inOrNotInOstor+") vdisk"+ vdisk+" pdisknew:"+
               pdiskNew+" "+replica.toStringAll()+ " "+pageKey);
          }
        }else{
          log.error("failed to double check why page lost");
        }
      }
    });
  }
  
  /**
   * Check the page exist here
   * @param vdisk
   * @param pdiskId
   * @param mode
   * @param pageKey
   * @return true if pdiskId is page container
   */
  public boolean pageExist(int vdisk,long pdiskId, ReplicaMode mode, String pageKey) throws Exception {
    boolean exist = false;
    int respCode = 0;
    String host = null;
    StringBuilder reqUrl = new StringBuilder(30);
    try{
      // A pdisk with no host in the route table throws; the caller treats this like any failed
      // attempt and retries.
      host = (String) routeTable.getPDTable().get(pdiskId);
      if(null == host){
        throw new RuntimeException("Host not exist of pdisk:"+pdiskId);
      }
      reqUrl.append("/?")
        .append(HttpParams.PARAM_PDISK).append("=").append(pdiskId).append("&")
        .append(HttpParams.PARAM_VDISK).append("=").append(vdisk).append("&")
        .append(HttpParams.PARAM_REPLICATE).append("=").append(mode.toString()).append("&")    
        .append(HttpParams.PARAM_PAGEKEY).append("=").append(pageKey);
      // HEAD request: 200 means the page is present, 404 means absent, and any other code throws.
      respCode = new HttpHead(toInetSocketAddress(host),reqUrl.toString()).call();
      if(respCode == 200){
        exist = true;
      }else if(respCode == 404){
        exist = false; 
      }else{
        throw new RuntimeException("Check replication exist faild. code:"+respCode);
      }
      return exist;
    }catch(Exception e){
      // Logs the request context and rethrows, so the caller's retry loop sees the failure.
      log.error("Check Replication exist faild: pageKey=" + pageKey
          + " pdiskId=" + pdiskId + " host= " + host + " vdisk=" + vdisk);
      throw e;
    }
  }
  private InetSocketAddress toInetSocketAddress(String hp) {
    int pos = hp.indexOf(":");
    String host = hp;
    int port = 80;
    if (pos != -1 && pos != hp.length() - 1) {
      host = hp.substring(0, pos);
      port = Integer.parseInt(hp.substring(pos + 1));
    }
    return new InetSocketAddress(host, port);
  }
  
  /**
   *获得磁盘在新表中的映射关系
   * <Vdisk , pdiskNew>
   * @param pdiskOld
   * @param ostorId 集群id
   * @param tablePath 表名
   * @return
   */
  private Map<Integer, Long> getV2PdiskNew(long pdiskOld, String ostorId,String tablePath) {
    Map<Integer, List<Long>> vpMapOld = getOldVpMap(ostorId, tablePath);
    Map<Integer, Long> v2pdiskNew = new ConcurrentHashMap<>();
    // For each vdisk, any position whose old-table disk equals pdiskOld records that entry's new
    // disk. If several positions match, the last one wins.
    for (Entry<Integer, List<Long>> e : vpMapOld.entrySet()) {
      List<Long> pdisks = e.getValue();
      for (int i = 0; i < pdisks.size(); i++) {
        long pdiskId = pdisks.get(i);
        long pdiskOldTable = Route.getOldPDisk(pdiskId);
        long pdiskNew = Route.getNewPDisk(pdiskId);
        if (pdiskOldTable == pdiskOld) {
          v2pdiskNew.put(e.getKey(), pdiskNew);
        }
      }
    }
    return v2pdiskNew;
  }
  
  /**
   * 获得路由表
   * @param ostorId
   * @param tablePath
   * @return
   */
  private  Map<Integer,List<Long>>  getOldVpMap(String ostorId,String tablePath){
    //oldTable
    String routePath = "/ostor/" +ostorId+ "/route/" + tablePath;
    try {
    // The stream is closed in the finally block, and any failure, including a missing file, is
    // rethrown as a RuntimeException.
    InputStream is = IOUtils.loadFromHdfs(fs, routePath);
    try {
      // The second map in the file is taken as vdisk to pdisk lists; the unchecked cast verifies
      // no element types until they are used.
      Map<?, ?>[] maps = IOUtils.toMaps(is);
      @SuppressWarnings("unchecked")
      Map<Integer,List<Long>>  vpMap =(Map<Integer, List<Long>>) maps[1];
      return vpMap;
    } finally {
      is.close();
    }
    } catch (Exception e) {
     throw new RuntimeException(e.getMessage(),e);
    }
  }
  
  @Override
  public String usage() {
    // No usage text is provided.
    return null;
  }

  @Override
  public void exec(String args[]) throws Exception {
    // Options are read by name; mountpoint, oldPdiskId, ostorId and criticalTablePath feed the
    // single checkVdisks run.
    GetOpt opt = new GetOpt("[mountpoint]:[oldPdiskId]:[ostorId]:[criticalTablePath]:", args);
    String mountPoint = opt.getOpt("mountpoint");
    String oldPdiskId = opt.getOpt("oldPdiskId"); 
    String ostorId = opt.getOpt("ostorId");
    String routeTablePath = opt.getOpt("criticalTablePath");
    //check args
    File pdiskRoot  = new File(mountPoint,"data");
    if(!pdiskRoot.exists()){
      throw new IllegalArgumentException();
    }
    // A non-numeric old pdisk id fails here with NumberFormatException before any scanning starts.
    long pdiskOld = Long.parseLong(oldPdiskId);
    checkVdisks(pdiskRoot, pdiskOld, ostorId, routeTablePath);
  }
}
