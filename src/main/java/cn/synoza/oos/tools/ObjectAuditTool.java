/*
 * Audits stored objects. For objects chosen by bucket, key, list file, access log, storage id or a
 * full scan of the ostor table, it compares OOS metadata in HBase with the ostor record, then
 * fetches each page copy from its physical disk and verifies it. exec parses options, opens five
 * timestamped report files and feeds checkObject tasks to a bounded pool. checkObject resolves
 * versions and parts; checkOstorObject checks length, runs checkPages, compares the MD5 etag and,
 * unless checkOnly is set, queues bad objects. Replicated pages are compared by CRC and
 * erasure-coded pages by decoding; a single doubtful page is settled by recomputing the
 * whole-object etag. Counters are atomic, and each report writer is locked on itself.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.ec.ErasureCode;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.OstorException;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.OstorProxy.OstorObjectMeta;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.Route.RouteTable;
import cn.synoza.oos.ostor.auditor.AuditorConfig;
import cn.synoza.oos.ostor.common.DirectBufferPool;
import cn.synoza.oos.ostor.common.DirectBufferPool.Buffer;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.disk3.MetaInfo;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.hbase.OstorMq;
import cn.synoza.oos.ostor.http.HttpGet;
import cn.synoza.oos.ostor.utils.LangUtils;
import cn.synoza.oos.server.storage.Storage;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import common.tuple.Pair;
import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;
import common.util.HexUtils;
import common.util.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Option values and counters are instance fields. Writers, HBase clients, the route table, the
 * buffer pool and the caches are static and shared by every pool task.
 */
public class ObjectAuditTool implements Program {
	private static final Log log;
	static {
		// important! set log name so that we can know it was from master,
		// readonly, ost or other components
		System.setProperty("log4j.log.app", "tools");
		log = LogFactory.getLog(ObjectAuditTool.class);
	}
	
	/**
	 * Stays null until exec builds it. checkBucket, checkFile, checkAccesslog, checkOstorKeyFile
	 * and checkOstorTable submit work to it, while checkObj and checkStorage run on the calling
	 * thread; exec waits for termination before printing totals.
	 */
	BlockingExecutor executor = null;
	/**
	 * The five writers are static, so each write* method synchronizes on its own writer object;
	 * exec opens them in append mode and closes them in its finally block.
	 */
	private static FileWriter infoWriter = null;  //记录每一页的存储位置
	private static FileWriter objectErrWriter = null;  //记录元数据或存储空间不一致错误
	private static FileWriter ostorErrWriter = null;  //记录存储系统的错误
	private static FileWriter pageErrWriter = null;  //记录存页错误
	private static FileWriter otherErrWriter = null;  //记录其他错误
	//所有检测的对象总计数
	private AtomicLong nBucketObject = new AtomicLong(0);
	//Not found bucket
	private AtomicLong nNoBucket = new AtomicLong(0);
	//Not found in md5 table，HBase上面确实没有
	private AtomicLong nNotInMD5 = new AtomicLong(0);
	//multipart upload but not found in initial upload table
	private AtomicLong nNotInInitial = new AtomicLong(0);
	//Ostor id of object or part not in this ostor，属于其他ostor，这个不算错误，因为可能存的是其他ostor的对象
	private AtomicLong nNotInOstorId = new AtomicLong(0);
	//Not found ostor record in ostor table
	private AtomicLong nNotInOstor = new AtomicLong(0);
	//Inconsistent length，出现这种情况，说明两个存储系统不一致，是个严重错误，需要解决
	private AtomicLong nOstorSizeError = new AtomicLong(0);
	//All pages matched, but object etag does not match data，这种情况说明通过页找回数据后校验不通过，肯定存在问题，是个严重错误，需要解决
	private AtomicLong nUnmatchedEtag = new AtomicLong(0);
	//检测页发现问题的页面数，如果都通过了校验，这里统计出来的数量是0
	private AtomicLong nPageError = new AtomicLong(0);
	//其他异常
	private AtomicLong nOtherError = new AtomicLong(0);

	/******check parameters as follows********************/
	private String version ="latestVersion";   //对象版本
	/**
	 * 0 means no pdisk filter. checkOnHost consults this only when no -vdisk list was given.
	 */
	private long checkPdisk = 0;   //是否要检测存储在哪个仓位里上
	/**
	 * Compared with host strings from the route's pdisk table. It is consulted only when neither
	 * -vdisk nor -pdisk is set.
	 */
	private String checkHost = null;   //是否要检测存储在哪个服务器里上
	/**
	 * exec overwrites this default with whether -checkOnly was given, so without the flag recovery
	 * messages are queued.
	 */
	private boolean checkOnly = true;   //是否只检测，不负责恢复
	/**
	 * When set, checkOstorObject stops after the length check and the optional location output, so
	 * no page data is read.
	 */
	private boolean metaOnly = false;   //是否只检测元数据
	/**
	 * exec also overwrites this from the -outInfo flag. When true, outInfo writes one line per
	 * page copy location.
	 */
	private boolean outInfo = true;   //是否记录元数据
	/**
	 * Null means no vdisk filter. It is filled from a comma-separated -vdisk list and takes first
	 * priority in checkOnHost.
	 */
	private HashSet<Integer> vdisk = null;  //是否要检测存储在哪个vdisk里上
	/**********************************************/
	
	private final static String OSTOR_ID = OstorID.getOstorID();
	private static HBaseClient oosHbaseClient = HBaseClient.getInstance();  //连接hbase，获取元数据表、multipart表
	private static cn.synoza.oos.ostor.hbase.HBaseClient ostorClient = new cn.synoza.oos.ostor.hbase.HBaseClient(); // 连接hbase，获取ostorKey->元数据表
	/**
	 * getVPTable maps a vdisk to its ordered pdisk list and getPDTable maps a pdisk to its host;
	 * all threads read the same table.
	 */
	private static Route.RouteTable route = new Route.RouteTable(); //路由表
	static {
		route.loadAndListen(); //从loadAndListen中，可以得到vdisk的信息，然后对应到pdisk，在不加任何参数的情况下，可以检测所有的对象信息
	}
	/**
	 * Target of the audit-failed and incurable messages written in checkOstorObject.
	 */
	private static OstorMq mq = new OstorMq(); //获取消息队列
	/**
	 * Holds the last progress line printed, so printProgress knows how many backspaces erase it.
	 */
	private static String BACKSPACES = "";
	
	private static byte[] familyName = Bytes.toBytes("fy");   //ostor表中定义的列族
	private static byte[] columnName = Bytes.toBytes("v");   //ostor表中定义的列
	/**
	 * Created in exec. getReplicas and the decode helpers take page buffers from it, and every
	 * taken buffer must be freed.
	 */
	private static DirectBufferPool bufferPool;
	/**
	 * Decoders keyed by the replica mode string, filled lazily by getEC.
	 */
	private static ConcurrentHashMap<String, ErasureCode> ecs;
	/**
	 * Cached k-of-n mask lists built by getCombinations; many threads iterate the same cached
	 * list.
	 */
	private static ConcurrentHashMap<Pair<Integer, Integer>, List<boolean[]>> nChooseK;
	/**
	 * Picks which copy readPages reads in replicated modes.
	 */
	private static Random rand;

	/**
	 * Verdicts for a page or an object. value orders them by severity, so checkPages can keep the
	 * worst one seen; NOCHECK means every page was skipped by the disk filters.
	 */
	enum ObjectStat {
		NOCHECK(-1),
		OK(0),
		/**
		 * Data is consistent, but some copies or blocks are missing or wrong; their pdisks were
		 * written to pageErr.
		 */
		NEEDRECOVER (1),
		/**
		 * Copies or blocks disagree, and no consistent set was found without help from the object
		 * etag.
		 */
		DOUBTFUL(2),
		/**
		 * Too few readable copies, an unresolved doubtful page, or an etag mismatch after every
		 * page matched.
		 */
		INCURABLE(3);
		private int value;
		ObjectStat(int value) { this.value = value; }
		int getValue() { return value; }
	}

