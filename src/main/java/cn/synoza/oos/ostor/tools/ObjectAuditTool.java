/*
 * Audits a list of bucket/object pairs against the pages stored in this cluster, running one task
 * per pair on the inherited executor. audit reads tab-separated lines and submits a task for each
 * one. checkBucketObject looks up the object's metadata, or every part of its initial upload when
 * storageId is empty, and hands each storage key to checkOstorObject. checkOstorObject walks the
 * pages through checkPage and then compares the etag. Results go into shared atomic counters and,
 * unless -c is given, onto message queues; failing pairs are written by a single OutputWriter
 * thread to the -o file.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.auditor.AuditorConfig;
import cn.synoza.oos.ostor.auditor.GlobalAuditor2;
import cn.synoza.oos.ostor.hbase.OstorMq;
import cn.synoza.oos.server.storage.Storage;

import common.util.HexUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class ObjectAuditTool extends GlobalAuditor2 {

    static {
        // Static initialisers run in textual order, so this property is set before the log field
        // below creates its logger.
        System.setProperty("log4j.log.app", "tools");
    }

    private static final Log log = LogFactory.getLog(ObjectAuditTool.class);

    /**
     * checkBucketObject counts and skips any object whose metadata names a different ostor ID from
     * this one.
     */
    private static final String ostorId = OstorID.getOstorID();

    /**
     * The counters are atomic because checkBucketObject and checkOstorObject run at the same time
     * on executor threads; audit prints them only after every task has finished.
     */
    private AtomicLong nBucketObject = new AtomicLong(0);
    private AtomicLong nNotInMD5 = new AtomicLong(0);
    private AtomicLong nNotInOstorId = new AtomicLong(0);
    private AtomicLong nNotInInitial = new AtomicLong(0);
    private AtomicLong nFailedObject = new AtomicLong(0);
    private AtomicLong nUnmatchedEtag = new AtomicLong(0);
    private AtomicLong nUnmatchedPage = new AtomicLong(0);

    /**
     * A page outside the pdisk or host filter returns true and counts as passing; a selected page
     * gets the replica or erasure-coding check for its vdisk row. A non-zero pdisk wins over host,
     * so with both given only pdisk filters. Example: pdisk 7 with vRow [3,7,9] selects the page,
     * while vRow [3,5,9] skips it.
     */
    private boolean checkPage(byte[] pageKey, int pageLen, ReplicaMode rm,
            EtagMaker etagMaker, String host, long pdisk, int vdisk, List<Long> vRow) throws Exception {

        Map<Long, String> pdTable = routeTable.getPDTable();
        boolean check = false;
        if (pdisk != 0) {
            if (vRow.contains(pdisk)) {
                check = true;
            }
        } else if (host != null) {
            // host is compared with the PD table's entry for each pdisk in the row, and a match on
            // any one of them selects the page.
            for (Long iPdisk : vRow) {
                if (host.equals(pdTable.get(iPdisk))) {
                    check = true;
                }
            }
        } else {
            check = true;
        }

        if (check) {

            // An ec_m of zero means plain replication; any other value means the mode is erasure
            // coded.
            if (rm.ec_m == 0) {
                return checkNReplicas(pageKey, pageLen, rm, etagMaker, vdisk, vRow);
            } else {
                return checkEC(pageKey, pageLen, rm, etagMaker, vdisk, vRow);
            }

        } else {
            return true;
        }

    }

    /**
     * Checks pages in order and returns false at the first failed page. Only after every page
     * passes does it compare the stored etag with the digest collected in etagMaker. Unless
     * checkOnly is set, an etag mismatch puts the key on the incurable queue. Failed pages instead
     * put an audit-failed message built from the key, mode, etag, size, page size and key form.
     */
    private boolean checkOstorObject(String bucket, String object,
            String ostorKey, boolean use64BKey, long objSize, int pageSize,
            ReplicaMode rm, String etag, String host, long pdisk, boolean checkOnly) throws IOException {
        long nPages = getPageNum(rm, pageSize, objSize);
        EtagMaker etagMaker = new EtagMaker(objSize);
        boolean objectOk = true;
        for (long iPage = 0; iPage < nPages; iPage++) {
            try {
                // The slot limit is set again for every page, so a change to
                // AuditorConfig.globalAuditSpeed takes effect partway through an object. The
                // finally below releases the slot on every path, continue included.
                auditSpeed.setMaxSlotNum(AuditorConfig.globalAuditSpeed);
                auditSpeed.acquireSlot();
                byte[] pageKey24B = Route.getPageKey(ostorKey, iPage);
                byte[] pageKey64B = Route.shaDigest(pageKey24B, 0, pageKey24B.length);
                // The vdisk always comes from the 64-byte digest, even when the page is addressed
                // by its 24-byte key.
                int vdisk = Route.getVDisk(pageKey64B);
                // The row is cut to ec_n + ec_m pdisks, the ones that hold this page's replicas or
                // fragments.
                List<Long> vRow = routeTable.getVPTable().get(vdisk).subList(0, rm.ec_n + rm.ec_m);
                byte[] pageKey = use64BKey ? pageKey64B : pageKey24B;
                int pageLen;
                // Only replicated objects have a short last page; erasure-coded pages always use
                // the full pageSize. Example: objSize 10, pageSize 4 and 3 pages give a last page
                // of 10 - 2*4 = 2 bytes.
                if ((rm.ec_m == 0) && (iPage == (nPages - 1))) {
                    pageLen = (int) (objSize - (nPages - 1) * pageSize);
                } else {
                    pageLen = pageSize;
                }
                try {
                    if (checkPage(pageKey, pageLen, rm, etagMaker, host, pdisk, vdisk, vRow)) {
                        // continue skips the break below, so the loop moves on only past pages
                        // that passed.
                        continue;
                    } else {
                        log.error("Unmatched page found, bucket=" + bucket
                                + ", object=" + object + ", ostorKey=" + ostorKey
                                + ", pageKey=" + HexUtils.toHexString(pageKey) + ", rm="
                                + rm.toString());
                        nUnmatchedPage.incrementAndGet();
                        objectOk = false;
                    }
                } catch (Exception e) {
                    log.error("Check page error, bucket=" + bucket + ", object="
                            + object + ", ostorKey=" + ostorKey + ", pageKey=" + HexUtils.toHexString(pageKey)
                            + ", rm=" + rm.toString() + ", " + e.getMessage(), e);
                    objectOk = false;
                }
            } finally {
                auditSpeed.releaseSlot();
            }
            // stop at the first page that failed
            break;
        }
        if (objectOk) {
            // check etag if all pages are normal
            if (pdisk == 0 && host == null && etag != null && !etag.isEmpty()
                    && !etag.equals(etagMaker.digest())) {
                log.error("All pages matched, but object etag does not match data, bucket=" + bucket
                        + ", object=" + object + ", etag=" + etag
                        + ", ostorKey=" + ostorKey
                        + ", rm=" + rm.toString());
                nUnmatchedEtag.incrementAndGet();
                if (!checkOnly) {
                    queue.putWithRetries(queue.mq_incurable, Bytes.toBytes(ostorKey),
                            Bytes.toBytes(MessageQueue.Status.INCURABLE.intValue()), Bytes.toBytes("ObjectAuditTool"),
                            3);
                }
                return false;
            } else {
                return true;
            }
        } else {
            log.error("Failed pages found, bucket=" + bucket + ", object="
                    + object + ", ostorKey=" + ostorKey + ", rm="
                    + rm.toString());
            nFailedObject.incrementAndGet();
            if (!checkOnly) {
                String key = OstorMq.KeyType.AUDIT_FAILED.buildAuditFailed(ostorKey,
                        rm.toString(), etag, objSize, pageSize, use64BKey);
                queue.checkAndPutWithRetries(queue.mq_audit_failed,
                        Bytes.toBytes(key), null, Bytes.toBytes(MessageQueue.Status.UNHANDLED.intValue()),
                        3);
            }
            return false;
        }
    }

    /**
     * Returns true, and bumps a counter, for objects it cannot audit here: no md5 row, another
     * ostor ID, or no initial upload. Those objects are therefore not written to the output. It
     * returns false only when some ostor object fails.
     */
    private boolean checkBucketObject(String bucket, String object, String host, long pdisk, boolean checkOnly) throws Exception {
        System.out.println("[" + nBucketObject.incrementAndGet() + "]Checking bucket=" + bucket + ", object=" + object);
        ObjectMeta objectMeta = new ObjectMeta(object, bucket);
        if (!oosHbaseClient.objectSelect(objectMeta)) {
            log.error("Not found in md5 table, bucket=" + bucket + ", object=" + object);
            nNotInMD5.incrementAndGet();
            return true;
        }
        if (!ostorId.equals(objectMeta.ostorId)) {
            log.error("Not in this ostorId, bucket=" + bucket + ", object=" + object);
            nNotInOstorId.incrementAndGet();
            return true;
        }
        boolean pass = true;
        // An empty storageId means the data is stored as upload parts. Each part is audited as its
        // own ostor object, using the object's page size and storage class but the part's own size
        // and etag.
        if (objectMeta.storageId.isEmpty()) {
            InitialUploadMeta initialUpload = new InitialUploadMeta(bucket, object, null);
            if (!metaClient.initialSelectByObjectId(initialUpload)) {
                log.error("Not found in initial upload table, bucket=" + bucket + ", object=" + object);
                nNotInInitial.incrementAndGet();
                return true;
            }
            UploadMeta upload = new UploadMeta(initialUpload.uploadId, 0);
            List<UploadMeta> uploads = metaClient.uploadListAllParts(upload, -1, 10000);
            // Every part is checked even after one fails, so all failed parts are logged and
            // queued.
            for (UploadMeta part : uploads) {
                String ostorKey = Storage.getStorageId(part.storageId);
                String version = Storage.getVersion(part.storageId);
                boolean use64BKey = Storage.use64BKey(version);
                long objSize = part.size;
                int pageSize = objectMeta.ostorPageSize;
                ReplicaMode rm = objectMeta.storageClass;
                String etag = part.etag;
                if (!checkOstorObject(bucket, object, ostorKey, use64BKey, objSize, pageSize, rm, etag, host, pdisk, checkOnly)) {
                    pass = false;
                }
            }
        } else {
            String ostorKey = Storage.getStorageId(objectMeta.storageId);
            String version = Storage.getVersion(objectMeta.storageId);
            boolean use64BKey = Storage.use64BKey(version);
            long objSize = objectMeta.size;
            int pageSize = objectMeta.ostorPageSize;
            ReplicaMode rm = objectMeta.storageClass;
            String etag = objectMeta.etag;
            if (!checkOstorObject(bucket, object, ostorKey, use64BKey, objSize, pageSize, rm, etag, host, pdisk, checkOnly)) {
                pass = false;
            }
        }
        return pass;
    }

    /**
     * Submits one task per well-formed line and writes the bucket and object of each failing pair
     * to the output. Tasks catch every Throwable, so one bad object does not stop the others.
     * audit waits for all futures before stopping the writer, so no writeLine can arrive after the
     * end marker.
     */
    private void audit(String filename, final String host, final long pdisk, final boolean checkOnly, final String output) throws IOException {
        final OutputWriter outputWriter = new OutputWriter(output);
        outputWriter.start();
        List<Future<?>> futures = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            int lineNum = 0;
            while ((line = reader.readLine()) != null) {
                lineNum++;
                // After trimming, a line must have exactly two tab-separated fields; any other
                // line is logged with its line number and skipped.
                String[] split = line.trim().split("\t");
                if (split.length == 2) {
                    String bucket = split[0];
                    String object = split[1];
                    Future<?> future = executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!checkBucketObject(bucket, object, host, pdisk, checkOnly)) {
                                    outputWriter.writeLine(bucket + "\t" + object);
                                }
                            } catch (Throwable t) {
                                log.error(t.getMessage(), t);
                            }
                        }
                    });
                    futures.add(future);
                    // throttle submission while more than half of the pool is busy
                    while (executor.getActiveCount() > executor.getMaximumPoolSize() / 2) {
                        try {
                            // The wait goes in one-second steps; an interrupt is printed and the
                            // wait carries on.
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                } else {
                    log.error("Line " + lineNum + ": Wrong format.");
                }
            }
        }
        // get blocks until each task ends, so the counters are final when they are printed below.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        outputWriter.stop();
        System.out.println("done");
        System.out.println(nBucketObject.get() + " objects checked.");
        System.out.println(nNotInMD5.get() + " objects not in md5 table");
        System.out.println(nNotInOstorId.get() + " objects not in this ostorId.");
        System.out.println(nNotInInitial.get() + " objects not in initial upload table.");
        System.out.println(nFailedObject.get() + " failed ostor objects.");
        System.out.println(nUnmatchedEtag.get() + " etag unmatched ostor objects");
        System.out.println(nUnmatchedPage.get() + " unmatched pages");
    }

    /**
     * Sends output lines through a queue to a single writer thread, so concurrent tasks never
     * touch the file directly. With a null filename every method does nothing and no thread
     * starts.
     */
    private static class OutputWriter {
        /**
         * writeLine adds a newline to every line, so a queued result can never equal this end
         * marker.
         */
        private static final String END = "end";
        private BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        private String filename;

        private OutputWriter(String filename) {
            this.filename = filename;
        }

        private void start() {
            if (filename == null) {
                return;
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The thread drains the queue until it takes the end marker, and
                    // try-with-resources then closes the file.
                    try (Writer writer = new FileWriter(filename)) {
                        while (true) {
                            String line = queue.take();
                            if (line.equals(END)) {
                                break;
                            }
                            writer.write(line);
                        }
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                }
            };
            thread.start();
        }

        private void stop() {
            if (filename == null) {
                return;
            }
            queue.add(END);
        }

        private void writeLine(String line) {
            if (filename == null) {
                return;
            }
            queue.add(line + "\n");
        }
    }

    @Override
    public String usage() {
        return "Line format: bucket name and object name separated by tab.\n"
                + "-f filename     The input filename(required)\n"
                + "-p pdisk        Check files on this pdisk\n"
                + "-h host:port    Check files on this host\n"
                + "-c              Check only\n"
                + "-o filename     The output filename\n"
                + "Examples:\n"
                + "1. Check objects in the current cluster: bin/oos 200m objectAuditTool -f filename\n"
                + "2. Check objects on the specified pdisk: bin/oos 200m objectAuditTool -f filename -p pdisk\n"
                + "3. Check objects on the specified host: bin/oos 200m objectAuditTool -f filename -h host:port\n";
    }

    /**
     * -f is required. -p is parsed as a long, and its default of 0 means no pdisk filter. -c stops
     * every queue message.
     */
    @Override
    public void exec(String[] args) throws Exception {
        Options options = new Options();
        options.addOption(new Option("f", true, "filename"));
        options.addOption(new Option("h", true, "host"));
        options.addOption(new Option("p", true, "pdisk"));
        options.addOption(new Option("c", false, "check only"));
        options.addOption(new Option("o", true, "output"));

        CommandLineParser parser = new BasicParser();
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        if (!line.hasOption("f")) {
            System.out.println("Filename is required.");
            return;
        }

        String filename = line.getOptionValue("f");
        String host = null;
        if (line.hasOption("h")) {
            host = line.getOptionValue("h");
        }
        long pdisk = 0;
        if (line.hasOption("p")) {
            pdisk = Long.parseLong(line.getOptionValue("p"));
        }
        boolean checkOnly = false;
        if (line.hasOption("c")) {
            checkOnly = true;
        }
        String output = null;
        if (line.hasOption("o")) {
            output = line.getOptionValue("o");
        }

        audit(filename, host, pdisk, checkOnly, output);
    }

    public static void main(String[] args) throws Exception {
        new ObjectAuditTool().exec(args);
    }

}
