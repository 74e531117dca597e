/*
 * Reads a file of ostor keys, one per line, and checks each key against the ostor metadata table
 * and the OOS bucket and object tables. exec validates the options, loads the route tables once,
 * then submits one check task per line to a bounded executor and waits for all of them. Each check
 * walks every page and every data or parity piece of the object and asks the physical disk that
 * holds it for the page length and metadata. The result goes as one line into one of three
 * rotating output files. The sizes of keys that lack a bucket or object record are added to two
 * shared atomic counters, which are printed at the end.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.ostor.OstorException;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.common.HttpParams;
import cn.synoza.oos.ostor.disk3.MetaInfo;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.http.HttpGet;

import common.tuple.Pair;
import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;
import common.util.HexUtils;
import common.util.JsonUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckGarbageDataTool implements Program{
	private static final Log log;
	/**
	 * Stays null until exec creates it with threadNum workers.
	 */
	BlockingExecutor executor = null; 
	private static final String OSTOR_ID;
	
	private HBaseClient oosHbaseClient;
	private cn.synoza.oos.ostor.hbase.HBaseClient ostorClient;
	private Route.RouteTable route;
	/**
	 * Maps a physical disk id to its host string, which is recorded in the JSON for each replica.
	 */
	private Map<Long, String> pdMap;
	/**
	 * Maps a vdisk number to its physical disk ids, indexed by replica position.
	 */
	private Map<Integer, List<Long>> vpTable;
	/**
	 * Both counters are updated from many worker threads at once, hence the atomics. nObjectSize
	 * sums the metadata length of keys with a missing bucket or object record, and nFileSize sums
	 * the page lengths actually found on disk for those keys.
	 */
	private AtomicLong nObjectSize = new AtomicLong(0);
	private AtomicLong nFileSize = new AtomicLong(0);
	/**
	 * All three writers are shared by every task; FileWriterUtil.writeLine is synchronized to keep
	 * lines whole.
	 */
	private FileWriterUtil ostorMetaNotFoundWriter;
	private FileWriterUtil bucketObjectNotFoundWriter;
	private FileWriterUtil objectFoundWriter;
	
	// the log property must be set before the logger is created
	static {
		System.setProperty("log4j.log.app", "tools");
		log = LogFactory.getLog(CheckGarbageDataTool.class);
		// The ostor id of this process; exec rejects any other ostorId, because the clients and
		// route table it builds are keyed by that id.
		OSTOR_ID = OstorID.getOstorID();
	}
	
	public static void main(String[] args) throws JSONException {
		
		try {
			// On success exec calls System.exit(0) itself, so only the failure path returns here.
			new CheckGarbageDataTool().exec(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.exit(-1);
		} 
		System.exit(0);
	}
   
	@Override
	public String usage() {
		return "bin/oos 100m checkGarbageDataTool \n"
                + "-op check -ostorKeyFile ostorKeyFile -outFolder outFolder -ostorId ostorId [-threadNum 1000]";
	}

	@SuppressWarnings("resource")
	@Override
	public void exec(String[] args) throws Exception {
		// get options
		GetOpt opt = new GetOpt("[op]:[ostorId]:[ostorKeyFile]:[outFolder]:[threadNum]:", args);
		String op = opt.getOpt("op");
		String ostorId = opt.getOpt("ostorId");
		String ostorKeyF = opt.getOpt("ostorKeyFile");
		// Defaults to "out" under the working directory.
		String outFolder = opt.getOpt("outFolder", "out");
		int threadNum = opt.getInt("threadNum", 1000);

		// check parameter
		if (op == null || !op.equals("check")) {
			throw new IllegalArgumentException("op is invalid.");
		}
		if(!OSTOR_ID.equals(ostorId)){
			throw new IllegalArgumentException("not current ostor." + "current ostor is" + OSTOR_ID);	
		}
		File ostorKeyFile = null;
		// Always true at this point, since any other op has already been rejected.
		if (op.equals("check")) {
			if (ostorKeyF == null || ostorKeyF.isEmpty()) {
				throw new IllegalArgumentException("ostorKeyFile is invalid.");
			}

			ostorKeyFile = new File(ostorKeyF);
			if (!ostorKeyFile.exists() || !ostorKeyFile.isFile()) {
				throw new IllegalArgumentException("ostorKeyFile is invalid.");
			}
		} 
		if (outFolder == null || outFolder.isEmpty()) {
			throw new IllegalArgumentException("outFolder is invalid.");
		}
		
		// initialize
		File outFolderFile = new File(outFolder);
		if (outFolderFile.exists()) {
			if (!outFolderFile.isDirectory()) {
				throw new IllegalArgumentException("file of outFolder is exist but is not directory.");
			}
		} else {
			log.info("outFolder is not exist, mkdirs.");
			outFolderFile.mkdirs();
		} 
		// A non-positive thread count falls back to the default of 1000.
		if (threadNum <= 0) {
			threadNum = 1000;
		}
		
		Configuration conf = OstorHHZConfig.getConfig();

		oosHbaseClient = HBaseClient.getInstance();
		ostorClient = new cn.synoza.oos.ostor.hbase.HBaseClient(ostorId, conf);
		route = new Route.RouteTable(ostorId, conf);
		
		// The tables must be loaded before they are read; pdMap and vpTable are captured once here
		// and reused by every task.
		route.loadAndListen();
		pdMap = route.getPDTable();
		vpTable = route.getVPTable();
		executor = new BlockingExecutor(threadNum, threadNum, 10000, 5000, "CheckGarbageDataTool");

		// check
		int totalRow = getRowCount(ostorKeyFile.getPath());
		try (BufferedReader reader = new BufferedReader(new FileReader(ostorKeyFile))){	
			long time = System.currentTimeMillis();
			// All three files share one timestamp, so a run's outputs group together;
			// FileWriterUtil then appends _1, _2 and so on.
			ostorMetaNotFoundWriter = new FileWriterUtil(outFolder, "ostorMetaNotFound_" + time + ".txt");
			bucketObjectNotFoundWriter = new FileWriterUtil(outFolder, "bucketObjectNotFound_" + time + ".txt");
			objectFoundWriter = new FileWriterUtil(outFolder, "objectFound_" + time + ".txt");
			
			int curRow = 0;
			String line = null;
			while ((line = reader.readLine()) != null) {
				curRow ++;
				printProgress("check progress:" + curRow + "/" + totalRow);
				// Copied into a final local so the anonymous Runnable can capture it.
				final String innerLine = line;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							check(innerLine);
						} catch (Exception e) {
							log.error(e.getMessage() + ",ostorKey=" + innerLine, e);
						}
					}
				});
			}
			// shutdown comes only after every line is submitted; with a Long.MAX_VALUE-day
			// timeout, awaitTermination blocks until all tasks end, so the loop body runs only if
			// the wait returns false.
			executor.shutdown();
			while (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS)) {
				log.info("active thread count: " + executor.getActiveCount());
				Thread.sleep(1000);
			}	
		} finally {
			// Closing in finally releases the file handles even when reading the key file fails
			// midway.
			if (ostorMetaNotFoundWriter != null) {
				ostorMetaNotFoundWriter.close();
			}
			if (bucketObjectNotFoundWriter != null) {
				bucketObjectNotFoundWriter.close();
			}
			if (objectFoundWriter != null) {
				objectFoundWriter.close();
			}
		}

		System.out.println();
		System.out.println("size statistics of no bucket record or no object record:");
		System.out.println("    object meta size total:" + nObjectSize.get());
		System.out.println("    actual file size on disk:" + nFileSize.get());
		System.out.println("done");
		System.exit(0);
	}
	
	
	private void check(String ostorKey) throws Exception {
		log.info("check " + ostorKey);
		// get metadata from ostor
		OstorProxy.OstorObjectMeta ostorMeta = new OstorProxy.OstorObjectMeta(ostorKey);
		// With no ostor metadata, only the bare key is recorded; nothing is added to the counters
		// and no pages are probed.
		if (!ostorClient.objectMetaGet(ostorMeta)) {
			log.error("ostor object meta of " + ostorKey + " not found.");
			// 元信息不存在，退出
			ostorMetaNotFoundWriter.writeLine(ostorKey);
			return; 
		}
		JSONObject json = new JSONObject();
		json.put("ostorKey", ostorKey);
		String ostorMetaStr = ostorMeta.toJSONString();
		// Reparsed so the metadata nests as a JSON object rather than as a quoted string.
		json.put("ostorMeta", new JSONObject(ostorMetaStr));
		int pageSize = ostorMeta.pageSize;
		long objectSize = ostorMeta.length;
		ReplicaMode replica = ostorMeta.replica;
		String bucket = ostorMeta.bucketName;
		String objectName = ostorMeta.objectName;
		
		boolean errorStatus = false;
		BucketMeta bucketMeta = new BucketMeta(bucket);
		// If the bucket is missing, the object table is not queried at all.
		if (!oosHbaseClient.bucketSelect(bucketMeta)) {
			log.error("bucket not found," + bucket);
			json.put("bucketNotFound", true);
			errorStatus = true;
		} else {  //bucket存在
			ObjectMeta objectMeta = new ObjectMeta(objectName, bucket);
			if (!oosHbaseClient.objectSelect(objectMeta)) {
				log.error("object not found," + bucket + "/" + objectName);
				json.put("MD5NotFound", true);
				errorStatus = true;
			} else {  //元信息都存在
				String objMetaStr = new String(objectMeta.getValue());
				json.put("objMeta", new JSONObject(objMetaStr));
			}
		}
		if (errorStatus) {
			// The metadata length is counted once per key, whatever the pages turn out to hold.
			nObjectSize.getAndAdd(objectSize);
		}
		// Once any piece is found under the 64-hex key, later pieces of this object skip the
		// 24-byte key lookup.
		boolean oldVersion = false;
		boolean pageDataMiss = false;
		ArrayList<JSONObject> pagesArray = new ArrayList<JSONObject>();
		int pageNum = getPageNum(replica, pageSize, objectSize);
		// 获取每一页的页号，然后根据页号和pps找到物理磁盘，并到远程读取HEAD信息，获取文件大小
		for (int iPage = 0; iPage < pageNum; iPage ++) {
			JSONObject pageJson = new JSONObject();
			byte[] pageKey24B = Route.getPageKey(ostorKey, iPage);		
			byte[] pageKey64B = Route.shaDigest(pageKey24B, 0, pageKey24B.length);
			String pageKey24 = HexUtils.toHexString(pageKey24B);
			String pageKey64 = HexUtils.toHexString(pageKey64B);
			// get vdisk from page name.
			int vdisk = Route.getVDisk(pageKey64B);
			
			ArrayList<JSONObject> pageDataArray = new ArrayList<JSONObject>();
			// The list must hold at least ec_n + ec_m ids, one per piece probed below.
			List<Long> pdisks = vpTable.get(vdisk);
			for (int iReplica = 0; iReplica < (replica.ec_n + replica.ec_m); iReplica ++) {
				JSONObject pageDataJson = new JSONObject();
				long pdisk = pdisks.get(iReplica);
				String host = pdMap.get(pdisk);
				int pageLength = 0;
				// Each piece is tried first under the 24-byte key, and falls back to the 64-hex
				// key when that returns no length.
				if(!oldVersion) {
					pageLength = headPage(ostorKey, pageKey24, pdisk, vdisk, replica);
				}
				if(pageLength <= 0) {
					pageLength = headPage(ostorKey, pageKey64, pdisk, vdisk, replica);
					if(pageLength > 0) {
						oldVersion = true;
					}
				}
				pageDataJson.put("iReplica", iReplica);
				pageDataJson.put("pdisk", pdisk);
				pageDataJson.put("host", host);
				if (pageLength > 0) {
					pageDataJson.put("fileSize", pageLength);
					if (errorStatus) {   //bucket或object没有记录，如果ostor文件存在，则大小累加
						nFileSize.getAndAdd(pageLength);
					}
				}else {
					pageDataJson.put("error", true);
					// Set if any piece of any page has no valid file; the flag is written only
					// when true.
					pageDataMiss = true;
				}
				pageDataArray.add(pageDataJson);
			}
			pageJson.put("pageNum", iPage);
			pageJson.put("pageKey", pageKey64);
			pageJson.put("pageKey24", pageKey24);
			pageJson.put("vdisk", vdisk);
			pageJson.put("pageData", pageDataArray);
			pagesArray.add(pageJson);
		}
		json.put("pages", pagesArray);		
		if(pageDataMiss) {
			json.put("pageDataMiss", pageDataMiss);
		}
		json.put("oldVersion", oldVersion);
		
		// Objects with a missing record go to bucketObjectNotFound; the rest go to objectFound
		// with the full page report.
		if(errorStatus) {
			bucketObjectNotFoundWriter.writeLine(json.toString());
		}else {
			objectFoundWriter.writeLine(json.toString());
		}
	}

	/**
	 * Ceiling division of the object size by the bytes one page index covers. With no parity
	 * pieces that is pageSize: 2500000 bytes at pageSize 1048576 gives 2 whole pages plus a
	 * remainder, so 3. With erasure coding one index covers pageSize * ec_n: ec_n=4 and 1 MiB
	 * pages give 4 MiB groups, so 10 MiB gives 3. A size of 0 gives 0 pages.
	 */
	private int getPageNum(ReplicaMode replica, int pageSize, long objectSize) {
		int pageNum;
		if (replica.ec_m == 0) {
			pageNum = (int) (objectSize / pageSize);
			pageNum = ((objectSize % pageSize) == 0) ? pageNum : pageNum + 1;
		}else {
			int groupSize = pageSize * replica.ec_n;
			pageNum = (int) (objectSize / groupSize);
			pageNum = ((objectSize % groupSize) == 0) ? pageNum : pageNum + 1;
		}
		return pageNum;
	}
	
	/**
	 * Sends a GET carrying the vdisk, page key, replica mode and pdisk, plus the valueless
	 * head-length and with-meta flags, to the host of pdisk. It skips the number of bytes given
	 * with the response stream, then parses the rest of the stream as MetaInfo JSON. It returns
	 * that byte count only when the metadata's ostorKey matches; a mismatch or any exception
	 * returns -1.
	 */
	private int headPage(String ostorKey, String pageKey, long pdisk, int vdisk, ReplicaMode replica) {
		StringBuilder params = new StringBuilder(100);
		params.append("/?").append(HttpParams.PARAM_VDISK).append("=").
				append(vdisk).append("&").append(HttpParams.PARAM_PAGEKEY).
				append("=").append(pageKey).append("&").append(HttpParams.PARAM_REPLICATE).
				append("=").append(replica.toString()).append("&").append(HttpParams.PARAM_PDISK).
				append("=").append(pdisk).append("&").append(HttpParams.PARAM_HEAD_LEN).
				append("&").append(HttpParams.PARAM_WITH_META);
		
		// The host is looked up in the route's live table rather than in the pdMap snapshot.
		String host = route.getPDTable().get(pdisk);
		InetSocketAddress soaddr = Route.getPhysicalDisk(host);
		String path = params.toString();
		InputStream in = null;
		try {
			HttpGet headGet = new HttpGet(soaddr, path, 30000, 30000);
			Pair<InputStream, Integer> getResult = headGet.call();
			in = getResult.first();
			int length = getResult.second();
			
			// Skips the page body in 32 KiB chunks; a length of 70000 reads 32768, 32768, then
			// 4464 bytes.
			byte[] tmp = new byte[32 * 1024];
			for (int bytesToRead = length; bytesToRead > 0;) {
				int bytesRead = in.read(tmp, 0, Math.min(bytesToRead, tmp.length));
				if (bytesRead == -1 && bytesToRead > 0) {
					throw new OstorException("Insufficient data");
				}
				bytesToRead -= bytesRead;
			}
			
			MetaInfo meta = new MetaInfo();
			// Whatever follows the skipped bytes is the metadata JSON.
			String metaString = IOUtils.toString(in);
			JsonUtils.fromJson(meta, metaString);
			if (meta.ostorKey == null || !meta.ostorKey.equals(ostorKey)) {
				log.error("Invalid meta; " + ostorKey);
				return -1;
			}else {
				return length;
			}
		} catch (Exception e) {
			log.error(e.getMessage() + ",pageKey=" + pageKey, e);
			return -1;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}
	
	private String BACKSPACES = "";
	private String getBackspaces(int count) {
		char[] chs = new char[count];
		for (int i=0; i<count; i++) {
			chs[i] = '\b'; 
		}
		return new String(chs);
	}
	/**
	 * BACKSPACES holds the previously printed text, so that many '\b' characters move the cursor
	 * back before the new text overwrites it. After "check progress:9/120", 20 backspaces are
	 * printed. Only the reading thread in exec calls this.
	 */
	private void printProgress(String lineStr) {
		System.out.print(getBackspaces(BACKSPACES.length()));
		System.out.print(lineStr);
		BACKSPACES = lineStr;
	}
	
	private int getRowCount(String filePath) throws IOException{
		FileReader fr = null;
		LineNumberReader lnr = null;
		try {
			fr = new FileReader(filePath);
			lnr = new LineNumberReader(fr);
			// Reads to the end only so the reader's line counter reaches the total.
			while (lnr.readLine() != null) {
			}
	
			// Each line read is counted once, whether or not it ends with a line terminator.
			return lnr.getLineNumber();  // get row count
		} finally {
			try {
				if (lnr != null)
					lnr.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			try {
				if (fr != null)  
					fr.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Writes lines to numbered files in a folder and starts a new file every 10000 lines.
	 */
	class FileWriterUtil {
	    private String folderName;
	    private String fileName;
	    private int currentNum = 1;
	    private int lineCount = 0;
	    private File file;
	    private BufferedWriter writer;
	    public FileWriterUtil(String folderName, String fileName) throws IOException {
	        this.folderName = folderName;
	        this.fileName = fileName;
	        File folder = new File(this.folderName);
	        if(!folder.exists()) {
	            folder.mkdirs();
	        }
	        createWriter();
	    }
	    private void createWriter() throws IOException {
            this.file = new File(folderName, rename());
            if(!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream is opened without append, so an existing file of the same name is
            // truncated.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));
	    }
	    /**
	     * Inserts the file number before the last dot: "a.txt" becomes "a_1.txt", then "a_2.txt";
	     * a name without a dot becomes "a_1".
	     */
	    private String rename() {
	    	String name = fileName;
	    	String suffix = "";
	    	if(fileName.contains(".")) {
	    		name = fileName.substring(0,fileName.lastIndexOf("."));
	    		suffix = fileName.substring(fileName.lastIndexOf("."));
	    	}
	        return name + "_" + currentNum + suffix;
	    }
	    public void close() {
	    	try {
	            if(writer != null) {
	                writer.close();
	            }
	        } catch (IOException e) {
	            log.error(e.getMessage(), e);
	        }
	    }
	    /**
	     * A null message is ignored and write errors are only logged, so callers never see a
	     * failure.
	     */
	    public synchronized void writeLine(String message)  {
	        if( message == null) {
	            return;
	        }
	        try {
	            // The 10001st line closes file _1 and goes into file _2 as its first line.
	            if(lineCount >= 10000) {
	                close();
	                currentNum ++;
	                createWriter();
	                lineCount = 0;
	            }
	            writer.write(message + System.lineSeparator());
	            // Flushed after each line, so the written lines reach the file before the next
	            // line is written.
	            writer.flush();
	            lineCount ++;
	        } catch (IOException e) {
	            log.error(e.getMessage(), e);
	        }
	    }
	}
}
