package cn.synoza.oos.metadata;

import cn.synoza.common.conf.MetaRegion;
import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitialUploadMeta {
  public String metaRegion;
  public String bucketName = "";
  public String objectName = "";
  public String uploadId = "";
  public long initiator;
  public long initiated;
  public long timestamp;
  public String storageClass = "";
  
  // set of ostor object ids of uploaded parts
  public Set<String> ostorIds = new LinkedHashSet<>();
  // Indicates the char type used for separating objectName and uploadId.
  private char minChar = 0;
  public boolean isComplete;
  private static final String DELIMITER = "/";

  public InitialUploadMeta(String metaRegion, String bucketName, String objectName, String uploadId, boolean isComplete) {
    this.metaRegion = metaRegion;
    this.bucketName = bucketName;
    this.objectName = objectName;
    this.uploadId = uploadId;
    this.isComplete = isComplete;
  }

  public InitialUploadMeta(String metaRegion, String bucketName, String objectName, String uploadId) {
    this.metaRegion = metaRegion;
    this.bucketName = bucketName;
    this.objectName = objectName;
    this.uploadId = uploadId;
    this.isComplete = false;
  }

  /** In the local meta region. */
  public InitialUploadMeta(String bucketName, String objectName, String uploadId) {
    this(MetaRegion.getRegion().getName(), bucketName, objectName, uploadId);
  }

  public InitialUploadMeta() {
  }

  public byte[] buildRow() {
    // Char 0 joins objectName and uploadId. It encodes as byte 0 and sorts below any other byte,
    // so all uploads of one object sort together, ahead of longer names that share the prefix.
    return Bytes.toBytes(metaRegion + DELIMITER + bucketName + DELIMITER + objectName + minChar + uploadId);
  }
  
  /**
   * Bucket, object and upload id are hashed, so the row length does not grow with the object name.
   */
  public byte[] buildMD5Row() {
    return Bytes.toBytes(metaRegion + DELIMITER + MD5Hash.digest(bucketName + DELIMITER + objectName + DELIMITER + uploadId).toString());
  }

  /**
   * Builds the meta row key: metaRegion/bucketName/ followed by the parent path of
   * the object name and its last segment prefixed with @minChar.
   * If the object name has a trailing delimiter, the delimiter is appended;
   * otherwise @minChar and the upload id are appended.
   * @return row key with join symbol @minChar
   */
  public byte[] buildMetaRow() {
    boolean endsWithDelimiter = false;
    String rowKey = objectName;
    if (rowKey.endsWith("/")) {
      rowKey = rowKey.substring(0, rowKey.lastIndexOf("/"));
      endsWithDelimiter = true;
    }
    // For example, "a/b/c" with upload "u" gives "r/bkt/a/b/" + minChar + "c" + minChar + "u".
    // "a/b/" gives "r/bkt/a/" + minChar + "b/" and carries no upload id.
    StringBuilder sb = new StringBuilder(metaRegion + DELIMITER + bucketName + DELIMITER);
    int pos = rowKey.lastIndexOf("/");
    if (pos < 0) {
      sb.append(minChar).append(rowKey);
    } else {
      sb.append(rowKey.substring(0, pos)).append("/");
      sb.append(minChar).append(rowKey.substring(pos + 1));
    }
    if (endsWithDelimiter) {
      sb.append("/");
    } else {
      sb.append(minChar).append(uploadId);
    }
    return Bytes.toBytes(sb.toString());
  }

  /**
   * Splits the object name by '/' and builds one row per parent directory,
   * each with its last segment prefixed by @minChar, plus the row for the object
   * itself (built the same way as in buildMetaRow).
   * @return row keys(list)
   */
  public List<byte[]> buildMetaRows() {
    boolean endsWithDelimiter = false;
    String rowKey = objectName;
    if (rowKey.endsWith("/")) {
      rowKey = rowKey.substring(0, rowKey.lastIndexOf("/"));
      endsWithDelimiter = true;
    }
    // Limit -1 keeps empty segments, so "a//b" also yields a row for the empty middle segment.
    String[] parts = rowKey.split("/", -1);
    int size = parts.length;
    List<byte[]> rows = new ArrayList<>(size);
    StringBuilder pref = new StringBuilder(metaRegion + DELIMITER + bucketName + DELIMITER);
    // One row per parent directory. For "a/b/c" this gives "r/bkt/" + minChar + "a/", then
    // "r/bkt/a/" + minChar + "b/", then the same object row as buildMetaRow.
    for (int i = 0; i < size - 1; i++) {
      rows.add(Bytes.toBytes(pref.toString() + minChar + parts[i] + "/"));
      pref.append(parts[i]);
      pref.append("/");
    }
    pref.append(minChar).append(parts[size - 1]);
    if (endsWithDelimiter) {
      pref.append("/");
    } else {
      pref.append(minChar).append(uploadId);
    }
    rows.add(Bytes.toBytes(pref.toString()));
    return rows;
  }

  public byte[] write() throws IOException {
    JSONObject jo = new JSONObject();
    try {
      jo.put("U", initiator);
      jo.put("T", initiated);
      jo.put("SC", storageClass);
      jo.put("IDS", ostorIds);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    return Bytes.toBytes(jo.toString());
  }

  /**
   * Missing keys keep their current values. IDS replaces the whole id set.
   */
  public void readFields(byte[] data) throws IOException {
    try {
      if (data == null)
        return;
      JSONObject jo = new JSONObject(Bytes.toString(data));
      if (jo.has("T"))
        initiated = jo.getLong("T");
      if (jo.has("U"))
        initiator = jo.getLong("U");
      if (jo.has("SC")) 
        storageClass = jo.getString("SC");
      if (jo.has("IDS")){
        this.ostorIds.clear();
        JSONArray ja = jo.getJSONArray("IDS");
        for (int i =0; i< ja.length(); i++) {
          this.ostorIds.add(ja.getString(i));
        }
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /**
   * Parses a meta row key back into metaRegion, bucketName, objectName and uploadId.
   * If the last part (separated by minChar) of the row key has a trailing delimiter,
   * the row carries no upload id. The parsed object name is appended to @objectName.
   * @param row Input row string to parse
   */
  public void parseRowKey(String row) {
    // For example, "r/bkt/a/b/" + minChar + "c" + minChar + "u" gives upload id "u" and object
    // name "a/b/c". A row ending in "/" leaves uploadId unchanged. Region and bucket must not
    // contain "/".
    String[] parts = row.split(String.valueOf(minChar), -1);
    int length = parts.length;
    String lastPart = parts[length - 1];
    if (!lastPart.endsWith("/")) {
      uploadId = lastPart;
      length--;
    }
    String firstPart = parts[0];
    int index = firstPart.indexOf(DELIMITER);
    metaRegion = firstPart.substring(0, index);
    firstPart = firstPart.substring(index + 1);
    index = firstPart.indexOf(DELIMITER);
    bucketName = firstPart.substring(0, index);
    firstPart = firstPart.substring(index + 1);

    // This appends rather than assigns, so objectName must still be empty beforehand.
    objectName += firstPart;
    for (int i = 1; i < length; i++) {
      objectName += parts[i];
    }
  }

  /**
   * The "ps" column of the upload's MD5 row: its parts' (part number, size) list, serialized by
   * SerializeUtils.serializeUploads; DEFAULT_PAGESIZE while the parts are kept in the upload
   * tables only; null when the column is absent.
   */
  public byte[] pageSize;
  /** A list of parts serializes to a multiple of 12 bytes, so this marker is never one. */
  public static final byte[] DEFAULT_PAGESIZE = Bytes.toBytes("default");

  public boolean isDefaultPageSize() {
    return Arrays.equals(pageSize, DEFAULT_PAGESIZE);
  }

  public void setDefaultPageSize() {
    pageSize = DEFAULT_PAGESIZE;
  }
}