	/**
	 * Any exception that escapes exec is logged and printed, and the process then exits with -1.
	 */
	public static void main(String[] args) {
		try {
			new ObjectAuditTool().exec(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			System.exit(-1);
		}
		System.exit(0);
	}

	/**
	 * The storage and ostor-key ops take no -version, because getObjectMeta picks the version from
	 * the ostor key when one is given.
	 */
	public String usage() {
		return "bin/oos 100m objectAuditTool2 \n"
				+ "-op checkObj -bucket xx -object xx -outPath xx [-version xx] [-vdisk xx] [-pdisk xx] [-host xx] [-metaOnly] [-checkOnly] [-outInfo] [-threadNum xx]\n"
				+ "-op checkBucket -bucket xx -outPath xx [-version xx] [-vdisk xx] [-pdisk xx] [-host xx] [-metaOnly] [-checkOnly] [-outInfo] [-threadNum xx]\n"
				+ "-op checkStorage -ostorId xx -storageId xx -outPath xx [-vdisk xx] [-pdisk xx] [-host xx] [-metaOnly] [-checkOnly] [-outInfo] [-threadNum xx]\n"
				+ "-op checkOstorTable -ostorId xx -outPath xx [-vdisk xx] [-pdisk xx] [-host xx] [-metaOnly] [-checkOnly] [-outInfo] [-threadNum xx]\n"
				+ "-op checkOstorKeyFile -ostorId xx -inFile xx -outPath xx [-vdisk xx] [-pdisk xx] [-host xx] [-metaOnly] [-checkOnly] [-outInfo] [-threadNum xx]\n"
				+ "-op checkFile -inFile xx -outPath xx [-version xx] [-vdisk xx] [-pdisk xx] [-host xx] [-metaOnly] [-checkOnly] [-outInfo] [-threadNum xx]\n"
				+ "-op checkAccesslog -accesslog xx -outPath xx [-version xx] [-vdisk xx] [-pdisk xx] [-host xx] [-metaOnly] [-checkOnly] [-outInfo] [-threadNum xx]\n";
	}
	
	public void exec(String[] args) {
		GetOpt opt = new GetOpt("[op]:[bucket]:[object]:[ostorId]:[storageId]:[accesslog]:[inFile]:[outPath]:[vdisk]:[pdisk]:[host]:[metaOnly][checkOnly][outInfo][threadNum]:[version]:", args);
		// With no -op the tool prints usage and exits 0 before any pool, writer or buffer is
		// created.
		String op = opt.getOpt("op", "help");

		if(op.equals("help")) {
			System.out.println("help:\n" + usage());
			System.exit(0);
		}
		
		try {
			// The buffer pool and caches are created before any op runs, because every page check
			// draws from them.
			bufferPool = new DirectBufferPool("ObjectAuditTool", AuditorConfig.bufferSize);
			ecs = new ConcurrentHashMap<>();
			nChooseK = new ConcurrentHashMap<>();
			rand = new Random();
			
			//需要检测的版本，latestVersion(大版本为最新版本的对象),allVersion(所有版本的元数据),或者某个版本的元数据
			version = opt.getOpt("version", "latestVersion");
			//检测的仓位
			checkPdisk = opt.hasOpt("pdisk")?Long.parseLong(opt.getOpt("pdisk")):0;
			//检测的服务器
			checkHost = opt.hasOpt("host")?opt.getOpt("host"):null;
			//是否只检测，不负责恢复
			checkOnly = opt.hasOpt("checkOnly");
			//是否只需要检测元数据
			metaOnly = opt.hasOpt("metaOnly");
			//是否记录元数据
			outInfo = opt.hasOpt("outInfo");

			String outPath = opt.getOpt("outPath");
			if(outPath==null || outPath.isEmpty())
				throw new IllegalArgumentException("outPath is invalid.");
			File outFile=new File(outPath);
			if(!outFile.exists())
				outFile.mkdirs();
			if(!outFile.isDirectory())
				throw new IllegalArgumentException("outPath is invalid.");
			
			String vdiskStr = opt.getOpt("vdisk");
			if(vdiskStr!=null){
				vdisk = new HashSet<Integer>();
				String[] vdisks = vdiskStr.split(",");
				for(int i=0;i<vdisks.length;i++){
					vdisk.add(Integer.parseInt(vdisks[i]));
				}
			}
			
			// A non-positive thread count falls back to the default of 100.
			int threadNum = opt.getInt("threadNum", 100);
			if(threadNum<=0) threadNum=100;
			
			// version must be latestVersion, allVersion or a positive number. A non-numeric value
			// makes Long.parseLong throw NumberFormatException, which the outer catch reports.
			if(!version.equals("latestVersion") && !version.equals("allVersion") && Long.parseLong(version)<=0) throw new IllegalArgumentException("versuin is invalid.");
			
			// The pool is built only after every option has been validated, so invalid input never
			// starts threads.
			executor =  new BlockingExecutor(threadNum, threadNum, 10000, 5000L, "ObjectAuditTool");
			
			long time = System.currentTimeMillis();
			// All five report files share one millisecond suffix, so each run normally writes a
			// new set of files.
			infoWriter = new FileWriter(new File(outPath, "info_"+time), true);
			objectErrWriter = new FileWriter(new File(outPath, "objectErr_"+time), true);
			ostorErrWriter = new FileWriter(new File(outPath, "ostorErr_"+time), true);
			pageErrWriter = new FileWriter(new File(outPath, "pageErr_"+time), true);
			otherErrWriter = new FileWriter(new File(outPath, "otherErr_"+time), true);

			// This op checks a single object on the calling thread. Its exception is counted and
			// recorded in the same way as a pool task's.
			if(op.equals("checkObj")){
				System.out.println("only check one object");
				String bucket = opt.getOpt("bucket");
				if(bucket==null || bucket.isEmpty())
					throw new IllegalArgumentException("bucket is invalid.");
				String object = opt.getOpt("object");
				if(object==null || object.isEmpty())
					throw new IllegalArgumentException("object is invalid.");
				try {
					checkObject(bucket, object, null);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					nOtherError.incrementAndGet();
					writeOtherErr("bucket=" + bucket + ", object=" + object + " ::: error="
							+ e.getMessage());
				}
			}else if(op.equals("checkBucket")){
				System.out.println("check all objecs of bucket");
				String bucket = opt.getOpt("bucket");
				if(bucket==null || bucket.isEmpty())
					throw new IllegalArgumentException("bucket is invalid.");
				
				// Returns once every listing page has been queued; the checks themselves finish in
				// the pool.
				checkBucket(bucket);
			}else if(op.equals("checkStorage")){
				System.out.println("only check one storageId");
				String ostorId = opt.getOpt("ostorId");
				if(ostorId==null || ostorId.isEmpty())
					throw new IllegalArgumentException("ostorId is invalid.");
				String storageId = opt.getOpt("storageId");
				if(storageId==null || storageId.isEmpty())
					throw new IllegalArgumentException("storageId is invalid.");
				
				// Runs synchronously. checkFromStorage catches and records its own failures.
				checkFromStorage(ostorId, storageId);
			}else if(op.equals("checkOstorTable")) {
				System.out.println("check ostor table");
				String ostorId =opt.getOpt("ostorId");
				if(ostorId == null || ostorId.isEmpty()) {
					throw new IllegalArgumentException("ostorId is invalid.");
				}
				
				checkOstorTable(ostorId);
			}else if(op.equals("checkOstorKeyFile")) {
				System.out.println("check ostorKey file");
				String ostorId =opt.getOpt("ostorId");
				if(ostorId == null || ostorId.isEmpty()) {
					throw new IllegalArgumentException("ostorId is invalid.");
				}
				
				String inFile = opt.getOpt("inFile");
				if(inFile == null || inFile.isEmpty())
					throw new IllegalArgumentException("inFile is invalid.");
				File inputFile = new File(inFile);
				if(!inputFile.exists() || inputFile.isDirectory()){
					throw new Exception("input file is invalid.");
				}
				
				// Lines are read on this thread, but each object check runs in the pool.
				checkOstorKeyFile(ostorId, inputFile);
			}
			else if(op.equals("checkFile")){
				System.out.println("check from file");
				String inFile = opt.getOpt("inFile");
				if(inFile==null || inFile.isEmpty())
					throw new IllegalArgumentException("inFile is invalid.");
				File inputFile = new File(inFile);
				if(!inputFile.exists() || inputFile.isDirectory()){
					throw new Exception("input file is invalid.");
				}
				
				checkFile(inputFile);
			}else if(op.equals("checkAccesslog")){
				System.out.println("check from accesslog file");
				String accessLog = opt.getOpt("accesslog");
				if(accessLog==null || accessLog.isEmpty())
					throw new IllegalArgumentException("accessLog is invalid.");
				File file = new File(accessLog);
				if(!file.exists()){
					throw new Exception("accessLog is invalid.");
				}
				
				checkAccesslog(file);
			}else{
				throw new IllegalArgumentException("op is invalid.");
			}
			
			//线程池shutdown,alive线程执行完毕后, 所有线程终止
			executor.shutdown();
			// shutdown lets queued tasks finish. With a wait of Long.MAX_VALUE days, the progress
			// log in the loop body runs only if that wait times out.
			while(!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS)){
				//在线程池结束前这里可以打印进度
				log.info("active thread count: " + executor.getActiveCount());
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.out.println(e.getMessage());
		}finally{
			// Each writer is closed in its own try, so a failure closing one does not leave the
			// others open.
			if(infoWriter!=null){
				try {
					infoWriter.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			if(objectErrWriter!=null){
				try {
					objectErrWriter.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			if(ostorErrWriter!=null){
				try {
					ostorErrWriter.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			if(pageErrWriter!=null){
				try {
					pageErrWriter.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			if(otherErrWriter!=null){
				try {
					otherErrWriter.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		// Totals are printed even after a failure in the try block, and the process then exits 0
		// whatever errors were found.
		System.out.println(nBucketObject.get() + " objects checked.");
		System.out.println(nNoBucket.get() + " bucket not found.");
		System.out.println(nNotInMD5.get() + " objects not in md5 table.");
		System.out.println(nNotInInitial.get() + " objects not in initial upload table.");
		System.out.println(nNotInOstorId.get() + " ostorId of object or part not in this ostor.");
		System.out.println(nNotInOstor.get() + " storage not in ostor.");
		System.out.println(nOstorSizeError.get() + " ostor size error.");
		System.out.println(nUnmatchedEtag.get() + " etag unmatched ostor objects.");
		System.out.println(nPageError.get() + " pages error.");
		System.out.println(nOtherError.get() + " other error.");
		System.out.println("done");
		System.exit(0);
	}

	//读取accesslog文件
    private void checkAccesslog(File file) throws IOException {
    	// For a directory, every entry is handled recursively, including nested directories. For a
    	// file, each line must be a JSON object with bucketName and objectName; lines that fail to
    	// parse are logged and skipped.
    	if(file.isDirectory()){
    		File[] fileList = file.listFiles();
    		for(File f : fileList){
    			checkAccesslog(f);
    		}
    	}else{
			// The file is read once beforehand, only to show the total in the progress line.
			int totalRow = getRowCount(file.getPath());
			int curRow = 0;
			String line = null;
			try(BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file)));) {
				while ((line = reader.readLine()) != null) {
					curRow++;
					printProgress("check file("+file.getPath()+"):" + curRow + "/" + totalRow);
					String bucketName = null;
					String objectName = null;
					try{
						JSONObject jo = new JSONObject(line);
						bucketName = jo.getString("bucketName");
						objectName = jo.getString("objectName");
					}catch(JSONException e){
						log.error(e.getMessage()+", "+file.getPath()+", "+line, e);
						continue;
					}
					
					// Copied to final locals so the anonymous Runnable can capture them.
					final String bucketInner = bucketName;
					final String objectInner = objectName;
					
					// Each valid line becomes one pool task. A failure inside checkObject is
					// counted as an other error and written to otherErr with bucket and key.
					executor.execute(new Runnable(){
						@Override
						public void run() {
							try {
								checkObject(bucketInner, objectInner, null);
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								nOtherError.incrementAndGet();
								writeOtherErr("bucket=" + bucketInner + ", object=" + objectInner + " ::: error="
										+ e.getMessage());
							}
						}
					});
				}
			}
			// Ends the progress line once the last line has been queued; tasks may still be
			// running at this point.
			initBackspaceLine();
    	}
    }
	//检测指定bucket下的所有对象
	private void checkBucket(final String bucketName) throws IOException {
		BucketMeta bucketMeta = new BucketMeta(bucketName);
		// A missing bucket is only logged here. It is not counted in nNoBucket, because no object
		// check runs.
		if (!oosHbaseClient.bucketSelect(bucketMeta)) {
			log.error("bucket=" + bucketName + "::: Not found bucket");
			return;
		}
        // Marker-based listing: each page of up to 1000 keys is queued before the next page is
        // fetched from getNextMarker, until a listing is no longer truncated.
        String marker = "";
        while (true) {
            ObjectListing objectListing = oosHbaseClient.objectList(bucketName, "", marker, null, 1000);
            for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                final String objectName = objectSummary.getKey();
                executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							checkObject(bucketName, objectName, null);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							nOtherError.incrementAndGet();
							writeOtherErr("bucket=" + bucketName + ", object=" + objectName + " ::: error="
									+ e.getMessage());
						}
					}
				});
            }
            if (!objectListing.isTruncated()) {
                break;
            }
            marker = objectListing.getNextMarker();
        }
	}
    
    //从文件中读取bucket和object信息，对这些对象进行检测
    private void checkFile(File file) throws Exception {
		// Each line is trimmed and split on tabs. The first two fields are bucket and key and any
		// further fields are ignored; a line with fewer than two fields is logged and skipped. For
		// example, "b1<TAB>photos/a.jpg" queues checkObject(b1, photos/a.jpg).
		int totalRow = getRowCount(file.getPath());
		try(BufferedReader reader = new BufferedReader(
				new FileReader(file));) {
			int curRow = 0;
			String line = null;
			while ((line = reader.readLine()) != null) {
				curRow++;
				printProgress("check file progress:" + curRow + "/" + totalRow);
				String[] split = line.trim().split("\t");
				if (split.length < 2) {
					log.error("Line Format error: " + line);
					continue;
				}
				final String bucketName = split[0];
				final String objectName = split[1];
				
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							checkObject(bucketName, objectName, null);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							nOtherError.incrementAndGet();
							writeOtherErr("bucket=" + bucketName + ", object=" + objectName + " ::: error="
									+ e.getMessage());
						}
					}
				});
			}
		}
		initBackspaceLine();
	}

