/*
 * Tracks how far lifecycle processing of one bucket has got, and by which processor. The row key
 * is the status, bucket and version joined by '|'. The fields go to and from a JSON value through
 * write and readFields. setRuleMd5 stores a digest of the bucket's rules alongside the progress.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;

import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MD5Hash;
import org.json.JSONException;
import org.json.JSONObject;

public class LifecycleProgress {
  /**
   * Default version, used as the last part of getRow.
   */
  public String version = "Lastest";
  public String metaRegion;
  public String bucketName;
  public String objectMarker;
  public long timestamp = 0;
  public String stats;
  public String processor;
  public int isScanning = 0;
  public String status = HANDLING;
  /** Above 0 for an urgent task; a higher one is handled first. */
  public int priority = 0;
  /** Digest of the lifecycle rules the progress was made for (see setRuleMd5). */
  public String ruleMd5;

  public LifecycleProgress(String bucketName) {
    this.bucketName = bucketName;
  }

  /**
   * Copies only the region, bucket, marker, timestamp, processor and stats. Version, isScanning,
   * status, priority and ruleMd5 keep their field defaults. A null argument yields an object with
   * every field at its default.
   */
  public LifecycleProgress(LifecycleProgress other) {
    if (other == null)
      return;
    this.metaRegion = other.metaRegion;
    this.bucketName = other.bucketName;
    this.objectMarker = other.objectMarker;
    this.timestamp = other.timestamp;
    this.processor = other.processor;
    this.stats = other.stats;
  }
  /**
   * MD5 over each rule's id, prefix, status, expiration days and date and transition, in rule
   * order.
   */
  public void setRuleMd5(BucketLifecycleConfiguration configuration) {
    StringBuilder sb = new StringBuilder();
    // Null rule parts are appended as the text "null", and the transition is appended through its
    // toString.
    for (BucketLifecycleConfiguration.Rule rule : configuration.getRules()) {
      sb.append(rule.getId()).append(rule.getPrefix()).append(rule.getStatus());
      sb.append(rule.getExpirationInDays()).append(rule.getExpirationDate()).append(rule.getTransition());
    }
    ruleMd5 = MD5Hash.digest(sb.toString()).toString();
  }

  public byte[] getRow() {
    // For example, a HANDLING progress for bucket "b" gives "HANDLING|b|Lastest". A change of
    // status therefore means a different row.
    return Bytes.toBytes(status + "|" + bucketName + '|' + version);
  }
  
  public byte[] getRowWithoutVersion() {
    return Bytes.toBytes(status + "|" + bucketName);
  }
  public byte[] write() throws IOException {
    JSONObject jo = new JSONObject();
    try {
      jo.put("metaRegion", metaRegion);
      jo.put("bucket", bucketName);
      jo.put("marker", objectMarker);
      jo.put("ts", timestamp);
      jo.put("isScanning", isScanning);
      // stats must hold JSON object text, because it is stored as a nested object. readFields
      // turns it back into text with toString, which may not match the original text character for
      // character.
      if (stats != null) {
        JSONObject statsjson = new JSONObject(stats);
        jo.put("stats", statsjson);
      } else {
        jo.put("stats", stats);
      }
      jo.put("processor", processor);
      jo.put("status", status);
      jo.put("version", version);
      jo.put("priority", priority);
      jo.put("ruleMd5", ruleMd5);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    return Bytes.toBytes(jo.toString());
  }

  /**
   * Null data changes nothing, and any missing key leaves its field as it was. A present key of
   * the wrong type surfaces as IOException.
   */
  public void readFields(byte[] data) throws IOException {
    try {
      if (data == null)
        return;
      JSONObject jo = new JSONObject(Bytes.toString(data));
      if (jo.has("metaRegion"))
        metaRegion = jo.getString("metaRegion");
      if (jo.has("bucket"))
        bucketName = jo.getString("bucket");
      if (jo.has("marker"))
        objectMarker = jo.getString("marker");
      if (jo.has("ts"))
        timestamp = jo.getLong("ts");
      if (jo.has("isScanning"))
        isScanning = jo.getInt("isScanning");
      if (jo.has("stats"))
        stats = jo.get("stats").toString();
      if (jo.has("processor"))
        processor = jo.getString("processor");
      if (jo.has("status"))
        status = jo.getString("status");
      if (jo.has("version"))
        version = jo.getString("version");
      if (jo.has("priority"))
        priority = jo.getInt("priority");
      if (jo.has("ruleMd5"))
        ruleMd5 = jo.getString("ruleMd5");
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }
  
  /**
   * The two status values that start the row key.
   */
  public static final String HANDLING = "HANDLING";
  public static final String HANDLED = "HANDLED";

}
