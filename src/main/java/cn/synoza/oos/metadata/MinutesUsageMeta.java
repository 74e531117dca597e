/*
 * Holds the usage counters recorded for one region, user, optional bucket and time slot, and
 * converts the record between Java fields, org.json strings and HBase row keys. getKey lays out
 * the identity fields as a pipe-separated key chosen by UsageMetaType, or as a slash-separated key
 * once storageType is set. buildRow encodes that key with Bytes, and buildUsageMeta splits such a
 * row back into a new instance whose stats are all null. Most nested classes merge another
 * instance's counters by field-wise addition, five of them can zero their counters, and their JSON
 * forms use short keys that several classes share. The four stats references stay null until
 * initCommonStats, checkAndinitCommonStats or copyCommonStats creates them;
 * clearCommonStatsExceptSize also creates any of them except sizeStats.
 */
package cn.synoza.oos.metadata;

import java.math.BigDecimal;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One usage record. The identity fields (type, regionName, usrId, bucketName, time and
 * storageType) decide the row key, and the remaining public fields carry the counters loaded or
 * aggregated for that key. Instances are mutable and the stats objects are held by plain
 * references, so any code holding one of those objects sees later clear calls made through this
 * record, because the clears zero the objects in place.
 */
public class MinutesUsageMeta {

  /**
   * Selects the key layout in getKey and, through its name, the first pipe segment or second slash
   * segment of the key. buildUsageMeta resolves that segment back with valueOf, which throws
   * IllegalArgumentException for a name with no matching constant, so renaming a constant makes
   * rows written under the old name unreadable here.
   */
  public enum UsageMetaType {
    DAY_OWNER, DAY_BUCKET, HOUR_OWNER, HOUR_BUCKET, MINUTES_OWNER, MINUTES_BUCKET, MINUTES_AVAIL_BW, CURRENT_OWNER, CURRENT_BUCKET, CURRENT_AVAIL_BW, FIVE_MINUTES, REGION_DAY, MONTH_OWNER, MONTH_BUCKET
  }

  /**
   * Written into every key layout. For buildUsageMeta to recover it, it must not contain the
   * separator of its layout, either '|' or '/'.
   */
  public String regionName;
  /**
   * Private, unlike the other identity fields. It is the third segment of owner, bucket and
   * slash-form keys and is read back with Long.parseLong. The region-level constructor leaves it
   * at 0.
   */
  private long usrId;
  /**
   * Only the bucket layouts of getKey read this field; the slash-form key and the owner layouts
   * leave it out even when it is set.
   */
  public String bucketName;
  /**
   * Appended to the key exactly as given, so its format is whatever the caller chose. It must be
   * non-empty and free of '|' and '/' for buildUsageMeta to split the key back into the same
   * parts.
   */
  public String time = null;
  public UsageMetaType type;
  public long fiveMinutesInMills;
  /**
   * Not created, copied or cleared by any method of this class; it stays null unless a caller
   * assigns it.
   */
  public CommonStats commonStats = null;
  /**
   * Unlike the flow, request and code objects, this one is left untouched by
   * clearCommonStatsExceptSize, so size values survive a reset of the other counters.
   */
  public SizeStats sizeStats = null;
  public FlowStats flowStats = null;
  public RequestStats requestStats = null;
  public CodeRequestStats codeRequestStats = null;
  public long connections = 0;
  public long noNet_connections = 0;
  /**
   * These three objects stay null unless a caller assigns them; no method here creates them.
   */
  public BandwidthMeta bandwidthMeta = null;
  public AvailableBandwidth availableBandwidth = null;
  public PeakBandWidth peakBandWidth = null;
  public long timeVersion = -1;

  /**
   * Owner-level constructor, used by buildUsageMeta for four-part pipe keys and for slash-form
   * keys. bucketName and every stats object stay null.
   */
  public MinutesUsageMeta(UsageMetaType type, String regionName, long usrId, String time) {
    this.type = type;
    this.regionName = regionName;
    this.usrId = usrId;
    this.time = time;
  }

  /**
   * Bucket-level constructor, used by buildUsageMeta for five-part pipe keys. getKey places
   * bucketName between usrId and time for the five bucket types.
   */
  public MinutesUsageMeta(UsageMetaType type, String regionName, long usrId, String bucketName, String time) {
    this.type = type;
    this.regionName = regionName;
    this.usrId = usrId;
    this.bucketName = bucketName;
    this.time = time;
  }
  
  /**
   * Region-level constructor for keys without a user: usrId keeps its default 0 and bucketName
   * stays null. buildUsageMeta uses it for three-part keys, swapping region and time for
   * FIVE_MINUTES and REGION_DAY.
   */
  public MinutesUsageMeta(UsageMetaType type, String regionName, String time) {
    this.type = type;
    this.regionName = regionName;
    this.time = time;
  }

  public long getUsrId() {
    return usrId;
  }

  /**
   * Changing usrId afterwards changes what getKey and buildRow produce from then on.
   */
  public void setUsrId(long usrId) {
    this.usrId = usrId;
  }

  /**
   * Scales a millisecond value by one million with plain long multiplication, so 1,500 becomes
   * 1,500,000,000. Inputs beyond Long.MAX_VALUE / 1,000,000 (about 9.22e12) wrap around silently,
   * because Java long arithmetic does not check for overflow.
   */
  public static long buildTimeVersion(long mills) {
    mills = mills * 1000000;
    return mills;
  }
  
  /**
   * Inverse of buildTimeVersion by integer division, which drops the low six digits: 1,500,000,999
   * gives 1,500, and buildTimeVersion(1,500) parses back to exactly 1,500. Division truncates
   * toward zero, so -1,500,001 gives -1,500 and the default timeVersion of -1 gives 0.
   */
  public static long parseTimeVersion(long version) {
    return version / 1000000;
  }

  /**
   * Builds fresh SizeStats, FlowStats, RequestStats and CodeRequestStats objects and adds meta's
   * counters into them. Afterwards this record and meta share no stats object, so later changes to
   * either do not reach the other. A null stats object in meta leaves the matching fresh object at
   * all zeros. meta itself must not be null, and commonStats is left as it is.
   */
  public void copyCommonStats(MinutesUsageMeta meta) {
    // Summing into a new SizeStats copies the totals, the avg fields and both peaks. The five
    // fields declared last in SizeStats are not copied, because sumAll does not add them, so they
    // stay 0 here.
    this.sizeStats = new SizeStats();
    if (meta.sizeStats != null) {
      this.sizeStats.sumAll(meta.sizeStats);
    }
    // FlowStats.sumAll also adds the two hq fields, so this copy carries every FlowStats counter.
    this.flowStats = new FlowStats();
    if (meta.flowStats != null) {
      this.flowStats.sumAll(meta.flowStats);
    }
    // All fifteen request counters are copied, including req_spam and both review counters.
    this.requestStats = new RequestStats();
    if (meta.requestStats != null) {
      this.requestStats.sumAll(meta.requestStats);
    }
    // All 120 status counters are copied in one sumAll call.
    this.codeRequestStats = new CodeRequestStats();
    if (meta.codeRequestStats != null) {
      this.codeRequestStats.sumAll(meta.codeRequestStats);
    }
  }

  /**
   * Resets the flow, request and code counters for a new interval and leaves sizeStats alone.
   * Existing objects are zeroed in place rather than replaced, so any other holder of the same
   * object sees the zeros too. A null object is replaced with a new all-zero one, so after this
   * call none of the three is null.
   */
  public void clearCommonStatsExceptSize() {
    if (this.flowStats != null) {
      this.flowStats.clear();
    } else {
      this.flowStats = new FlowStats();
    }
    if (this.requestStats != null) {
      this.requestStats.clear();
    } else {
      this.requestStats = new RequestStats();
    }
    if (this.codeRequestStats != null) {
      this.codeRequestStats.clear();
    } else {
      this.codeRequestStats = new CodeRequestStats();
    }
  }

  /**
   * Replaces all four stats objects unconditionally and discards whatever counts they held.
   * checkAndinitCommonStats below is the variant that keeps existing objects.
   */
  public void initCommonStats() {
    this.sizeStats = new SizeStats();
    this.flowStats = new FlowStats();
    this.requestStats = new RequestStats();
    this.codeRequestStats = new CodeRequestStats();
  }

  /**
   * Creates only the stats objects that are null and keeps existing ones with their counts. Once
   * all four exist, calling it again has no effect.
   */
  public void checkAndinitCommonStats() {
    if (this.sizeStats == null) {
      this.sizeStats = new SizeStats();
    }
    if (this.flowStats == null) {
      this.flowStats = new FlowStats();
    }
    if (this.requestStats == null) {
      this.requestStats = new RequestStats();
    }
    if (this.codeRequestStats == null) {
      this.codeRequestStats = new CodeRequestStats();
    }
  }

  /**
   * Holds upload, transfer and roam totals, each with a noNet form, and offers only an additive
   * merge. It has no JSON form or clear method, so zeroing it means assigning a new instance.
   */
  public static class BandwidthMeta {
    public long upload = 0;
    public long transfer = 0;

    public long roamUpload = 0;
    public long roamFlow = 0;

    public long noNetTransfer = 0;  //不走网络的下载
    public long noNetUpload = 0;    //不走网络的上传
    public long noNetRoamFlow = 0;  //不走网络的漫游下载
    public long noNetRoamUpload = 0;//不走网络的漫游上传

    /**
     * Adds each of bw's eight fields into this object; bw is only read and must not be null.
     * Passing this object itself doubles every field: upload 7 becomes 14.
     */
    public void sum(BandwidthMeta bw) {
      this.upload += bw.upload;
      this.transfer += bw.transfer;

      this.roamUpload += bw.roamUpload;
      this.roamFlow += bw.roamFlow;

      this.noNetTransfer += bw.noNetTransfer;
      this.noNetUpload += bw.noNetUpload;
      this.noNetRoamFlow += bw.noNetRoamFlow;
      this.noNetRoamUpload += bw.noNetRoamUpload;
    }
  }

  /**
   * 可用外网带宽以及可用内网带宽
   */
  public static class AvailableBandwidth {
    /**
     * The JSON keys written and read below are these field names, unlike the short keys used by
     * the stats classes further down.
     */
    public long pubOutBW = 0;
    public long pubInBW = 0;
    public long priOutBW = 0;
    public long priInBW = 0;

    /**
     * Adds bw's four values field by field, with no clamping or overflow check; for example,
     * priInBW 100 plus 250 gives 350.
     */
    public void sum(AvailableBandwidth bw) {
      this.priInBW += bw.priInBW;
      this.priOutBW += bw.priOutBW;
      this.pubInBW += bw.pubInBW;
      this.pubOutBW += bw.pubOutBW;
    }

