/*
 * Manages the ps (pageSize) column of an initial-upload row in the metadata store. It writes
 * serialized part-number and size pairs, decides whether an upload is served from that column or
 * from the older upload tables, deletes the column with retries, and maps byte ranges onto parts.
 * getPs and checkAndPutPs share the static MetaClient and call RequestLimitUtils.backoff before a
 * store call whenever the row's MD5 is busy. The range helpers turn stored bytes or UploadMeta
 * lists into (partNum, size) pairs and walk them in list order.
 */
package cn.synoza.oos.server.util;

import cn.synoza.common.BaseException;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.oos.common.SerializeUtils;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.limit.RequestLimitUtils;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.conf.SynchroConfig;
import cn.synoza.oos.server.log.BucketLog;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * uploadPs 工具类
 * initial_upload.ps 列的处理类
 */
public class InitialUploadPSUtil {
    /**
     * One global client shared by every method; the class holds no other mutable state.
     */
    private static MetaClient client = MetaClient.getGlobalClient();
    private static final Log log = LogFactory.getLog(InitialUploadPSUtil.class);


    /**
     * 删除initialUpload表中ps列，为防止删除失败, 该方法带重试机制
     * @param initialUpload
     * @param bucketLog
     * @throws IOException
     * @throws BaseException
     */
    public static void deletePs(InitialUploadMeta initialUpload, BucketLog bucketLog) throws IOException, BaseException {
        // 最大重试次数
        int retryNum = 5;
        // Up to five attempts with a two-second pause between failures. The finally block
        // increments the counter on every pass, including the one that breaks on success.
        int i = 0;
        while (i < retryNum){
            try {
                client.initialUploadDeletePs(initialUpload);
                break;
            } catch (Exception e) {
                log.warn(bucketLog.requestId + " " +e.getMessage(), e);
                // 最后一次重试，抛出异常
                if (i == retryNum -1){
                    // Only the fifth failure escapes, as a 500 whose message carries the row key
                    // from buildMD5Row.
                    bucketLog.message = "delete initial upload ps error " + Bytes.toString(initialUpload.buildMD5Row());
                    throw new BaseException(500, "internal error", bucketLog.message);
                }
                // 加入延时， 避免无用的重试！服务器压力紧张时，立即重试没有意义！
                try {
                    // An interrupted sleep is only logged, and the loop goes on to the next
                    // attempt.
                    Thread.sleep(2000L);
                }catch (Exception el){
                    log.warn(bucketLog.requestId + " " +el.getMessage(), el);
                }
            }finally {
                i++;
            }
        }
    }

