/*
 * Rebuilds bucket website entries from the rows of the bucket website table whose keys are long
 * bucket ids, tagging each with args[0]. scanAll turns each such row into an entry whose bucket
 * and host are the bucket's name, looked up through MetaClient. exec then pages through the
 * existing entries and inserts only those whose host is not yet present. One HBase connection and
 * table serve both the scan and the inserts, and both are closed when exec ends.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseBucketWebsite;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.BucketWebsiteMeta;
import cn.synoza.oos.hbase.MetaClient;

import common.tuple.Triple;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class ReloadBucketWebsiteTool implements Program {
    private static final Log log = LogFactory
            .getLog(ReloadBucketWebsiteTool.class);
    private static final byte[] familyName = Bytes.toBytes("fy");
    private static MetaClient client = MetaClient.getInstance();

    /**
     * An empty or failed scan stops the run before anything is written. Any later exception logs
     * how many inserts succeeded and exits with -1, and inserts already made stay in place.
     */
    public void exec(String[] args) {
        if (null == args || args.length == 0) {
            System.out.println("need set tag paramter ");
            return;
        }
        String tag = args[0];
        int success = 0;
        List<BucketWebsiteMeta> list = new ArrayList<>();
        try (HConnection connection = HConnectionManager
                    .createConnection(OosHHZConfig.getConfig());
            HTableInterface table = connection
                    .getTable(HBaseBucketWebsite.getTableName())) {
            list = scanAll(table, tag);
            if (null == list) {
                System.out.println("no data to scan. system exit !");
                return;
            }
            // Every page of the listed entries, so that no existing host is written again.
            List<BucketWebsiteMeta> listed = new ArrayList<>();
            Triple<String, Boolean, List<BucketWebsiteMeta>> triple = null;
            do {
                // The first call passes an empty marker, and each later call passes the marker
                // returned in first(); second() says whether another page follows.
                triple = HBaseBucketWebsite.list(table, "", triple == null ? "" : triple.first(), 1000);
                listed.addAll(triple.third());
            } while (triple.second());
            List<BucketWebsiteMeta> needInsert = new ArrayList<>();
            // The match is by host alone, and host here equals the bucket name, so a host already
            // present under any bucket or tag blocks the insert.
            needInsert = list.stream().filter(site -> {
                for (BucketWebsiteMeta meta : listed) {
                    if (site.host.equals(meta.host)) {
                        return false;
                    }
                }
                return true;
            }).collect(Collectors.toList());
            for (BucketWebsiteMeta website : needInsert) {
                HBaseBucketWebsite.insert(table, website);
                success++;
            }
            System.out.println("insert success : " + needInsert.size());
        } catch (Exception e) {
            log.error("total num " + list.size() + " but insert success "
                    + success, e);
            System.exit(-1);
        }
    }

    private List<BucketWebsiteMeta> scanAll(HTableInterface table, String tag) {
        try {
            // Any exception during the scan or the bucket lookups is logged and yields null, so
            // exec treats it the same as an empty table.
            Result[] results = HBaseUtil.scan(table, Bytes.toBytes(""),
                    Bytes.toBytes(0), Bytes.toBytes("\uffff"),
                    familyName, null, 1000, 1000, 1);
            if (null == results || results.length == 0) {
                return null;
            }
            List<BucketWebsiteMeta> websiteList = new ArrayList<>();
            // Only the first cell of each row is used, for its timestamp; rows with no cells are
            // skipped.
            for (Result result : results) {
                CellScanner scanner = result.cellScanner();
                if (!scanner.advance()) {
                    continue;
                }
                // Rows whose key has this text prefix are skipped. Every other key of 8 bytes or
                // more is read as a long id.
                if (Bytes.toString(result.getRow())
                        .startsWith("BUCKET_REF|")) {
                    continue;
                }
                // A key shorter than 8 bytes, such as a short host's, is no bucket id.
                if (result.getRow().length < Bytes.SIZEOF_LONG) {
                    continue;
                }
                // Reads the first 8 bytes of the key as a big-endian long, so a longer key keeps
                // only that prefix.
                long bucketId = Bytes.toLong(result.getRow());
                BucketMeta bm = new BucketMeta(bucketId);
                if (!client.bucketSelect(bm)) {
                    log.warn("bucket not exist " + bm.getId());
                    continue;
                }
                // When the key, read as text, equals the selected bucket's name, the row is keyed
                // by that name rather than by an id, and it is skipped.
                if (bm.name.equals(Bytes.toString(result.getRow()))) {
                    log.warn("bucket name convert to long equal " + bm.name);
                    continue;
                }
                BucketWebsiteMeta website = new BucketWebsiteMeta();
                website.bucket = bm.name;
                website.host = bm.name;
                // The creation time is the HBase timestamp of the row's first cell, in
                // milliseconds.
                website.createTime = new Date(scanner.current().getTimestamp());
                website.protocol = "http";
                website.tag = tag;
                websiteList.add(website);
            }
            return websiteList;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static void main(String[] args) {
        ReloadBucketWebsiteTool rt = new ReloadBucketWebsiteTool();
        rt.exec(args);
    }

    /**
     * Prints its hint itself and returns null instead of the text.
     */
    public String usage() {
        System.out.println("bin/oos 100m reloadBucketWebsiteTool");
        return null;
    }
}