    /**
     * Any JSONException from put is caught and ignored, and jo.toString() is returned with
     * whatever keys were added before it.
     */
    public String toJSONString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("pubOutBW", pubOutBW);
        jo.put("pubInBW", pubInBW);
        jo.put("priOutBW", priOutBW);
        jo.put("priInBW", priInBW);
      } catch (JSONException e) {
      }
      return jo.toString();
    }

    /**
     * Reads the four keys in the order shown. getLong throws JSONException for a missing or
     * non-numeric value, and that exception is silently caught. Fields assigned before the failing
     * key keep their new values and the rest keep their old ones: a string holding only pubOutBW
     * and pubInBW updates those two and leaves priOutBW and priInBW as they were. Text that is not
     * a JSON object changes nothing.
     */
    public void parseFromJSON(String jsonString) {
      try {
        JSONObject jo = new JSONObject(jsonString);
        this.pubOutBW = jo.getLong("pubOutBW");
        this.pubInBW = jo.getLong("pubInBW");
        this.priOutBW = jo.getLong("priOutBW");
        this.priInBW = jo.getLong("priInBW");
      } catch (JSONException e) {
      }
    }
  }
  /**
   * 外网带宽峰值率与流量峰值率
   */
  public static class PeakBandWidth {
    /**
     * Kept as strings with "0" as the default, and written and read as JSON string values rather
     * than numbers. No sum method exists for this class.
     */
    public String pubPeakUpBW = "0";
    public String pubPeakTfBW = "0";

    /**
     * Both values go out as strings under their field names; a caught JSONException leaves out any
     * key not yet added.
     */
    public String toJSONString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("pubPeakUpBW", pubPeakUpBW);
        jo.put("pubPeakTfBW", pubPeakTfBW);
      } catch (JSONException e) {
      }
      return jo.toString();
    }

    /**
     * Parsing stops at the first failing key: if pubPeakTfBW is missing, pubPeakUpBW is still
     * updated and pubPeakTfBW keeps its previous value, initially "0".
     */
    public void parseFromJSON(String jsonString) {
      try {
        JSONObject jo = new JSONObject(jsonString);
        this.pubPeakUpBW = jo.getString("pubPeakUpBW");
        this.pubPeakTfBW = jo.getString("pubPeakTfBW");
      } catch (JSONException e) {
      }
    }
  }

  /**
   * One flat object holding size, flow, request and review counters together, under the same short
   * JSON keys that SizeStats, FlowStats and RequestStats use for the matching values. A string
   * from toJSONString therefore holds every key that FlowStats.parseFromJSON and
   * RequestStats.parseFromJSON require, and every required SizeStats key; the five optional
   * SizeStats keys then read as 0.
   */
  public static class CommonStats {
    public long totalSize = 0;
    public long peakSize = 0;

    public long redundantSize = 0;
    public long alinSize = 0;

    //原始数据信息统计：客户存储空间总量以及峰值
    public long originalTotalSize = 0;
    public long originalPeakSize = 0;
    /**
     * 平均值：总容量、冗余容量、对齐容量和原始总容量
     */
    public long avgTotalSize = 0;
    public long avgRedundantSize = 0;
    public long avgAlinSize = 0;
    public long avgOriginalTotalSize = 0;

    public long getRequest = 0;
    public long headRequest = 0;
    public long putRequest = 0;
    public long postRequest = 0;
    public long deleteRequest = 0;
    public long otherRequest = 0;

    public long noNetGetReq = 0;
    public long noNetHeadReq = 0;
    public long noNetPutReq = 0;
    public long noNetPostReq = 0;
    public long noNetDeleteReq = 0;
    public long noNetOtherReq = 0;

    public long upload = 0;
    public long transfer = 0;

    public long roamUpload = 0;
    public long roamFlow = 0;

    public long noNetTransfer = 0;  //不走网络的下载
    public long noNetUpload = 0;    //不走网络的上传
    public long noNetRoamFlow = 0;  //不走网络的漫游下载
    public long noNetRoamUpload = 0;//不走网络的漫游上传

    //次数计数
    public long spamRequest = 0;
    //鉴黄请求次数
    public long pornReviewFalse = 0;
    public long pornReviewTrue = 0;
    //删除字节数聚集
    public long deleteFlow = 0;
    public long noNetDeleteFlow = 0;

    // 容量相关字段不清零
    public void clear() {
      // After this call, sum() restarts the flow, request, spam, review and delete-flow counters
      // from zero, while totalSize and the other size fields keep accumulating onto their old
      // values.
      this.upload = 0;
      this.transfer = 0;
      this.getRequest = 0;
      this.headRequest = 0;
      this.putRequest = 0;
      this.postRequest = 0;
      this.deleteRequest = 0;
      this.otherRequest = 0;
      this.roamUpload = 0;
      this.roamFlow = 0;
      this.noNetGetReq = 0;
      this.noNetHeadReq = 0;
      this.noNetPutReq = 0;
      this.noNetPostReq = 0;
      this.noNetDeleteReq = 0;
      this.noNetOtherReq = 0;

      this.noNetTransfer = 0;
      this.noNetRoamFlow = 0;
      this.noNetUpload = 0;
      this.noNetRoamUpload = 0;

      this.pornReviewFalse = 0;
      this.pornReviewTrue = 0;
      this.spamRequest = 0;

      this.deleteFlow = 0;
      this.noNetDeleteFlow = 0;

    }

    /**
     * Adds stats into this object field by field. peakSize and originalPeakSize are added only
     * when the incoming value is positive, so a zero or negative peak never lowers the running
     * sum: with this.peakSize at 100, an incoming -5 leaves 100 and an incoming 40 gives 140.
     * totalSize and the other sizes are added whatever their sign. The four avg fields are not
     * added and keep this object's values.
     */
    public void sum(CommonStats stats) {
      this.totalSize += stats.totalSize;
      if(stats.peakSize > 0) {
        this.peakSize += stats.peakSize;
      }
      this.originalTotalSize += stats.originalTotalSize;
      if(stats.originalPeakSize > 0) {
        this.originalPeakSize += stats.originalPeakSize;
      }
      this.redundantSize += stats.redundantSize;
      this.alinSize += stats.alinSize;
      this.upload += stats.upload;
      this.transfer += stats.transfer;
      this.roamUpload += stats.roamUpload;
      this.roamFlow += stats.roamFlow;

      this.noNetTransfer += stats.noNetTransfer;
      this.noNetRoamFlow += stats.noNetRoamFlow;
      this.noNetUpload += stats.noNetUpload;
      this.noNetRoamUpload += stats.noNetRoamUpload;
      this.deleteFlow += stats.deleteFlow;
      this.noNetDeleteFlow += stats.noNetDeleteFlow;

      this.getRequest += stats.getRequest;
      this.headRequest += stats.headRequest;
      this.putRequest += stats.putRequest;
      this.postRequest += stats.postRequest;
      this.deleteRequest += stats.deleteRequest;
      this.otherRequest += stats.otherRequest;
      this.noNetGetReq += stats.noNetGetReq;
      this.noNetHeadReq += stats.noNetHeadReq;
      this.noNetPutReq += stats.noNetPutReq;
      this.noNetPostReq += stats.noNetPostReq;
      this.noNetDeleteReq += stats.noNetDeleteReq;
      this.noNetOtherReq += stats.noNetOtherReq;

      this.spamRequest += stats.spamRequest;
      this.pornReviewFalse += stats.pornReviewFalse;
      this.pornReviewTrue += stats.pornReviewTrue;
    }

    /**
     * Serializes all 35 fields, the avg ones included, under short keys. parseFromJSON reads
     * exactly this key set, so a string produced here parses back to equal values.
     */
    public String toJSONString() {
      JSONObject jo = new JSONObject();
      try {
        // These keys are shared with the other stats classes: "ts" is also SizeStats.size_total,
        // "tf" is FlowStats.flow_download and "gr" is RequestStats.req_get.
        jo.put("ts", this.totalSize);
        jo.put("ps", this.peakSize);
        jo.put("up", this.upload);
        jo.put("tf", this.transfer);
        jo.put("gr", this.getRequest);
        jo.put("hr", this.headRequest);
        jo.put("pur", this.putRequest);
        jo.put("por", this.postRequest);
        jo.put("dr", this.deleteRequest);
        jo.put("or", this.otherRequest);
        jo.put("rup", this.roamUpload);
        jo.put("rf", this.roamFlow);
        jo.put("ots", this.originalTotalSize);
        jo.put("ops", this.originalPeakSize);
        jo.put("nngr", this.noNetGetReq);
        jo.put("nnhr", this.noNetHeadReq);
        jo.put("nnpur", this.noNetPutReq);
        jo.put("nnpor", this.noNetPostReq);
        jo.put("nndr", this.noNetDeleteReq);
        jo.put("nnor", this.noNetOtherReq);

        jo.put("nntf", this.noNetTransfer);
        jo.put("nnrf", this.noNetRoamFlow);
        jo.put("nnup", this.noNetUpload);
        jo.put("nnru", this.noNetRoamUpload);

        jo.put("rs", this.redundantSize);
        jo.put("as", this.alinSize);

        jo.put("sr", this.spamRequest);
        jo.put("prf", this.pornReviewFalse);
        jo.put("prt", this.pornReviewTrue);

        jo.put("df", this.deleteFlow);
        jo.put("nndf", this.noNetDeleteFlow);

        jo.put("ats", this.avgTotalSize);
        jo.put("ars", this.avgRedundantSize);
        jo.put("aas", this.avgAlinSize);
        jo.put("aots", this.avgOriginalTotalSize);
      } catch (JSONException e) {
      }
      return jo.toString();
    }

    /**
     * Requires all 35 keys and reads them in the order shown, so the first missing key stops
     * parsing there. The four avg keys come last: a string lacking "ats" fills every field up to
     * noNetDeleteFlow and leaves the four avg fields at their old values. A string from
     * toFlowJSONString lacks "ts", the first key read, so parsing it changes nothing.
     */
    public void parseFromJSON(String jsonString) {
      try {
        JSONObject jo = new JSONObject(jsonString);
        this.totalSize = jo.getLong("ts");
        this.peakSize = jo.getLong("ps");
        this.upload = jo.getLong("up");
        this.transfer = jo.getLong("tf");
        this.getRequest = jo.getLong("gr");
        this.headRequest = jo.getLong("hr");
        this.putRequest = jo.getLong("pur");
        this.postRequest = jo.getLong("por");
        this.deleteRequest = jo.getLong("dr");
        this.otherRequest = jo.getLong("or");
        this.roamUpload = jo.getLong("rup");
        this.roamFlow = jo.getLong("rf");
        this.originalTotalSize = jo.getLong("ots");
        this.originalPeakSize = jo.getLong("ops");
        this.noNetGetReq = jo.getLong("nngr");
        this.noNetHeadReq = jo.getLong("nnhr");
        this.noNetPutReq = jo.getLong("nnpur");
        this.noNetPostReq = jo.getLong("nnpor");
        this.noNetDeleteReq = jo.getLong("nndr");
        this.noNetOtherReq = jo.getLong("nnor");

        this.noNetTransfer = jo.getLong("nntf");
        this.noNetRoamFlow = jo.getLong("nnrf");
        this.noNetUpload = jo.getLong("nnup");
        this.noNetRoamUpload = jo.getLong("nnru");

        this.redundantSize = jo.getLong("rs");
        this.alinSize = jo.getLong("as");

        this.spamRequest = jo.getLong("sr");
        this.pornReviewFalse = jo.getLong("prf");
        this.pornReviewTrue = jo.getLong("prt");

        this.deleteFlow = jo.getLong("df");
        this.noNetDeleteFlow = jo.getLong("nndf");

        this.avgTotalSize = jo.getLong("ats");
        this.avgRedundantSize = jo.getLong("ars");
        this.avgAlinSize = jo.getLong("aas");
        this.avgOriginalTotalSize = jo.getLong("aots");
      } catch (JSONException e) {

      }
    }
    
    /**
     * Writes the ten size keys under the same names SizeStats uses, so SizeStats.parseFromJSON
     * reads the result completely. The five optional SizeStats keys are absent here, so that parse
     * sets them to 0.
     */
    public String toSizeJSONString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("ts", this.totalSize);
        jo.put("ps", this.peakSize);
        jo.put("rs", this.redundantSize);
        jo.put("as", this.alinSize);
        jo.put("ots", this.originalTotalSize);
        jo.put("ops", this.originalPeakSize);
        jo.put("ats", this.avgTotalSize);
        jo.put("ars", this.avgRedundantSize);
        jo.put("aas", this.avgAlinSize);
        jo.put("aots", this.avgOriginalTotalSize);
      } catch (JSONException e) {
      }
      return jo.toString();
    }
    
    /**
     * Writes ten flow keys that match FlowStats.toJsonString except "hqup" and "hqtf", for which
     * CommonStats has no fields. FlowStats.parseFromJSON reads those two with optLong, so they
     * become 0.
     */
    public String toFlowJSONString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("up", this.upload);
        jo.put("tf", this.transfer);
        jo.put("rup", this.roamUpload);
        jo.put("rf", this.roamFlow);
        jo.put("nntf", this.noNetTransfer);
        jo.put("nnrf", this.noNetRoamFlow);
        jo.put("nnup", this.noNetUpload);
        jo.put("nnru", this.noNetRoamUpload);
        jo.put("df", this.deleteFlow);
        jo.put("nndf", this.noNetDeleteFlow);
      } catch (JSONException e) {
      }
      return jo.toString();
    }

    /**
     * Writes fifteen keys, the same set that RequestStats.parseFromJSON requires, so the result
     * parses there completely.
     */
    public String toRequestJSONString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("gr", this.getRequest);
        jo.put("hr", this.headRequest);
        jo.put("pur", this.putRequest);
        jo.put("por", this.postRequest);
        jo.put("dr", this.deleteRequest);
        jo.put("or", this.otherRequest);
        jo.put("nngr", this.noNetGetReq);
        jo.put("nnhr", this.noNetHeadReq);
        jo.put("nnpur", this.noNetPutReq);
        jo.put("nnpor", this.noNetPostReq);
        jo.put("nndr", this.noNetDeleteReq);
        jo.put("nnor", this.noNetOtherReq);

        jo.put("sr", this.spamRequest);
        jo.put("prf", this.pornReviewFalse);
        jo.put("prt", this.pornReviewTrue);
      } catch (JSONException e) {
      }
      return jo.toString();
    }
  }

  /**
   * Size values with a size_ prefix; their JSON keys match CommonStats' size keys. Ten fields take
   * part in summing, clearing and the required JSON keys. The five declared at the end of the
   * class are written to JSON and read with optLong, but they are never summed or cleared.
   */
  public static class SizeStats {
    public long size_total = 0;
    public long size_peak = 0;

    public long size_redundant = 0;
    public long size_alin = 0;

    //原始数据信息统计：客户存储空间总量以及峰值
    public long size_originalTotal = 0;
    public long size_originalPeak = 0;
    /**
     * 平均值：总容量、冗余容量、原始总容量和对齐容量
     */
    public long size_avgTotal = 0;
    public long size_avgRedundant = 0;
    public long size_avgAlin = 0;
    public long size_avgOriginalTotal = 0;

    /**
     * Writes all fifteen fields. The last five keys are the ones parseFromJSON treats as optional.
     */
    public String toJsonString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("ts", this.size_total);
        jo.put("ps", this.size_peak);
        jo.put("ots", this.size_originalTotal);
        jo.put("ops", this.size_originalPeak);
        jo.put("rs", this.size_redundant);
        jo.put("as", this.size_alin);

        jo.put("ats", this.size_avgTotal);
        jo.put("ars", this.size_avgRedundant);
        jo.put("aas", this.size_avgAlin);
        jo.put("aots", this.size_avgOriginalTotal);
        jo.put("pdc", this.size_preDeleteComplete);
        jo.put("pcc", this.size_preChangeComplete);
        jo.put("cps", this.size_completePeak);
        jo.put("rst", this.size_restore);
        jo.put("pcs", this.size_preChangeSize);
      } catch (JSONException e) {
      }
      return jo.toString();
    }

    /**
     * Once the text parses, the five trailing fields are read first with optLong, which returns 0
     * for a missing or non-numeric value, so they are overwritten, with 0 when absent, before any
     * required key can throw. The ten required keys follow, and a missing one stops parsing,
     * leaving that field and every later one at its old value. A string from
     * CommonStats.toSizeJSONString sets all ten required fields and zeroes the five trailing ones.
     */
    public void parseFromJSON(String jsonString) {
      try {
        JSONObject jo = new JSONObject(jsonString);
        this.size_preDeleteComplete = jo.optLong("pdc");
        this.size_preChangeComplete = jo.optLong("pcc");
        this.size_completePeak = jo.optLong("cps");
        this.size_restore = jo.optLong("rst");
        this.size_preChangeSize = jo.optLong("pcs");
        this.size_total = jo.getLong("ts");
        this.size_peak = jo.getLong("ps");
        this.size_originalTotal = jo.getLong("ots");
        this.size_originalPeak = jo.getLong("ops");
        this.size_redundant = jo.getLong("rs");
        this.size_alin = jo.getLong("as");

        this.size_avgTotal = jo.getLong("ats");
        this.size_avgRedundant = jo.getLong("ars");
        this.size_avgAlin = jo.getLong("aas");
        this.size_avgOriginalTotal = jo.getLong("aots");
      } catch (JSONException e) {

      }
    }

    /**
     * Adds only the four totals: size_total, size_redundant, size_alin and size_originalTotal.
     * Peaks, avg fields and the five trailing fields keep this object's values; for example,
     * size_total 10 plus 5 gives 15 while size_peak stays where it was.
     */
    public void sumExceptPeakAndAvg(SizeStats sizeStats) {
      this.size_total += sizeStats.size_total;
      this.size_redundant += sizeStats.size_redundant;
      this.size_alin += sizeStats.size_alin;
      this.size_originalTotal += sizeStats.size_originalTotal;
    }

    /**
     * Adds the four totals and the four avg fields, and leaves both peaks and the five trailing
     * fields unchanged.
     */
    public void sumExceptPeak(SizeStats sizeStats) {
      this.size_total += sizeStats.size_total;
      this.size_redundant += sizeStats.size_redundant;
      this.size_alin += sizeStats.size_alin;
      this.size_originalTotal += sizeStats.size_originalTotal;
      this.size_avgTotal += sizeStats.size_avgTotal;
      this.size_avgRedundant += sizeStats.size_avgRedundant;
      this.size_avgAlin += sizeStats.size_avgAlin;
      this.size_avgOriginalTotal += sizeStats.size_avgOriginalTotal;
    }

    /**
     * Adds the four totals, the four avg fields and both peaks, then returns this so calls can be
     * chained, as in a.sumAll(b).sumAll(c). The five trailing fields are not added, which is why
     * copyCommonStats leaves them at 0.
     */
    public SizeStats sumAll(SizeStats sizeStats) {
      this.size_total += sizeStats.size_total;
      this.size_redundant += sizeStats.size_redundant;
      this.size_alin += sizeStats.size_alin;
      this.size_originalTotal += sizeStats.size_originalTotal;
      this.size_avgTotal += sizeStats.size_avgTotal;
      this.size_avgRedundant += sizeStats.size_avgRedundant;
      this.size_avgAlin += sizeStats.size_avgAlin;
      this.size_avgOriginalTotal += sizeStats.size_avgOriginalTotal;

      this.size_peak += sizeStats.size_peak;
      this.size_originalPeak += sizeStats.size_originalPeak;

      return this;
    }

    // 负数容量置为0
    public void repairMinusSize() {
      // Only the two totals, redundant, alin, original total and the two peaks are clamped. The
      // four avg fields and the five trailing fields stay negative if they are: size_total -20
      // becomes 0 while size_avgTotal -20 stays -20.
      if (this.size_total < 0) {
        this.size_total = 0;
      }

      if (this.size_peak < 0) {
        this.size_peak = 0;
      }

      if (this.size_redundant < 0) {
        this.size_redundant = 0;
      }

      if (this.size_alin < 0) {
        this.size_alin = 0;
      }

      if (this.size_originalTotal < 0) {
        this.size_originalTotal = 0;
      }

      if (this.size_originalPeak < 0) {
        this.size_originalPeak = 0;
      }
    }

    /**
     * Zeroes the ten summed fields. The five trailing fields keep their values, since
     * parseFromJSON is the only method here that sets them.
     */
    public void clear() {
      this.size_alin = 0;
      this.size_redundant = 0;
      this.size_peak = 0;
      this.size_total = 0;
      this.size_originalPeak = 0;
      this.size_originalTotal = 0;
      this.size_avgOriginalTotal = 0;
      this.size_avgAlin = 0;
      this.size_avgRedundant = 0;
      this.size_avgTotal = 0;
    }

    // 预删除、预转换完成的容量，完成峰值，取回容量，预转换容量
    public long size_preDeleteComplete = 0;
    public long size_preChangeComplete = 0;
    public long size_completePeak = 0;
    public long size_restore = 0;
    public long size_preChangeSize = 0;
  }

  /**
   * Request counts with a req_ prefix, made up of six network methods, six noNet methods and three
   * further counters: req_spam and the two review counters. Their JSON keys equal CommonStats'
   * request keys.
   */
  public static class RequestStats {
    public long req_get = 0;
    public long req_head = 0;
    public long req_put = 0;
    public long req_post = 0;
    public long req_delete = 0;
    public long req_other = 0;

    public long req_noNetGet = 0;
    public long req_noNetHead = 0;
    public long req_noNetPut = 0;
    public long req_noNetPost = 0;
    public long req_noNetDelete = 0;
    public long req_noNetOther = 0;

    //垃圾文件
    public long req_spam = 0;
    //鉴黄请求次数
    public long req_pornReviewFalse = 0;
    public long req_pornReviewTrue = 0;

    /**
     * Writes all fifteen counters, and parseFromJSON requires every one of these keys.
     */
    public String toJsonString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("gr", this.req_get);
        jo.put("hr", this.req_head);
        jo.put("pur", this.req_put);
        jo.put("por", this.req_post);
        jo.put("dr", this.req_delete);
        jo.put("or", this.req_other);

        jo.put("nngr", this.req_noNetGet);
        jo.put("nnhr", this.req_noNetHead);
        jo.put("nnpur", this.req_noNetPut);
        jo.put("nnpor", this.req_noNetPost);
        jo.put("nndr", this.req_noNetDelete);
        jo.put("nnor", this.req_noNetOther);

        jo.put("sr", this.req_spam);
        jo.put("prf", this.req_pornReviewFalse);
        jo.put("prt", this.req_pornReviewTrue);
      } catch (JSONException e) {
      }
      return jo.toString();
    }

    /**
     * Reads the keys in the order shown, and the first missing key ends parsing: a string holding
     * only the six network keys updates those six and leaves the noNet and other counters as they
     * were.
     */
    public void parseFromJSON(String jsonString) {
      try {
        JSONObject jo = new JSONObject(jsonString);
        this.req_get = jo.getLong("gr");
        this.req_head = jo.getLong("hr");
        this.req_put = jo.getLong("pur");
        this.req_post = jo.getLong("por");
        this.req_delete = jo.getLong("dr");
        this.req_other = jo.getLong("or");

        this.req_noNetGet = jo.getLong("nngr");
        this.req_noNetHead = jo.getLong("nnhr");
        this.req_noNetPut = jo.getLong("nnpur");
        this.req_noNetPost = jo.getLong("nnpor");
        this.req_noNetDelete = jo.getLong("nndr");
        this.req_noNetOther = jo.getLong("nnor");

        this.req_spam = jo.getLong("sr");
        this.req_pornReviewFalse = jo.getLong("prf");
        this.req_pornReviewTrue = jo.getLong("prt");
      } catch (JSONException e) {

      }
    }

    /**
     * Adds all fifteen counters of requestStats, which must not be null. Unlike SizeStats, there
     * is no partial-sum variant.
     */
    public void sumAll(RequestStats requestStats) {
      this.req_get += requestStats.req_get;
      this.req_head += requestStats.req_head;
      this.req_put += requestStats.req_put;
      this.req_post += requestStats.req_post;
      this.req_delete += requestStats.req_delete;
      this.req_other += requestStats.req_other;

      this.req_noNetGet += requestStats.req_noNetGet;
      this.req_noNetHead += requestStats.req_noNetHead;
      this.req_noNetPut += requestStats.req_noNetPut;
      this.req_noNetPost += requestStats.req_noNetPost;
      this.req_noNetDelete += requestStats.req_noNetDelete;
      this.req_noNetOther += requestStats.req_noNetOther;

      this.req_spam += requestStats.req_spam;
      this.req_pornReviewFalse += requestStats.req_pornReviewFalse;
      this.req_pornReviewTrue += requestStats.req_pornReviewTrue;
    }

    /**
     * Adds all fifteen counters in long arithmetic and only then wraps the sum in BigDecimal, so
     * the string is the plain decimal form of the long sum. With req_get 3, req_put 2,
     * req_noNetGet 1 and req_spam 4 it gives "10", which is getTotalInternetReq plus
     * getTotalNonInternetReq plus req_spam and the two review counters. Overflow, if any, happens
     * in the long sum before BigDecimal sees it.
     */
    public String getTotalRequest() {
      return new BigDecimal(req_get + req_head + req_put + req_post + req_delete + req_other + req_noNetGet
          + req_noNetHead + req_noNetPut + req_noNetPost + req_noNetDelete + req_noNetOther + req_spam
          + req_pornReviewFalse + req_pornReviewTrue).toString();
    }

    /**
     * Counts the six network counters only; spam and review counts are excluded. The example above
     * gives "5".
     */
    public String getTotalInternetReq() {
      return new BigDecimal(req_get + req_head + req_put + req_post + req_delete + req_other).toString();
    }

    /**
     * Counts the six noNet counters only; the same example gives "1".
     */
    public String getTotalNonInternetReq() {
      return new BigDecimal(req_noNetGet + req_noNetHead + req_noNetPut + req_noNetPost + req_noNetDelete + req_noNetOther).toString();
    }

    /**
     * Zeroes all fifteen counters and keeps none, unlike the size fields of SizeStats and
     * CommonStats.
     */
    public void clear() {
      this.req_get = 0;
      this.req_head = 0;
      this.req_put = 0;
      this.req_post = 0;
      this.req_delete = 0;
      this.req_other = 0;
      this.req_noNetGet = 0;
      this.req_noNetHead = 0;
      this.req_noNetPut = 0;
      this.req_noNetPost = 0;
      this.req_noNetDelete = 0;
      this.req_noNetOther = 0;
      this.req_spam = 0;
      this.req_pornReviewFalse = 0;
      this.req_pornReviewTrue = 0;

    }
  }

  /**
   * Byte counts with a flow_ prefix whose JSON keys match CommonStats' flow keys: flow_download is
   * written as "tf" and flow_roamDownload as "rf". The two hq fields declared at the end have
   * their own keys, which CommonStats lacks.
   */
  public static class FlowStats {
    public long flow_upload = 0;
    public long flow_download = 0;

    public long flow_roamUpload = 0;
    public long flow_roamDownload = 0;

    public long flow_noNetDownload = 0;  //不走网络的下载
    public long flow_noNetUpload = 0;    //不走网络的上传
    public long flow_noNetRoamDownload = 0;  //不走网络的漫游下载
    public long flow_noNetRoamUpload = 0;//不走网络的漫游上传

    //删除文件的字节数
    public long flow_delete = 0;
    //删除走内部网络的文件字节数
    public long flow_noNetDelete = 0;

    /**
     * Writes all twelve fields, including the two hq fields as "hqup" and "hqtf".
     */
    public String toJsonString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("up", this.flow_upload);
        jo.put("tf", this.flow_download);
        jo.put("rup", this.flow_roamUpload);
        jo.put("rf", this.flow_roamDownload);

        jo.put("nntf", this.flow_noNetDownload);
        jo.put("nnrf", this.flow_noNetRoamDownload);
        jo.put("nnup", this.flow_noNetUpload);
        jo.put("nnru", this.flow_noNetRoamUpload);

        jo.put("df", this.flow_delete);
        jo.put("nndf", this.flow_noNetDelete);
        jo.put("hqup", this.flow_hq_upload);
        jo.put("hqtf", this.flow_hq_download);
      } catch (JSONException e) {
      }
      return jo.toString();
    }

    /**
     * The hq fields are read first with optLong, so they become 0 when absent, as in strings from
     * CommonStats.toFlowJSONString. The ten required keys follow, and a missing one stops parsing
     * and leaves the later fields unchanged.
     */
    public void parseFromJSON(String jsonString) {
      try {
        JSONObject jo = new JSONObject(jsonString);
        this.flow_hq_upload = jo.optLong("hqup");
        this.flow_hq_download = jo.optLong("hqtf");
        this.flow_upload = jo.getLong("up");
        this.flow_download = jo.getLong("tf");
        this.flow_roamUpload = jo.getLong("rup");
        this.flow_roamDownload = jo.getLong("rf");

        this.flow_noNetDownload = jo.getLong("nntf");
        this.flow_noNetRoamDownload = jo.getLong("nnrf");
        this.flow_noNetUpload = jo.getLong("nnup");
        this.flow_noNetRoamUpload = jo.getLong("nnru");

        this.flow_delete = jo.getLong("df");
        this.flow_noNetDelete = jo.getLong("nndf");

      } catch (JSONException e) {

      }
    }

    /**
     * Adds all twelve fields of flowStats, the hq fields included.
     */
    public void sumAll(FlowStats flowStats) {
      this.flow_upload += flowStats.flow_upload;
      this.flow_download += flowStats.flow_download;
      this.flow_roamUpload += flowStats.flow_roamUpload;
      this.flow_roamDownload += flowStats.flow_roamDownload;

      this.flow_noNetDownload += flowStats.flow_noNetDownload;
      this.flow_noNetRoamDownload += flowStats.flow_noNetRoamDownload;
      this.flow_noNetUpload += flowStats.flow_noNetUpload;
      this.flow_noNetRoamUpload += flowStats.flow_noNetRoamUpload;

      this.flow_delete += flowStats.flow_delete;
      this.flow_noNetDelete += flowStats.flow_noNetDelete;

      this.flow_hq_upload += flowStats.flow_hq_upload;
      this.flow_hq_download += flowStats.flow_hq_download;
    }

    /**
     * Sums the eight upload and download fields in long arithmetic before wrapping the result in
     * BigDecimal; flow_delete, flow_noNetDelete and the hq fields are not counted. The result
     * equals getTotalUploadFlow plus getTotalDownloadFlow: flow_upload 100, flow_roamUpload 20 and
     * flow_download 300 give "120", "300" and "420".
     */
    public String getTotalFlow() {
      return new BigDecimal(flow_upload + flow_download + flow_roamUpload + flow_roamDownload + flow_noNetDownload
          + flow_noNetUpload + flow_noNetRoamDownload + flow_noNetRoamUpload).toString();
    }

    /**
     * Counts the four upload fields: network, roam, noNet and noNet roam.
     */
    public String getTotalUploadFlow() {
      return new BigDecimal(flow_upload + flow_roamUpload + flow_noNetUpload + flow_noNetRoamUpload).toString();
    }

    /**
     * Counts the four download fields, matching the upload set above, and excludes the delete
     * counters.
     */
    public String getTotalDownloadFlow() {
      return new BigDecimal(flow_download + flow_roamDownload + flow_noNetDownload + flow_noNetRoamDownload).toString();
    }

    /**
     * Zeroes ten fields but leaves flow_hq_upload and flow_hq_download alone. After
     * clearCommonStatsExceptSize, those two keep their earlier values while every other flow
     * counter restarts at 0.
     */
    public void clear() {
      this.flow_upload = 0;
      this.flow_download = 0;
      this.flow_roamUpload = 0;
      this.flow_roamDownload = 0;

      this.flow_noNetDownload = 0;
      this.flow_noNetRoamDownload = 0;
      this.flow_noNetUpload = 0;
      this.flow_noNetRoamUpload = 0;

      this.flow_delete = 0;
      this.flow_noNetDelete = 0;
    }

    // 高质量网络的上传、下载流量
    public long flow_hq_upload = 0;
    public long flow_hq_download = 0;
  }
  /**
   * Response-status counts for twelve method groups: get, put, head, delete, post and other, each
   * in a network and a noNet form. Each group has ten buckets (200, 204, 206, 2_n, 403, 404, 4_n,
   * 500, 503 and 5_n), giving 120 counters. A JSON key is the group's RequestStats key followed by
   * the bucket, so code_noNetPut404 is written as "nnpur404".
   */
  public static class CodeRequestStats {
    public long code_get200 = 0;
    public long code_get204 = 0;
    public long code_get206 = 0;
    public long code_get2_n = 0;
    public long code_get403 = 0;
    public long code_get404 = 0;
    public long code_get4_n = 0;
    public long code_get500 = 0;
    public long code_get503 = 0;
    public long code_get5_n = 0;

    public long code_put200 = 0;
    public long code_put204 = 0;
    public long code_put206 = 0;
    public long code_put2_n = 0;
    public long code_put403 = 0;
    public long code_put404 = 0;
    public long code_put4_n = 0;
    public long code_put500 = 0;
    public long code_put503 = 0;
    public long code_put5_n = 0;

    public long code_head200 = 0;
    public long code_head204 = 0;
    public long code_head206 = 0;
    public long code_head2_n = 0;
    public long code_head403 = 0;
    public long code_head404 = 0;
    public long code_head4_n = 0;
    public long code_head500 = 0;
    public long code_head503 = 0;
    public long code_head5_n = 0;

    public long code_delete200 = 0;
    public long code_delete204 = 0;
    public long code_delete206 = 0;
    public long code_delete2_n = 0;
    public long code_delete403 = 0;
    public long code_delete404 = 0;
    public long code_delete4_n = 0;
    public long code_delete500 = 0;
    public long code_delete503 = 0;
    public long code_delete5_n = 0;

    public long code_post200 = 0;
    public long code_post204 = 0;
    public long code_post206 = 0;
    public long code_post2_n = 0;
    public long code_post403 = 0;
    public long code_post404 = 0;
    public long code_post4_n = 0;
    public long code_post500 = 0;
    public long code_post503 = 0;
    public long code_post5_n = 0;

    public long code_other200 = 0;
    public long code_other204 = 0;
    public long code_other206 = 0;
    public long code_other2_n = 0;
    public long code_other403 = 0;
    public long code_other404 = 0;
    public long code_other4_n = 0;
    public long code_other500 = 0;
    public long code_other503 = 0;
    public long code_other5_n = 0;

    public long code_noNetGet200 = 0;
    public long code_noNetGet204 = 0;
    public long code_noNetGet206 = 0;
    public long code_noNetGet2_n = 0;
    public long code_noNetGet403 = 0;
    public long code_noNetGet404 = 0;
    public long code_noNetGet4_n = 0;
    public long code_noNetGet500 = 0;
    public long code_noNetGet503 = 0;
    public long code_noNetGet5_n = 0;

    public long code_noNetPut200 = 0;
    public long code_noNetPut204 = 0;
    public long code_noNetPut206 = 0;
    public long code_noNetPut2_n = 0;
    public long code_noNetPut403 = 0;
    public long code_noNetPut404 = 0;
    public long code_noNetPut4_n = 0;
    public long code_noNetPut500 = 0;
    public long code_noNetPut503 = 0;
    public long code_noNetPut5_n = 0;

    public long code_noNetHead200 = 0;
    public long code_noNetHead204 = 0;
    public long code_noNetHead206 = 0;
    public long code_noNetHead2_n = 0;
    public long code_noNetHead403 = 0;
    public long code_noNetHead404 = 0;
    public long code_noNetHead4_n = 0;
    public long code_noNetHead500 = 0;
    public long code_noNetHead503 = 0;
    public long code_noNetHead5_n = 0;

    public long code_noNetDelete200 = 0;
    public long code_noNetDelete204 = 0;
    public long code_noNetDelete206 = 0;
    public long code_noNetDelete2_n = 0;
    public long code_noNetDelete403 = 0;
    public long code_noNetDelete404 = 0;
    public long code_noNetDelete4_n = 0;
    public long code_noNetDelete500 = 0;
    public long code_noNetDelete503 = 0;
    public long code_noNetDelete5_n = 0;

    public long code_noNetPost200 = 0;
    public long code_noNetPost204 = 0;
    public long code_noNetPost206 = 0;
    public long code_noNetPost2_n = 0;
    public long code_noNetPost403 = 0;
    public long code_noNetPost404 = 0;
    public long code_noNetPost4_n = 0;
    public long code_noNetPost500 = 0;
    public long code_noNetPost503 = 0;
    public long code_noNetPost5_n = 0;

    public long code_noNetOther200 = 0;
    public long code_noNetOther204 = 0;
    public long code_noNetOther206 = 0;
    public long code_noNetOther2_n = 0;
    public long code_noNetOther403 = 0;
    public long code_noNetOther404 = 0;
    public long code_noNetOther4_n = 0;
    public long code_noNetOther500 = 0;
    public long code_noNetOther503 = 0;
    public long code_noNetOther5_n = 0;

    /**
     * Writes all 120 counters, and parseFromJSON requires every one of these keys.
     */
    public String toJsonString() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("pur200", this.code_put200);
        jo.put("gr200", this.code_get200);
        jo.put("dr200", this.code_delete200);
        jo.put("or200", this.code_other200);
        jo.put("hr200", this.code_head200);
        jo.put("por200", this.code_post200);
        //不走网络
        jo.put("nnpur200", this.code_noNetPut200);
        jo.put("nngr200", this.code_noNetGet200);
        jo.put("nndr200", this.code_noNetDelete200);
        jo.put("nnor200", this.code_noNetOther200);
        jo.put("nnhr200", this.code_noNetHead200);
        jo.put("nnpor200", this.code_noNetPost200);

        //204
        jo.put("pur204", this.code_put204);
        jo.put("gr204", this.code_get204);
        jo.put("dr204", this.code_delete204);
        jo.put("or204", this.code_other204);
        jo.put("hr204", this.code_head204);
        jo.put("por204", this.code_post204);
        //不走网络
        jo.put("nnpur204", this.code_noNetPut204);
        jo.put("nngr204", this.code_noNetGet204);
        jo.put("nndr204", this.code_noNetDelete204);
        jo.put("nnor204", this.code_noNetOther204);
        jo.put("nnhr204", this.code_noNetHead204);
        jo.put("nnpor204", this.code_noNetPost204);

        //206
        jo.put("pur206", this.code_put206);
        jo.put("gr206", this.code_get206);
        jo.put("dr206", this.code_delete206);
        jo.put("or206", this.code_other206);
        jo.put("hr206", this.code_head206);
        jo.put("por206", this.code_post206);
        //不走网络
        jo.put("nnpur206", this.code_noNetPut206);
        jo.put("nngr206", this.code_noNetGet206);
        jo.put("nndr206", this.code_noNetDelete206);
        jo.put("nnor206", this.code_noNetOther206);
        jo.put("nnhr206", this.code_noNetHead206);
        jo.put("nnpor206", this.code_noNetPost206);

        //other2xx
        jo.put("pur2_n", this.code_put2_n);
        jo.put("gr2_n", this.code_get2_n);
        jo.put("dr2_n", this.code_delete2_n);
        jo.put("or2_n", this.code_other2_n);
        jo.put("hr2_n", this.code_head2_n);
        jo.put("por2_n", this.code_post2_n);
        //不走网络
        jo.put("nnpur2_n", this.code_noNetPut2_n);
        jo.put("nngr2_n", this.code_noNetGet2_n);
        jo.put("nndr2_n", this.code_noNetDelete2_n);
        jo.put("nnor2_n", this.code_noNetOther2_n);
        jo.put("nnhr2_n", this.code_noNetHead2_n);
        jo.put("nnpor2_n", this.code_noNetPost2_n);

        //403
        jo.put("pur403", this.code_put403);
        jo.put("gr403", this.code_get403);
        jo.put("dr403", this.code_delete403);
        jo.put("or403", this.code_other403);
        jo.put("hr403", this.code_head403);
        jo.put("por403", this.code_post403);
        //不走网络
        jo.put("nnpur403", this.code_noNetPut403);
        jo.put("nngr403", this.code_noNetGet403);
        jo.put("nndr403", this.code_noNetDelete403);
        jo.put("nnor403", this.code_noNetOther403);
        jo.put("nnhr403", this.code_noNetHead403);
        jo.put("nnpor403", this.code_noNetPost403);

        //404
        jo.put("pur404", this.code_put404);
        jo.put("gr404", this.code_get404);
        jo.put("dr404", this.code_delete404);
        jo.put("or404", this.code_other404);
        jo.put("hr404", this.code_head404);
        jo.put("por404", this.code_post404);
        //不走网络
        jo.put("nnpur404", this.code_noNetPut404);
        jo.put("nngr404", this.code_noNetGet404);
        jo.put("nndr404", this.code_noNetDelete404);
        jo.put("nnor404", this.code_noNetOther404);
        jo.put("nnhr404", this.code_noNetHead404);
        jo.put("nnpor404", this.code_noNetPost404);

        //other4xx
        jo.put("pur4_n", this.code_put4_n);
        jo.put("gr4_n", this.code_get4_n);
        jo.put("dr4_n", this.code_delete4_n);
        jo.put("or4_n", this.code_other4_n);
        jo.put("hr4_n", this.code_head4_n);
        jo.put("por4_n", this.code_post4_n);
        //不走网络
        jo.put("nnpur4_n", this.code_noNetPut4_n);
        jo.put("nngr4_n", this.code_noNetGet4_n);
        jo.put("nndr4_n", this.code_noNetDelete4_n);
        jo.put("nnor4_n", this.code_noNetOther4_n);
        jo.put("nnhr4_n", this.code_noNetHead4_n);
        jo.put("nnpor4_n", this.code_noNetPost4_n);

        //500
        jo.put("pur500", this.code_put500);
        jo.put("gr500", this.code_get500);
        jo.put("dr500", this.code_delete500);
        jo.put("or500", this.code_other500);
        jo.put("hr500", this.code_head500);
        jo.put("por500", this.code_post500);
        //不走网络
        jo.put("nnpur500", this.code_noNetPut500);
        jo.put("nngr500", this.code_noNetGet500);
        jo.put("nndr500", this.code_noNetDelete500);
        jo.put("nnor500", this.code_noNetOther500);
        jo.put("nnhr500", this.code_noNetHead500);
        jo.put("nnpor500", this.code_noNetPost500);

        //503
        jo.put("pur503", this.code_put503);
        jo.put("gr503", this.code_get503);
        jo.put("dr503", this.code_delete503);
        jo.put("or503", this.code_other503);
        jo.put("hr503", this.code_head503);
        jo.put("por503", this.code_post503);
        //不走网络
        jo.put("nnpur503", this.code_noNetPut503);
        jo.put("nngr503", this.code_noNetGet503);
        jo.put("nndr503", this.code_noNetDelete503);
        jo.put("nnor503", this.code_noNetOther503);
        jo.put("nnhr503", this.code_noNetHead503);
        jo.put("nnpor503", this.code_noNetPost503);

        //other5xx
        jo.put("pur5_n", this.code_put5_n);
        jo.put("gr5_n", this.code_get5_n);
        jo.put("dr5_n", this.code_delete5_n);
        jo.put("or5_n", this.code_other5_n);
        jo.put("hr5_n", this.code_head5_n);
        jo.put("por5_n", this.code_post5_n);
        //不走网络
        jo.put("nnpur5_n", this.code_noNetPut5_n);
        jo.put("nngr5_n", this.code_noNetGet5_n);
        jo.put("nndr5_n", this.code_noNetDelete5_n);
        jo.put("nnor5_n", this.code_noNetOther5_n);
        jo.put("nnhr5_n", this.code_noNetHead5_n);
        jo.put("nnpor5_n", this.code_noNetPost5_n);

      } catch (JSONException e) {
      }
      return jo.toString();
    }
    /**
     * Reads all 120 keys with getLong, grouped by method, with the network groups before the noNet
     * ones. The first missing key stops parsing: a string lacking every noNet key updates the 60
     * network counters and leaves all 60 noNet counters unchanged.
     */
    public void parseFromJSON(String jsonString) {
      try {
        JSONObject jo = new JSONObject(jsonString);
        this.code_get200 = jo.getLong("gr200");
        this.code_get204 = jo.getLong("gr204");
        this.code_get206 = jo.getLong("gr206");
        this.code_get2_n = jo.getLong("gr2_n");
        this.code_get403 = jo.getLong("gr403");
        this.code_get404 = jo.getLong("gr404");
        this.code_get4_n = jo.getLong("gr4_n");
        this.code_get500 = jo.getLong("gr500");
        this.code_get503 = jo.getLong("gr503");
        this.code_get5_n = jo.getLong("gr5_n");

        this.code_put200 = jo.getLong("pur200");
        this.code_put204 = jo.getLong("pur204");
        this.code_put206 = jo.getLong("pur206");
        this.code_put2_n = jo.getLong("pur2_n");
        this.code_put403 = jo.getLong("pur403");
        this.code_put404 = jo.getLong("pur404");
        this.code_put4_n = jo.getLong("pur4_n");
        this.code_put500 = jo.getLong("pur500");
        this.code_put503 = jo.getLong("pur503");
        this.code_put5_n = jo.getLong("pur5_n");

        this.code_head200 = jo.getLong("hr200");
        this.code_head204 = jo.getLong("hr204");
        this.code_head206 = jo.getLong("hr206");
        this.code_head2_n = jo.getLong("hr2_n");
        this.code_head403 = jo.getLong("hr403");
        this.code_head404 = jo.getLong("hr404");
        this.code_head4_n = jo.getLong("hr4_n");
        this.code_head500 = jo.getLong("hr500");
        this.code_head503 = jo.getLong("hr503");
        this.code_head5_n = jo.getLong("hr5_n");

        this.code_delete200 = jo.getLong("dr200");
        this.code_delete204 = jo.getLong("dr204");
        this.code_delete206 = jo.getLong("dr206");
        this.code_delete2_n = jo.getLong("dr2_n");
        this.code_delete403 = jo.getLong("dr403");
        this.code_delete404 = jo.getLong("dr404");
        this.code_delete4_n = jo.getLong("dr4_n");
        this.code_delete500 = jo.getLong("dr500");
        this.code_delete503 = jo.getLong("dr503");
        this.code_delete5_n = jo.getLong("dr5_n");

        this.code_post200 = jo.getLong("por200");
        this.code_post204 = jo.getLong("por204");
        this.code_post206 = jo.getLong("por206");
        this.code_post2_n = jo.getLong("por2_n");
        this.code_post403 = jo.getLong("por403");
        this.code_post404 = jo.getLong("por404");
        this.code_post4_n = jo.getLong("por4_n");
        this.code_post500 = jo.getLong("por500");
        this.code_post503 = jo.getLong("por503");
        this.code_post5_n = jo.getLong("por5_n");

        this.code_other200 = jo.getLong("or200");
        this.code_other204 = jo.getLong("or204");
        this.code_other206 = jo.getLong("or206");
        this.code_other2_n = jo.getLong("or2_n");
        this.code_other403 = jo.getLong("or403");
        this.code_other404 = jo.getLong("or404");
        this.code_other4_n = jo.getLong("or4_n");
        this.code_other500 = jo.getLong("or500");
        this.code_other503 = jo.getLong("or503");
        this.code_other5_n = jo.getLong("or5_n");
//不走网络
        this.code_noNetGet200 = jo.getLong("nngr200");
        this.code_noNetGet204 = jo.getLong("nngr204");
        this.code_noNetGet206 = jo.getLong("nngr206");
        this.code_noNetGet2_n = jo.getLong("nngr2_n");
        this.code_noNetGet403 = jo.getLong("nngr403");
        this.code_noNetGet404 = jo.getLong("nngr404");
        this.code_noNetGet4_n = jo.getLong("nngr4_n");
        this.code_noNetGet500 = jo.getLong("nngr500");
        this.code_noNetGet503 = jo.getLong("nngr503");
        this.code_noNetGet5_n = jo.getLong("nngr5_n");

        this.code_noNetPut200 = jo.getLong("nnpur200");
        this.code_noNetPut204 = jo.getLong("nnpur204");
        this.code_noNetPut206 = jo.getLong("nnpur206");
        this.code_noNetPut2_n = jo.getLong("nnpur2_n");
        this.code_noNetPut403 = jo.getLong("nnpur403");
        this.code_noNetPut404 = jo.getLong("nnpur404");
        this.code_noNetPut4_n = jo.getLong("nnpur4_n");
        this.code_noNetPut500 = jo.getLong("nnpur500");
        this.code_noNetPut503 = jo.getLong("nnpur503");
        this.code_noNetPut5_n = jo.getLong("nnpur5_n");

        this.code_noNetHead200 = jo.getLong("nnhr200");
        this.code_noNetHead204 = jo.getLong("nnhr204");
        this.code_noNetHead206 = jo.getLong("nnhr206");
        this.code_noNetHead2_n = jo.getLong("nnhr2_n");
        this.code_noNetHead403 = jo.getLong("nnhr403");
        this.code_noNetHead404 = jo.getLong("nnhr404");
        this.code_noNetHead4_n = jo.getLong("nnhr4_n");
        this.code_noNetHead500 = jo.getLong("nnhr500");
        this.code_noNetHead503 = jo.getLong("nnhr503");
        this.code_noNetHead5_n = jo.getLong("nnhr5_n");

        this.code_noNetDelete200 = jo.getLong("nndr200");
        this.code_noNetDelete204 = jo.getLong("nndr204");
        this.code_noNetDelete206 = jo.getLong("nndr206");
        this.code_noNetDelete2_n = jo.getLong("nndr2_n");
        this.code_noNetDelete403 = jo.getLong("nndr403");
        this.code_noNetDelete404 = jo.getLong("nndr404");
        this.code_noNetDelete4_n = jo.getLong("nndr4_n");
        this.code_noNetDelete500 = jo.getLong("nndr500");
        this.code_noNetDelete503 = jo.getLong("nndr503");
        this.code_noNetDelete5_n = jo.getLong("nndr5_n");

        this.code_noNetPost200 = jo.getLong("nnpor200");
        this.code_noNetPost204 = jo.getLong("nnpor204");
        this.code_noNetPost206 = jo.getLong("nnpor206");
        this.code_noNetPost2_n = jo.getLong("nnpor2_n");
        this.code_noNetPost403 = jo.getLong("nnpor403");
        this.code_noNetPost404 = jo.getLong("nnpor404");
        this.code_noNetPost4_n = jo.getLong("nnpor4_n");
        this.code_noNetPost500 = jo.getLong("nnpor500");
        this.code_noNetPost503 = jo.getLong("nnpor503");
        this.code_noNetPost5_n = jo.getLong("nnpor5_n");

        this.code_noNetOther200 = jo.getLong("nnor200");
        this.code_noNetOther204 = jo.getLong("nnor204");
        this.code_noNetOther206 = jo.getLong("nnor206");
        this.code_noNetOther2_n = jo.getLong("nnor2_n");
        this.code_noNetOther403 = jo.getLong("nnor403");
        this.code_noNetOther404 = jo.getLong("nnor404");
        this.code_noNetOther4_n = jo.getLong("nnor4_n");
        this.code_noNetOther500 = jo.getLong("nnor500");
        this.code_noNetOther503 = jo.getLong("nnor503");
        this.code_noNetOther5_n = jo.getLong("nnor5_n");
      } catch (JSONException e) {

      }
    }

    /**
     * Adds all 120 counters of requestCodeStats into this object. requestCodeStats is only read
     * and must not be null.
     */
    public void sumAll(CodeRequestStats requestCodeStats) {
      this.code_get200 += requestCodeStats.code_get200;
      this.code_get204 += requestCodeStats.code_get204;
      this.code_get206 += requestCodeStats.code_get206;
      this.code_get2_n += requestCodeStats.code_get2_n;
      this.code_get403 += requestCodeStats.code_get403;
      this.code_get404 += requestCodeStats.code_get404;
      this.code_get4_n += requestCodeStats.code_get4_n;
      this.code_get500 += requestCodeStats.code_get500;
      this.code_get503 += requestCodeStats.code_get503;
      this.code_get5_n += requestCodeStats.code_get5_n;

      this.code_put200 += requestCodeStats.code_put200;
      this.code_put204 += requestCodeStats.code_put204;
      this.code_put206 += requestCodeStats.code_put206;
      this.code_put2_n += requestCodeStats.code_put2_n;
      this.code_put403 += requestCodeStats.code_put403;
      this.code_put404 += requestCodeStats.code_put404;
      this.code_put4_n += requestCodeStats.code_put4_n;
      this.code_put500 += requestCodeStats.code_put500;
      this.code_put503 += requestCodeStats.code_put503;
      this.code_put5_n += requestCodeStats.code_put5_n;

      this.code_head200 += requestCodeStats.code_head200;
      this.code_head204 += requestCodeStats.code_head204;
      this.code_head206 += requestCodeStats.code_head206;
      this.code_head2_n += requestCodeStats.code_head2_n;
      this.code_head403 += requestCodeStats.code_head403;
      this.code_head404 += requestCodeStats.code_head404;
      this.code_head4_n += requestCodeStats.code_head4_n;
      this.code_head500 += requestCodeStats.code_head500;
      this.code_head503 += requestCodeStats.code_head503;
      this.code_head5_n += requestCodeStats.code_head5_n;

      this.code_delete200 += requestCodeStats.code_delete200;
      this.code_delete204 += requestCodeStats.code_delete204;
      this.code_delete206 += requestCodeStats.code_delete206;
      this.code_delete2_n += requestCodeStats.code_delete2_n;
      this.code_delete403 += requestCodeStats.code_delete403;
      this.code_delete404 += requestCodeStats.code_delete404;
      this.code_delete4_n += requestCodeStats.code_delete4_n;
      this.code_delete500 += requestCodeStats.code_delete500;
      this.code_delete503 += requestCodeStats.code_delete503;
      this.code_delete5_n += requestCodeStats.code_delete5_n;

      this.code_post200 += requestCodeStats.code_post200;
      this.code_post204 += requestCodeStats.code_post204;
      this.code_post206 += requestCodeStats.code_post206;
      this.code_post2_n += requestCodeStats.code_post2_n;
      this.code_post403 += requestCodeStats.code_post403;
      this.code_post404 += requestCodeStats.code_post404;
      this.code_post4_n += requestCodeStats.code_post4_n;
      this.code_post500 += requestCodeStats.code_post500;
      this.code_post503 += requestCodeStats.code_post503;
      this.code_post5_n += requestCodeStats.code_post5_n;

      this.code_other200 += requestCodeStats.code_other200;
      this.code_other204 += requestCodeStats.code_other204;
      this.code_other206 += requestCodeStats.code_other206;
      this.code_other2_n += requestCodeStats.code_other2_n;
      this.code_other403 += requestCodeStats.code_other403;
      this.code_other404 += requestCodeStats.code_other404;
      this.code_other4_n += requestCodeStats.code_other4_n;
      this.code_other500 += requestCodeStats.code_other500;
      this.code_other503 += requestCodeStats.code_other503;
      this.code_other5_n += requestCodeStats.code_other5_n;

      this.code_noNetGet200 += requestCodeStats.code_noNetGet200;
      this.code_noNetGet204 += requestCodeStats.code_noNetGet204;
      this.code_noNetGet206 += requestCodeStats.code_noNetGet206;
      this.code_noNetGet2_n += requestCodeStats.code_noNetGet2_n;
      this.code_noNetGet403 += requestCodeStats.code_noNetGet403;
      this.code_noNetGet404 += requestCodeStats.code_noNetGet404;
      this.code_noNetGet4_n += requestCodeStats.code_noNetGet4_n;
      this.code_noNetGet500 += requestCodeStats.code_noNetGet500;
      this.code_noNetGet503 += requestCodeStats.code_noNetGet503;
      this.code_noNetGet5_n += requestCodeStats.code_noNetGet5_n;

      this.code_noNetPut200 += requestCodeStats.code_noNetPut200;
      this.code_noNetPut204 += requestCodeStats.code_noNetPut204;
      this.code_noNetPut206 += requestCodeStats.code_noNetPut206;
      this.code_noNetPut2_n += requestCodeStats.code_noNetPut2_n;
      this.code_noNetPut403 += requestCodeStats.code_noNetPut403;
      this.code_noNetPut404 += requestCodeStats.code_noNetPut404;
      this.code_noNetPut4_n += requestCodeStats.code_noNetPut4_n;
      this.code_noNetPut500 += requestCodeStats.code_noNetPut500;
      this.code_noNetPut503 += requestCodeStats.code_noNetPut503;
      this.code_noNetPut5_n += requestCodeStats.code_noNetPut5_n;

      this.code_noNetHead200 += requestCodeStats.code_noNetHead200;
      this.code_noNetHead204 += requestCodeStats.code_noNetHead204;
      this.code_noNetHead206 += requestCodeStats.code_noNetHead206;
      this.code_noNetHead2_n += requestCodeStats.code_noNetHead2_n;
      this.code_noNetHead403 += requestCodeStats.code_noNetHead403;
      this.code_noNetHead404 += requestCodeStats.code_noNetHead404;
      this.code_noNetHead4_n += requestCodeStats.code_noNetHead4_n;
      this.code_noNetHead500 += requestCodeStats.code_noNetHead500;
      this.code_noNetHead503 += requestCodeStats.code_noNetHead503;
      this.code_noNetHead5_n += requestCodeStats.code_noNetHead5_n;

      this.code_noNetDelete200 += requestCodeStats.code_noNetDelete200;
      this.code_noNetDelete204 += requestCodeStats.code_noNetDelete204;
      this.code_noNetDelete206 += requestCodeStats.code_noNetDelete206;
      this.code_noNetDelete2_n += requestCodeStats.code_noNetDelete2_n;
      this.code_noNetDelete403 += requestCodeStats.code_noNetDelete403;
      this.code_noNetDelete404 += requestCodeStats.code_noNetDelete404;
      this.code_noNetDelete4_n += requestCodeStats.code_noNetDelete4_n;
      this.code_noNetDelete500 += requestCodeStats.code_noNetDelete500;
      this.code_noNetDelete503 += requestCodeStats.code_noNetDelete503;
      this.code_noNetDelete5_n += requestCodeStats.code_noNetDelete5_n;

      this.code_noNetPost200 += requestCodeStats.code_noNetPost200;
      this.code_noNetPost204 += requestCodeStats.code_noNetPost204;
      this.code_noNetPost206 += requestCodeStats.code_noNetPost206;
      this.code_noNetPost2_n += requestCodeStats.code_noNetPost2_n;
      this.code_noNetPost403 += requestCodeStats.code_noNetPost403;
      this.code_noNetPost404 += requestCodeStats.code_noNetPost404;
      this.code_noNetPost4_n += requestCodeStats.code_noNetPost4_n;
      this.code_noNetPost500 += requestCodeStats.code_noNetPost500;
      this.code_noNetPost503 += requestCodeStats.code_noNetPost503;
      this.code_noNetPost5_n += requestCodeStats.code_noNetPost5_n;

      this.code_noNetOther200 += requestCodeStats.code_noNetOther200;
      this.code_noNetOther204 += requestCodeStats.code_noNetOther204;
      this.code_noNetOther206 += requestCodeStats.code_noNetOther206;
      this.code_noNetOther2_n += requestCodeStats.code_noNetOther2_n;
      this.code_noNetOther403 += requestCodeStats.code_noNetOther403;
      this.code_noNetOther404 += requestCodeStats.code_noNetOther404;
      this.code_noNetOther4_n += requestCodeStats.code_noNetOther4_n;
      this.code_noNetOther500 += requestCodeStats.code_noNetOther500;
      this.code_noNetOther503 += requestCodeStats.code_noNetOther503;
      this.code_noNetOther5_n += requestCodeStats.code_noNetOther5_n;
    }
    /**
     * Counts network GET and HEAD responses outside the 2xx buckets, using twelve counters: the
     * 403, 404, 4_n, 500, 503 and 5_n buckets of both groups. This method and the three below
     * count each 4xx and 5xx counter exactly once between them, so their four results add up to
     * getTotal4xxRequestNum plus getTotal5xxRequestNum.
     */
    public long getNetGHRequestNon2xxNum() {
      return this.code_get403 + this.code_get404 + this.code_get4_n +
          this.code_head403 + this.code_head404 + this.code_head4_n +
          this.code_get500 + this.code_get503 + this.code_get5_n +
          this.code_head500 + this.code_head503 + this.code_head5_n;
    }
    /**
     * Counts the same twelve buckets for the noNet GET and HEAD groups: code_noNetGet404 2 and
     * code_noNetHead503 1 give 3, while code_noNetGet200 is not counted.
     */
    public long getNoNetGHRequestNon2xxNum() {
      return  this.code_noNetGet403 + this.code_noNetGet404 + this.code_noNetGet4_n +
          this.code_noNetHead403 + this.code_noNetHead404 + this.code_noNetHead4_n +
          this.code_noNetGet500+ this.code_noNetGet503+ this.code_noNetGet5_n +
          this.code_noNetHead500+ this.code_noNetHead503+ this.code_noNetHead5_n;
    }
    /**
     * Counts network PUT, POST, DELETE and other responses using 24 counters, the six non-2xx
     * buckets of each of the four groups.
     */
    public long getNetOthersRequestNon2xxNum() {
      return this.code_put403 + this.code_put404 + this.code_put4_n +
          this.code_post403 + this.code_post404 + this.code_post4_n +
          this.code_delete403 + this.code_delete404 + this.code_delete4_n +
          this.code_other403 + this.code_other404 + this.code_other4_n +
          this.code_put500+ this.code_put503+ this.code_put5_n +
          this.code_post500+ this.code_post503+ this.code_post5_n +
          this.code_delete500+ this.code_delete503+ this.code_delete5_n +
          this.code_other500+ this.code_other503+ this.code_other5_n;
    }
    /**
     * Counts the same 24 buckets for the four noNet groups other than GET and HEAD.
     */
    public long getNoNetOthersRequestNon2xxNum() {
    return  this.code_noNetPut403 + this.code_noNetPut404 + this.code_noNetPut4_n +
        this.code_noNetPost403 + this.code_noNetPost404 + this.code_noNetPost4_n +
        this.code_noNetDelete403 + this.code_noNetDelete404 + this.code_noNetDelete4_n +
        this.code_noNetOther403 + this.code_noNetOther404 + this.code_noNetOther4_n +
        this.code_noNetPut500+ this.code_noNetPut503+ this.code_noNetPut5_n +
        this.code_noNetPost500+ this.code_noNetPost503+ this.code_noNetPost5_n +
        this.code_noNetDelete500+ this.code_noNetDelete503+ this.code_noNetDelete5_n +
        this.code_noNetOther500+ this.code_noNetOther503+ this.code_noNetOther5_n;
    }
    /**
     * Sums the 403, 404 and 4_n buckets over all twelve groups, 36 counters in all. The result
     * equals getTotal403RequestNum plus getTotal404RequestNum plus getTotal4_nRequestNum.
     */
    public long getTotal4xxRequestNum() {
      return this.code_get403 + this.code_get404 + this.code_get4_n +
          this.code_head403 + this.code_head404 + this.code_head4_n +
          this.code_put403 + this.code_put404 + this.code_put4_n +
          this.code_post403 + this.code_post404 + this.code_post4_n +
          this.code_delete403 + this.code_delete404 + this.code_delete4_n +
          this.code_other403 + this.code_other404 + this.code_other4_n +

        this.code_noNetGet403+ this.code_noNetGet404+ this.code_noNetGet4_n +
        this.code_noNetHead403+ this.code_noNetHead404+ this.code_noNetHead4_n +
        this.code_noNetPut403+ this.code_noNetPut404+ this.code_noNetPut4_n +
        this.code_noNetPost403+ this.code_noNetPost404+ this.code_noNetPost4_n +
        this.code_noNetDelete403+ this.code_noNetDelete404+ this.code_noNetDelete4_n +
        this.code_noNetOther403+ this.code_noNetOther404+ this.code_noNetOther4_n;
    }
    /**
     * Sums the 500, 503 and 5_n buckets over all twelve groups, 36 counters. The result equals
     * getTotal500RequestNum plus getTotal503RequestNum plus the twelve 5_n counters.
     */
    public long getTotal5xxRequestNum() {
      return this.code_get500 + this.code_get503 + this.code_get5_n +
          this.code_head500 + this.code_head503 + this.code_head5_n +
          this.code_put500 + this.code_put503 + this.code_put5_n +
          this.code_post500 + this.code_post503 + this.code_post5_n +
          this.code_delete500 + this.code_delete503 + this.code_delete5_n +
          this.code_other500 + this.code_other503 + this.code_other5_n +

        this.code_noNetGet500+ this.code_noNetGet503+ this.code_noNetGet5_n +
        this.code_noNetHead500+ this.code_noNetHead503+ this.code_noNetHead5_n +
        this.code_noNetPut500+ this.code_noNetPut503+ this.code_noNetPut5_n +
        this.code_noNetPost500+ this.code_noNetPost503+ this.code_noNetPost5_n +
        this.code_noNetDelete500+ this.code_noNetDelete503+ this.code_noNetDelete5_n +
        this.code_noNetOther500+ this.code_noNetOther503+ this.code_noNetOther5_n;
    }
    /**
     * Sums the four 2xx buckets over all twelve groups, 48 counters, which equals the 200, 204,
     * 206 and 2_n totals added together. Adding getTotal4xxRequestNum and getTotal5xxRequestNum to
     * it covers all 120 counters.
     */
    public long getTotal2xxRequestNum() {
      return this.code_get200 + this.code_get204 + this.code_get206 + this.code_get2_n +
          this.code_head200 + this.code_head204 + this.code_head206 + this.code_head2_n +
          this.code_put200 + this.code_put204 + this.code_put206 + this.code_put2_n +
          this.code_post200 + this.code_post204 + this.code_post206 + this.code_post2_n +
          this.code_delete200 + this.code_delete204 + this.code_delete206 + this.code_delete2_n +
          this.code_other200 + this.code_other204 + this.code_other206 + this.code_other2_n +

        this.code_noNetGet200+ this.code_noNetGet204 + this.code_noNetGet206 + this.code_noNetGet2_n +
        this.code_noNetHead200+ this.code_noNetHead204 + this.code_noNetHead206 + this.code_noNetHead2_n +
        this.code_noNetPut200+ this.code_noNetPut204 + this.code_noNetPut206 + this.code_noNetPut2_n +
        this.code_noNetPost200+ this.code_noNetPost204 + this.code_noNetPost206 + this.code_noNetPost2_n +
        this.code_noNetDelete200+ this.code_noNetDelete204 + this.code_noNetDelete206 + this.code_noNetDelete2_n +
        this.code_noNetOther200+ this.code_noNetOther204 + this.code_noNetOther206 + this.code_noNetOther2_n;
    }
    /**
     * Sums one bucket across all twelve groups, network and noNet; code_get200 5 and
     * code_noNetPut200 2 give 7. The methods below follow the same pattern for the other buckets.
     */
    public long getTotal200RequestNum() {
      return this.code_get200  +
          this.code_head200  +
          this.code_put200  +
          this.code_post200  +
          this.code_delete200  +
          this.code_other200 +
          this.code_noNetGet200+
          this.code_noNetHead200+
          this.code_noNetPut200+
          this.code_noNetPost200+
          this.code_noNetDelete200+
        this.code_noNetOther200;
    }
    public long getTotal204RequestNum() {
      return this.code_get204  +
          this.code_head204  +
          this.code_put204  +
          this.code_post204  +
          this.code_delete204  +
          this.code_other204 +
          this.code_noNetGet204+
          this.code_noNetHead204+
          this.code_noNetPut204+
          this.code_noNetPost204+
          this.code_noNetDelete204+
        this.code_noNetOther204;
    }
    public long getTotal206RequestNum() {
      return this.code_get206  +
          this.code_head206  +
          this.code_put206  +
          this.code_post206  +
          this.code_delete206  +
          this.code_other206  +
          this.code_noNetGet206 +
          this.code_noNetHead206 +
          this.code_noNetPut206 +
          this.code_noNetPost206 +
          this.code_noNetDelete206 +
        this.code_noNetOther206;
    }
    /**
     * Sums only the twelve 2_n counters, with none of the 200, 204 or 206 buckets included.
     */
    public long getTotal2_nRequestNum() {
      return this.code_get2_n  +
          this.code_head2_n  +
          this.code_put2_n  +
          this.code_post2_n  +
          this.code_delete2_n  +
          this.code_other2_n  +
          this.code_noNetGet2_n +
          this.code_noNetHead2_n +
          this.code_noNetPut2_n +
          this.code_noNetPost2_n +
          this.code_noNetDelete2_n +
        this.code_noNetOther2_n;
    }
    public long getTotal403RequestNum() {
      return this.code_get403  +
          this.code_head403  +
          this.code_put403  +
          this.code_post403  +
          this.code_delete403  +
          this.code_other403  +
          this.code_noNetGet403 +
          this.code_noNetHead403 +
          this.code_noNetPut403 +
          this.code_noNetPost403 +
          this.code_noNetDelete403 +
        this.code_noNetOther403;
    }
    public long getTotal404RequestNum() {
      return this.code_get404  +
          this.code_head404  +
          this.code_put404  +
          this.code_post404   +
          this.code_delete404  +
          this.code_other404 +
          this.code_noNetGet404+
          this.code_noNetHead404+
          this.code_noNetPut404+
          this.code_noNetPost404+
          this.code_noNetDelete404+
        this.code_noNetOther404;
    }
    /**
     * Sums only the twelve 4_n counters; the 403 and 404 buckets have their own totals.
     */
    public long getTotal4_nRequestNum() {
      return this.code_get4_n  +
          this.code_head4_n  +
          this.code_put4_n  +
          this.code_post4_n  +
          this.code_delete4_n  +
          this.code_other4_n +
          this.code_noNetGet4_n +
          this.code_noNetHead4_n +
          this.code_noNetPut4_n +
          this.code_noNetPost4_n +
          this.code_noNetDelete4_n +
        this.code_noNetOther4_n;
    }
    public long getTotal500RequestNum() {
      return this.code_get500  +
          this.code_head500  +
          this.code_put500  +
          this.code_post500  +
          this.code_delete500  +
          this.code_other500 +
          this.code_noNetGet500+
          this.code_noNetHead500+
          this.code_noNetPut500+
          this.code_noNetPost500+
          this.code_noNetDelete500+
        this.code_noNetOther500;
    }
    public long getTotal503RequestNum() {
      return this.code_get503  +
          this.code_head503  +
          this.code_put503  +
          this.code_post503  +
          this.code_delete503  +
          this.code_other503 +
          this.code_noNetGet503+
          this.code_noNetHead503+
          this.code_noNetPut503+
          this.code_noNetPost503+
          this.code_noNetDelete503+
        this.code_noNetOther503;
    }
    /**
     * Zeroes all 120 counters, network groups first and then noNet. Nothing survives, so after
     * clearCommonStatsExceptSize every status total above returns 0.
     */
    public void clear() {
//      外网
      this.code_get5_n = 0;
      this.code_get503 = 0;
      this.code_get500 = 0;
      this.code_get4_n = 0;
      this.code_get404 = 0;
      this.code_get403 = 0;
      this.code_get2_n = 0;
      this.code_get206 = 0;
      this.code_get204 = 0;
      this.code_get200 = 0;
      //put
      this.code_put5_n = 0;
      this.code_put503 = 0;
      this.code_put500 = 0;
      this.code_put4_n = 0;
      this.code_put404 = 0;
      this.code_put403 = 0;
      this.code_put2_n = 0;
      this.code_put206 = 0;
      this.code_put204 = 0;
      this.code_put200 = 0;
      //head
      this.code_head5_n = 0;
      this.code_head503 = 0;
      this.code_head500 = 0;
      this.code_head4_n = 0;
      this.code_head404 = 0;
      this.code_head403 = 0;
      this.code_head2_n = 0;
      this.code_head206 = 0;
      this.code_head204 = 0;
      this.code_head200 = 0;
      //delete
      this.code_delete5_n = 0;
      this.code_delete503 = 0;
      this.code_delete500 = 0;
      this.code_delete4_n = 0;
      this.code_delete404 = 0;
      this.code_delete403 = 0;
      this.code_delete2_n = 0;
      this.code_delete206 = 0;
      this.code_delete204 = 0;
      this.code_delete200 = 0;
      //post
      this.code_post5_n = 0;
      this.code_post503 = 0;
      this.code_post500 = 0;
      this.code_post4_n = 0;
      this.code_post404 = 0;
      this.code_post403 = 0;
      this.code_post2_n = 0;
      this.code_post206 = 0;
      this.code_post204 = 0;
      this.code_post200 = 0;
      //other
      this.code_other5_n = 0;
      this.code_other503 = 0;
      this.code_other500 = 0;
      this.code_other4_n = 0;
      this.code_other404 = 0;
      this.code_other403 = 0;
      this.code_other2_n = 0;
      this.code_other206 = 0;
      this.code_other204 = 0;
      this.code_other200 = 0;
//      内网
      //get
      this.code_noNetGet5_n = 0;
      this.code_noNetGet503 = 0;
      this.code_noNetGet500 = 0;
      this.code_noNetGet4_n = 0;
      this.code_noNetGet404 = 0;
      this.code_noNetGet403 = 0;
      this.code_noNetGet2_n = 0;
      this.code_noNetGet206 = 0;
      this.code_noNetGet204 = 0;
      this.code_noNetGet200 = 0;
      //put
      this.code_noNetPut5_n = 0;
      this.code_noNetPut503 = 0;
      this.code_noNetPut500 = 0;
      this.code_noNetPut4_n = 0;
      this.code_noNetPut404 = 0;
      this.code_noNetPut403 = 0;
      this.code_noNetPut2_n = 0;
      this.code_noNetPut206 = 0;
      this.code_noNetPut204 = 0;
      this.code_noNetPut200 = 0;
      //head
      this.code_noNetHead5_n = 0;
      this.code_noNetHead503 = 0;
      this.code_noNetHead500 = 0;
      this.code_noNetHead4_n = 0;
      this.code_noNetHead404 = 0;
      this.code_noNetHead403 = 0;
      this.code_noNetHead2_n = 0;
      this.code_noNetHead206 = 0;
      this.code_noNetHead204 = 0;
      this.code_noNetHead200 = 0;
      //delete
      this.code_noNetDelete5_n = 0;
      this.code_noNetDelete503 = 0;
      this.code_noNetDelete500 = 0;
      this.code_noNetDelete4_n = 0;
      this.code_noNetDelete404 = 0;
      this.code_noNetDelete403 = 0;
      this.code_noNetDelete2_n = 0;
      this.code_noNetDelete206 = 0;
      this.code_noNetDelete204 = 0;
      this.code_noNetDelete200 = 0;
      //post
      this.code_noNetPost5_n = 0;
      this.code_noNetPost503 = 0;
      this.code_noNetPost500 = 0;
      this.code_noNetPost4_n = 0;
      this.code_noNetPost404 = 0;
      this.code_noNetPost403 = 0;
      this.code_noNetPost2_n = 0;
      this.code_noNetPost206 = 0;
      this.code_noNetPost204 = 0;
      this.code_noNetPost200 = 0;
      //other
      this.code_noNetOther5_n = 0;
      this.code_noNetOther503 = 0;
      this.code_noNetOther500 = 0;
      this.code_noNetOther4_n = 0;
      this.code_noNetOther404 = 0;
      this.code_noNetOther403 = 0;
      this.code_noNetOther2_n = 0;
      this.code_noNetOther206 = 0;
      this.code_noNetOther204 = 0;
      this.code_noNetOther200 = 0;
    }
  }

  /**
   * Builds the row key. A non-null storageType takes priority over the type switch and yields the
   * slash form region/TYPE/usrId/[storageType/]time for any type, never including bucketName.
   * Otherwise the type picks one of four pipe layouts. For region r1, DAY_OWNER, usrId 42 and time
   * T, the key is "DAY_OWNER|r1|42|T" when storageType is null, "r1/DAY_OWNER/42/T" when it is
   * "STANDARD", and "r1/DAY_OWNER/42/X/T" when it is "X".
   */
  public String getKey() {
    if (storageType != null) {
      // The comparison is an exact equals against "STANDARD", so a differently cased value such as
      // "standard" is written as a segment of its own.
      return this.regionName + "/" + this.type + "/" + this.usrId + "/"
          + ("STANDARD".equals(storageType) ? "" : storageType + "/") + this.time;
    }
    // A null type throws NullPointerException at this switch, as switching on a null enum
    // reference does in Java.
    switch (this.type) {
      case CURRENT_OWNER:
      case MONTH_OWNER:
      case DAY_OWNER:
      case HOUR_OWNER:
      case MINUTES_OWNER:
        // Owner layout with four pipe parts, which buildUsageMeta recognizes by the part count
        // alone.
        return this.type + "|" + this.regionName + "|" + this.usrId + "|" + this.time;
      case CURRENT_BUCKET:
      case MONTH_BUCKET:
      case DAY_BUCKET:
      case HOUR_BUCKET:
      case MINUTES_BUCKET:
        // Bucket layout with five parts, with bucketName between usrId and time. A null bucketName
        // is written as the text "null" by string concatenation.
        return this.type + "|" + this.regionName + "|" + this.usrId + "|" + this.bucketName + "|"
            + this.time;
      // 分钟的可用带宽
      case MINUTES_AVAIL_BW:
      // 当前可用带宽
      case CURRENT_AVAIL_BW:
        // Region-level layout with three parts, region before time and no usrId.
        return this.type + "|" + this.regionName + "|" + this.time;
      // 5分钟类型行key组成
      case FIVE_MINUTES:
      // 区域每天的行key组成
      case REGION_DAY:
        // Same three parts as above but with time before region. buildUsageMeta swaps them back
        // only for these two types, so the type name alone tells which order a three-part key
        // uses.
        return this.type + "|" + this.time + "|" + this.regionName;
      // All fourteen enum constants are covered by the cases above.
      default:
        return null;
    }
  }

  /**
   * Encodes getKey() as UTF-8 bytes with HBase Bytes.toBytes. buildUsageMeta decodes the same
   * bytes with Bytes.toString, so the two round-trip for keys whose parts are non-empty and
   * contain neither '|' nor '/'.
   */
  public byte[] buildRow() {
    return Bytes.toBytes(getKey());
  }

  /**
   * Decodes length bytes from offset as a UTF-8 string and rebuilds a record from its key, with
   * all stats objects left null. A string without '|' that splits on '/' into four or five parts
   * is read as the slash form; any other string is split on '|' and the part count picks the
   * constructor. An unknown type name makes valueOf throw IllegalArgumentException and a
   * non-numeric usrId makes parseLong throw NumberFormatException; both reach the caller, like the
   * Exception thrown for other counts.
   */
  public static MinutesUsageMeta buildUsageMeta(byte[] rowArray, int offset, int length) throws Exception{
    String row = Bytes.toString(rowArray, offset, length);
    // Daily owner rows of a storage class: region/TYPE/usrId/[storageType/]time, where a STANDARD
    // row has no storageType part.
    if (!row.contains("|")) {
      // With no '|' and not four or five slash parts, control falls through to the pipe split
      // below. That split yields a single part and ends in the invalid-row exception.
      String[] parts = row.split("/");
      if (parts.length == 4 || parts.length == 5) {
        // In both lengths the time is taken from the last part, and bucketName stays null.
        // "r1/DAY_OWNER/42/X/T" gives region r1, usrId 42, storageType X and time T.
        MinutesUsageMeta meta = new MinutesUsageMeta(UsageMetaType.valueOf(parts[1]), parts[0],
            Long.parseLong(parts[2]), parts[parts.length - 1]);
        // A four-part key sets storageType to "STANDARD" rather than leaving it null, so getKey on
        // the result rebuilds the slash form, not a pipe key. A five-part key that names STANDARD
        // explicitly parses to the same value and is rebuilt as four parts.
        meta.storageType = parts.length == 5 ? parts[3] : "STANDARD";
        return meta;
      }
    }
    // String.split drops trailing empty parts, so a key ending in '|' has fewer parts than
    // separators: "DAY_OWNER|r1|42|" yields three parts and takes the three-part branch, with "42"
    // read as the time.
    String[] rows = row.split("\\|");
    // 按照getKey定义的行组成,例如：DAY_OWNER|regionName|usrId|time

    if (rows.length == 3) {
      // FIVE_MINUTES和REGION_DAY的时间在区域名之前
      if(UsageMetaType.FIVE_MINUTES.toString().equals(rows[0]) || UsageMetaType.REGION_DAY.toString().equals(rows[0])){
        // Time comes second in these two layouts, so rows[2] is the region and rows[1] the time;
        // usrId stays 0.
        return new MinutesUsageMeta(UsageMetaType.valueOf(rows[0]), rows[2], rows[1]);
      }else{
        // MINUTES_AVAIL_BW and CURRENT_AVAIL_BW keys, and any other three-part key, are read as
        // type, region and time.
        return new MinutesUsageMeta(UsageMetaType.valueOf(rows[0]), rows[1], rows[2]);
      }
    } else if (rows.length == 4) {
      // Owner layout TYPE|region|usrId|time. The type name is not checked against the owner group,
      // so any type with four parts lands here.
      return new MinutesUsageMeta(UsageMetaType.valueOf(rows[0]), rows[1], Long.parseLong(rows[2]), rows[3]);
    } else if (rows.length == 5) {
      // Bucket layout: rows[3] becomes bucketName and rows[4] the time.
      return new MinutesUsageMeta(UsageMetaType.valueOf(rows[0]), rows[1], Long.parseLong(rows[2]), rows[3], rows[4]);
    }
    else{
      // Reached for one, two, six or more parts; the message carries the decoded row and its part
      // count.
      throw new Exception("invalid row:" + row + " " + rows.length);
    }
  }

  /**
   * The storage class of a row keyed region/TYPE/usrId/[storageType/]time: STANDARD when the key
   * names none. null for a row keyed TYPE|region|usrId|time.
   */
  public String storageType;
}
