/*
 * Tracks, per region server hostname, which rows have metadata requests in flight and when recent
 * requests ran too long, so callers can back off from a busy server. Callers call start before an
 * operation and keep the returned location, then call end afterwards with that location and the
 * same row array. start adds the row to the host's set; end removes it and, if the elapsed time
 * exceeds the configured metadata timeout, records a timestamp in the host's TimeOutCount. isBusy
 * combines both maps, and a daemon thread started in the static initializer prunes old timeouts
 * once a minute and logs request counts.
 */
package cn.synoza.oos.hbase;

import cn.synoza.common.conf.OOSConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;

public class MetadataLatencyMonitor {
	private static Log log = LogFactory.getLog(MetadataLatencyMonitor.class);

	/**
	 * Maps a hostname to the rows currently in flight on it. The sets are HashSets of byte[],
	 * which compare by identity, so end removes a row only when it receives the same array object
	 * that start added. Each set is locked while it is changed.
	 */
	private static Map<String, Set<byte[]>> requestCount = new ConcurrentHashMap<>();
	/**
	 * Maps a hostname to the timestamps of operations there that took longer than the metadata
	 * timeout.
	 */
	private static Map<String, TimeOutCount> latencyStats = new ConcurrentHashMap<>();

	/**
	 * Age in ms (300000, five minutes) after which a recorded timeout is pruned and stops counting
	 * toward isBusy.
	 */
	private static final int WEED_OUT_TIME = 5 * 60 * 1000;

