package cn.synoza.oos.metadata;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class LifecycleProgress {
  /**
   * This default is part of the getRow key, so rows written with it are found only through the
   * same literal.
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

  public LifecycleProgress(String bucketName) {
    this.bucketName = bucketName;
  }

  /**
   * Copies region, bucket, marker, timestamp, processor and stats only. isScanning, status and
   * version keep their defaults. A null source leaves every field at its default, including
   * bucketName.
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
   * Status leads the key, so rows with the same status sort together. getRowWithoutVersion returns
   * a prefix of this key.
   */
  public byte[] getRow() {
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
      // stats must hold JSON object text, and it is stored as a nested object. Putting a null
      // value removes the key.
      if (stats != null) {
        JSONObject statsjson = new JSONObject(stats);
        jo.put("stats", statsjson);
      } else {
        jo.put("stats", stats);
      }
      jo.put("processor", processor);
      jo.put("status", status);
      jo.put("version", version);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    return Bytes.toBytes(jo.toString());
  }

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
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }
  
  public static final String HANDLING = "HANDLING";
  public static final String HANDLED = "HANDLED";

}
