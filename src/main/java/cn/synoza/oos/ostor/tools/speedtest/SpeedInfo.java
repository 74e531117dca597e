/*
 * Accumulates timing results for one kind of storage operation and reports throughput, average
 * latency and operations per second, both to the log and as comma-separated rows through fileLog.
 * Callers pass update the elapsed time, operation count, bytes and min/max latency of finished
 * work; totals grow for the life of the object. When printLen is positive, a period window also
 * accumulates until its bytes reach printLen; print then reports it and the window counters are
 * replaced. Static per-type byte totals are shared by every instance. Times are summed across
 * threads, so rates are scaled by threadCount.
 */
package cn.synoza.oos.ostor.tools.speedtest;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpeedInfo {
	static Log log = LogFactory.getLog(SpeedTestMain.class);
	public String name;
	public long printLen;
	
	/**
	 * Shared by all instances; print uses the put and delete totals to derive the available byte
	 * count.
	 */
	public static AtomicLong totalPutLength = new AtomicLong();
	public static AtomicLong totalGetLength = new AtomicLong();
	public static AtomicLong totalDeleteLength = new AtomicLong();
	public static AtomicLong totalListLength = new AtomicLong();
	
	public long startTime, endTime;
	public AtomicLong totalLength = new AtomicLong();
	public AtomicLong totalCount = new AtomicLong();
	public AtomicLong totalTime = new AtomicLong();
	public AtomicLong peroidNumber = new AtomicLong();
	public AtomicLong totalMaxLatency = new AtomicLong();
	/**
	 * Starts at Long.MAX_VALUE so the first recorded latency always replaces it; it prints as that
	 * value if nothing was recorded.
	 */
	public AtomicLong totalMinLatency = new AtomicLong(Long.MAX_VALUE);
	public AtomicLong failCount = new AtomicLong();
	
	public volatile AtomicLong peroidLength = new AtomicLong();
	public volatile AtomicLong peroidCount = new AtomicLong();
	public volatile AtomicLong peroidTime = new AtomicLong();
	public volatile AtomicLong peroidMaxLatency = new AtomicLong();
	public volatile AtomicLong peroidMinLatency = new AtomicLong(Long.MAX_VALUE);
	private final Object peroidLock = new Object();
	
	private FileLogUtil fileLog;
	private int threadCount;
	private Type type;
	
	public enum Type{
		PUT, GET, DELETE, LIST
	}
	public SpeedInfo(Type type, String name, long printLen, FileLogUtil fileLog, int threadcount) {
		this.type = type;
		this.name = name;
		this.printLen = printLen;
		this.threadCount = threadcount;
		this.fileLog = fileLog;
	}
	
	/**
	 * Calls with zero bytes return at once, so their time, count and latencies are not counted
	 * either.
	 */
	public void update(long time, long count, long len, long min, long max) {
		if(len == 0){
			return;
		}
		updateTotal(len);
		totalLength.addAndGet(len);
		totalCount.addAndGet(count);
		totalTime.addAndGet(time);
		updateMax(totalMaxLatency, max);
		updateMin(totalMinLatency, min);
		// Without a positive period size only the lifetime totals are kept.
		if(printLen <= 0){
			return;
		}
		synchronized(peroidLock) {
		peroidCount.addAndGet(count);
		peroidTime.addAndGet(time);
		updateMax(peroidMaxLatency, max);
		updateMin(peroidMinLatency, min);
		
		long current = peroidLength.addAndGet(len);
		// A period closes once its bytes reach printLen; with printLen 1048576 and 524288 bytes
		// per call, the second call closes it.
		if((current - printLen) >= 0){
			synchronized(peroidLock) {
				long again = peroidLength.get();
				if((again - printLen) >= 0){
					peroidNumber.incrementAndGet();
					// report the finished period, then start a new one
                    print("[len]");
					// New counters replace the old ones so the next period starts from zero, with
					// the minimum reset to Long.MAX_VALUE.
					peroidLength = new AtomicLong();
					peroidCount = new AtomicLong();
					peroidTime = new AtomicLong();
					peroidMaxLatency = new AtomicLong();
					peroidMinLatency = new AtomicLong(Long.MAX_VALUE);
				}
			}	
		}
		}
	}
	

	private void updateTotal(long len) {
		switch (type) {
		case PUT:
			totalPutLength.addAndGet(len);
			break;
		case GET:
			totalGetLength.addAndGet(len);
			break;
		case DELETE:
			totalDeleteLength.addAndGet(len);
			break;
		case LIST:
			totalListLength.addAndGet(len);
			break;
		default:
			break;
		}
	}


	/**
	 * Retries the compare-and-set until the stored value is already no larger than time or the
	 * swap succeeds, so a concurrent smaller value is not lost.
	 */
	private void updateMin(AtomicLong current, long time) {
		long min = current.get();
		while(time < min && !current.compareAndSet(min, time)){
			min = current.get();
		}
	}
	
	/**
	 * Same retry loop as updateMin, keeping the larger value.
	 */
	private void updateMax(AtomicLong current, long time) {
		long max = current.get();
		while(time > max && !current.compareAndSet(max, time)){
			max = current.get();
		}
	}

	public void print(String prefix){
		long time = System.currentTimeMillis();
		long totalLen = totalLength.get();
		long totalCou = totalCount.get();
		long totalTi = totalTime.get();
		long totalSpeed = getSpeed(totalLen, totalTi);
		float totalAvgLatency = getLatency(totalTi, totalCou);
		long totalPagePS =  getPagePS(totalCou, totalTi);
		long available = totalPutLength.get() - totalDeleteLength.get();
		log.info(prefix + " name:" + name + " time:" + time + " available:" + available + " totalLength:" + totalLen + " totalCount:" + totalCou + 
				" totalTime:" + totalTi + " speed:" + totalSpeed + "KB/s averageLatency:"  + totalAvgLatency + "ms pageps:" + totalPagePS + 
				" [" + totalMinLatency + ", " + totalMaxLatency + "]");
		StringBuilder sb = new StringBuilder();
		sb.append(prefix).append(",");
		sb.append(name).append(",");
		sb.append(time).append(",");
		sb.append(available).append(",");
		sb.append(totalLen).append(",");
		sb.append(totalCou).append(",");
		sb.append(totalTi).append(",");
		sb.append(totalSpeed).append(",");
		sb.append(totalAvgLatency).append(",");
		sb.append(totalMinLatency.get()).append(",");
		sb.append(totalMaxLatency.get()).append(",");
		sb.append(totalPagePS).append(",");
		
		// Period columns are appended only when periods are tracked, so rows have fewer columns
		// when printLen is not positive.
		if(printLen > 0){
			long peroidLen = peroidLength.get();
			long peroidCou = peroidCount.get();
			long peroidTi = peroidTime.get();
			long peroidSpeed = getSpeed(peroidLen, peroidTi);
			float peroidAvgLatency = getLatency(peroidTi, peroidCou);
			long peroidPagePs = getPagePS(peroidCou, peroidTi);
			
			log.info(prefix + " name:" + name + " No:" + peroidNumber.get() + " peroidLength:" + peroidLen + " peroidCount:" + peroidCou + 
					" peroidTime:" + peroidTi + " speed:" + peroidSpeed + "KB/s averageLatency:" +  peroidAvgLatency + "ms pageps:" + peroidPagePs +  
					" [" + peroidMinLatency + ", " + peroidMaxLatency + "]");
			sb.append(peroidNumber.get()).append(",");
			sb.append(peroidLen).append(",");
			sb.append(peroidCou).append(",");
			sb.append(peroidTi).append(",");
			sb.append(peroidSpeed).append(",");
			sb.append(peroidAvgLatency).append(",");
			sb.append(peroidMinLatency.get()).append(",");
			sb.append(peroidMaxLatency.get()).append(",");
			sb.append(peroidPagePs).append(",");
		}
		sb.append("\r\n");
		try {
			fileLog.write(sb.toString());
		} catch (IOException e) {
			log.error("file log write fail." + e.getMessage());
		}
	}
	
	/**
	 * With 500 operations over 2000 summed ms on 4 threads: 500*1000*4/2000 = 1000 per second.
	 */
	private long getPagePS(long peroidCou, long peroidTi) {
		if(peroidTi == 0){
			return 0;
		}
		return (peroidCou * 1000 * threadCount) / peroidTi;
	}


	/**
	 * Average milliseconds per operation, or 0 when no operations were counted.
	 */
	private float getLatency(long totalTi, long totalCou) {
		if(totalCou == 0){
			return 0;
		}
		return totalTi / (float)totalCou;
	}


	/**
	 * Returns KB/s; 2048000 bytes over 1000 summed ms on 4 threads gives
	 * 2048000*1000*4/(1000*1024) = 8000.
	 */
	public long getSpeed(long length, long timeMills){
		if(timeMills == 0){
			return 0;
		}
		return (length * 1000 * threadCount) / (timeMills * 1024);
	}
}