	static {

		Thread t = new Thread() {

			@Override
			public void run() {
				long lastCheck = 0;
				while (true) {
					try {
						long sleepTime;
						// Sleeps until a full minute has passed since lastCheck, looping in case
						// sleep returns early; on the first pass lastCheck is 0, so there is no
						// wait.
						while ((sleepTime = 60 * 1000 - (System.currentTimeMillis() - lastCheck)) > 0) {
							Thread.sleep(sleepTime);
						}
						Iterator<TimeOutCount> itr = latencyStats.values().iterator();
						while (itr.hasNext()) {
							TimeOutCount toc = itr.next();
							synchronized (toc.timestamps) {
								// The TreeSet iterates in ascending order, so the first timestamp
								// newer than the cutoff ends the scan. For example, at now=1000000
								// the cutoff is 700000: 650000 is removed, and 720000 stops the
								// loop. count is decremented with each removal to keep it equal to
								// the set size.
								Iterator<Long> itr2 = toc.timestamps.iterator();
								while (itr2.hasNext()) {
									if (itr2.next() < System.currentTimeMillis() - WEED_OUT_TIME) {
										itr2.remove();
										toc.count.decrementAndGet();
									} else {
										break;
									}
								}
							}
						}
						StringBuilder info = new StringBuilder();
						info.append("Exceed requestCount info:").append(System.lineSeparator());
						List<String> exceedRequest = new LinkedList<>();
						int minCount = Integer.MAX_VALUE, maxCount = 0;
						long totalCount = 0;
						for (Map.Entry<String, Set<byte[]>> entry : requestCount.entrySet()) {
							Set<byte[]> requestSet = entry.getValue();
							// Hosts with more rows in flight than the configured per-region-server
							// maximum are listed with their counts.
							if (requestSet != null && requestSet.size() > OOSConfig.getMaxConcurrencyPerRegionServer()) {
								exceedRequest.add(entry.getKey());
								info.append("    rs=").append(entry.getKey()).append(", requestCount=").append(requestSet.size()).append(System.lineSeparator());
							}
							minCount = Math.min(minCount, requestSet.size());
							maxCount = Math.max(maxCount, requestSet.size());
							totalCount += requestSet.size();
						}
						// When no host exceeds the limit, min, max and integer average counts are
						// logged. minCount stays MAX_VALUE only when the map is empty and is then
						// printed as 0. For example, a total of 7 over 2 hosts logs
						// averageCount=3.
						if (exceedRequest.isEmpty()) {
							info.append("    There is no requestCount exceed MaxConcurrencyPerRegionServer="+OOSConfig.getMaxConcurrencyPerRegionServer()).append(System.lineSeparator());
							info.append("    minCount=" + (minCount == Integer.MAX_VALUE ? 0 : minCount)).append(System.lineSeparator());
							info.append("    maxCount=" + maxCount).append(System.lineSeparator());
							int count = requestCount.size();
							info.append("    averageCount=" + (count == 0 ? count : totalCount / count)).append(System.lineSeparator());
						} else {
							// Otherwise the number of recent timeouts is logged for each host over
							// the limit.
							info.append("Exceed latencyStats info:").append(System.lineSeparator());
							for (String req : exceedRequest) {
								TimeOutCount c = latencyStats.get(req);
								try {
									if (c == null) {
										continue;
									}
									info.append("    rs=").append(req).append(", timeoutCount=").append(c.timestamps.size()).append(System.lineSeparator());
								} catch (NullPointerException e) {
								}
							}
						}
						log.info(info);
					} catch (Throwable t) {
						log.error(t.getMessage(), t);
					}
					// Set after each round, including a failed one, so the next round always waits
					// a full minute.
					lastCheck = System.currentTimeMillis();
				}

			}

		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Resolves the row's region location through HTable, so table must be an HTable, and counts
	 * the row under that host. On IOException it returns null and records nothing, and end then
	 * returns early.
	 */
	public static HRegionLocation start(HTableInterface table, byte[] row) {
		HTable htable = (HTable) table;
		try {
			HRegionLocation loc = htable.getRegionLocation(row);
			// computeIfAbsent creates the set atomically, so concurrent starts for a new host
			// share one set.
			Set<byte[]> set = requestCount.computeIfAbsent(loc.getHostname(), k -> new HashSet<byte[]>());
			synchronized (set) {
				set.add(row);
			}
			return loc;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * When retry is true and the row is not found under start's host, for example after the region
	 * moved, the location is looked up again and end recurses once with retry false. That second
	 * pass records any timeout against the new host even if its removal also fails.
	 */
	public static void end(HRegionLocation startRegionLoc, HTableInterface table, byte[] row, long elapsedTime, boolean retry) {
		HTable htable = (HTable) table;
		// start found no location, so nothing was counted for this row.
		if (startRegionLoc == null)
			return;
		try {
			HRegionLocation loc = startRegionLoc;
			Set<byte[]> set = requestCount.get(loc.getHostname());
			if (set != null) {
				synchronized (set) {
					if (!set.remove(row) && retry) {
						loc = htable.getRegionLocation(row);
						end(loc, htable, row, elapsedTime, false);
						return;
					}
				}
			} else if (retry) {
				loc = htable.getRegionLocation(row);
				end(loc, htable, row, elapsedTime, false);
				return;
			}
			// A timeout is recorded whether or not the row was found and removed.
			if (elapsedTime > OOSConfig.getMetaOptTimeout()) {
				// 元数据操作耗时超过配置的超时时间，记录一次超时。
				TimeOutCount count = latencyStats.computeIfAbsent(loc.getHostname(), k -> new TimeOutCount());
				count.addOne(System.currentTimeMillis());
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns true only when the host has more rows in flight than requestLimit and at least one
	 * timeout from the last five minutes. Many requests with no recent timeout do not count as
	 * busy, and any exception yields false.
	 */
	public static boolean isBusy(HTableInterface table, byte[] row, int requestLimit) {
		HTable htable = (HTable) table;
		try {
			HRegionLocation loc = htable.getRegionLocation(row);
			Set<byte[]> requestSet = requestCount.get(loc.getHostname());
			TimeOutCount count = latencyStats.get(loc.getHostname());
			if (requestSet != null && requestSet.size() > requestLimit && count != null && !count.isEmpty()) {
				log.info("MetaData backoff row=" + Bytes.toString(row) + ", regionserver=" + loc.getHostname()
						+ ", requestLimit=" + requestLimit + ", requestCount=" + requestSet.size());
				return true;
			}
			return false;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	public static boolean isBusy(HConnection conn, TableName tableName, byte[] row, int requestLimit) {
		try {
			// The false argument uses the cached region location rather than reloading it.
			HRegionLocation loc = conn.getRegionLocation(tableName, row, false);
			Set<byte[]> requestSet = requestCount.get(loc.getHostname());
			TimeOutCount count = latencyStats.get(loc.getHostname());
			if (requestSet != null && requestSet.size() > requestLimit && count != null && !count.isEmpty()) {
				log.info("MetaData backoff tableName=" + tableName.getNameAsString() +", row=" + Bytes.toString(row)
						+ ", regionserver=" + loc.getHostname()	+ ", requestLimit=" + requestLimit + ", requestCount=" + requestSet.size());
				return true;
			}
			return false;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * count mirrors the size of timestamps, so isEmpty can read it without the lock. Two timeouts
	 * on a host in the same millisecond are recorded once.
	 */
	static class TimeOutCount {
		AtomicLong count = new AtomicLong();
		Set<Long> timestamps = new TreeSet<>();

		void addOne(long timestamp) {
			synchronized (timestamps) {
				if (timestamps.add(timestamp)) { // 会校验重复
					count.incrementAndGet();
				}
			}
		}

		boolean isEmpty() {
			return count.get() == 0;
		}

	}
}
