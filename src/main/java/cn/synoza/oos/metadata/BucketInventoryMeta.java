package cn.synoza.oos.metadata;

import cn.synoza.common.BaseException;
import cn.synoza.oos.model.transform.BucketInventoryXmlParser;
import cn.synoza.oos.s3model.InventoryConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One inventory configuration of a bucket, kept as its InventoryConfiguration XML, with the claim
 * of the host exporting it and the result of its last run. The row is "metaRegion/bucketId/id",
 * so the configurations of one bucket lie next to each other in a scan of the region.
 */
public class BucketInventoryMeta {
    private static final Log log = LogFactory.getLog(BucketInventoryMeta.class);

    public enum RunStatus {
        SUCCESS, FAIL
    }

    public String metaRegion;
    public long ownerId;
    public long bucketId;
    public String id;
    /** null when the stored XML does not parse. */
    public InventoryConfiguration configuration;
    /** When the configuration was last written. */
    public long timestamp;
    public String processingHostName;
    public long processingTime;
    public Long refreshTime;
    public Long lastRunTime;
    public RunStatus lastRunStatus;
    public String errorCode;
    public String errorMessage;
    public String detailErrorMessage;

    public BucketInventoryMeta(String metaRegion, long bucketId, String id) {
        this.metaRegion = metaRegion;
        this.bucketId = bucketId;
        this.id = id;
    }

    /** The configuration of a row key. */
    public static BucketInventoryMeta fromRow(byte[] row) {
        String[] parts = Bytes.toString(row).split("/", 3);
        return new BucketInventoryMeta(parts[0], Long.parseLong(parts[1]), parts[2]);
    }

    public byte[] getRow() {
        return Bytes.toBytes(metaRegion + "/" + bucketId + "/" + id);
    }

    public void readConfiguration(byte[] xml) {
        try {
            configuration = new BucketInventoryXmlParser().parse(new ByteArrayInputStream(xml));
        } catch (BaseException e) {
            log.error("Invalid inventory configuration. " + toShortString(), e);
        }
    }

    /** The claim of the exporting host, as stored: "host/processingTime"; null when unclaimed. */
    public byte[] getClaim() {
        return processingHostName == null ? null : Bytes.toBytes(processingHostName + "/" + processingTime);
    }

    public void readClaim(byte[] claim) {
        if (claim != null) {
            String s = Bytes.toString(claim);
            processingHostName = s.substring(0, s.lastIndexOf('/'));
            processingTime = Long.parseLong(s.substring(s.lastIndexOf('/') + 1));
        }
    }

    /** The result of the last run, as JSON. */
    public byte[] writeRunResult() throws IOException {
        try {
            JSONObject jo = new JSONObject();
            jo.put("lastRunTime", lastRunTime);
            jo.put("lastRunStatus", lastRunStatus);
            jo.put("errorCode", errorCode);
            jo.put("errorMessage", errorMessage);
            jo.put("detailErrorMessage", detailErrorMessage);
            return Bytes.toBytes(jo.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void readRunResult(byte[] data) throws IOException {
        if (data == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(Bytes.toString(data));
            lastRunTime = jo.has("lastRunTime") ? jo.getLong("lastRunTime") : null;
            lastRunStatus = jo.has("lastRunStatus") ? RunStatus.valueOf(jo.getString("lastRunStatus")) : null;
            errorCode = jo.optString("errorCode", null);
            errorMessage = jo.optString("errorMessage", null);
            detailErrorMessage = jo.optString("detailErrorMessage", null);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String toShortString() {
        return "Region: " + metaRegion + ", owner id: " + ownerId + ", bucket id: " + bucketId + ", id: " + id;
    }
}