    /**
     * 获取表pageSize列，并应答错误
     * @param initialUpload
     * @param bucketLog
     * @param object
     * @return
     * @throws IOException
     * @throws BaseException
     */
    public static boolean getPs(InitialUploadMeta initialUpload, BucketLog bucketLog, ObjectMeta object) throws IOException, BaseException {
        // 未开启 SynchroConfig.enableInitialUploadPs 时，不走ps列逻辑
        if (!SynchroConfig.enableInitialUploadPs){
            // A true result means the caller should use the ps column and false means the older
            // upload tables; with the flag off the result is always false.
            return false;
        }
        // 如果pageSize != null && isDefaultSize()==false，说明初始化已经写入到新表结构表initial_upload二期列(pageSize)中，
        // 后续再上传分段时，全部交由二期列处理， 直接返回true，无需再走一期数据表(upload,initial_upload,upload_etag)结构；
        if (null != initialUpload.pageSize && !initialUpload.isDefaultPageSize()) {
            return true;
        // 否则依然采用一期数据表结构,添加defaultBytes列没有写入成功，原有一期表结构调用，新表结构，在complete的时候，兼容数据兜底
        } else if (null == initialUpload.pageSize) {
            // A row with no ps first gets the default marker locally, then
            // initialUploadPsCheckAndPut is called with null as its expected value and its result
            // is kept as isInsert. The row is then selected to see what is stored.
            initialUpload.setDefaultPageSize();
            if (client.isInitialUploadMD5Busy(initialUpload, OOSConfig.getMaxConcurrencyPerRegionServer())) {
                RequestLimitUtils.backoff();
            }
            boolean isInsert = client.initialUploadPsCheckAndPut(initialUpload, null);
            // 继续调查select
            if (client.isInitialUploadMD5Busy(initialUpload, OOSConfig.getMaxConcurrencyPerRegionServer())) {
                RequestLimitUtils.backoff();
            }
            boolean isSelect = client.initialUploadSelect(initialUpload);
            // 如果select结果没有数据，则抛出异常；
            if (!isSelect) {
                // 如果不是首次上传，则不需要删除ps,本次初始化只是其他update列，但因ps列查询出了异常，需要删除ps列,让一期结构兜底，同时应答异常
                if (isInsert) {
                    // Cleanup runs only when isInsert is true. Any failure in it other than a
                    // BaseException is logged and swallowed, and the 404 NoSuchUpload below is
                    // thrown in either case.
                    if (client.isInitialUploadMD5Busy(initialUpload, OOSConfig.getMaxConcurrencyPerRegionServer())) {
                        RequestLimitUtils.backoff();
                    }
                    try {
                        // 判断complete 是否初始化过，没有初始化过，1先初始化一次，走一期数据存储方式罢了
                        if (!initialUpload.isComplete) {
                            // 如果isComplete为false，说明本次不是complete也不是初始上传，
                            // 只是更新表，比如压缩标志或者storage-depiction
                            // 则，可以重新查一次initialUpload 表，看ps列
                            initialUpload.isComplete = true;
                            // isComplete was set to true just before this second select and is not
                            // restored, so the caller sees it as true afterwards.
                            boolean reselected = client.initialUploadSelect(initialUpload);
                            // select返回结果为false， 说明是首次初始化，则删除ps,走一期结构
                            if (!reselected) {
                                // 删除表中ps列
                                if (client.isInitialUploadMD5Busy(initialUpload, OOSConfig.getMaxConcurrencyPerRegionServer())) {
                                    RequestLimitUtils.backoff();
                                }
                                // The ps is deleted only when the second select also finds
                                // nothing.
                                client.initialUploadDeletePs(initialUpload);
                            }
                        } else {
                            // 如果是complete，则复用ps,此处也可能走到新的表结构处理逻辑，删除ps复用
                            client.initialUploadDeletePs(initialUpload);
                        }
                    } catch (Throwable e) {
                        // A BaseException is rethrown, so it reaches the caller in place of the
                        // 404.
                        if (e instanceof BaseException) {
                            throw e;
                        }
                        log.warn("Delete useless initial upload ps column error ,But you don't have to deal with it ; initialUpload md5 row : "+ Bytes.toString(initialUpload.buildMD5Row()), e);
                    }
                }
                throw new BaseException(404, "NoSuchUpload", "The resource you requested does not exist.");
            } else {
                // 本次没有插入ps，且表中已有非默认的ps，则走新的表结构处理逻辑
                if (!isInsert && null != initialUpload.pageSize && !initialUpload.isDefaultPageSize()) {
                    // Only a ps that was not inserted by this call and holds a non-default value
                    // routes to the column.
                    return true;
                }
            }

        }

        // Reached with the flag on when pageSize already held the default marker, or after a
        // successful select that did not qualify above.
        return false;
    }

    ////////////////////////////// Rang 相关////////////////////////////////////

    /**
     * 返回起止分段
     * @param beginRange 起始range，值类型为long， 例 12
     * @param endRange 终止range，值类型为long， 例 25
     * @param uploadBytes 表中存储的申明的上传分段的序列化信息
     * @return
     * @throws IOException
     */
    public static RangeResult getRange(long beginRange, long endRange, byte[] uploadBytes) throws IOException {
        // Decodes the stored ps bytes into (partNum, size) pairs before mapping the range.
        List<Pair<Integer, Long>> uploads = deSerializeUploads(uploadBytes);
        return computeRange(beginRange, endRange, uploads);
    }

    /**
     * 返回起止分段
     * @param beginRange 起始rang，值类型为long， 例 12
     * @param endRange 终止rang，值类型为long， 例 25
     * @param uploads  分段信息，包含分段号，分段大小等信息
     * @return  起止分段号及分段内的起止位置
     */
    public static RangeResult getRange(long beginRange, long endRange, List<UploadMeta> uploads) throws IOException {

        // Offsets accumulate in list order, so the order of uploads decides which part covers
        // which bytes.
        List<Pair<Integer, Long>> pairs = new ArrayList<Pair<Integer, Long>>();
        uploads.forEach(e -> {
            Pair<Integer, Long> pair = new Pair<Integer, Long>();
            pair.first(e.partNum);
            pair.second(e.size);
            pairs.add(pair);
        });
        return computeRange(beginRange, endRange, pairs);
    }

