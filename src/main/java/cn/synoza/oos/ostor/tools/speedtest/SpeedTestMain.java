/*
 * Benchmarks a storage backend by running put, list, get and delete workloads through one
 * OperateInterface picked from the command line, and records throughput and latency in one
 * SpeedInfo per operation, each writing to its own CSV log. decodePram fills the static settings
 * and op, and must run before exec. exec then either loops the four phases forever in auto mode,
 * or starts one blocking driver thread per enabled operation plus a periodic print thread. Each
 * driver runs a fixed thread pool whose workers share an AtomicLong byte total, which they check
 * against maxLen to stop. List, get and delete workers draw vdisks from the shared vdiskId counter
 * and page through each one with op.list and a marker.
 */
package cn.synoza.oos.ostor.tools.speedtest;

import cn.synoza.common.Program;

import common.util.GetOpt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestMain implements Program{
	
	static{
		// Static initializers run in textual order, so this property is already set when the
		// logger on the next field is created.
		System.setProperty("log4j.log.app", "tools");
	}
	private static Log log = LogFactory.getLog(SpeedTestMain.class);
	/**
	 * Bytes counted per page for put, list and delete: 512 * 1024 = 524,288, so 100 pages count as
	 * 52,428,800 bytes.
	 */
	final static int PAGE_SIZE = 512 * 1024;
	/**
	 * Number of puts a put worker makes before it reports one sample to SpeedInfo and starts a
	 * fresh timing window.
	 */
	private static final int COMPUT_COUNT = 100;
	/**
	 * Passed as the last argument of op.list by the list test; the next constant plays the same
	 * role for get and delete.
	 */
	private static final boolean LIST_READ_META = false;
	private static final boolean LIST_READ_META_FOR_DEL_GET = false;
	private static final int DEFALUT_PEROID_GB = 10;
	private static final int DEFALUT_PEROID_SECOND = 60;
	private static final int DEFAULT_LIST_COUNT = 1000;
	private static final int DEFAULT_LIST_COUNT_FOR_DEL_GET = 1000;
	public static final int VDISK_COUNT = 250;
	public static final int MAX_VDISK_ID = 65250;
	public static final String EC_MODE = "EC_0_0";
	/**
	 * In auto mode the put phase writes this many times the period length; with the defaults that
	 * is 10 × 10 GB = 100 GB.
	 */
	private static final int DEFAULT_AUTO_PUT_MUTI = 10;
	/**
	 * Key of the list result that holds the marker for the following page; a null or empty value
	 * means the vdisk has been fully listed.
	 */
	public static String JSON_LIST_NEXT = "next";
	/**
	 * Both key arrays of a list result are processed, written files first.
	 */
	public static String LIST_RES_WRITINGFILES = "writingfiles";
	public static String LIST_RES_WRITTENFILES = "writtenfiles";
	/**
	 * Shared counter starting at VDISK_COUNT; list, get and delete workers all hand it to
	 * DataUtil.getVdiskSeq, so every worker of those phases draws vdisk ids from one sequence.
	 */
	public static AtomicInteger vdiskId = new AtomicInteger(VDISK_COUNT);
	
	/**
	 * -type disker|dir|kvdisker
	 * -path http://localhost:8080/home/
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		new SpeedTestMain().exec(args);
	}

	/**
	 * Settings filled by decodePram and read by exec and the worker threads; op stays null until
	 * decodePram picks a backend.
	 */
	static String path = null;
	static String pdiskId = null;
	static boolean autoTest = false;
	static int autoThreadCount;
	static int autoPutMuti = DEFAULT_AUTO_PUT_MUTI;
	static int putThreadCount;
	static int getThreadCount;
	static int delThreadCount;
	static int listThreadCount;
	/**
	 * GB
	 */
	static int peroidLengthGB = DEFALUT_PEROID_GB;
	/**
	 * Seconds between print-thread reports; a value of 0 or less keeps the print thread from
	 * starting.
	 */
	static int peroidLengthSecond = DEFALUT_PEROID_SECOND;
	static OperateInterface op = null;
	
	public void exec(String[] args) throws Exception {
		decodePram(args);
		
		// The long literals keep the product from overflowing int: the default of 10 gives 10 ×
		// 1,073,741,824 = 10,737,418,240 bytes.
		final long peoridLen = peroidLengthGB * 1024L * 1024L * 1024L;
		// Slashes become underscores so the path fits in a file name, e.g. "/mnt/data/" becomes
		// "_mnt_data_" plus the current millis and ".csv"; each SpeedInfo prefixes it with its
		// operation name.
		String fileName = path.replaceAll("/", "_") + System.currentTimeMillis() +".csv";
		// In auto mode every SpeedInfo gets autoThreadCount, because the per-operation counts are
		// not read in that mode.
		final SpeedInfo putSpeedInfo = new SpeedInfo(SpeedInfo.Type.PUT, "putSpeed", peoridLen, new FileLogUtil("put_"+fileName),autoTest?autoThreadCount:putThreadCount);
		final SpeedInfo getSpeedInfo = new SpeedInfo(SpeedInfo.Type.GET, "getSpeed", peoridLen, new FileLogUtil("get_"+fileName), autoTest?autoThreadCount:getThreadCount);
		final SpeedInfo delSpeedInfo = new SpeedInfo(SpeedInfo.Type.DELETE, "delSpeed", peoridLen, new FileLogUtil("del_"+fileName), autoTest?autoThreadCount:delThreadCount);
		final SpeedInfo listSpeedInfo = new SpeedInfo(SpeedInfo.Type.LIST, "listSpeed", peoridLen, new FileLogUtil("list_"+fileName), autoTest?autoThreadCount:listThreadCount);
		
		
		// Auto mode never returns. Each round runs put, list, get and delete one after another,
		// and each call blocks until its workers end.
		if(autoTest){
			log.info("begin auto test." + "autoThreadCount:" + autoThreadCount + " maxLength:" + peoridLen);
			int times = 0;
			while(true){
				times ++;
				startTestPut(pdiskId,autoThreadCount,putSpeedInfo, peoridLen * autoPutMuti);
				startTestList(pdiskId,autoThreadCount,listSpeedInfo, peoridLen, autoTest);
				startTestGet(pdiskId,autoThreadCount,getSpeedInfo, peoridLen, autoTest);
				startTestDelete(pdiskId,autoThreadCount,delSpeedInfo, peoridLen, autoTest);
				log.info("auto test times:" + times);
			}
		}
		// Each operation runs on its own thread because the start methods block. With maxLen -1
		// put never stops, and the others stop when getVdiskSeq returns null. bin/oos ends the
		// program when exec returns, so exec waits for these threads and the print thread (put and
		// print run until the program is stopped); with no operation there is nothing to wait for.
		List<Thread> threads = new ArrayList<Thread>();
		// An operation whose count is 0, the default, gets no thread.
		if(putThreadCount > 0){
			threads.add(new Thread(){
				public void run(){
					startTestPut(pdiskId,putThreadCount,putSpeedInfo, -1);
				}
			});
		}
		if(getThreadCount > 0){
			threads.add(new Thread(){
				public void run(){
					startTestGet(pdiskId,getThreadCount,getSpeedInfo, -1, autoTest);
				}
			});
		}
		if(listThreadCount > 0){
			threads.add(new Thread(){
				public void run(){
					startTestList(pdiskId,listThreadCount,listSpeedInfo, -1, autoTest);
				}
			});
		}
		if(delThreadCount > 0){
			threads.add(new Thread(){
				public void run(){
					startTestDelete(pdiskId,delThreadCount,delSpeedInfo, -1, autoTest);
				}
			});
		}
		Thread printThread = new Thread(){
			public void run(){
				while(true){
					try {
						// The thread sleeps before reporting, so the first report appears one
						// period after start; an interrupt is only logged and the loop goes on.
						Thread.sleep(peroidLengthSecond * 1000);
					} catch (InterruptedException e) {
						log.error(e.getMessage(), e);
					}
					String prefix = "[time]";
					if(getThreadCount > 0){
						getSpeedInfo.print(prefix);
					}
					if(putThreadCount > 0){
						putSpeedInfo.print(prefix);
					}
					if(delThreadCount > 0){
						delSpeedInfo.print(prefix);
					}
					if(listThreadCount > 0){
						listSpeedInfo.print(prefix);
					}
				}
			}
			
		};
		printThread.setName("Print");
		// The print thread loops forever and is joined like the others, so it keeps exec from
		// returning.
		if(peroidLengthSecond > 0 && !threads.isEmpty()){
			threads.add(printThread);
		}
		for (Thread thread : threads) {
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
	}
		/**
		 * 测试删除
		 * @param pdiskId
		 * @param threadCount
		 * @param speedInfo
		 * @param maxLen 设置需要删除的最大的数据量.
		 */
		protected static void startTestDelete(final String pdiskId, int threadCount,
				final SpeedInfo speedInfo, final long maxLen,final boolean auto) {
			// Blocks until all threadCount workers end, then stamps endTime. Each worker takes
			// vdisks until getVdiskSeq returns null, lists each vdisk page by page and deletes
			// every listed key. A maxLen of 0 or less turns off the byte limit.
			log.info("begin test delete. threadcount:" + threadCount + " maxLength:" + maxLen);
			ExecutorService exec = Executors.newFixedThreadPool(threadCount);
			List<Future<?>> jobs = new ArrayList<Future<?>>(threadCount);
			speedInfo.startTime = System.currentTimeMillis();
			// Shared by all workers of this call; delRecords adds PAGE_SIZE per delete, and a
			// worker checks the total only after finishing a whole page.
			final AtomicLong deledLen = new AtomicLong();
			for (int i = 0; i < threadCount; i++) {
				jobs.add(exec.submit(new Runnable() {
					@Override
					public void run() {
						try {
							while(true){
								final String vdiskIdstr = DataUtil.getVdiskSeq(vdiskId, auto);
								if(vdiskIdstr == null){
									break;
								}
								String ecMode = DataUtil.getECMode();
								int	listCount = DEFAULT_LIST_COUNT_FOR_DEL_GET;
								String marker = "";
								JSONObject json = null;
								int vdiskIdCount = 0;
								while(true){
									json = op.list(pdiskId, vdiskIdstr, ecMode, listCount ,marker, LIST_READ_META_FOR_DEL_GET);
									if(json != null){
										RequestLatency requestLatency = new RequestLatency();
										// Timing starts after op.list has returned, so the listing
										// request is not counted in the delete time.
										long beginTime = System.currentTimeMillis();
										
										JSONArray writtenFiles = json.getJSONArray(LIST_RES_WRITTENFILES);
										JSONArray writingFiles = json.getJSONArray(LIST_RES_WRITINGFILES);
										int c1 = delRecords(pdiskId, speedInfo,vdiskIdstr,ecMode, writtenFiles,requestLatency, maxLen,deledLen);
										int c2 = delRecords(pdiskId, speedInfo,vdiskIdstr,ecMode, writingFiles,requestLatency,maxLen,deledLen);
										
										long time = System.currentTimeMillis() - beginTime;
										long count = c1 + c2;
										vdiskIdCount += count;
										// Example: 1000 deleted keys count as 1000 × 524,288 =
										// 524,288,000 bytes.
										long len = count * PAGE_SIZE;
										marker = json.getString(JSON_LIST_NEXT);
										// requestLatency holds the fastest and slowest single
										// delete of this page; for a page with no keys it still
										// holds Long.MAX_VALUE and 0.
										speedInfo.update(time, count, len, requestLatency.min, requestLatency.max);
										// Reaching the limit ends only this worker; the others
										// stop when they make the same check after their own
										// current page.
										if(maxLen > 0 && deledLen.get() > maxLen){
											log.info("del reach max finish thread:" + Thread.currentThread().getName() + " deledLen:" + deledLen.get());
											return;
										}
										// Both an empty marker and a null list result end this
										// vdisk, and the worker asks for the next vdisk id.
										if(marker == null || marker.length() == 0){
											break;
										}
									}else{
										break;
									}
								}
								
								
								log.info("delete vdisk success. vdisk:" + vdiskIdstr + " count:" +vdiskIdCount);
							}
						} catch (Exception e) {
							// An exception ends only this worker, after being logged; the
							// remaining workers keep running.
							log.error(e.getMessage(), e);
						}
					}
				}));
			}
			if(jobs != null){
				for (Future<?> job : jobs) {
					try {
						// Waits for every worker in turn; exceptions thrown inside run are already
						// caught there.
						job.get();
					} catch (Throwable t) {
						log.error(t.getMessage(),t);
					}
				}
			}
			exec.shutdown();
			// endTime is set only after all workers have finished, so startTime to endTime spans
			// the whole phase.
			speedInfo.endTime = System.currentTimeMillis();
			log.info("TestDelete Finish");
		}

		/**
		 * @param pdiskId
		 * @param speedInfo
		 * @param vdiskIdstr
		 * @param ecMode
		 * @param arr
		 * @param requestLatency
		 * @param maxLen 
		 * @return 
		 * @throws JSONException
		 * @throws IOException
		 */
		private static int delRecords(String pdiskId, SpeedInfo speedInfo, String vdiskIdstr,
				String ecMode, JSONArray arr, RequestLatency requestLatency, 
				final long maxLen, AtomicLong deledLen ) throws JSONException,
				IOException {
			// Deletes each key of arr in order, timing each call into requestLatency, and returns
			// how many keys it tried. Example with maxLen 1,048,576 and deledLen at 0: two keys
			// bring the total to exactly 1,048,576, which is not greater, and the third makes it
			// 1,572,864, so 3 is returned. A null or empty array returns 0.
			if(arr != null && arr.length() > 0){
				for (int i = 0;i < arr.length();i ++ ) {
					String pageKey = arr.getString(i);
					long begin = System.currentTimeMillis();
					boolean b = op.delete(pdiskId, vdiskIdstr,ecMode, pageKey);
					long time = System.currentTimeMillis() - begin;
					requestLatency.update(time);
					if(maxLen > 0 && deledLen.addAndGet(PAGE_SIZE) > maxLen){
						return i+1;
					}
					if(!b){
						// A failed delete logs the vid, ec mode and key, then ends the whole JVM
						// through System.exit(0).
						log.error("delete fail vid:" + vdiskIdstr + " ec:" + ecMode + " pageKey:" +pageKey);
						System.exit(0);
					}
				}
				return arr.length();
			}else{
				return 0;
			}
		}


		/**
		 * 测试列出可以删除或获取的数据
		 * @param pdiskId
		 * @param threadCount
		 * @param speedInfo
		 * @param maxLen 设置需要list的最大的数据量.
		 */
		protected static void startTestList(final String pdiskId, int threadCount,
				final SpeedInfo speedInfo, final long maxLen,final boolean auto) {
			// Works like the delete test, but only lists: each op.list call is one request, and
			// each returned key counts as one PAGE_SIZE page.
			log.info("begin test list. threadcount:" + threadCount + " maxLength:" + maxLen);
			ExecutorService exec = Executors.newFixedThreadPool(threadCount);
			List<Future<?>> jobs = new ArrayList<Future<?>>(threadCount);
			speedInfo.startTime = System.currentTimeMillis();
			final AtomicLong listedLen = new AtomicLong();
			for (int i = 0; i < threadCount; i++) {
				jobs.add(exec.submit(new Runnable() {
					@Override
					public void run() {
						try {
							while(true){
								String vdiskIdstr = DataUtil.getVdiskSeq(vdiskId,auto);
								if(vdiskIdstr == null){
									break;
								}
								String ecMode = DataUtil.getECMode();
								int	listCount = DEFAULT_LIST_COUNT;
								String marker = "";
								JSONObject json = null;
								int vdiskCount = 0;
								while(true){
									// Timing covers only the op.list call itself.
									long beginTime = System.currentTimeMillis();
									json = op.list(pdiskId, vdiskIdstr, ecMode, listCount ,marker, LIST_READ_META);
									if(json != null){
										long count = json.getJSONArray(LIST_RES_WRITTENFILES).length() + json.getJSONArray(LIST_RES_WRITINGFILES).length();											
										// Example: a page with 1000 keys counts as 524,288,000
										// bytes.
										long len = PAGE_SIZE * count;
										marker = json.getString(JSON_LIST_NEXT);
										long time = System.currentTimeMillis() - beginTime;
										log.info("list vdisk . vdisk:" + vdiskIdstr + " marker:" + marker + " count:" + count + " time:" + time);
										vdiskCount += count;
										// One list call is recorded as one request, whose latency
										// is both the min and the max.
										speedInfo.update(time, 1, len, time, time);
										// The shared total grows in this same check, so it is only
										// added to while maxLen is positive.
										if(maxLen > 0 && listedLen.addAndGet(len) > maxLen){
											log.info("list reach max finish thread:" + Thread.currentThread().getName() + " listedLen:" + listedLen.get());
											return;
										}
										if(marker == null || marker.length() == 0){
											break;
										}
									}else{
										break;
									}
								}
								log.info("list vdisk finish. vdiskId:" + vdiskIdstr + " count:" + vdiskCount);	
							}
						} catch (Exception e) {
							log.error("list fail.",e);
						}
					}
				}));
			}
			if(jobs != null){
				for (Future<?> job : jobs) {
					try {
						job.get();
					} catch (Throwable t) {
						log.error(t.getMessage(),t);
					}
				}
			}
			exec.shutdown();
			speedInfo.endTime = System.currentTimeMillis();
			log.info("TestList Finish");
		}
		
		/**
		 * Tracks the min and max of request times in milliseconds. min starts at Long.MAX_VALUE so
		 * the first update sets both bounds; updates of 12, 5 and 30 leave min 5 and max 30.
		 */
		static class RequestLatency{
			public long max = 0;
			public long min = Long.MAX_VALUE;
			public void update(long time) {
				if(time > max){
					max = time;
				}
				if(time < min){
					min = time;
				}
			}
			/**
			 * Merges another tracker into this one by keeping the wider of both bounds.
			 */
			public void update(RequestLatency la){
				if(la.max > max){
					max = la.max;
				}
				if(la.min < min){
					min = la.min;
				}
			}
		}
	
		/**
		 * 测试获取
		 * @param pdiskId
		 * @param threadCount
		 * @param speedInfo
		 * @param maxLen 设置需要get的最大的数据量.
		 */
		private static void startTestGet(final String pdiskId, int threadCount,
				final SpeedInfo speedInfo, final long maxLen,final boolean auto) {
			// Same vdisk and page walk as the delete test, but each listed key is read with op.get
			// instead of deleted.
			log.info("begin test get. threadcount:" + threadCount + " maxLength:" + maxLen);
			ExecutorService exec = Executors.newFixedThreadPool(threadCount);
			List<Future<?>> jobs = new ArrayList<Future<?>>(threadCount);
			speedInfo.startTime = System.currentTimeMillis();
			final AtomicLong getedLength = new AtomicLong();
			for (int i = 0; i < threadCount; i++) {
				jobs.add(exec.submit(new Runnable() {
					@Override
					public void run() {
						// Each worker computes a CRC32 over its flipped DataUtil buffer and passes
						// that value with every op.get. CRC32.update consumes the remaining bytes,
						// which is why getRecords clears the buffer before each call.
						ByteBuffer buffer = DataUtil.getData();
						buffer.flip();
						CRC32 crc32=new CRC32();
						crc32.update(buffer);
						long crc =crc32.getValue();	
						try {
							while(true){
								final String vdiskIdstr = DataUtil.getVdiskSeq(vdiskId,auto);
								if(vdiskIdstr == null){
									break;
								}
								String ecMode = DataUtil.getECMode();
								int	listCount = DEFAULT_LIST_COUNT_FOR_DEL_GET;
								String marker = "";
								JSONObject json = null;
								int vdiskCount = 0;
								while(true){
									// A new tracker per page, so each SpeedInfo sample carries
									// only that page's latencies.
									RequestLatency requestLatency = new RequestLatency();
									json = op.list(pdiskId, vdiskIdstr, ecMode, listCount ,marker, LIST_READ_META_FOR_DEL_GET);
									if(json != null){
										JSONArray writtenFiles = json.getJSONArray(LIST_RES_WRITTENFILES);
										JSONArray writingFiles = json.getJSONArray(LIST_RES_WRITINGFILES);
										// Timing starts after the listing, so only the reads are
										// measured.
										long beginTime = System.currentTimeMillis();
										int c1 = getRecords(pdiskId, speedInfo,buffer,crc, ecMode,vdiskIdstr, writtenFiles,requestLatency, maxLen,getedLength);
										int c2 = getRecords(pdiskId, speedInfo,buffer,crc, ecMode,vdiskIdstr, writingFiles,requestLatency, maxLen,getedLength);
										long count = c1 + c2;
										vdiskCount += count;
										long time = System.currentTimeMillis() - beginTime;
										long len = count * PAGE_SIZE;
										speedInfo.update(time, count, len, requestLatency.min, requestLatency.max);
										
										marker = json.getString(JSON_LIST_NEXT);
										if(maxLen > 0 && getedLength.get() > maxLen){
											log.info("get reach max finish thread:" + Thread.currentThread().getName() + " getedLength:" + getedLength.get());
											return;
										}
										if(marker == null || marker.length() == 0){
											break;
										}
									}else{
										break;
									}
								}
								log.info("get vdisk success. vdisk:" + vdiskIdstr + " count:" + vdiskCount);
							}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}

				}));
			}
			if(jobs != null){
				for (Future<?> job : jobs) {
					try {
						job.get();
					} catch (Throwable t) {
						log.error(t.getMessage(),t);
					}
				}
			}
			exec.shutdown();
			speedInfo.endTime = System.currentTimeMillis();
			log.info("TestGet Finish");
		}
		private static int getRecords(final String pdiskId, final SpeedInfo speedInfo,
				ByteBuffer buffer,long crc, final String ecMode, final String vdiskIdstr, JSONArray arr,
				RequestLatency requestLatency, final long maxLen, final AtomicLong getedLength) throws JSONException, Exception {
			// Reads each key of arr into buffer, timing each call, and returns how many keys it
			// tried. After each read it adds the buffer's position to getedLength, so the byte
			// total follows what op.get left in the buffer rather than PAGE_SIZE. Once the total
			// passes a positive maxLen it returns i + 1.
			if(arr != null && arr.length() > 0){
				for (int i = 0;i < arr.length();i ++ ) {
					String pageKey = arr.getString(i);
					long start = System.currentTimeMillis();
					// clear sets position 0 and limit to capacity, so each read starts with the
					// whole buffer free.
					buffer.clear();
					op.get(pdiskId, vdiskIdstr, ecMode, pageKey,buffer,crc);
					requestLatency.update(System.currentTimeMillis() - start);
					if(maxLen > 0 && getedLength.addAndGet(buffer.position()) > maxLen){
						return i + 1;
					}
				}
				return arr.length();
			}else{
				return 0;
			}
		}
		/**
		 * 测试上传
		 * @param pdiskId
		 * @param threadCount
		 * @param speedInfo
		 * @param maxLength 设置需要put的最大的数据量.
		 */
		private static void startTestPut(String pdiskId, int threadCount, final SpeedInfo speedInfo, final long maxLength){
			// Runs threadCount workers that each write pages with fresh keys from DataUtil to a
			// random vdisk. They stop only when the shared writedLength reaches a positive
			// maxLength; with -1 this call never returns.
			ExecutorService exec = Executors.newFixedThreadPool(threadCount);
			List<Future<?>> jobs = new ArrayList<Future<?>>(threadCount);
			speedInfo.startTime = System.currentTimeMillis();
			final AtomicLong writedLength = new AtomicLong();
			// Counts puts across all workers, and is read only in log lines.
			final AtomicLong totalCount = new AtomicLong();
			log.info("begin test put. threadcount:" + threadCount + " maxLength:" + maxLength);
			for (int i = 0; i < threadCount; i++) {
				jobs.add(exec.submit(new Runnable() {
					@Override
					public void run() {
						ByteBuffer buffer = DataUtil.getData();
						buffer.flip();
						CRC32 crc32=new CRC32();
						crc32.update(buffer);
						long crc =crc32.getValue();	
						long count = 0;
						// Each worker keeps its own window: count, beginTime and latency cover the
						// puts made since its last report.
						long beginTime = System.currentTimeMillis();
						long time = 0;
						RequestLatency latency = new RequestLatency();
						try {
							
							while(true){
								String pageKey = null;
								String ostorKey = null;
								String pageNum = null;
								
								// This local vdiskId hides the static counter; puts pick vdisks
								// with getRandVdisk instead.
								String vdiskId = DataUtil.getRandVdisk();
								String ecMode = DataUtil.getECMode();
								pageKey = DataUtil.getPageKey();
								ostorKey = DataUtil.getOstorKey();
								pageNum = DataUtil.getPageKey();
								
								long start = System.currentTimeMillis();
								// Undoes the position moved by the CRC pass before each put hands
								// the buffer over.
								buffer.clear();
								op.put(pdiskId,vdiskId, ecMode, pageKey, ostorKey, pageNum,buffer,crc);
								latency.update(System.currentTimeMillis() - start);
								
								count ++;
								totalCount.incrementAndGet();
								// Uses >= where the other tests use >. Example: 100 GB in auto
								// mode is 107,374,182,400 bytes, i.e. 204,800 puts in total; every
								// other worker then stops after its next put, since any later
								// addAndGet is past the limit too.
								if(maxLength > 0 && writedLength.addAndGet(PAGE_SIZE) >= maxLength){
									long cur = System.currentTimeMillis();
									time = cur - beginTime;
									long len = count * PAGE_SIZE;
									// The partial window since the last report is recorded before
									// the worker returns.
									speedInfo.update(time, count, len, latency.min, latency.max);
									log.info("put reach max finish thread:" + Thread.currentThread().getName() + " totalCount:" + totalCount.get());
									return;
								}
								// Every 100 puts, a sample of 52,428,800 bytes over the window's
								// time goes to SpeedInfo, and then the window resets.
								if(count >= COMPUT_COUNT){
									long cur = System.currentTimeMillis();
									time = cur - beginTime;
									long len = count * PAGE_SIZE;
									speedInfo.update(time, count, len, latency.min, latency.max);
									log.info("put success count:" + count + " time:" + time + " totalCount:" + totalCount.get());
									beginTime = cur;
									latency = new RequestLatency();
									count = 0;
								}
								
							}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				}));
			}
			
			if(jobs != null){
				for (Future<?> job : jobs) {
					try {
						job.get();
					} catch (Throwable t) {
						log.error(t.getMessage(),t);
					}
				}
			}
			exec.shutdown();
			speedInfo.endTime = System.currentTimeMillis();
			log.info("TestPut Finish");
		}

		public static void decodePram(String[] args) throws Exception {
			// Reads the options named in this spec. type picks the backend, auto set to 1 turns on
			// auto mode, and every thread count defaults to 0, so an operation runs only when its
			// count is given.
			GetOpt opts = new GetOpt("[type]:[path]:[putthreadcount]:[getthreadcount]:[delthreadcount]:[listthreadcount]:[peroidlengthgb]:[peroidlengthsecond]:[auto]:[autothreadcount]:[autoputmuti]:", args);
			String type = opts.getOpt("type", "dir");
			//http://localhost:8080/home/
			path = opts.getOpt("path", "Y:\\TEMP");
			// An empty path prints an example and returns before op is set.
			if(path == null || path.trim().length() == 0){
				System.out.println("path cannot be null.example:/mnt/ostor/diskTest/data/");
				return;
			}
			// type is matched ignoring case; any other value prints the allowed types and returns
			// without setting op.
			if("disker".equalsIgnoreCase(type)){
				op = new HttpOperate(path);
			}else if("dir".equalsIgnoreCase(type)){
				op = new LocalOperate(path);
			}else if("kvdisker".equalsIgnoreCase(type)){
				long diskerId = 1L;
				// The kvdisker backend uses disker id 1 and PAGE_SIZE as its page size.
				op = new KVDiskerOperate(path, true, diskerId, PAGE_SIZE, 8, 5 * 1024 * 1024L);
			}else{
				System.out.println("error test type. only:disker,dir,kvdisker");
				return;
			}
			
			int autoParm = opts.getInt("auto",0);
			if(autoParm == 1){
				autoTest =true;
			}
			// Only the options of the chosen mode are read; the counts of the other mode keep
			// their defaults.
			if(autoTest){
				 autoThreadCount = opts.getInt("autothreadcount", 0);
				 autoPutMuti = opts.getInt("autoputmuti", DEFAULT_AUTO_PUT_MUTI);
				 log.info("auto:" + autoParm);
				 log.info("autothreadcount:" + autoThreadCount);
				 log.info("autoPutMuti:" + autoPutMuti);
			}else{
				 putThreadCount = opts.getInt("putthreadcount", 0);
				 getThreadCount = opts.getInt("getthreadcount", 0);
				 delThreadCount = opts.getInt("delthreadcount", 0);
				 listThreadCount = opts.getInt("listthreadcount", 0);
				 log.info("putthreadcount:" + putThreadCount);
				 log.info("getthreadcount:" + getThreadCount);
				 log.info("delthreadcount:" + delThreadCount);
				 log.info("listthreadcount:" + listThreadCount);
			}
			// Both period settings are read in either mode and fall back to 10 GB and 60 seconds.
			peroidLengthGB = opts.getInt("peroidlengthgb", DEFALUT_PEROID_GB);
			peroidLengthSecond = opts.getInt("peroidlengthsecond", DEFALUT_PEROID_SECOND);
			
			
			log.info("peroidlengthgb:" + peroidLengthGB);
			log.info("peroidlengthsecond:" + peroidLengthSecond);
			log.info("path:" + path);
		}

		@Override
		public String usage() {
			// No usage text is provided; callers receive null.
			return null;
		}
}
