/*
 * Holds one trail's settings for an owner. It turns the target bucket, prefix and event selectors
 * into a JSON string and back. It builds a row key and an ARN from the owner id and trail name.
 * From the selectors it works out whether management events are recorded, and for which read/write
 * type. The bucket object, status and logging times are not part of the JSON, so callers set them
 * separately.
 */
package cn.synoza.oos.metadata;

import common.tuple.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudTrailMeta {
  public long ownerId;
  public String trailName;
  public String targetBucket;
  public BucketMeta bucket;
  public String prefix;
  public boolean status = false;
  /**
   * The time fields start at -1 until they are assigned.
   */
  public long lastDeliveryTime = -1;
  public long lastEventTimeVersion = -1;
  public long startLoggingTime = -1;
  public long stopLoggingTime = -1;
  /**
   * A null or empty list is treated by getManageEventTrailInfo as recording all management events.
   */
  public List<EventSelectors> eventSelectors;
  
  public enum CloudTrailReadWriteType {
    READ_ONLY("ReadOnly"),
    WRITE_ONLY("WriteOnly"),
    ALL("All");
    String name;
    
    CloudTrailReadWriteType(String value) {
      this.name = value;
    }

    @Override
    public String toString() {
      return name;
    }
    
    /**
     * Any string other than "ReadOnly" or "WriteOnly", including "All", maps to ALL. A null
     * argument throws NullPointerException because the switch is on a String.
     */
    public static CloudTrailReadWriteType getType(String type) {
      switch (type) {
      case "ReadOnly":
        return READ_ONLY;
      case "WriteOnly":
        return WRITE_ONLY;
      default:
        return ALL;
      }
    }
  }
  
  /**
   * Unboxes ownerId, so a null Long throws NullPointerException.
   */
  public CloudTrailMeta(Long ownerId, String trailName) {
    this.ownerId = ownerId;
    this.trailName = trailName;
  }

  /**
   * Writes prefix only when it is non-null. The EventSelectors array is written only when the list
   * has at least one entry.
   */
  public String toVJsonString() throws JSONException {
    JSONObject jo = new JSONObject();
    jo.put("targetBucket", targetBucket);
    if (prefix != null)
      jo.put("prefix", prefix);
    
    if (eventSelectors != null && eventSelectors.size() > 0) {
      JSONArray ja = new JSONArray();
      for (EventSelectors selector : eventSelectors) {
        ja.put(selector.toJsonObject());
      }
      jo.put("EventSelectors", ja);
    }
    return jo.toString();
  }
  
  /**
   * Null data leaves every field unchanged. The targetBucket key is required, so getString throws
   * JSONException when it is absent. Prefix and selectors keep their earlier values when their
   * keys are missing. A present EventSelectors key replaces the list with a fresh one.
   */
  public void parseVJsonString(String data) throws JSONException {
    if (data == null)
      return;
    JSONObject jo = new JSONObject(data);
    targetBucket = jo.getString("targetBucket");
    if (jo.has("prefix"))
      prefix = jo.getString("prefix");
    
    if (jo.has("EventSelectors")) {
      eventSelectors = new LinkedList<>();
      // Re-parses the array from its text, so the loop reads a separate copy of it.
      JSONArray ja = new JSONArray(jo.getJSONArray("EventSelectors").toString());
      for (int i = 0; i < ja.length(); i++) {
        EventSelectors selector = new EventSelectors();
        selector.parseFromJson(ja.getJSONObject(i));
        eventSelectors.add(selector);
      }
    }
  }
  
  /**
   * For example, owner 42 with trail "t1" gives "42|t1".
   */
  public String getRowKey() {
    return ownerId + "|" + trailName;
  }
  
  /**
   * Writes the owner id as an unsigned base-36 number padded on the left with zeros to 13
   * characters. Thirteen base-36 digits hold every unsigned 64-bit value, so the account part is
   * always exactly 13 characters. For example, owner 35 gives "000000000000z".
   */
  public String getARN() {
    String accountId = Long.toUnsignedString(ownerId, 36);
    accountId = String.format("%13s", accountId).replaceAll(" ", "0");
    return "arn:synoza:cloudtrail::" + accountId +":trail/"+ trailName;
  }
  
  /**
   * Without selectors, it returns (true, ALL). Otherwise it collects the type of every selector
   * that includes management events. Two or more collected types give ALL, even if both are
   * ReadOnly, and one gives that type. For example, an included ReadOnly selector plus an excluded
   * WriteOnly selector gives (true, READ_ONLY). No included selector gives (false, null).
   */
  public Pair<Boolean, CloudTrailReadWriteType> getManageEventTrailInfo() {
    boolean ifInclude = false;
    List<CloudTrailReadWriteType> types = new ArrayList<>();
    if (eventSelectors == null || eventSelectors.size() == 0) {
      return new Pair<Boolean, CloudTrailReadWriteType>(true, CloudTrailReadWriteType.ALL);
    }
    
    for (EventSelectors e : eventSelectors) {
      if (e.includeManagementEvents) {
        ifInclude = true;
        types.add(e.getReadWriteType());
      }
    }
    if (ifInclude) {
      CloudTrailReadWriteType type = null;
      if (types.size() > 1) {
        type = CloudTrailReadWriteType.ALL;
      } else {
        type = types.get(0);
      }
      return new Pair<Boolean, CloudTrailReadWriteType>(ifInclude, type);
    } else {
      return new Pair<Boolean, CloudTrailReadWriteType>(false, null);
    }
  }
  
  
  /**
   * One selector entry. Its JSON keys are IncludeManagementEvents and ReadWriteType.
   */
  public static class EventSelectors {
    private boolean includeManagementEvents;
    private CloudTrailReadWriteType readWriteType;

    public EventSelectors() {
    }
    public EventSelectors(boolean includeManagementEvents, CloudTrailReadWriteType readWriteType) {
      super();
      this.includeManagementEvents = includeManagementEvents;
      this.readWriteType = readWriteType;
    }
    
    public boolean getIncludeManagementEvents() {
      return includeManagementEvents;
    }
    
    public CloudTrailReadWriteType getReadWriteType() {
      return readWriteType;
    }

    /**
     * Needs readWriteType to be set, since toString is called on it.
     */
    public JSONObject toJsonObject() throws JSONException {
      JSONObject jo = new JSONObject();
      jo.put("IncludeManagementEvents", includeManagementEvents);
      jo.put("ReadWriteType", readWriteType.toString());
      return jo;
    }
    
    /**
     * Both keys are required. An unrecognised ReadWriteType becomes ALL through getType.
     */
    public void parseFromJson(JSONObject jo) throws JSONException {
     this.includeManagementEvents = jo.getBoolean("IncludeManagementEvents");
     this.readWriteType = CloudTrailReadWriteType.getType(jo.getString("ReadWriteType"));
    }
  }
  
  
}