	//获取一个或者所有版本都对象或者指定版本的元数据信息，bucketName, objectName, version
    private List<ObjectMeta> getObjectMeta(String objectName, String bucketName, String ostorKey) throws IOException {
		// Returns the non-delete versions to check, and an empty list when nothing is found.
		// Without an ostorKey the -version option decides: allVersion loads every version, a
		// number selects that version and latestVersion the newest. With an ostorKey, all versions
		// are loaded and only the first whose storage id maps to that key is returned.
		List<ObjectMeta> resultList = new ArrayList<>();
		List<ObjectMeta> metaLists = new ArrayList<>();
		ObjectMeta metaSelect = new ObjectMeta(objectName, bucketName);
		
		if(ostorKey == null) {
			//依据参数version选择查询所有版本还是最大版本
			if (version.equals("allVersion")) {
				metaLists = oosHbaseClient.objectSelectAllVersion(metaSelect);
			} else {
				if (!version.equals("latestVersion")) {
					// The requested version number is handed to objectSelect through timestamp.
					metaSelect.timestamp = Long.parseLong(version);
				}

				// On success, metaSelect itself is the result added to the list.
				if (oosHbaseClient.objectSelect(metaSelect)) {
					metaLists.add(metaSelect);
				}
			}
		}else {
			// all versions
			//从ostororKey获取到了具体的bucket，object，那么此时版本就依赖于传递进来的ostorKey
			metaLists = oosHbaseClient.objectSelectAllVersion(metaSelect);
		}

		if(metaLists == null || metaLists.isEmpty()) {
			return resultList;
		}
		
		//只有一个版本且没有storageId（分段上传），直接返回
		if(metaLists.size() == 1 && (metaLists.get(0).storageId == null || metaLists.get(0).storageId.isEmpty())) {
			resultList.addAll(metaLists);
			return resultList;
		}
		
		for(ObjectMeta objMeta: metaLists) {
			//忽略删除标记
			if(objMeta.versionType != ObjectMeta.VersionType.DELETE){
				// Storage.getStorageId turns the stored storage id into the hex ostor key, so it
				// can be compared with the key the caller passed.
				if(ostorKey != null && !Storage.getStorageId(objMeta.storageId).equals(ostorKey)) {
					continue;
				}
				resultList.add(objMeta);
				// When matching by ostorKey, the first matching version ends the search.
				if(ostorKey != null) {
					//只需要返回一个
					return resultList;
				}
			} 
		}
		
		return resultList;
	}

    //单个对象的检测可能会有多个元数据返回，因为会指定多个版本来进行检测
	private void checkObject(String bucketName, String objectName, OstorObjectMeta ostorMeta) throws Exception {
		// Checks every version returned by getObjectMeta: a multipart version part by part through
		// the initial-upload and upload tables, and a simple one directly. Failures from
		// checkOstorObject are collected in errMessage so that later versions and parts still run,
		// then rethrown as one exception for the caller to count. A missing bucket, metadata or
		// upload record is written to objectErr and ends the check.
		String objInfo = "bucket=" + bucketName + ", object=" + objectName;
		// Counted once per call, before any lookup, so nBucketObject also includes objects later
		// found to be missing.
		log.info("[" + nBucketObject.incrementAndGet() + "]Checking " + objInfo);

		BucketMeta bucketMeta = new BucketMeta(bucketName); // 用来获取bucket元数据
		if (!oosHbaseClient.bucketSelect(bucketMeta)) {
			writeObjErr(objInfo + " ::: Not found bucket");
			nNoBucket.incrementAndGet();
			return;
		}
		
		// The ostor-side key is hex-encoded so it matches the form returned by
		// Storage.getStorageId.
		List<ObjectMeta> objectMetas = getObjectMeta(objectName, bucketName, ostorMeta == null ? null : HexUtils.toHexString(ostorMeta.ostorKey));
		if(objectMetas.isEmpty()) {
			writeObjErr(objInfo + " ::: Not found in md5 table");
			nNotInMD5.incrementAndGet();
			return;
		}

		String errMessage = ""; //用于汇总多个版本的错误信息到一个一个错误里面
		String objInfoTemp = objInfo;
		for(ObjectMeta objectMeta: objectMetas) { //多个对象存在的情况下，挨个进行检测，如果出现错误，则在后续已经记录了，这里只汇总以下就行
			String versionStr = objectMeta.version==null?"":", version=" + objectMeta.version;
			objInfo = objInfoTemp + versionStr;
			// multipart or not
			if (objectMeta.storageId == null || objectMeta.storageId.isEmpty()) { // multipart upload
				log.info(objInfo + " multipart upload");
				InitialUploadMeta initialUpload = new InitialUploadMeta(bucketName, objectName, null);
				if (!oosHbaseClient.initialSelectByObjectId(initialUpload)) {// 从initialupload meta表中获取对象的上传id
					writeObjErr(objInfo + " ::: multipart upload but not found in initial upload table");
					nNotInInitial.incrementAndGet();
					// Returning here skips any remaining versions, and drops errors already
					// collected in errMessage.
					return;
				}
				UploadMeta upload = new UploadMeta(initialUpload.uploadId, 0);
				List<UploadMeta> uploads = oosHbaseClient.uploadListAllParts(upload, -1, 10000);
				boolean partExist = false;
				for (UploadMeta part : uploads) {
					String storageId = part.storageId;
					// 如果查找的是obectname对应的对象，即传递进来了ostorKey
					if(ostorMeta != null) {
						String curOstorKey = Storage.getStorageId(storageId);
						String ostorKey = HexUtils.toHexString(ostorMeta.ostorKey);
						if(!curOstorKey.equals(ostorKey)) {
							continue;
						}
					}
					//输出信息用到
					long objSize = part.size;
					String etag = part.etag;
					
					String ostorId = null;
					ReplicaMode replica = null;
					int pageSize;
					// initial upload使用objectMeta来封装数据
					if(objectMeta.ostorId == null ||objectMeta.ostorId.length() == 0) {
						ostorId = part.ostorId;
						pageSize = part.pageSize;
						replica = part.replicaMode;
					}else {
						ostorId = objectMeta.ostorId;
						pageSize = objectMeta.ostorPageSize;
						replica = objectMeta.storageClass;
					}

					
					partExist = true;
					String partStr = ", uploadId=" + part.initialUploadId + ", partNum=" + part.partNum;
					String partObjInfo = objInfo + partStr;
					try {
						// A failing part is appended to errMessage with its uploadId and part
						// number, and the loop goes on to the next part.
						checkOstorObject(partObjInfo, ostorId, storageId, objSize, etag, pageSize, replica, ostorMeta);
					} catch (Exception e) {
						errMessage = errMessage + e.getMessage() + partStr + ",";
					}
				}
				// An upload with no matching part is logged and skipped. It is not counted as an
				// error.
				if (!partExist) { // 有可能所有的part都被删除了，此时就只有upload id了，invisiable to the user
					log.info(objInfo + " ::: multipart upload but no part to check.");
					continue;
				}
			} else {// not multipart upload
				log.info(objInfo + " not multipart");
				int pageSize = objectMeta.ostorPageSize;
				ReplicaMode replica = objectMeta.storageClass;
				long objSize = objectMeta.size;
				String etag = objectMeta.etag;
				String storageId = objectMeta.storageId;
				String ostorId = objectMeta.ostorId;
				try {
					checkOstorObject(objInfo, ostorId, storageId, objSize, etag, pageSize, replica, ostorMeta);
				} catch (Exception e) {
					errMessage = errMessage + e.getMessage() + versionStr + ",";
				}
			}
		}
		
		if(!errMessage.isEmpty()){
			// Example message: "x, uploadId=u, partNum=2,". Each collected entry ends with a
			// comma.
			throw new Exception(errMessage);
		}
	}
	
