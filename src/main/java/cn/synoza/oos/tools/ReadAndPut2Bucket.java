/*
 * Rebuilds stored objects from their block files on local disk, writes each rebuilt object to a
 * save directory, and uploads it through an S3 client. exec reads a comma-separated config and an
 * object list, groups the data files by key and page, and then runs one recoverTask per key on a
 * fixed pool of ten threads, waiting for all of them. Each task parses the object's line and
 * rebuilds the object. To do this it joins the data blocks, or erasure-decodes the missing ones,
 * while computing an etag. It then checks in HBase that the object still exists with the same
 * etag, puts the object to the configured buckets, and finally uploads the raw block files.
 * Outcomes are appended to the shared static success and failed writers. On failure, the task's
 * block files are moved into a failed directory.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.ec.ErasureCode;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.ostor.auditor.AuditorConfig;
import cn.synoza.oos.ostor.common.DirectBufferPool;
import cn.synoza.oos.ostor.common.DirectBufferPool.Buffer;
import cn.synoza.oos.ostor.utils.LangUtils;
import cn.synoza.oos.server.storage.EtagMaker;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.BinaryUtils;

import common.tuple.Pair;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class ReadAndPut2Bucket implements Program{

	static Log log;
	/**
	 * The option names match the GetOpt spec in exec; all four options are read there.
	 */
	public String usage() {
        return "-conf xxx -objectFile xxxx -dataPath /xxx/ -savePath /xxx/";
    }
	String ak = "";
	String sk = "";
	String endPoint = "";
	String opType;
	String targetBucket4Object;
	String targetBucket4Replica;
	/**
	 * This flag is taken from config field 6. It gates the branch of put2Bucket that may overwrite
	 * the object in the user's own bucket.
	 */
	boolean up2User;
	/**
	 * Holds the path of an earlier failed list. When it is set, getObjectFileMap keeps only files
	 * whose key appears in that list.
	 */
	String repeatFailed;
	String marker;
	/**
	 * These writers are shared by every task thread. They are created in exec and closed in main's
	 * finally block.
	 */
	static FileWriter success;
	static FileWriter failed;
	String savePath;
	File saveFailed;
	File upFailedReplicaPath;
	static {
		System.setProperty("log4j.log.app", "readAndPut2Bucket");
		log = LogFactory.getLog(ReadAndPut2Bucket.class);
	}
	/**
	 * Used as a suffix on every output file and directory name, so a new run does not overwrite an
	 * earlier run's lists.
	 */
	long currentTime = System.currentTimeMillis();
	
	private static DirectBufferPool bufferPool = new DirectBufferPool("ReadAndPut2Bucket",
			AuditorConfig.bufferSize);
	/**
	 * Maps each key to its raw object line. It is filled completely by initObjectFile before any
	 * task starts, and the tasks only read it afterwards.
	 */
	private static Map<String, String> objectMap = new HashMap();
	 private static MetaClient client = MetaClient.getInstance();
	static final ExecutorService RECOVER_EXE_POOL;
	/**
	 * Keyed by bucket name. Entries for user buckets are built with the object's own credentials,
	 * while the two target buckets use the config credentials.
	 */
	Map<String, AmazonS3> clientCache = new ConcurrentHashMap();
	
	static {
		// Ten core and ten maximum threads with an unbounded queue: every key is queued at once
		// and at most ten are recovered concurrently.
		RECOVER_EXE_POOL = new ThreadPoolExecutor(10, 10, (long) 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue());
	}
	public static void main(String[] args) {
		try {
			new ReadAndPut2Bucket().exec(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}finally {
			if(success!=null) {
				try {
					success.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			if(failed!=null) {
				try {
					failed.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		log.info("done");
		// Ends the JVM explicitly, because the pool's worker threads stay alive after all tasks
		// have finished.
		System.exit(0);
	}

	public void exec(String[] args) throws Exception {

		GetOpt opt = new GetOpt("[conf]:[objectFile]:[dataPath]:[savePath]:", args);
		String config = opt.getOpt("conf");
		// This must run before getObjectFileMap, because it sets repeatFailed, which filters the
		// scan.
		initConfig(config);
		String objectFile = opt.getOpt("objectFile");
		initObjectFile(objectFile);
		String path = opt.getOpt("dataPath");
		File data = new File(path);
		if (!data.exists() || !data.isDirectory()) {
			throw new IllegalArgumentException("dataPath is not exists.");
		}
		savePath = opt.getOpt("savePath");
		File save = new File(savePath);
		if (!save.exists() || !save.isDirectory()) {
			save.mkdirs();
		}
		log.info("conf : " + config);
		log.info("objectFile : " + objectFile);
		log.info("dataPath : " + path);
		log.info("savePath : " + savePath);
		// The returned map holds key → page number → block files, with pages in ascending order.
		Map<String, Map<Integer, List<File>>> obMap = getObjectFileMap(path);
		
		success = new FileWriter(new File(savePath,"success-"+currentTime+".txt"));
		failed = new FileWriter(new File(savePath,"failed-"+currentTime+".txt"));
		// These directories are only created on first use, by moveFailedToFailedDic and
		// putReplica2TempBucket.
		saveFailed = new File(savePath,"failed-"+currentTime+"/");
		upFailedReplicaPath = new File(savePath,"upFailed-"+currentTime+"/");
		List<Future<Void>> taskList = new ArrayList();
		for(String key:obMap.keySet()) {
			Future<Void> task1 = CompletableFuture.runAsync(()->{
				recoverTask(key,obMap.get(key));
			} , RECOVER_EXE_POOL);
			taskList.add(task1);
		}
		// exec returns only after every key's task has ended, whatever its outcome.
		waitComplete(taskList);
	}
	
	/**
	 * Exceptions from a task are ignored here, so one failed task never stops the wait for the
	 * others.
	 */
	private static void waitComplete(List<Future<Void>> taskList) {
		for (Future<Void> future : taskList) {
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
			}
		}
	}
	/**
	 * The flow depends on opType. "onlyPut" skips the rebuild and hashes a file left by an earlier
	 * run. "onlyRecover" stops after the HBase check and keeps the rebuilt file. Any other value,
	 * including null, does both steps.
	 */
	private void recoverTask(String key, Map<Integer, List<File>> files){		
		try {
			ObjectRecoverMeta objectRecoverMeta = null;
			try {
				objectRecoverMeta = new ObjectRecoverMeta(key);
			}catch(IOException | RuntimeException e) {
				moveFailedToFailedDic(key+" : wrong object line : "+ objectMap.get(key),files);
				log.error(key+" : has a wrong object line : "+objectMap.get(key));
				return;
			}
			// files.size() is the number of distinct pages found. With fewer pages than the line
			// declares, part of the object cannot be rebuilt.
			if(files.size()<objectRecoverMeta.pageNum) {
				log.error(key +" pagenum < "+objectRecoverMeta.pageNum);
				moveFailedToFailedDic(key+" : pagenum < "+objectRecoverMeta.pageNum+". recover failed.", files);
				return;
			}
			File bucket = new File(savePath,objectRecoverMeta.bucket+"/");
			if(!bucket.exists() || !bucket.isDirectory()) {
				bucket.mkdir();
			}
			// Slashes are removed so that each object maps to a single file in its bucket
			// directory; for example, "a/b.txt" becomes "ab.txt".
			File file = new File(savePath,objectRecoverMeta.bucket+"/"+objectRecoverMeta.objectName.replaceAll("/", ""));	
			String etag = null;
			if(!"onlyPut".equals(opType)) {
				try(FileOutputStream os = new FileOutputStream(file);) {
					log.info("start recover : " + key);
					etag = recover(files,objectRecoverMeta,os);
				}catch (Exception e) {
					moveFailedToFailedDic(key+" : recover failed.", files);
					log.error(key+" : "+e.getMessage(), e);
					return;
				}
				// recover returns "" when some page has fewer than ec_n blocks.
				if(StringUtils.isEmpty(etag)) {
					moveFailedToFailedDic(key+" : replica num < "+objectRecoverMeta.ec_n+". recover failed.", files);
					return;
				}
			}
			ObjectMeta obj = new ObjectMeta(objectRecoverMeta.objectName, objectRecoverMeta.bucket);
			obj.timestamp = objectRecoverMeta.timeStamp;
			try {
				// objectSelect fills obj from HBase. A false result means the object is gone,
				// which is recorded as a success with nothing to restore.
				if (!client.objectSelect(obj)) {
					success.write(key +" : now this object not exist." + System.lineSeparator());
					log.info("object is deleted. " + Bytes.toString(obj.buildRow()));
					return;// object is deleted
				}
			} catch (IOException e1) {
				moveFailedToFailedDic(key +" : select objectMeta failed.", files);
				log.info(key +" select objectMeta failed."+ Bytes.toString(obj.buildRow()));
				return;
			}
			// The HBase etag must equal the one in the list. Otherwise the object has been
			// rewritten since the list was made, and restoring it would bring back stale data.
			if(!obj.etag.equals(objectRecoverMeta.etag)){
				moveFailedToFailedDic(key +" : now etag in hbase is not match.", files);
				log.info("now etag is not match. " + Bytes.toString(obj.buildRow()));
				return;
			}
			if("onlyRecover".equals(opType)) {
				return;
			}
			if("onlyPut".equals(opType)) {
				etag = getFileEtag(file);
			}
			// In "onlyPut" mode, a missing or unreadable file gives "" here, so the comparison
			// fails and the key is recorded as failed.
			if(objectRecoverMeta.etag.equals(etag)) {
				Pair<Boolean, String> pair;
				try {
					pair = put2Bucket(obj,file,objectRecoverMeta,key);
				}catch (Exception e) {
					moveFailedToFailedDic(key + " : put failed.", files);
					log.error(key+" : "+e.getMessage(), e);
					return;
				}
				if(pair.first()) {
					success.write(key + " : put success." + System.lineSeparator());
					success.flush();
					// The local copy is deleted only after a confirmed put. The block files are
					// uploaded afterwards, and any error from that upload reaches only the outer
					// catch.
					file.delete();
					putReplica2TempBucket(files, key, obj);
				}else {
					moveFailedToFailedDic(key + " : " + pair.second(), files);
				}
			}else {
				moveFailedToFailedDic(key +" : recover etag is not match.", files);
				log.info(key +" : recover etag is not match. " + Bytes.toString(obj.buildRow()));
				return;
			}
		}catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Hashes the file in 1 KiB chunks with the same EtagMaker that recover uses, so the two values
	 * can be compared directly.
	 */
	private String getFileEtag(File file) {
		if(!file.exists()) {
			return "";
		}
		EtagMaker etagMaker = new EtagMaker();
		byte[] data = new byte[1024];
		int len = 0;
		try (FileInputStream fileInputStream = new FileInputStream(file)){			
			while((len = fileInputStream.read(data))!=-1) {
				etagMaker.sign(data, 0, len);
			}			
		} catch (Exception e) {
			log.error("read file failed. " + file.getAbsolutePath(),e);
			return "";
		}
		return etagMaker.digest();
	}

	/**
	 * Tasks share both the failed list and one failed directory. The mkdirs check is synchronized
	 * on that directory object so that concurrent first failures create it once.
	 */
	private void moveFailedToFailedDic(String message,Map<Integer, List<File>> files) throws IOException {
		failed.write(message + System.lineSeparator());
		failed.flush();
		synchronized (saveFailed) {
			initFailedPath();
		}
		moveFileToNewPath(saveFailed.getAbsolutePath(),files);
	}
	private void moveFileToNewPath(String path, Map<Integer, List<File>> files) {
		for(int k:files.keySet()) {
			for(File f:files.get(k)) {
				// Files keep their names, so block files from all failed keys sit side by side in
				// one directory.
				f.renameTo(new File(path,f.getName()));
			}
		}
	}

	void initFailedPath() {
		if (!saveFailed.exists() || !saveFailed.isDirectory()) {
			saveFailed.mkdirs();
		}
	}
	/**
	 * Holds the parsed fields of one object line. The index order is given in the comment above
	 * the constructor.
	 */
	class ObjectRecoverMeta{
		String objectName;
		String bucket;
		long objectSize;
		int pageNum;
		int ec_n;
		int ec_m;
		int pageSize;
		String etag;
		long lastModify;
		long timeStamp;
		String ak;
		String sk;
		// object line: key,bucket,name,size,pageNum,pageSize,ec_m,ec_n,etag,lastModify,timeStamp,ak,sk
		ObjectRecoverMeta(String ostorkey) throws IOException{
			String[] temp = objectMap.get(ostorkey).split(",");
			// Lines with fewer than 13 fields are rejected here. recoverTask catches the resulting
			// IOException and records the key as failed.
			if(temp.length<13) {
				throw new IOException("wrong object meta ： "+objectMap.get(ostorkey));
			}
			bucket = temp[1];
			objectName = temp[2];
			objectSize = Long.parseLong(temp[3]);
			pageNum = Integer.parseInt(temp[4]);
			pageSize = Integer.parseInt(temp[5]);
			ec_m = Integer.parseInt(temp[6]);
			ec_n = Integer.parseInt(temp[7]);
			etag = temp[8];
			lastModify = Long.parseLong(temp[9]);
			timeStamp = Long.parseLong(temp[10]);
			ak = temp[11];
			sk = temp[12];
		}
	}
	
	/**
	 * Pages are taken in ascending order, because getObjectFileMap stores them in a TreeMap.
	 * remainSize carries the bytes still owed from one page to the next, so only the last page is
	 * trimmed. For example, with ec_n=4 and a 1 MiB pageSize, a 9 MiB object spans three pages,
	 * and the third page writes only 1 MiB.
	 */
	public String recover(Map<Integer,List<File>> pageMap, ObjectRecoverMeta objectRecoverMeta,
			OutputStream os) throws Exception {
		long objectSize = objectRecoverMeta.objectSize;
		int pageSize = objectRecoverMeta.pageSize;
		int ec_n = objectRecoverMeta.ec_n;
		int ec_m = objectRecoverMeta.ec_m;
		EtagMaker etagMaker = new EtagMaker();
		long remainSize = objectSize;
		for(int key:pageMap.keySet()){
			// When ec_m is 0 the files of a page are plain copies. combine then reads only the
			// first file.
			if(ec_m==0) {
				log.info(key+" is simple replica.");
				remainSize = combine(os,remainSize,pageMap.get(key),etagMaker,true);
				continue;
			}
			// The sort uses the third underscore field, the block index, so that data blocks
			// 0..ec_n-1 come before coding blocks.
			Collections.sort(pageMap.get(key), new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					int no1 = Integer.parseInt(f1.getName().split("_")[2]);
					int no2 = Integer.parseInt(f2.getName().split("_")[2]);
					return no1 - no2;
				}
			});
			if(pageMap.get(key).size()>=ec_n) {
				// all data blocks present: concatenate them, otherwise decode the missing ones
				if(pageMap.get(key).get(ec_n-1).getName().endsWith(String.valueOf(ec_n-1))) {
					// With ec_n=4, sorted indexes 0,1,2,3,5 put "…_3" fourth, so the data blocks
					// are simply joined. Indexes 0,1,3,4 put "…_4" fourth, so block 2 must be
					// decoded.
					remainSize = combine(os,remainSize,pageMap.get(key).subList(0, ec_n),etagMaker,false);
				}else { 
					remainSize = repairAndCombine(os,remainSize,pageSize,pageMap.get(key),ec_n,ec_m,etagMaker);
				}
			}else {
				log.error("replica num < "+ec_n+". recover failed.");
				return "";
			}
		}
		String etag =  etagMaker.digest();
		log.info("object : " + objectRecoverMeta.objectName + " compute etag : " + etag +
				" real etag : " + objectRecoverMeta.etag);
		return etag;
	}
	
	/**
	 * Reads every available block of one page and fills each missing position with a spare pool
	 * buffer. It then decodes and writes the ec_n data buffers in order, stopping at remainSize.
	 * It returns the number of bytes still owed by later pages.
	 */
	public long repairAndCombine(OutputStream fos, long remainSize, int pageSize, List<File> files, int ec_n,
			int ec_m, EtagMaker etagMaker) throws Exception {
		List<Buffer> toRelease = new ArrayList<>();		
		long readedLen = 0;
		try {
			Map<Long, ByteBuffer> buMap = readFileBuffers(pageSize, files,toRelease);
			List<ByteBuffer> tmpByteBuffers = new LinkedList<>();

			// The caller guarantees at least ec_n blocks, so at most ec_m positions can be
			// missing, and ec_m spare buffers are always enough.
			for (int i = 0; i < ec_m; ++i) {
				int bufferSize = LangUtils.getFormatedValue(128 * 1024, pageSize);
				Buffer buffer = bufferPool.allocBuffer(bufferSize);
				// The limit is set to pageSize so that the codec sees exactly one block, whatever
				// size the pool buffer has.
				buffer.getByteBuffer().limit(pageSize);
				toRelease.add(buffer);
				tmpByteBuffers.add(buffer.getByteBuffer());
			}

			ByteBuffer[] data = new ByteBuffer[ec_n];
			ByteBuffer[] coding = new ByteBuffer[ec_m];

			Iterator<ByteBuffer> tmpIter = tmpByteBuffers.iterator();
			// One slot is kept per missing position, plus one for the terminator. For example,
			// ec_n=4, ec_m=2 and 5 files give two slots: one missing index, then -1.
			int[] erasures = new int[ec_n + ec_m - files.size() + 1];
			int iErasure = 0;
			for (int iPos = 0; iPos < ec_m + ec_n; iPos++) {
				// The keys of buMap are block indexes, so position i is block i. Positions below
				// ec_n are data blocks and the rest are coding blocks.
				long pdisk = iPos;
				if (buMap.containsKey(pdisk)) {
					if (iPos < ec_n) {
						data[iPos] = buMap.get(pdisk);
						data[iPos].position(0);
					} else {
						coding[iPos - ec_n] = buMap.get(pdisk);
						coding[iPos - ec_n].position(0);
					}
				} else {
					allocTmpBuffer(data, coding, iPos, tmpIter, pageSize);
					erasures[iErasure++] = iPos;
				}
			}
			// erasure list is terminated by -1
			erasures[erasures.length - 1] = -1;
			// Codecs are cached per ReplicaMode string, so pages with the same layout reuse one
			// ErasureCode.
			ErasureCode ec = getEC(new ReplicaMode(ec_n, ec_m, ec_n + ec_m - 1));
			ec.decode(data, coding, erasures);

			for (ByteBuffer byteBuffer : data) {
				if (readedLen >= remainSize) {
					break;
				}
				byteBuffer.position(0);
				byte[] tmp = new byte[byteBuffer.remaining()];
				// Only the final data buffer of the object is cut short. For example, with 1,500
				// bytes owed and 1,024-byte blocks, the writes are 1,024 and then 476.
				if (readedLen + byteBuffer.remaining() >= remainSize) {
					tmp = new byte[(int) (remainSize - readedLen)];
				}
				byteBuffer.duplicate().get(tmp);
				etagMaker.sign(tmp, 0, tmp.length);
				fos.write(tmp, 0, tmp.length);
				readedLen += tmp.length;
			}
		} finally {
			// Every pool buffer, whether read or spare, goes back to the pool even when decoding
			// or writing throws.
			for (Buffer buffer : toRelease) {
				buffer.free();
			}
		}
		return remainSize - readedLen;
	}

	/**
	 * The buffer is cleared and given a limit of pageSize, so that the decoder writes one full
	 * block into it.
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
	 * If two threads race here, each may build a codec; putIfAbsent keeps the first, but each
	 * caller uses its own.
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
	
	private static ConcurrentHashMap<String, ErasureCode> ecs
	= new ConcurrentHashMap<String, ErasureCode>();
	
	/**
	 * Reads exactly pageSize bytes from each file in 32 KiB pieces. A shorter file throws
	 * "Insufficient data". Each flipped buffer is stored under its block index, and every buffer
	 * is registered in toRelease before any data is read into it.
	 */
	Map<Long, ByteBuffer> readFileBuffers(int pageSize,  List<File> files,List<Buffer> toRelease)
			throws Exception {
		Map<Long, ByteBuffer> map = new TreeMap<>();
		for(File file:files) {
			try (InputStream in = new FileInputStream(file)){
				final int bufferSize = LangUtils.getFormatedValue(128 * 1024, pageSize);
				final Buffer buffer = bufferPool.allocBuffer(bufferSize);
				toRelease.add(buffer);
				ByteBuffer byteBuffer = buffer.getByteBuffer();
				final byte[] tmp = new byte[32768];
				int bytesToRead = pageSize;
				while (bytesToRead > 0) {
					int bytesRead = in.read(tmp, 0, Math.min(bytesToRead, tmp.length));
					if (bytesRead == -1 && bytesToRead > 0) {
						throw new Exception("Insufficient data");
					}
					bytesToRead -= bytesRead;
					byteBuffer.put(tmp, 0, bytesRead);
				}
				byteBuffer.flip();
				map.put(Long.parseLong(file.getName().split("_")[2]), byteBuffer);
			}
		}
		return map;
	}

	/**
	 * Copies whole files in 4 KiB reads until this call has written remainSize bytes, signing each
	 * piece for the etag. For example, with remainSize 5,000 the first read writes 4,096 bytes and
	 * the second writes 904, and later files then contribute nothing. It returns the bytes still
	 * owed.
	 */
	public long combine(OutputStream fos, long remainSize, List<File> files, EtagMaker etagMaker,boolean simple)
			throws IOException {
		byte[] data = new byte[4 * 1024];
		int readedLen = 0;
		for (File file : files) {
			log.info("read replica num " + file.getAbsolutePath());
			try (FileInputStream fin = new FileInputStream(file);) {
				while (true) {
					int readLen = fin.read(data);
					if (readLen < 0) {
						log.info(file.getAbsolutePath() + " read finish.");
						break;
					} else if (readedLen + readLen < remainSize) {
						etagMaker.sign(data, 0, readLen);
						fos.write(data, 0, readLen);
						readedLen += readLen;
					} else {
						int wLen = (int)(remainSize - readedLen);
						etagMaker.sign(data, 0, wLen);
						fos.write(data, 0, wLen);
						readedLen += wLen;
						break;
					}
				}
			}catch (IOException e) {
				throw e;
			}
			// a simple replica holds the whole page in one file
			if(simple)
				break;
		}
		log.info("page done.");
		return remainSize - readedLen;
	}
	
	/**
	 * The key is the first comma field of each line. If a key appears on several lines, the later
	 * line replaces the earlier one.
	 */
	void initObjectFile(String configPath) throws Exception {

		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(configPath)));) {
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				String[] temp = line.split(",");
				objectMap.put(temp[0], line);
			}

		}catch(Exception e) {
			throw e;
		}
	}

	/**
	 * Lines in the retry list are split on " : ", which is the format that moveFailedToFailedDic
	 * writes. A previous run's failed list can therefore be passed in to retry only those keys.
	 */
	public Map<String, Map<Integer, List<File>>> getObjectFileMap(String dataPath) {
		List<String> repeatedList = new ArrayList<>();
		if(StringUtils.isNotBlank(repeatFailed)) {
			File repeatFile = new File(repeatFailed);
			if(repeatFile.exists()&&repeatFile.isFile()) {
				try(BufferedReader bufferedReader = new BufferedReader(new FileReader(repeatFile));){
					String line = null;
					while((line = bufferedReader.readLine()) != null) {
						String[] temp = line.split(" : ");
						repeatedList.add(temp[0]);
					}
				}catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		Map<String, Map<Integer, List<File>>> obMap = new HashMap<>();
		File files = new File(dataPath);
		for (File file : files.listFiles()) {
			String[] name = file.getName().split("_");
			// Only names of the form key_page_block are grouped. A name with any other number of
			// fields is logged and skipped.
			if (name.length != 3) {
				log.error("fileName length < 3  : " + file.getName());
			} else {
				String ostorKey = name[0];
				if(StringUtils.isNotBlank(repeatFailed)) {
					if(!repeatedList.contains(ostorKey)) {
						continue;
					}
				}
				// A page field that is not an integer throws here and aborts the whole scan.
				int pageNum = Integer.parseInt(name[1]);
				Map<Integer, List<File>> pageMap = obMap.get(ostorKey);
				if(pageMap == null) {
					pageMap = new TreeMap<>();
					obMap.put(ostorKey, pageMap);
				}
				List<File> pageFiles = pageMap.get(pageNum);
				if(pageFiles == null) {
					pageFiles = new LinkedList<>();
					pageMap.put(pageNum, pageFiles);
				}
				pageFiles.add(file);
			}
		}
		return obMap;
	}

	/**
	 * A missing config file leaves the defaults in place: empty credentials and endpoint, and a
	 * null opType, which runs both rebuild and put. Every line overwrites the fields, so the last
	 * line wins. The split limit of -1 keeps empty trailing fields, so an empty target bucket
	 * disables that upload.
	 */
	void initConfig(String configPath) throws Exception {

		File file = new File(configPath);
		if (!file.exists()) {
			return;
		}
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file));) {
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				String[] temp = line.split(",", -1);
				ak = temp[0];
				sk = temp[1];
				endPoint = temp[2];
				targetBucket4Object = temp[3];
				targetBucket4Replica = temp[4];
				opType = temp[5];
				up2User = BooleanUtils.toBoolean(temp[6]);
				repeatFailed = temp[7];
			}

		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Reads the user's current object metadata with the object's credentials, adds restore
	 * headers, and optionally copies the file to the object target bucket under "bucket/name". It
	 * returns true only when the user's object was rewritten, so with up2User off every object
	 * ends up in the failed list even after the copy.
	 */
	private Pair<Boolean,String> put2Bucket(ObjectMeta object,File file,ObjectRecoverMeta recoverMeta,String ostorKey){
		AmazonS3 s3Client2User = clientCache.get(object.bucketName);
		if(s3Client2User==null) {
			s3Client2User = getAmazonS3(recoverMeta.ak, recoverMeta.sk);
			clientCache.put(object.bucketName, s3Client2User);
		}
		ObjectMetadata metadata = null;
		try {
			metadata = s3Client2User.getObjectMetadata(object.bucketName, object.name);
			metadata.setHeader("x-synoza-migrate", "");
			metadata.setHeader("x-synoza-timestamp", String.valueOf(object.timestamp));
			metadata.setHeader("x-synoza-lastModified", String.valueOf(object.lastModified));
			// Content-MD5 is the etag's hex converted to raw bytes and then to Base64.
			metadata.setHeader("Content-MD5", BinaryUtils.toBase64(BinaryUtils.fromHex(recoverMeta.etag)));
		}catch (Exception e) {
			log.error(ostorKey+" : head failed."+e.getMessage(), e);
			return new Pair<Boolean,String>(false,"head object failed.");
		}
		if(StringUtils.isNotBlank(targetBucket4Object)) {
			AmazonS3 s3Client = clientCache.get(targetBucket4Object);
			if(s3Client==null) {
				s3Client = getAmazonS3(ak,sk);
				clientCache.put(targetBucket4Object,s3Client);
			}
			PutObjectRequest request = new PutObjectRequest(targetBucket4Object,
					object.bucketName+"/"+object.name, file);

			request.setMetadata(metadata);
			try {
				s3Client.putObject(request);
			}catch (AmazonS3Exception e) {
				log.error(ostorKey+" : put object to tempbucket failed." + e.getMessage(), e);
				throw e;
			}
			
		}
		// The GET is a probe: an object that still reads correctly is left as it is.
		if(up2User) {
			String bucket = object.bucketName;
			boolean get500 = false;
			GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, object.name);
			try (S3Object object2 = s3Client2User.getObject(getObjectRequest)) {
			log.info("get object success. meta is : " + object2.toString() + " etag is : " + object2.getObjectMetadata().getETag());
			} catch (AmazonS3Exception e) {
				log.error(ostorKey+" : get failed." + e.getMessage(), e);
				if (e.getStatusCode() == 500) {
					get500 = true;
				}
			} catch (IOException e) {
				log.error(ostorKey+" : close object failed." + e.getMessage(), e);
			}
			// only overwrite the user's object when reading it currently fails with 500
			if (get500) {
				PutObjectRequest request = new PutObjectRequest(bucket, object.name, file);

				request.setMetadata(metadata);
				try {
					PutObjectResult putObjectResult = s3Client2User.putObject(request);
					return new Pair<Boolean,String>(true,putObjectResult.getETag());
				} catch (AmazonS3Exception e) {
					log.error(ostorKey+" : put object to user bucket failed." + e.getMessage(), e);
					throw e;
				}
				
			}else {
				return new Pair<Boolean,String>(false,"get object not 500.");
			}
		}else {
			return new Pair<Boolean,String>(false,"has not put to user bucket.");
		}
	}
	/**
	 * Uploads each block file to the replica bucket under "bucket/name/fileName". On the first
	 * upload error it moves all of the key's blocks into the upFailed directory and rethrows. The
	 * local blocks are deleted only after every upload has succeeded.
	 */
	private void putReplica2TempBucket(Map<Integer,List<File>> pageMap, String ostorKey, ObjectMeta object) throws Exception {
		if(StringUtils.isNotBlank(targetBucket4Replica)) {
			AmazonS3 s3Client = clientCache.get(targetBucket4Replica);
			if(s3Client==null) {
				s3Client = getAmazonS3(ak,sk);
				clientCache.put(targetBucket4Replica,s3Client);
			}
			for(int k:pageMap.keySet()) {
				for(File f : pageMap.get(k)) {
					PutObjectRequest request = new PutObjectRequest(targetBucket4Replica,
							object.bucketName+"/"+object.name+"/"+f.getName(), f);
					try {
						s3Client.putObject(request);
					}catch (AmazonS3Exception e) {
						log.error(ostorKey + " : put "+f.getName()+" to tempbucket failed." + e.getMessage(), e);
						synchronized (upFailedReplicaPath) {
							if (!upFailedReplicaPath.exists() || !upFailedReplicaPath.isDirectory()) {
								upFailedReplicaPath.mkdirs();
							}
						}
						moveFileToNewPath(upFailedReplicaPath.getAbsolutePath(), pageMap);
						throw e;
					}
				}
			}
			pageMap.forEach((k,v)->{
				pageMap.get(k).forEach(f->{f.delete();});
			});
		}
	}

	/**
	 * Builds a client with 30-second connect and socket timeouts over plain HTTP, pointed at the
	 * endpoint from the config.
	 */
	public AmazonS3 getAmazonS3(String ak, String sk) {
		ClientConfiguration clientConfig = new ClientConfiguration();
		clientConfig.setConnectionTimeout(30000);
		clientConfig.setSocketTimeout(30000);
		clientConfig.setProtocol(Protocol.HTTP);

		AmazonS3 client = new AmazonS3Client(new AWSCredentials() {
			public String getAWSAccessKeyId() {
				return ak;
			}

			public String getAWSSecretKey() {
				return sk;
			}
		}, clientConfig);
		client.setEndpoint(endPoint);
		return client;
	}
}
