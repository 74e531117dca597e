/*
 * Scans the bucket table in HBase page by page and writes a CSV of the buckets a subclass selects,
 * with owner details and current usage. exec asks listBucket for up to 1000 rows at a time and
 * passes each page to filter. For each kept bucket it asks getCustomColumnValue for the row text;
 * BucketGWVersioningFilter builds that text from getUserInfo plus its own columns. write creates
 * the result file on the first row, so a run with no rows leaves no file. The connection and the
 * file are held in fields and closed in exec's finally block.
 */
package cn.synoza.oos.tools.bucketfilter;

import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseBucket;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UsageCurrentMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;

import common.tuple.Pair;
import common.tuple.Triple;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 筛选：Bucket
 */
public abstract class BucketFilter {
    private static final Log LOG;

    public static final String SEPARATOR = ",";
    public static final String LOCAL_REGION_NAME;
    private static final MetaClient META_CLIENT;

    /**
     * Eleven common columns, matching the eleven fields that getUserInfo joins; the subclass
     * columns follow after a separator.
     */
    private static final String TITTLE = "email,newEmail,displayName,companyName,companyAddress,mobilePhone,phone,bucket,ownerTotalReq,ownerUsage,status";

    private FileWriter result;
    private HConnection connection;
    /**
     * scanBucketNum counts every bucket returned by listBucket, gwBucketNum only those kept by
     * filter; both are logged per page.
     */
    private long scanBucketNum = 0;
    private long gwBucketNum = 0;

    static {
        // 日志名需在创建Log之前设置
        System.setProperty("log4j.log.app", "bucketFilter");
        LOG = LogFactory.getLog(BucketFilter.class);
        LOCAL_REGION_NAME = BssAdapterConfig.localPool.name;
        META_CLIENT = MetaClient.getInstance();
    }

