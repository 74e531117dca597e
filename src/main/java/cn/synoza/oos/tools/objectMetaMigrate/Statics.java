/*
 * Thread-safe counters for one task run: a total count, a count per status name and an accumulated
 * running time. save writes them as plain "name:value" lines, migrateTime first, then totalNum,
 * then each status. load reads that same layout back, so a restarted run resumes its counts and
 * its elapsed time.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * 该类用于对整个扫描过程进行各阶段的统计, 并保存到指定的文件中
 *
 */
public class Statics {

    /**
     * AtomicLong and ConcurrentHashMap let several threads count at once without locking.
     */
    private AtomicLong totalNum = new AtomicLong();
    private Map<String, AtomicLong> statusStatics = new ConcurrentHashMap<>();

    // 上次刷新耗时的时间戳
    private long startTime = System.currentTimeMillis();

    // 累计执行耗时
    private long migrateTime = 0;

    /**
     * Resets the counts only; migrateTime and startTime keep running.
     */
    public void clear() {
        totalNum.set(0);
        statusStatics.clear();
    }

    /**
     * A status that was never counted reads as 0 rather than null.
     */
    public long get(String status) {
        AtomicLong atomicLong = statusStatics.get(status);
        if (atomicLong == null) {
            return 0;
        }
        return atomicLong.get();
    }

    public void increment(String status) {
        // computeIfAbsent creates the counter atomically, so two threads incrementing a new status
        // never lose a count.
        AtomicLong atomicLong = statusStatics.computeIfAbsent(status, k -> new AtomicLong());
        atomicLong.incrementAndGet();
    }

    public void add(String status, int delta) {
        AtomicLong atomicLong = statusStatics.computeIfAbsent(status, k -> new AtomicLong());
        atomicLong.getAndAdd(delta);
    }

    public Set<String> getStatusSet() {
        return statusStatics.keySet();
    }

    public long getTotalNum() {
        return totalNum.get();
    }

    public void incrementTotalNum() {
        totalNum.incrementAndGet();
    }

    /**
     * Synchronized because migrateTime and startTime are plain longs updated together. Each call
     * adds the time since the previous call, e.g. calls at 1000 and 4000 ms add 3000.
     */
    public synchronized void refreshTime() {
        long now = System.currentTimeMillis();
        migrateTime += now - startTime;
        startTime = now;
    }

    /**
     * 注意: 该方法没有保证内存中的信息绝对与文件中一致
     */
    public void save(FileOutputStream fileOutputStream) throws IOException {
        // Refreshing first puts the latest elapsed time into the migrateTime line that is written.
        refreshTime();
        String content = getContent();
        fileOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
        fileOutputStream.flush();
    }

    /**
     * 从文件中加载统计信息, 并且将上次任务运行的耗时加入到本次运行中
     */
    public void load(BufferedReader reader) throws IOException {
        String timeStampStr = reader.readLine();
        // Replaces migrateTime with the saved total, e.g. "migrateTime:90061000" gives 90061000
        // ms. startTime is untouched, so the next refreshTime also adds the time since this object
        // was created.
        migrateTime = Long.parseLong(timeStampStr.split(":")[1]);
        String totalNumStr = reader.readLine();
        totalNum.set(Long.parseLong(totalNumStr.split(":")[1]));
        String content = reader.readLine();
        // Every remaining line becomes a status counter; an existing entry with the same name is
        // replaced and other entries are kept.
        while (content != null) {
            String[] contentList = content.split(":");
            statusStatics.put(contentList[0], new AtomicLong(Long.parseLong(contentList[1])));
            content = reader.readLine();
        }
    }

    public String formatMigrateTime()
    {
        // Splits milliseconds into whole days, hours, minutes and seconds and drops the remainder:
        // 90061000 ms gives "1d:1h:1m:1s".
        long days = migrateTime / (24 * 60 * 60 * 1000);
        long hours = (migrateTime % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (migrateTime % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = (migrateTime % (60 * 1000)) / 1000;
        return days + "d" + ":" + hours + "h" + ":" + minutes + "m" + ":" + seconds + "s";
    }

    /**
     * No refresh happens here, so migrateTime is as of the last refreshTime call.
     */
    public String getContent() {
        StringBuilder builder = new StringBuilder();
        builder.append("migrateTime:").append(migrateTime).append(System.lineSeparator());
        builder.append("totalNum:").append(totalNum.get()).append(System.lineSeparator());
        for (Map.Entry<String, AtomicLong> entry : statusStatics.entrySet()) {
            builder.append(entry.getKey()).append(":").append(entry.getValue().get()).append(System.lineSeparator());
        }
        return builder.toString();
    }
}