    /**
     * 由start rang计算开始分段就endRang计算结束分段
     * @param beginRange 起始range
     * @param endRange 终止range
     * @param numAndSizeList 分段数和分段大小的集合
     * @return  返回结果集
     */
    private static RangeResult computeRange(long beginRange, long endRange, List<Pair<Integer, Long>> numAndSizeList) {
        // 如果该文件是以前的结构，则返回默认结果
        // rangeResult.partNum 表示截止分段号也就是最后一个分段号，默认是1
        // rangeResult.startPart 表示起始分段号，默认是0
        // rangeResult.start 表示起始分段号下的rang起始值
        // rangeResult.end 表示结束分段号下的rang截止值
        if(CollectionUtils.isEmpty(numAndSizeList)){
            return new RangeResult(1,0, endRange, -1);
        }
        // The defaults cover any bound the loop does not place: startPart becomes the first part
        // with start 0, and partNum becomes the last part with end set to that part's full size.
        RangeResult result = getDefaultRangeResult(numAndSizeList);

        // cursor is the absolute offset of the current part's first byte; start is relative to its
        // part and end is an exclusive offset within its part. With three parts of size 10 and the
        // range 12 to 25, part 2 covers 10..19, giving startPart 2 and start 2, and part 3 covers
        // 20..29, giving partNum 3 and end 6.
        long cursor = 0L;
        for (Pair<Integer, Long> part : numAndSizeList) {
            // 计算 start分段号
            if(cursor <= beginRange && beginRange < cursor + part.second()){
                result.startPart = part.first();
                result.start = beginRange - cursor;
            }
            // 计算 end分段号
            if (cursor <= endRange && endRange < cursor + part.second()){
                result.partNum = part.first();
                result.end = endRange - cursor + 1;
                // The loop stops at the end part, so a begin lying beyond the end leaves startPart
                // and start at their defaults.
                break;
            }
            cursor += part.second();
        }

        return result;
    }

    /**
     * 返回默认的结果集，默认的初始上的最后一个分段号er 最后段的大小
     * @param numAndSizeList
     * @return
     */
    private static RangeResult getDefaultRangeResult(List<Pair<Integer, Long>> numAndSizeList) {
        int size = numAndSizeList.size();
        Pair<Integer, Long> first = numAndSizeList.get(0);
        Pair<Integer, Long> last = numAndSizeList.get(size -1);
        // The arguments are the last part's number, the first part's number, the last part's size
        // as end, and start 0.
        return new RangeResult(last.first(), first.first(), last.second(), 0);
    }

    /**
     * Mutable holder filled by computeRange: startPart and start describe the first part touched,
     * partNum and end the last.
     */
    public static class RangeResult{
        public int partNum;
        public int startPart;
        public long end;
        public long start;

        public RangeResult(int partNum, int startNum,  long end, long start){
            this.partNum = partNum;
            this.startPart = startNum;
            this.end = end;
            this.start = start;

        }
        @Override
        public String toString() {
            return String.format("[startPart=%d,start=%d,partNum=%d,end=%d]", startPart, start, partNum, end);
        }
    }

    /**
     * 获取该分段接口序列化信息中分段大小总和
     * @param uploadBytes 序列化信息
     * @return
     */
    public static Long sumPartSize(byte[] uploadBytes) throws IOException {
        // Total of all part sizes; an empty list gives 0.
        List<Pair<Integer, Long>> numAndSizeList = deSerializeUploads(uploadBytes);
        return numAndSizeList.stream().collect(Collectors.summingLong(Pair::second));
    }

    /**
     * 反序列化表中存储的分段信息
     * @param uploadBytes 表中uploadPs序列化信息
     * @return
     * @throws IOException
     */
    public static List<Pair<Integer, Long>> deSerializeUploads(byte[] uploadBytes) throws IOException {
        // Same codec that checkAndPutPs uses through serializeUploads.
        return SerializeUtils.deSerializeUploads(uploadBytes);
    }

    /**
     * 将数据放入表中，并进行java处理
     * @param uploads 数据
     * @param initialUpload initialUpload
     * @param bucketLog 日志文件
     * @throws IOException
     * @throws BaseException
     */
    public static void checkAndPutPs(List<UploadMeta> uploads, InitialUploadMeta initialUpload, BucketLog bucketLog) throws IOException, BaseException {
        // initialUpload.pageSize is set before the write, so it holds the new bytes even if the
        // write fails.
        byte[] pageSize = SerializeUtils.serializeUploads(uploads);
        initialUpload.pageSize = pageSize;
        if (client.isInitialUploadMD5Busy(initialUpload, OOSConfig.getMaxConcurrencyPerRegionServer())) {
            RequestLimitUtils.backoff();
        }
        // 为防止意外出现导致表state数据无法更新， 加入异常
        try {
            // DEFAULT_PAGESIZE is passed as the expected value; any exception is only logged, so
            // the method returns normally even when nothing was written.
            client.initialUploadPsCheckAndPut(initialUpload, InitialUploadMeta.DEFAULT_PAGESIZE);
        } catch (Exception e) {
            // 如果发生异常，仅仅记录日志，此时使用的则旧的表结构
            log.warn(bucketLog.requestId + " InitialUploadInsertPs error, But you don't have to deal with it ; "+e.getMessage(), e);
        }
    }
}
