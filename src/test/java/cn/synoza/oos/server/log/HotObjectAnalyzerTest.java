/*
 * Feeds synthetic log lines for one 5-minute log file through the `HotObjectAnalyzer` singleton.
 * It then reads the two metrics the analyzer sends to a UDP socket on the Ganglia port, and the
 * line it appends to log/hotObjects.log. Calls go in the order `startProcess`, `parseLogLine`,
 * `endProcess`, `clear`. The packet decoder reads XDR strings, each a 4-byte length followed by
 * bytes padded to a multiple of four.
 */
package cn.synoza.oos.server.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import cn.synoza.common.utils.HostUtils;
import cn.synoza.oos.server.conf.LogConfig;

public class HotObjectAnalyzerTest {
    /**
     * A base-36 nanosecond suffix keeps this run's lines apart from those that earlier runs left
     * in the shared log file.
     */
    static final String bucket = "hot-" + Long.toString(System.nanoTime(), 36);

    static BucketLog line(String object, String operation, int status, int action) {
        BucketLog log = new BucketLog();
        log.bucketOwnerName = "owner-" + bucket;
        log.bucketName = bucket;
        log.objectName = object;
        log.operation = operation;
        log.status = status;
        // The int is stored in the `exception` field of the log.
        log.exception = action;
        return log;
    }

    static String xdrString(ByteBuffer b) {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        // Skips the padding up to the next 4-byte boundary. A 5-byte string is followed by (4 − 1)
        // % 4 = 3 pad bytes; an 8-byte string by (4 − 0) % 4 = 0.
        b.position(b.position() + (4 - s.length % 4) % 4);
        return new String(s, StandardCharsets.UTF_8);
    }

    /** The metric name and value of a gmond string-value packet (Ganglia 3.1 XDR), else null. */
    static String[] metric(DatagramPacket p) {
        ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
        // Packets with any other leading id are ignored, so the caller keeps reading.
        if (b.getInt() != 128 + 5)
            return null;
        // The packet's fields are read in order: one string skipped, the metric name, one int
        // skipped, another string skipped, and finally the value string.
        xdrString(b);
        String name = xdrString(b);
        b.getInt();
        xdrString(b);
        return new String[] { name, xdrString(b) };
    }

    /**
     * One 5-minute log file of this log server: with the put threshold of conf/oos.xml (10 a
     * minute), an object put more than 50 times is hot.
     */
    @Test
    public void objectsOverThePutThresholdAreReported() throws Exception {
        Map<String, String> metrics = new HashMap<>();
        // The socket is bound on loopback to the analyzer's metric port before the analysis
        // starts, so no packet sent at `endProcess` is lost.
        try (DatagramSocket gmond = new DatagramSocket(8649, InetAddress.getByName("127.0.0.1"))) {
            gmond.setSoTimeout(5000);
            HotObjectAnalyzer analyzer = HotObjectAnalyzer.getInstance();
            // The analyzer takes the file's stamp from this name; it comes out in the hot log as
            // "UTC20240105/103000".
            analyzer.startProcess(Collections.singletonList(new File("api20240105-103000-1.log")));
            // Across 60 rounds: hot.txt gets 51 successful puts and warm.txt 50. Three other
            // objects get 60 lines each that must not count: GETs on read.txt, puts answered with
            // status 500 on failed.txt, and puts with action 3 on part.txt.
            for (int i = 0; i < 60; i++) {
                if (i < 51)
                    analyzer.parseLogLine(line("dir/hot.txt", "REST.PUT.OBJECT", 200, 0));
                if (i < 50)
                    analyzer.parseLogLine(line("warm.txt", "REST.PUT.OBJECT", 200, 0));
                analyzer.parseLogLine(line("read.txt", "REST.GET.OBJECT", 200, 0));
                analyzer.parseLogLine(line("failed.txt", "REST.PUT.OBJECT", 500, 0));
                analyzer.parseLogLine(line("part.txt", "REST.PUT.OBJECT", 200, 3));
            }
            analyzer.endProcess();
            analyzer.clear();
            // Waits until two distinct metric names have arrived. If no packet arrives for 5 s,
            // `receive` throws and the test fails.
            while (metrics.size() < 2) {
                DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                gmond.receive(p);
                String[] m = metric(p);
                if (m != null)
                    metrics.put(m[0], m[1]);
            }
        }
        // Metric names carry the log server's id for this host after an underscore.
        String id = "_" + LogConfig.getId(HostUtils.getHostName());
        // both are reported plus one
        assertEquals("2", metrics.get("PutHotObjectCount" + id));
        assertEquals("52", metrics.get("PutHotObjectMaxTimes" + id));
        String hotLog = FileUtils.readFileToString(new File(System.getProperty("user.dir"), "log/hotObjects.log"),
                StandardCharsets.UTF_8);
        assertTrue(hotLog.contains("UTC20240105/103000 owner-" + bucket + " " + bucket + " dir/hot.txt 51\n"));
        // warm.txt, with exactly 50 puts, is at the threshold but not over it, so it is not
        // logged.
        assertFalse(hotLog.contains(bucket + " warm.txt"));
    }
}