    public void exec() {
        try {
            this.connection = HConnectionManager.createConnection(OosHHZConfig.getConfig());
            String marker = null;
            while (true) {
                // triple.first says whether more rows remain, and triple.second is the row key to
                // restart from.
                Triple<Boolean, String, List<BucketMeta>> triple = this.listBucket(marker);
                scanBucketNum = scanBucketNum + triple.third().size();
                List<BucketMeta> buckets = filter(triple.third());
                gwBucketNum = gwBucketNum + buckets.size();
                LOG.info("scanBucketNum " + scanBucketNum + " ,gwBucketNum " + gwBucketNum);

                for (BucketMeta bucket : buckets) {
                    print(bucket);
                }
                if (!triple.first()) {
                    LOG.info("All bucket scan is complete and exit. GW_BUCKET_NUM: " + gwBucketNum);
                    break;
                }
                marker = triple.second();
            }
        } catch (Exception e) {
            // Any exception ends the whole scan; the finally block still closes the connection and
            // the result file.
            LOG.error(e.getMessage(), e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LOG.warn(e.getMessage(), e);
                }
            }
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(e.getMessage(), e);
                }
            }
        }
        if (gwBucketNum == 0) {
            LOG.info("The current data domain has no gw users");
        }
    }

    /**
     * An error on one bucket is logged and the scan goes on; a null row from the subclass writes
     * nothing.
     */
    private void print(BucketMeta bucket) {
        try {
            String str = getCustomColumnValue(bucket);
            if (null != str) {
                write(str);
            }
        } catch (Exception e) {
            LOG.warn("bucket " + bucket.name + " occurs error", e);
        }
    }

    private String getResultFileName() {
        // The timestamp is taken when the file is first created, giving a name like
        // <region>-GatewayUsers-yyyyMMddHHmmss.csv.
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
        return LOCAL_REGION_NAME + "-" + getToolType() + "-" + time.format(new Date()) + ".csv";
    }

    /**
     * 获取用户
     *
     * @param bucket bucket
     * @return String
     */
    public String getUserInfo(BucketMeta bucket) {
        try {
            OwnerMeta owner = new OwnerMeta(bucket.ownerId);
            // A missing owner returns null, so the caller skips the bucket.
            if (!META_CLIENT.ownerSelectById(owner)) {
                LOG.error("owner not exist " + bucket.ownerId + " ,bucket " + bucket.name);
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(owner.email).append(SEPARATOR);
            sb.append(owner.newEmail).append(SEPARATOR);
            sb.append(owner.displayName).append(SEPARATOR);
            sb.append(owner.companyName).append(SEPARATOR);
            sb.append(owner.companyAddress).append(SEPARATOR);
            sb.append(owner.mobilePhone).append(SEPARATOR);
            sb.append(owner.phone).append(SEPARATOR);
            sb.append(bucket.name).append(SEPARATOR);
            Pair<Long, Long> pair = getOwnerUsage(bucket);
            sb.append(pair.first()).append(SEPARATOR);
            sb.append(pair.second()).append(SEPARATOR);
            //当用户被冻结时，状态显示“Frozen”
            String status = null == owner.verify ? "Active" : "Inactive";
            if (owner.auth.violatOperationFrozen() || owner.auth.allOperationFrozen() || StringUtils.isNotBlank(owner.oosAuth.violationDate)
                    || StringUtils.isNotBlank(owner.oosAuth.arrearageDate) || StringUtils.isNotBlank(owner.frozenDate)) {
                status = "Frozen";
            }
            sb.append(status);
            return sb.toString();
        } catch (Exception e) {
            // On any error the result is null, the same as for a missing owner.
            LOG.error("get User Info error userid: " + bucket.ownerId, e);
        }
        return null;
    }

    /**
     * 统计结果
     *
     * @throws IOException
     */
    private void write(final String str) throws IOException {
        // The file, its byte-order mark and the header row are written only once, when the first
        // row arrives.
        if (result == null) {
            result = new FileWriter(getResultFileName());
            //Windows系统下使用Excel打开csv，正确解析中文，而不是乱码，指定csv格式
            byte[] uft8bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
            // Bytes.toString decodes the three bytes as UTF-8, giving the single character U+FEFF.
            result.write(Bytes.toString(uft8bom));
            result.write(TITTLE + SEPARATOR + getCustomColumnTittle() + System.lineSeparator());
        }
        // str is written as is, so it must carry its own line separators.
        result.write(str);
        //写入的内容显示到文件
        result.flush();
    }

    /**
     * 获取bucket
     *
     * @param marker marker
     */
    private Triple<Boolean, String, List<BucketMeta>> listBucket(String marker) throws IOException {
        // This handle is closed by the try-with-resources below under the name scanTable.
        HTableInterface table = connection.getTable("oos-bucket");
        // A null marker starts the scan at the first row of the table.
        if (marker == null) {
            marker = "";
        }
        List<BucketMeta> buckets = new ArrayList<>();
        Scan scan = new Scan();
        scan.setCaching(1000);
        // The start row is inclusive, which is why the marker can be the first row not yet
        // returned.
        scan.setStartRow(Bytes.toBytes(marker));
        //限制每次从 hbase 返回的结果大小
        scan.setMaxResultSize(1001L);
        try (HTableInterface scanTable = table; ResultScanner rescanned = scanTable.getScanner(scan)) {
            Result rs;
            // i counts every row read, including the skipped ones containing /, so a page can hold
            // fewer than 1000 buckets.
            int i = 0;
            // 得到的结果依次放到迭代器中
            while ((rs = rescanned.next()) != null && (!rs.isEmpty())) {
                i++;
                BucketMeta bucketMeta = new BucketMeta(-1L);
                String row = Bytes.toString(rs.getRow());
                //超过1000条数据即结束本次扫表
                if (i > 1000) {
                    marker = row;
                    return new Triple<>(true, marker, buckets);
                }
                //跳过rowKey中含有/的行
                if (row.contains("/")) {
                    continue;
                }
                //组装bucket元数据信息到bucketMeta中
                HBaseBucket.get(rs, bucketMeta);
                buckets.add(bucketMeta);
            }
            // The scanner ran out, so there are no more pages; the marker returned is the one
            // passed in.
            return new Triple<>(false, marker, buckets);
        }
    }

    /**
     * 获取owner的当前用量
     *
     * @param bucket bucket
     */
    private Pair<Long, Long> getOwnerUsage(BucketMeta bucket) throws Exception {
        UsageCurrentMeta dbCurrent = new UsageCurrentMeta(bucket.ownerId);
        META_CLIENT.usageCurrentSelect(dbCurrent);
        // The request total is the sum of four counters, e.g. 10 + 2 + 5 + 1 = 18; usage is
        // totalSize.
        long requestNum = dbCurrent.ghRequest + dbCurrent.noNetGHReq + dbCurrent.otherRequest + dbCurrent.noNetOtherReq;
        return new Pair<>(requestNum, dbCurrent.totalSize);
    }

    /**
     * 过滤自定义元数据，符合条件的bucket
     *
     * @param buckets 原有的bucket列表
     * @return 去掉不符合条件的后剩下的bucket列表
     */
    public abstract List<BucketMeta> filter(List<BucketMeta> buckets);

    /**
     * 用于统计的类型
     *
     * @return 统计类型
     */
    public abstract String getToolType();

    /**
     * 获取自定义列名的值
     *
     * @param bucket bucket
     * @return 自定列名的值
     */
    public abstract String getCustomColumnValue(BucketMeta bucket) throws IOException;

    /**
     * 获取自定义元数据的列名
     *
     * @return 自定义列名
     */
    public abstract String getCustomColumnTittle();
}