	//检测对象在ostor中的存储，必要时放入消息队列等待恢复
	private void checkOstorObject(String objInfo, String ostorId, String storageId, long objSize, String etag, int pageSize, ReplicaMode replica, OstorObjectMeta ostorMeta) throws Exception {
		// Verifies one stored object or part. The ostor record comes from the ostor table, or from
		// the caller when the check is ostor-driven; an object that belongs to another ostor is
		// only counted. Then come the length check, optional location output, page checks and the
		// etag comparison. The result decides whether nothing is queued, the object goes to the
		// audit-failed queue, or it goes to the incurable queue.
		objInfo = objInfo+", ostorId="+ostorId+", storageId="+storageId;
		
		// A zero size is only logged. getPageNum then gives 0 pages, so checkPages returns NOCHECK
		// and no queue is written.
		if(objSize == 0) {
			log.info(objInfo + " ::: size is 0");
		}
		
		//获取ostor key
		String ostorKey = Storage.getStorageId(storageId);
		//获取指定ostorKey的元数据
		OstorObjectMeta ostorObjMeta = null;
		//如果不是通过ostorKey进行查找，则查找与对象相关联的数据
		if(ostorMeta == null) {
			//根据ostorId进行检测，是不是属于本ostor，如果不属于这里就后续就不进行检测存储了，而是唯一记录一下非本存储的对象
			if (!OSTOR_ID.equals(ostorId)) {
				log.info("Not in this ostorId." + "object/part ostor id is " + ostorId + ", " + objInfo);
				nNotInOstorId.incrementAndGet();
				return;
			}
			ostorObjMeta = new OstorObjectMeta(HexUtils.toByteArray(ostorKey));
			if (!ostorClient.objectMetaGet(ostorObjMeta)) {
				writeOstorErr(objInfo + " ::: not found ostor record in ostor table." + "ostorKey=" + ostorKey);
				nNotInOstor.incrementAndGet();
				return;
			}
		} else {
			//这里是通过从io侧传递进来的ostormeta信息，不进行id的判定
			ostorObjMeta = ostorMeta;
		}
		
		//检测存储空间是否一致
		if (ostorObjMeta.length != objSize) {
			writeOstorErr(objInfo + " ::: Inconsistent length, Ostor Length=" + ostorObjMeta.length + ", OOS Length=" + objSize);
			nOstorSizeError.incrementAndGet();
			return;
		}
		
		// The version embedded in the storage id decides whether pages are addressed by the
		// pageKey24B form or the pageKey64B form.
		String version = Storage.getVersion(storageId);
		boolean use64BKey = Storage.use64BKey(version);
		if(outInfo){
			outInfo(ostorKey, objSize, pageSize, replica, use64BKey, objInfo);
		}
		
		if(metaOnly) return;
		
		ObjectStat objectStat = ObjectStat.OK;
		// The maker hashes at most objSize bytes, so padding at the end of the last page or EC
		// group is kept out of the MD5.
		EtagMaker etagMaker = new EtagMaker(objSize);
		
		//检测页存储的一致性
		objectStat = checkPages(ostorKey, objSize, pageSize, replica, etag, use64BKey, etagMaker, objInfo);
		
		// The etag is compared only when every checked page is OK. A null etag, or an object whose
		// pages were not all signed because of the disk filters, is accepted without comparison.
		if(objectStat == ObjectStat.OK){
			//检测Etag是否一致
			String dataMd5 = etagMaker.digest();
			// Example: if a host filter skips page 2 of 3, bytesToSign stays above zero and the
			// object passes without its etag being compared.
			if(etag == null || etagMaker.bytesToSign > 0 || etag.equals(dataMd5)){
				log.info(objInfo + " ::: object check success and object stat is OK");
				return;
			}
			
			writeOstorErr(objInfo + " ::: All pages matched, but object etag does not match data, "
					+ "etag="+etag+", dataMd5="+dataMd5);
			nUnmatchedEtag.incrementAndGet();
			// Marking the object INCURABLE here sends it to the incurable queue below, unless
			// checkOnly is set.
			objectStat = ObjectStat.INCURABLE;
		}else{
			// NEEDRECOVER, DOUBTFUL and NOCHECK are not written to ostorErr; the page checks have
			// already written page problems to pageErr.
			if(objectStat == ObjectStat.INCURABLE){
				writeOstorErr(objInfo+ " ::: "+objectStat);
			}
		}
		
		if(checkOnly) return;
		
		//对出现问题或者存在问题的对象进行记录或者数据着手恢复
		if(objectStat == ObjectStat.NEEDRECOVER || objectStat == ObjectStat.DOUBTFUL) {
			log.info(objInfo + " ::: add mq_audit_failed message queue");
			String key = OstorMq.KeyType.AUDIT_FAILED.buildAuditFailed(
					ostorKey, replica.toString(), etag, objSize, pageSize, use64BKey);
			mq.checkAndPutWithRetries(mq.mq_audit_failed, 
				Bytes.toBytes(key), null,
				Bytes.toBytes(MessageQueue.Status.UNHANDLED.intValue()),
				3);
		}
		else if(objectStat == ObjectStat.INCURABLE) {
			//将问题对象记录在消息队列中
			log.info(objInfo + " ::: add mq_incurable message queue");
			// Incurable objects are keyed by the ostor key alone, with status INCURABLE and this
			// tool's name as the value.
			mq.putWithRetries(mq.mq_incurable, Bytes.toBytes(ostorKey), 
					Bytes.toBytes(MessageQueue.Status.INCURABLE.intValue()), 
					Bytes.toBytes("ObjectAuditTool"), 3);
		}
	}
	
	//指定某个存储空间进行检测，可以用很多指定磁盘的ostorKey
	private void checkFromStorage(String ostorId, String storageId) throws Exception{
		// Checks the one object that owns a storage id or raw ostor key on this ostor. A value
		// containing "::" is converted with Storage.getStorageId, and any other value is taken as
		// the hex ostor key. The check runs on the calling thread.
		String objInfo = "ostorId=" + ostorId + ", storageId=" + storageId;
		log.info("Check from storageId: " + objInfo);
		if (!OSTOR_ID.equals(ostorId)) {
			log.info("Not in this ostorId.");
			System.out.println("Not in this ostorId.");
			return;
		}
		String ostorKey = null;
		if(storageId.contains("::")) {
			ostorKey = Storage.getStorageId(storageId);
		}else {
			ostorKey = storageId;
		}
		OstorObjectMeta ostorMeta = new OstorObjectMeta(HexUtils.toByteArray(ostorKey));
		// A missing ostor record is only logged here; it is not counted.
		if (!ostorClient.objectMetaGet(ostorMeta)) {
			log.error(objInfo + ", not found ostor record in ostor table.");
			return;
		}

		final String bucketName = ostorMeta.bucketName;
		final String objectName = ostorMeta.objectName;

		try {
			checkObject(bucketName, objectName, ostorMeta);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			nOtherError.incrementAndGet();
			writeOtherErr("bucket=" + bucketName + ", object=" + objectName + ", storageId=" + storageId +  " ::: error="
					+ e.getMessage());
		}
	}
	
	//从文本中读取ostorKey(一行一个的方式)，对文本中的ostorKey对应的对象进行检测
	private void checkOstorKeyFile(String ostorId, File inFile) throws Exception {
		// Each line is used unchanged as an ostor key string. The record is read on this thread:
		// missing keys are counted in nNotInOstor, and found records are passed into checkObject
		// by a pool task.
		log.info("Check ostorKey file.ostorId: " + ostorId);
		if (!OSTOR_ID.equals(ostorId)) {
			log.info("Not in this ostorId.");
			System.out.println("Not in this ostorId.");
			return;
		}
		
		int totalRow = getRowCount(inFile.getPath());
		try(BufferedReader reader = new BufferedReader(
				new FileReader(inFile));) {
			int curRow = 0;
			String line = null;
			while ((line = reader.readLine()) != null) {
				curRow++;
				printProgress("check file progress:" + curRow + "/" + totalRow);
				String ostorKey = line;
				// This uses the string constructor, whereas checkFromStorage first converts the
				// hex key to bytes.
				final OstorObjectMeta ostorMeta = new OstorObjectMeta(ostorKey);
				if (!ostorClient.objectMetaGet(ostorMeta)) {
					log.info("not found ostor record in ostor table." + "ostorKey=" + ostorKey);
					nNotInOstor.incrementAndGet();
					continue;
				}
				log.info("check ostorKey " + ostorKey);
				final String bucketName = ostorMeta.bucketName;
				final String objectName = ostorMeta.objectName;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							checkObject(bucketName, objectName, ostorMeta);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							nOtherError.incrementAndGet();
							writeOtherErr("bucket=" + bucketName + ", object=" + objectName + ", ostorKey="
									+ ostorKey + " ::: error=" + e.getMessage());
						}
					}
				});
			}
		}
		initBackspaceLine();
	}
	
	//对ostortable中指定的所有存储空间进行检测
	private void checkOstorTable(final String ostorId) throws Exception {
		// Scans the whole ostor table for this ostor id over its own HBase connection, 1000 rows
		// per batch. Each row queues one checkObject call that carries the record decoded from
		// that row, so no second lookup is needed.
		log.info("Check ostor table.ostorId: " + ostorId);
		if (!OSTOR_ID.equals(ostorId)) {
			log.info("Not in this ostorId.");
			System.out.println("Not in this ostorId.");
			return;
		}
		
		Configuration conf = OstorHHZConfig.getConfig();
		HConnection connection = HConnectionManager.createConnection(conf);
		HTableInterface table = connection.getTable(HBaseOstorObject.getTableName(ostorId));
		ResultScanner scanner = null;
		try {
			int limit = 1000;
			Scan scan = new Scan();
			scan.setCaching(limit);
			scanner = table.getScanner(scan);
			for (;;) {
				Result[] results = scanner.next(limit);

				if (results == null || results.length == 0) {
					break;
				}
				int curIndex = 0;
				for (Result rs : results) {
					// The row key, read as a string, is the ostor key.
					final String ostorKey = Bytes.toString(rs.getRow());
					if (curIndex == 0) {
						// The first key of each batch is logged, which shows how far the scan has
						// got.
						log.info("marker ostorKey=" + ostorKey);
						curIndex++;
					}
					final OstorObjectMeta ostorMeta = new OstorObjectMeta(ostorKey);
					// Decodes the row's value cells into ostorMeta before the task captures it.
					ostorGet(rs, ostorMeta);
					final String bucketName = ostorMeta.bucketName;
					final String objectName = ostorMeta.objectName;
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								checkObject(bucketName, objectName, ostorMeta);
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								nOtherError.incrementAndGet();
								writeOtherErr("bucket=" + bucketName + ", object=" + objectName + ", ostorKey="
										+ ostorKey + " ::: error=" + e.getMessage());
							}
						}
					});
				}
			}
		} finally {
			// Closed in order: scanner, then table, then connection. The nested finally closes the
			// connection even if table.close throws.
			if (scanner != null) {
				scanner.close();
			}
			try {
				table.close();
			} finally {
				connection.close();
			}
		}
	}
	
	//输出每个页的存储位置信息
	private void outInfo(String ostorKey, long objSize, int pageSize, ReplicaMode rm,
			boolean use64BKey, String objInfo) {
		// Writes one info line per page per stored copy. For each page it derives both key forms,
		// takes the vdisk from the 64-byte form, and lists the first ec_n+ec_m pdisks of that
		// vdisk with their hosts. Example: 3 pages with ec_n 4 and ec_m 2 give 18 lines.
		Map<Long, String> pdMap = route.getPDTable();
		int pageNum = getPageNum(rm, pageSize, objSize);
		for (int iPage = 0; iPage < pageNum; iPage++) {
			byte[] pageKey24B = Route.getPageKey(ostorKey, iPage);
			byte[] pageKey64B = Route.shaDigest(pageKey24B, 0, pageKey24B.length);
			// The vdisk comes from the 64-byte digest even when pages are addressed by the 24-byte
			// key, matching Page.
			int vdisk = Route.getVDisk(pageKey64B);
			byte[] pageKey = use64BKey ? pageKey64B : pageKey24B;
			String pageKeyStr = HexUtils.toHexString(pageKey);

			List<Long> pdisks = route.getVPTable().get(vdisk);
			// A position in the pdisk list is the copy or block number; in EC modes, positions
			// below ec_n hold data and the rest hold coding.
			for (int iReplica = 0; iReplica < rm.ec_n + rm.ec_m; iReplica++) {
				long pdisk = pdisks.get(iReplica);

				String host = pdMap.get(pdisk);
				String pageInfo = objInfo
						+ ", pagekey=" + pageKeyStr
						+ ", EC Mode=" + rm
						+ ", replicaNum=" + iReplica 
						+ ", vdisk=" + vdisk 
						+ ", pdisk=" + pdisk 
						+ ", host=" + host;
				writeInfo(pageInfo);
			}
		}
	}
	
	/**
	 * Checks each page that passes the disk filters, keeps the worst verdict, counts every non-OK
	 * page in nPageError and collects DOUBTFUL pages. If any page is doubtful, checkDoubtfulN or
	 * checkDoubtfulEC tries to confirm it against the etag, and a failure makes the object
	 * INCURABLE. When the filters skip every page, the result is NOCHECK, overriding everything
	 * else.
	 */
	private ObjectStat checkPages(String ostorKey, long objSize, int pageSize, ReplicaMode rm, String etag,
			boolean use64BKey, EtagMaker etagMaker, String objInfo) throws Exception {
		// check every page
		ObjectStat objectStat = ObjectStat.OK;
		List<Page> doubtList = new LinkedList<>();
		int pageNum = getPageNum(rm, pageSize, objSize);
		boolean checkPage = false;
		
		for (int iPage = 0; iPage < pageNum; iPage++) {
			// Pages are visited in order from 0, so etagMaker receives the data in object order as
			// long as no page is skipped.
			Page page = new Page(ostorKey, use64BKey, iPage, objSize, pageSize, rm);
			if(!checkOnHost(page, route)){
				log.info("not in designated vdisk or pdisk or host, "+objInfo);
				continue;
			}
			
			checkPage = true;
			
			ObjectStat objectStatCur = ObjectStat.OK;
			// ec_m 0 means ec_n plain copies. Otherwise each page is a group of ec_n data blocks
			// and ec_m coding blocks.
			if (rm.ec_m == 0) { // no error recovery codes
				objectStatCur = checkNReplicas(page, route, etagMaker, objInfo);
			} else {// erasure coding
				objectStatCur = checkEC(page, route, etagMaker, objInfo);
			}
			
			if(objectStatCur != ObjectStat.OK){
				nPageError.incrementAndGet();
			}
			if (objectStatCur == ObjectStat.DOUBTFUL) {
				doubtList.add(page);
				log.info("Doubtful page found: pageKey=" + page.pageKey);
			}
			// Example: page verdicts OK(0), NEEDRECOVER(1) and DOUBTFUL(2) give DOUBTFUL for the
			// object.
			if (objectStatCur.getValue() > objectStat.getValue()) {
				objectStat = objectStatCur;
			}
		}
		
		if(!doubtList.isEmpty()){
			boolean checkDoubtfulResult = false;
		
			if (rm.ec_m == 0) {// no error recovery codes
				checkDoubtfulResult = checkDoubtfulN(ostorKey, rm, etag, objSize, pageSize, doubtList, route,
						use64BKey, objInfo);
			} else {// erasure coding
				checkDoubtfulResult = checkDoubtfulEC(ostorKey, rm, etag, objSize, pageSize, doubtList, route,
						use64BKey, objInfo);
			}

			// Only a failed confirmation raises the verdict. On success the worst page verdict, at
			// least DOUBTFUL, remains, so the object still goes to the audit-failed queue.
			if (checkDoubtfulResult == false) {
				objectStat = ObjectStat.INCURABLE;
			}
		}
		
		// When no page was checked, NOCHECK replaces any earlier verdict.
		if(!checkPage){
			log.info("no page check. "+objInfo);
			objectStat = ObjectStat.NOCHECK;
		}
		return objectStat;
	}
	
	//根据纠删码信息检测存储的页是否有问题
	private ObjectStat checkEC(Page page, RouteTable route, EtagMaker etagMaker, String objInfo) throws Exception {
		// Reads all ec_n+ec_m blocks of a page group, computes each block's CRC and signs the data
		// blocks into the etag. It then tries each way of choosing ec_n present blocks, and
		// bidirectionalCheck decodes the rest and compares CRCs. The first passing choice decides
		// the result: NEEDRECOVER, with the pdisks written to pageErr, if any block is missing or
		// mismatched, otherwise OK. No passing choice gives DOUBTFUL, and fewer than ec_n readable
		// blocks gives INCURABLE.
		List<Buffer> toRelease = new LinkedList<>();
		try {
			ReplicaMode rm = page.rm;
			// The list is cut to the first ec_n+ec_m pdisks; position i in it is block i.
			List<Long> pdisks = route.getVPTable().get(page.vdisk).subList(0, rm.ec_n + rm.ec_m);

			//获取所谓指定ostorKey和vdisk的数据，那么根据多余的编码块来进行检测
			Map<Long, ByteBuffer> replicas = getReplicas(page, pdisks, toRelease, route, objInfo);

			if (replicas.size() < rm.ec_n) { // not enough replicas left
				return ObjectStat.INCURABLE;
			}

			ByteBuffer[] readData = new ByteBuffer[rm.ec_n + rm.ec_m];
			long crcs[] = new long[rm.ec_n + rm.ec_m];
			for (int i = 0; i < rm.ec_n + rm.ec_m; i++) {
				long pdisk = pdisks.get(i);
				ByteBuffer byteBuffer = replicas.get(pdisk);
				if (byteBuffer != null) {
					readData[i] = byteBuffer;
					crcs[i] = getCRC(byteBuffer);
					// Data blocks are signed in position order. A missing data block is not
					// signed, so bytesToSign can stay above zero, and the etag comparison is then
					// skipped later.
					if (i < rm.ec_n) { //用数据块计算etag
						etagMaker.sign(byteBuffer);
					}
				}
			}

			ByteBuffer[] data = new ByteBuffer[rm.ec_n];
			ByteBuffer[] coding = new ByteBuffer[rm.ec_m];
			Set<Integer> unmatched = new HashSet<>();

			// erasure coding
			List<boolean[]> combinations = getCombinations(replicas.size(), rm.ec_n);
			boolean combinationFound = false;

			for (boolean[] combination : combinations) {
				List<Buffer> toRelease2 = new LinkedList<>();
				try {
					// bidirectionalCheck fills data and coding from the mask and decodes them; a
					// false result drops this mask.
					if (!bidirectionalCheck(
							data, coding, readData, crcs, combination,
							rm, page.pageSize,
							toRelease2, unmatched)) {
						continue;
					}

					List<Long> errPdisks = new ArrayList<>();
					for (int i = 0; i < rm.ec_n + rm.ec_m; i++) {
						long pdisk = pdisks.get(i);
						// A block counts as bad if it was absent or its stored CRC differs from
						// the decoded one.
						if (unmatched.contains(i) || (readData[i] == null)) {
							errPdisks.add(pdisk);
						}
					}

					if (!errPdisks.isEmpty()) {
						String disks = "";
						for (int i = 0; i < errPdisks.size(); i++) {
							disks = disks + errPdisks.get(i);
							if (i != errPdisks.size() - 1) {
								disks += ",";
							}
						}
						
						String err = objInfo + ", pageKey=" + page.pageKey + ", pdisks=" + disks;
						writePageErr(err);
						return ObjectStat.NEEDRECOVER;
					} else {
						combinationFound = true;
						break;
					}
				} finally {
					// Temporary decode buffers are freed after each mask, whether it passed or
					// not.
					for (Buffer buffer : toRelease2) {
						buffer.free();
					}
				}
			}

			if (!combinationFound) { // not found possible combination
				// DOUBTFUL pages are collected by checkPages for a second pass that uses the etag.
				return ObjectStat.DOUBTFUL;
			} else {
				return ObjectStat.OK;
			}
		} finally {
			for (Buffer buffer : toRelease) {
				buffer.free();
			}
		}
	}

	//根据纠删码信息检测存储的页是否有问题
	boolean checkDoubtfulEC(String ostorKey, ReplicaMode rm, String etag, long objSize, int pageSize,
			List<Page> doubtList, RouteTable routeTable, boolean use64BKey, String objInfo) throws Exception {
		// Settles a single doubtful EC group with the object etag. For each mask of ec_n present
		// blocks it re-reads all other pages, decodes the doubtful group from the chosen blocks
		// and hashes the whole object. A mask that reproduces the etag is taken as correct: blocks
		// whose stored CRC differs from the decoded one, plus absent blocks, go to pageErr and
		// true is returned. More than one doubtful page, too few blocks or no matching mask return
		// false.
		if (doubtList.size() == 1) {
			List<Buffer> toRelease = new LinkedList<>();
			try {
				Page doubtPage = doubtList.get(0);
				List<Long> pdisks = routeTable.getVPTable().get(doubtPage.vdisk).subList(0, rm.ec_n + rm.ec_m);

				Map<Long, ByteBuffer> replicas = getReplicas(doubtPage, pdisks, toRelease, routeTable, objInfo);

				long[] crcs = new long[rm.ec_n + rm.ec_m];
				for (int i = 0; i < rm.ec_n + rm.ec_m; i++) {
					long pdisk = pdisks.get(i);
					if (replicas.containsKey(pdisk)) {
						long crc = getCRC(replicas.get(pdisk));
						crcs[i] = crc;
					}
				}

				// Entries of crcs for absent positions stay 0, but only present positions are ever
				// compared.
				if (replicas.size() < rm.ec_n) { // not enough replicas left
					return false;
				}

				// temporary buffers
				List<ByteBuffer> tmpByteBuffers = new LinkedList<>(); // link of temporary byte buffers
				// ec_m scratch buffers are enough, because exactly ec_m positions are erased:
				// absent blocks plus present but unchosen ones equal ec_n+ec_m minus ec_n. Only
				// the first pageSize bytes of each buffer are used.
				for (int i = 0; i < rm.ec_m; i++) {
					int bufferSize = LangUtils.getFormatedValue(128 * 1024, pageSize);
					Buffer buffer = bufferPool.allocBuffer(bufferSize);
					buffer.getByteBuffer().limit(pageSize);
					toRelease.add(buffer);
					tmpByteBuffers.add(buffer.getByteBuffer());
				}

				long nPages = getPageNum(rm, pageSize, objSize);

				// erasure coding
				List<boolean[]> combinations = getCombinations(replicas.size(), rm.ec_n);
				for (boolean[] combination : combinations) {
					EtagMaker etagMaker = new EtagMaker(objSize);

					// read and sign front pages
					readPages(ostorKey, rm, objSize, pageSize, 0, doubtPage.pageNum, etagMaker, routeTable, use64BKey, objInfo);

					// recover and sign doubt page
					ByteBuffer[] data = new ByteBuffer[rm.ec_n];
					ByteBuffer[] coding = new ByteBuffer[rm.ec_m];
					// A fresh iterator per mask hands out the same ec_m scratch buffers in turn.
					Iterator<ByteBuffer> tmpIter = tmpByteBuffers.iterator(); // iterator to used byte buffers
					Set<Integer> checkPos = new HashSet<>(replicas.size() - rm.ec_n); // positions whose crc are in crcs
					// The erased positions fill the first ec_m slots, and the last slot is set to
					// -1.
					int[] erasures = new int[rm.ec_m + 1];
					int iComb = 0;
					int iErasure = 0;
					for (int iPos = 0; iPos < rm.ec_n + rm.ec_m; iPos++) {
						long pdisk = pdisks.get(iPos);
						if (!replicas.containsKey(pdisk)) { // replicas does not include this replica
							allocTmpBuffer(data, coding, iPos, tmpIter, pageSize);
							erasures[iErasure++] = iPos;
						} else { // this replica exists
							if (combination[iComb++]) { // include this replica in all combination
								if (iPos < rm.ec_n) {
									// duplicate shares the content but has its own position, so
									// rewinding it leaves the stored copy's buffer untouched.
									data[iPos] = replicas.get(pdisk).duplicate();
									data[iPos].position(0);
								} else {
									coding[iPos - rm.ec_n] = replicas.get(pdisk).duplicate();
									coding[iPos - rm.ec_n].position(0);
								}
							} else { // to be checked
								allocTmpBuffer(data, coding, iPos, tmpIter, pageSize);
								erasures[iErasure++] = iPos;
								checkPos.add(iPos);
							}
						}
					}

					erasures[erasures.length - 1] = -1;
					ErasureCode ec = getEC(rm);
					// decode fills the erased data and coding buffers from the remaining ones.
					ec.decode(data, coding, erasures);

					// All ec_n data buffers, chosen or rebuilt, are signed in position order; the
					// etag maker stops at objSize, so padding is ignored.
					for (ByteBuffer byteBuffer : data) {
						etagMaker.sign(byteBuffer);
					}

					// read and sign left pages
					readPages(ostorKey, rm, objSize, pageSize, doubtPage.pageNum + 1, nPages, etagMaker, routeTable, use64BKey, objInfo);

					if (etagMaker.digest().equals(etag)) {
						List<Long> errPdisks = new ArrayList<>();
						Set<Integer> unmatched = new HashSet<>();
						
						// Only present but unchosen blocks are CRC-checked against their rebuilt
						// versions.
						matchCRC(data, coding, crcs, checkPos, unmatched);
						for (int i = 0; i < rm.ec_n + rm.ec_m; i++) {
							long pdisk = pdisks.get(i);
							if (unmatched.contains(i) || (!replicas.containsKey(pdisk))) {
								errPdisks.add(pdisk);
							}
						}

						String disks = "";
						for (int i = 0; i < errPdisks.size(); i++) {
							disks = disks + errPdisks.get(i);
							if (i != errPdisks.size() - 1) {
								disks += ",";
							}
						}
						
						String err = objInfo + ", pageKey=" + doubtPage.pageKey + ", pdisks=" + disks;
						// This line is written even when no pdisk is listed.
						writePageErr(err);
						
						return true;
					}
				}

				return false;
			} finally {
				for (Buffer buffer : toRelease) {
					buffer.free();
				}
			}
		} else { // more than 1 doubtful page
			return false;
		}
	}

	//根据副本信息检测存储的页是否有问题
	private ObjectStat checkNReplicas(Page page, Route.RouteTable route, EtagMaker etagMaker, String objInfo) throws Exception {
		// Reads the ec_n plain copies of a page from the first ec_n pdisks of its vdisk. The first
		// readable copy sets the reference CRC and is signed into the etag; any later copy with a
		// different CRC makes the page DOUBTFUL at once. If all readable copies agree the result
		// is OK, or NEEDRECOVER with the unreadable pdisks written to pageErr; no readable copy
		// gives INCURABLE.
		List<Buffer> toRelease = new LinkedList<>();
		try {
			List<Long> pdisks = route.getVPTable().get(page.vdisk).subList(0, page.rm.ec_n);
			Map<Long, ByteBuffer> replicas = getReplicas(page, pdisks, toRelease, route, objInfo);

			if (replicas.isEmpty()) {
				return ObjectStat.INCURABLE;
			}

			ByteBuffer data = null;
			long crc = 0;
			List<Long> errPdisks = new LinkedList<>();

			// check crc
			for (long pdisk : pdisks) {
				if (replicas.containsKey(pdisk)) {
					ByteBuffer replicaData = replicas.get(pdisk);
					if (data == null) {
						data = replicaData;
						crc = getCRC(data);
						etagMaker.sign(replicaData);
					} else {
						long crc2 = getCRC(replicaData);
						if (crc2 != crc) {
							// Returning early leaves later pdisks unchecked; checkDoubtfulN reads
							// all of them again.
							return ObjectStat.DOUBTFUL;
						}
					}
				} else {
					errPdisks.add(pdisk);
				}
			}

			if (errPdisks.isEmpty()) {
				return ObjectStat.OK;
			} else {
				String disks = "";
				for (int i = 0; i < errPdisks.size(); i++) {
					disks = disks + errPdisks.get(i);
					if (i != errPdisks.size() - 1) {
						disks += ",";
					}
				}
				
				String err = objInfo + ", pageKey=" + page.pageKey + ", pdisks=" + disks;
				writePageErr(err);
				
				return ObjectStat.NEEDRECOVER;
			}
		} finally {
			for (Buffer buffer : toRelease) {
				buffer.free();
			}
		}
	}

	//根据副本信息检测存储的页是否有问题
	boolean checkDoubtfulN(String ostorKey, ReplicaMode rm, String etag, long objSize, int pageSize,
			List<Page> doubtList, RouteTable route, boolean use64BKey, String objInfo) throws Exception {
		// Settles one doubtful replicated page. Each readable copy in turn is placed between
		// freshly read earlier and later pages, and the object MD5 is compared with the etag. The
		// first matching copy is taken as correct: copies with another CRC and unreadable pdisks
		// go to pageErr and true is returned. No match, no readable copy or more than one doubtful
		// page give false.
		if (doubtList.size() == 1) {
			List<Buffer> toRelease = new LinkedList<>();
			try {
				Page doubtPage = doubtList.get(0);
				long nPages = getPageNum(rm, pageSize, objSize);
				List<Long> pdisks = route.getVPTable().get(doubtPage.vdisk).subList(0, rm.ec_n);
				Map<Long, ByteBuffer> replicas = getReplicas(doubtPage, pdisks, toRelease, route, objInfo);
				Map<Long, Long> crcs = new HashMap<>(); // crc of replicas

				// get all the crcs
				for (Map.Entry<Long, ByteBuffer> replica : replicas.entrySet()) {
					long pdisk = replica.getKey();
					ByteBuffer byteBuffer = replica.getValue();
					long crc = getCRC(byteBuffer);
					crcs.put(pdisk, crc);
				}

				if (replicas.isEmpty()) { // no replicas left
					return false;
				}

				// HashMap key order decides which copy is tried first, and the first match wins.
				for (long pdisk : replicas.keySet()) {
					EtagMaker etagMaker = new EtagMaker(objSize);

					// read and sign front pages
					readPages(ostorKey, rm, objSize, pageSize, 0, doubtPage.pageNum, etagMaker, route, use64BKey, objInfo);

					// sign doubt page
					ByteBuffer byteBuffer = replicas.get(pdisk);
					etagMaker.sign(byteBuffer);

					// read and sign left pages
					readPages(ostorKey, rm, objSize, pageSize, doubtPage.pageNum + 1, nPages, etagMaker, route, use64BKey, objInfo);

					if (etagMaker.digest().equals(etag)) {
						List<Long> errPdisks = new ArrayList<>();
						// The CRC of the copy that reproduced the etag becomes the reference for
						// judging the other copies.
						long crc = crcs.get(pdisk);
						for (long pdisk2 : pdisks) {
							if (pdisk2 == pdisk) {
								continue;
							}

							if (crcs.containsKey(pdisk2)) {
								long crc2 = crcs.get(pdisk2);
								if (crc != crc2) {
									errPdisks.add(pdisk2);
								}
							} else {
								errPdisks.add(pdisk2);
							}
						}

						String disks = "";
						for (int i = 0; i < errPdisks.size(); i++) {
							disks = disks + errPdisks.get(i);
							if (i != errPdisks.size() - 1) {
								disks += ",";
							}
						}
						
						String err = objInfo + ", pageKey=" + doubtPage.pageKey + ", pdisks=" + disks;
						writePageErr(err);
						
						return true;
					}
				}

				return false;
			} finally {
				for (Buffer buffer : toRelease) {
					buffer.free();
				}
			}
		} else { // more than 1 doubtful page
			return false; // can not be recovered
		}
	}
	
	//读取页数据的内存区域
	void readPages(String ostorKey, ReplicaMode rm, long objSize, int pageSize, long start, long stop, EtagMaker etagMaker,
			RouteTable route, boolean use64BKey, String objInfo) throws Exception {
		// Reads pages start to stop-1 and signs them in order. In replicated modes it reads one
		// copy picked at random from the first ec_n pdisks; in EC modes it reads the ec_n data
		// blocks. Any unreadable block throws OstorException, and each page's buffers are freed
		// after signing, before the next page is read.
		for (long iPage = start; iPage < stop; iPage++) {
			Page page = new Page(ostorKey, use64BKey, iPage, objSize, pageSize, rm);
			List<Long> pdisks = route.getVPTable().get(page.vdisk);
			List<Long> pdisksToGet;
			if (rm.ec_m == 0) { // no error recovery codes
				pdisksToGet = new LinkedList<>();
				// nextInt(ec_n) picks an index from 0 to ec_n-1; java.util.Random may be shared by
				// threads.
				pdisksToGet.add(pdisks.get(rand.nextInt(rm.ec_n))); // get one replicas randomly
			} else {
				pdisksToGet = pdisks.subList(0, rm.ec_n); // need to read front ec_n pages
			}

			List<Buffer> toRelease = new LinkedList<>();
			try {
				Map<Long, ByteBuffer> replicas = getReplicas(page, pdisksToGet, toRelease, route, objInfo);
				if (pdisksToGet.size() != replicas.size()) { // failed to get all replicas
					throw new OstorException("Failed to get all replicas");
				}

				for (long pdisk : pdisksToGet) {
					ByteBuffer byteBuffer = replicas.get(pdisk);
					etagMaker.sign(byteBuffer);
				}
			} finally {
				for (Buffer buffer : toRelease) {
					buffer.free();
				}
			}
		}
	}

	//写对象的信息文件
	private void writeInfo(String info){
		// Each line gets a local timestamp prefix and is flushed at once, so the file stays
		// current during a long run; a failed write is logged and that line is lost.
		synchronized (infoWriter) {
			try {
				String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				infoWriter.write("[" + dateTime + "] " + info + System.lineSeparator());
				infoWriter.flush();
			} catch (Exception e) {
				log.error(info+";"+e.getMessage(), e);
			}
		}
	}
	
	//将出现错误的对象记录在文件里
	private void writeObjErr(String error){
		// Receives missing-bucket, missing-metadata and missing-upload records.
		synchronized (objectErrWriter) {
			try {
				String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				objectErrWriter.write("[" + dateTime + "] " + error + System.lineSeparator());
				objectErrWriter.flush();
			} catch (Exception e) {
				log.error(error+";"+e.getMessage(), e);
			}
		}
	}
	
	//将出现错误的对象记录在文件里
	private void writeOstorErr(String error){
		// Receives missing ostor records, length mismatches, etag mismatches and INCURABLE
		// verdicts.
		synchronized (ostorErrWriter) {
			try {
				String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				ostorErrWriter.write("[" + dateTime + "] " + error + System.lineSeparator());
				ostorErrWriter.flush();
			} catch (Exception e) {
				log.error(error+";"+e.getMessage(), e);
			}
		}
	}
	
	//将出现错误的对象记录在文件里
	private void writeOtherErr(String error){
		// Receives exceptions raised by object checks, together with their bucket and key.
		synchronized (otherErrWriter) {
			try {
				String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				otherErrWriter.write("[" + dateTime + "] " + error + System.lineSeparator());
				otherErrWriter.flush();
			} catch (Exception e) {
				log.error(error+";"+e.getMessage(), e);
			}
		}
	}
	
	//将出现错误的对象的页位置记录在文件里
	private void writePageErr(String error){
		// Receives one line per bad page, listing its bad pdisks.
		synchronized (pageErrWriter) {
			try {
				String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				pageErrWriter.write("[" + dateTime + "] " + error + System.lineSeparator());
				pageErrWriter.flush();
			} catch (Exception e) {
				log.error(error+";"+e.getMessage(), e);
			}
		}
	}
	
	//获取预计检测的页数
	private static int getPageNum(ReplicaMode replica, int pageSize, long objectSize) {
		// Replicated modes give ceil(size / pageSize); EC modes give ceil(size / (pageSize *
		// ec_n)), one page per group of ec_n blocks. Example: 10 MiB with 1 MiB pages is 10
		// replicated pages but 3 groups with ec_n 4. A zero pageSize throws ArithmeticException.
		int pageNum;
		if (replica.ec_m == 0) { // no error recovery codes
			pageNum = (int) (objectSize / pageSize);
			pageNum = objectSize % pageSize == 0 ? pageNum : pageNum + 1;
		} else { // erasure coding
			int groupSize = pageSize * replica.ec_n;
			pageNum = (int) (objectSize / groupSize);
			pageNum = objectSize % groupSize == 0 ? pageNum : pageNum + 1;
		}
		return pageNum;
	}

	//获取crc32检测错误
	private static long getCRC(ByteBuffer buffer) {
		CRC32 crc32 = new CRC32();
		// Rewinds the position to 0, so the CRC covers bytes 0 up to the limit; the caller's
		// buffer is left at position 0.
		buffer.position(0);
		byte[] tmp = new byte[buffer.remaining()];
		buffer.duplicate().get(tmp);
		crc32.update(tmp);
		return crc32.getValue();
	}
	
	//在指定主机，vdisk，pdisk的条件下进行检测
	private boolean checkOnHost(Page page, Route.RouteTable route){
		// Applies one filter, by priority: the -vdisk list, else -pdisk among the vdisk's pdisks,
		// else -host among their hosts, else every page. The full pdisk list of the vdisk is
		// searched, not only its first ec_n+ec_m entries.
		boolean check = false;
		List<Long> pdisks = route.getVPTable().get(page.vdisk);
		Map<Long, String> pdMap = route.getPDTable();
		if(vdisk!=null){ //优先判断是否在指定vdisk上
			if(vdisk.contains(page.vdisk)){
				check = true;
			}
		}else{
			if(checkPdisk!=0){ //再判断是否指定pdisk上
				if(pdisks.contains(checkPdisk)){
					check = true;
				}
			}else{
				if(checkHost!=null){ //再判断是否指定在host上
					for(Long iPdisk: pdisks){
						if(checkHost.equals(pdMap.get(iPdisk))){
							check = true;
							break;
						}
					}
				}else{ //以上都没指定，则全部检测
					check = true;
				}
			}
		}
		
		return check;
	}
	
	//从各pdisk获取页的副本数据
	private Map<Long, ByteBuffer> getReplicas(Page page, List<Long> pdisks, List<Buffer> toRelease, Route.RouteTable route, String objInfo)
			throws Exception {
		// Fetches one page copy per pdisk over HTTP, reads the announced number of data bytes into
		// a pooled buffer, then parses the JSON meta that follows. A copy is kept only if the meta
		// names the same ostor key and page number and the byte count equals the page's fileSize.
		// Otherwise, or on any exception, it is logged and left out. Kept buffers are flipped and
		// added to toRelease for the caller to free.
		Map<Long, String> pdMap = route.getPDTable();
		Map<Long, ByteBuffer> replicas = new HashMap<>(); // map pdisk to replica
		for (long pdisk : pdisks) {
			StringBuilder params = new StringBuilder(100);
			// PARAM_WITH_META is appended without a value; the code below expects the meta JSON
			// after the data bytes.
			params.append("/?").append(HttpParams.PARAM_VDISK).append("=").append(page.vdisk)
					.append("&").append(HttpParams.PARAM_PAGEKEY).append("=").append(page.pageKey)
					.append("&").append(HttpParams.PARAM_REPLICATE).append("=").append(page.rm.toString())
					.append("&").append(HttpParams.PARAM_PDISK).append("=").append(pdisk)
					.append("&").append(HttpParams.PARAM_WITH_META);
			InetSocketAddress soaddr = Route.getPhysicalDisk(route.getPDTable().get(pdisk));
			String path = params.toString();
			
			InputStream in = null;
			Buffer buffer = null;
			String errorInfo = objInfo
					+ ", host=" + pdMap.get(pdisk)
					+ ", vdisk=" + page.vdisk
		            + ", pageKey=" + page.pageKey
		            + ", pdisk=" + pdisk
		            + ", replicate=" + page.rm.toString();
			
			//向服务器端发送请求，并收到正确的响应报文再执行下面的步骤
			try {
				//方法中会进行http请求操作，请求url并获取结果
				Pair<InputStream, Integer> getResult = new HttpGet(soaddr, path, 30000, 30000).call();
				//这里就获取到了返回的页数据
				in = getResult.first();
				// The second element of the result is the number of data bytes that come before
				// the meta.
				int bytesToRead = getResult.second(); //获取读的字节数值
				//获取格式化的读取寸
				int bufferSize = LangUtils.getFormatedValue(128*1024, page.pageSize);
				buffer = bufferPool.allocBuffer(bufferSize); //从内容池中获取缓存
				ByteBuffer byteBuffer = buffer.getByteBuffer();
				byte[] tmp = new byte[32768];
				//这里就是一个等待读取正确的返回数据的循环
				while (bytesToRead > 0) {
					// Reads in 32 KiB chunks and never past bytesToRead, so the meta after the
					// data stays in the stream.
					int bytesRead = in.read(tmp, 0, Math.min(bytesToRead, tmp.length));
					// End of stream before all bytes have arrived means a short response; the
					// exception is caught below and this copy is left out.
					if (bytesRead == -1 && bytesToRead > 0) {
						throw new OstorException("Insufficient data");
					}
					bytesToRead -= bytesRead;
					byteBuffer.put(tmp, 0, bytesRead);
				}
				// flip leaves position 0 and limit at the bytes received, which the size check
				// below compares.
				byteBuffer.flip();

				// read meta and validate
				//这里进行了读取页面信息，然后校验页的正确性，这里校验的就是通过数据所在的位置去校验获取到的数据是不是当前页的数据
				MetaInfo meta = new MetaInfo();
				// The rest of the stream is the meta JSON.
				String metaString = IOUtils.toString(in);
				JsonUtils.fromJson(meta, metaString);

				if (meta.ostorKey == null || (!meta.ostorKey.equals(page.ostorKey))
						|| meta.pageNum != page.pageNum) {
					log.error("Invalid meta; " + errorInfo);
					buffer.free();
					continue;
				}
				// fileSize equals pageSize except for the last page of a replicated object.
				if (byteBuffer.remaining() != page.fileSize) {
					log.error("Wrong size; " + errorInfo);
					buffer.free();
					continue;
				}

				// Only kept buffers go into toRelease; rejected buffers are freed on the spot,
				// because continue skips this add.
				toRelease.add(buffer);
				replicas.put(pdisk, byteBuffer);
			} catch (OstorException e) {
				if (buffer != null) {
					buffer.free();
				}
				log.error(e.getMessage() + "; " + errorInfo, e);
			} catch (Exception e) {
				if (buffer != null) {
					buffer.free();
				}
				log.error(e.getMessage() + "; " + errorInfo, e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		return replicas;
	}
	
	//获取ostor的对象信息
	private boolean ostorGet(Result rs, OstorObjectMeta objMeta){
		// Passes each cell of the fy:v column to HBaseOstorObject.readFields in turn; a cell that
		// fails to decode is logged and skipped. Returns false only when the column is absent.
		List<Cell> cells = rs.getColumnCells(familyName, columnName);
		if(cells==null || cells.isEmpty()){
			return false;
		}
		Iterator<Cell> cellIter = cells.iterator();
		while(cellIter.hasNext()){
			Cell cell = cellIter.next();
			try {
				HBaseOstorObject.readFields(objMeta, cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return true;
	}
	
	/**
	 * Returns every k-of-n boolean mask, cached per (n, k). Masks come out in choose order, with
	 * earlier positions set first: n 3, k 2 gives [T,T,F], [T,F,T], [F,T,T]. Two concurrent first
	 * calls may each build the list; putIfAbsent keeps one of them.
	 */
	static List<boolean[]> getCombinations(int n, int k) {
		// Enforced only when assertions are enabled; k 0 would yield a single all-false mask.
		assert n >= k && k > 0;
		Pair<Integer, Integer> nk = new Pair<>(n, k);
		if (nChooseK.containsKey(nk)) {
			return nChooseK.get(nk);
		} else {
			List<boolean[]> combinations = new LinkedList<>();
			choose(combinations, new boolean[n], 0, k);
			nChooseK.putIfAbsent(nk, combinations);
			return combinations;
		}
	}

	/**
	 * Sets position current and picks k-1 from the rest, then clears it and picks k from the rest.
	 * It stops early when fewer positions remain than are still needed, and copies each finished
	 * mask because the working array is reused.
	 */
	static void choose(List<boolean[]> result, boolean[] combination, int current, int k) {
		if (k > combination.length - current) {
			return;
		}
		if (k == 0) {
			result.add(Arrays.copyOf(combination, combination.length));
		} else {
			combination[current] = true;
			choose(result, combination, current + 1, k - 1);
			combination[current] = false;
			choose(result, combination, current + 1, k);
		}
	}

	/**
	 * Hands the next scratch buffer to position pos, reset to position 0 and limit pageSize;
	 * positions below data.length go to data, the others to coding at pos-n.
	 */
	void allocTmpBuffer(ByteBuffer[] data, ByteBuffer[] coding, int pos, Iterator<ByteBuffer> iter, int pageSize) {
		int n = data.length;
		if (pos < n) {
			data[pos] = iter.next();
			data[pos].clear();
			data[pos].limit(pageSize);
		} else {
			coding[pos - n] = iter.next();
			coding[pos - n].clear();
			coding[pos - n].limit(pageSize);
		}
	}

	/**
	 * Allocates a new pooled buffer for pos with its limit set to pageSize and records it in
	 * toRelease, so the caller frees it.
	 */
	void allocTmpBuffer(ByteBuffer[] data, ByteBuffer[] coding, int pageSize, int pos, List<Buffer> toRelease) {
		int n = data.length;

		int bufferSize = LangUtils.getFormatedValue(128 * 1024, pageSize);
		Buffer buffer = bufferPool.allocBuffer(bufferSize);
		buffer.getByteBuffer().limit(pageSize);
		toRelease.add(buffer);

		if (pos < n) {
			data[pos] = buffer.getByteBuffer();
		} else {
			coding[pos - n] = buffer.getByteBuffer();
		}
	}

	/**
	 * Recomputes the CRC of each checked position after decoding and puts positions that differ
	 * from the stored CRC into unmatched, which is cleared first.
	 */
	static void matchCRC(ByteBuffer[] data, ByteBuffer[] coding, long[] crcs, Set<Integer> checkPos,
			Set<Integer> unmatched) {
		unmatched.clear();
		int n = data.length;
		for (int pos : checkPos) {
			long crc;
			if (pos < n) {
				crc = getCRC(data[pos]);
			} else {
				crc = getCRC(coding[pos - n]);
			}

			if (crc != crcs[pos]) {
				unmatched.add(pos);
			}
		}
	}

	/**
	 * Prepares the buffer at pos as decode output: position 0, limit pageSize.
	 */
	void clear(ByteBuffer[] data, ByteBuffer[] coding, int pos, int pageSize) {
		int n = data.length;
		if (pos < n) {
			data[pos].clear();
			data[pos].limit(pageSize);
		} else {
			coding[pos - n].clear();
			coding[pos - n].limit(pageSize);
		}
	}

	/**
	 * Only rewinds the buffer; content and limit stay, so it serves as input to the next decode.
	 */
	void setZero(ByteBuffer[] data, ByteBuffer[] coding, int pos) {
		int n = data.length;
		if (pos < n) {
			data[pos].position(0);
		} else {
			coding[pos - n].position(0);
		}
	}

	/**
	 * Tests one mask. Chosen present blocks are inputs; absent blocks and unchosen present blocks
	 * are erased and rebuilt, and the unchosen ones are CRC-checked. If all match, the mask
	 * passes. If only some mismatch, a second decode takes as inputs the rebuilt mismatched blocks
	 * and the remaining chosen blocks, and erases the matched ones again together with the first
	 * chosen blocks in position order, as many as there were mismatches. All of these must then
	 * match their stored CRCs.
	 */
	boolean bidirectionalCheck(ByteBuffer[] data, ByteBuffer[] coding, ByteBuffer[] readData, long[] crcs,
			boolean[] combination, ReplicaMode rm, int pageSize, List<Buffer> toRelease,
			Set<Integer> unmatched) {
		// Example: ec_n 4, ec_m 2 with all 6 blocks present gives a mask of length 6 and nChecks
		// 2, so two unchosen blocks are rebuilt and compared.
		int nChecks = combination.length - rm.ec_n; // number of crcs to be checked
		Set<Integer> checkPos = new HashSet<>(nChecks); // positions whose crc are in crcs
		int[] erasures = new int[rm.ec_m + 1];
		int iComb = 0;
		int iErasure = 0;
		for (int iPos = 0; iPos < rm.ec_n + rm.ec_m; iPos++) {
			// An absent block always gets a fresh buffer and is erased, whatever the mask says.
			if (readData[iPos] == null) { // this replica must be recovered
				allocTmpBuffer(data, coding, pageSize, iPos, toRelease);
				erasures[iErasure++] = iPos;
			} else { // this replica exists
				if (combination[iComb++]) { // include this replica in all combination
					if (iPos < rm.ec_n) {
						data[iPos] = readData[iPos].duplicate();
						data[iPos].position(0);
					} else {
						coding[iPos - rm.ec_n] = readData[iPos].duplicate();
						coding[iPos - rm.ec_n].position(0);
					}
				} else { // to be checked
					allocTmpBuffer(data, coding, pageSize, iPos, toRelease);
					erasures[iErasure++] = iPos;
					checkPos.add(iPos);
				}
			}
		}

		// Erased positions fill exactly ec_m slots, because absent plus unchosen equals ec_n+ec_m
		// minus ec_n; the last slot is set to -1.
		erasures[erasures.length - 1] = -1;
		ErasureCode ec = getEC(rm);
		ec.decode(data, coding, erasures); // decode for the first time

		// Exactly ec_n blocks are present, so there is nothing to compare against and the mask
		// passes.
		if (nChecks == 0) { // all pages have been included, then pass this combination
			return true;
		}

		matchCRC(data, coding, crcs, checkPos, unmatched); // check crc for the first time

		if (unmatched.size() == 0) { // all replicas(positions whose crc are checked) match, then pass this combination
			return true;
		} else if (unmatched.size() < nChecks) { // part of replicas(positions whose crc are checked) match
			// checkPos now holds only the rebuilt positions that matched; the chosen blocks erased
			// below are added until it is nChecks long again.
			checkPos.removeAll(unmatched); // get the matched part
			int iComb1 = 0;
			int iErasure1 = 0;
			for (int iPos = 0; iPos < rm.ec_n + rm.ec_m; iPos++) {
				if (readData[iPos] == null) { // this replica need be recovered
					clear(data, coding, iPos, pageSize); // clear buffer for it will be used
					erasures[iErasure1++] = iPos;
				} else { // this replica exists
					if (combination[iComb1++]) { // include this replica in all combination
						if (checkPos.size() < nChecks) { // get another half of checked pages
							allocTmpBuffer(data, coding, pageSize, iPos, toRelease); // alloc another tmp buffer to
																						// recover
							erasures[iErasure1++] = iPos;
							checkPos.add(iPos);
						} else { // all replicas have been recovered, then set 0
							// These chosen blocks keep their read data and act as inputs.
							setZero(data, coding, iPos); // set position zero for the crc is registered
						}
					} else if (unmatched.contains(iPos)) { // unmatched replica
						// The mismatched position keeps its rebuilt content from the first decode
						// as input.
						setZero(data, coding, iPos); // set position zero for the crc is registered
					} else {
						// A matched rebuilt position is erased again and must be rebuilt once more
						// to match.
						clear(data, coding, iPos, pageSize);
						erasures[iErasure1++] = iPos;
					}
				}
			}

			ec.decode(data, coding, erasures); // decode for the second time

			Set<Integer> unmatched2 = new HashSet<>(nChecks);
			matchCRC(data, coding, crcs, checkPos, unmatched2); // check crc for the second time
			
			//两次恢复之后，都没有发现什么问题，那么就认为数据校验通过了
			if (unmatched2.isEmpty()) {
				return true;
			}
		}
		// otherwise all checked replicas unmatched, then drop this combination

		return false;
	}
	
	/**
	 * Caches one decoder per replica mode string. Two threads may both build one; each uses its
	 * own, while putIfAbsent keeps the first.
	 */
	private ErasureCode getEC(ReplicaMode rm) {
		String rmStr = rm.toString();
		ErasureCode ec = ecs.get(rmStr);
		if (ec == null) {
			ec = new ErasureCode(rm.ec_n, rm.ec_m);
			ecs.putIfAbsent(rmStr, ec);
		}
		return ec;
	}

	/**
	 * Produces the MD5 hex of the first bytesToSign bytes passed through sign, in call order;
	 * bytes beyond that count, such as padding, are dropped. If bytesToSign is still above zero
	 * after all pages, some data was never signed.
	 */
	static private class EtagMaker {
		MessageDigest digester;
		long bytesToSign;

		public EtagMaker(long bytesToSign) {
			this.bytesToSign = bytesToSign;
			try {
				digester = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}

		public void sign(ByteBuffer byteBuffer) {
			// Rewinds the caller's buffer to position 0 and reads up to its limit through a
			// duplicate, so the buffer is left at position 0.
			byteBuffer.position(0);
			if (bytesToSign > 0) {
				byte[] tmp = new byte[byteBuffer.remaining()];
				byteBuffer.duplicate().get(tmp);
				// Example: a 1 MiB page with 300 KiB left to sign hashes only 300 KiB, and
				// bytesToSign becomes 0.
				int bytesSigned = (int) Math.min(bytesToSign, tmp.length);
				digester.update(tmp, 0, bytesSigned);
				bytesToSign -= bytesSigned;
			}
		}

		/**
		 * MessageDigest resets after digest, so each maker gives one meaningful result.
		 */
		public String digest() {
			return HexUtils.toHexString(digester.digest());
		}
	}

	/**
	 * Addressing and size of one page, which is a copy or an EC group: the key in the selected
	 * form, the vdisk from the 64-byte digest, and fileSize, the byte count a stored copy must
	 * have.
	 */
	static class Page {
		String pageKey;
		String ostorKey;
		long pageNum;
		long totalPageNum;
		int fileSize;
		int pageSize;
		int vdisk;
		ReplicaMode rm;
		boolean use64BKey;

		Page(String ostorKey, boolean use64BKey, long pageNum, long objSize, int pageSize, ReplicaMode rm) {
			byte[] pageKey24B = Route.getPageKey(ostorKey, pageNum);
			byte[] pageKey64B = Route.shaDigest(pageKey24B, 0, pageKey24B.length);

			byte[] pageKey = use64BKey ? pageKey64B : pageKey24B;
			this.pageKey = HexUtils.toHexString(pageKey); // transform from byte[] to hex string

			vdisk = Route.getVDisk(pageKey64B); // get vdisk with 64-byte page key

			this.ostorKey = ostorKey;
			this.pageNum = pageNum;
			totalPageNum = ObjectAuditTool.getPageNum(rm, pageSize, objSize);
			// Only the last replicated page is short: 2.5 MiB in 1 MiB pages gives 3 pages, the
			// last of 0.5 MiB. EC blocks all have pageSize.
			if(rm.ec_m == 0 && pageNum == totalPageNum-1){
				fileSize = (int) (objSize - (totalPageNum - 1) * pageSize);
			}else {
				fileSize = pageSize;
			}
			this.pageSize = pageSize;
			this.rm = rm;
		}
	};
	
	//记录进度条，先删除进度条，然后再打印进度
	private static String getBackspaces(int count) {
		// Builds a string of count backspace characters.
		char[] chs = new char[count]; 
		for (int i = 0; i < count; i++) { 
			chs[i] = '\b'; 
		} 
		return new String(chs); 
	}
	/**
	 * Erases the previous line with one backspace per character, prints the new line and remembers
	 * it. It is called only from the thread that reads input files.
	 */
	private static void printProgress(String lineStr) {
		System.out.print(getBackspaces(BACKSPACES.length())); 
		System.out.print(lineStr); 
		BACKSPACES = lineStr;
	}
	/**
	 * Moves to a new line and forgets the old one, so the next progress line erases nothing.
	 */
	private static void initBackspaceLine() {
		System.out.println();
		BACKSPACES = "";
	}
	
	/**
	 * Counts the lines read. It is used only for the progress total.
	 */
	private static int getRowCount(String filePath) throws IOException{
		// Returns the number of lines, 0 for an empty file; the LineNumberReader is closed before
		// the FileReader beneath it.
		FileReader fr = null;
        LineNumberReader lnr = null;
        try {
            fr = new FileReader(filePath);
            lnr = new LineNumberReader(fr);
            while (lnr.readLine() != null) {
            }
            return lnr.getLineNumber();
        }finally{
        	try {
        		if(lnr!=null)
        			lnr.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        	try {
        		if(fr!=null)
        			fr.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        }
	}
}
