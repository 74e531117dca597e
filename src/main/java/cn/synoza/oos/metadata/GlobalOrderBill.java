/*
 * Holds one day's usage amounts for one billing account in one pool and turns them to and from the
 * JSON value of an HBase row. write puts every field into a single JSON object, and read rebuilds
 * a bill from it. Because the date leads the key, all bills of one day sort next to each other in
 * a scan.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One day's bill of a billing-service account in one pool (stored by HBaseGlobalOrderBill). The row
 * key is date|accountId|poolName.
 */
public class GlobalOrderBill {
    public String accountId;
    public String userId;
    public String poolName;
    public String date;
    public String userType;
    public double peakSize;
    public double flow;
    public double flowcn2;
    public double ghRequest;
    public double otherRequest;
    public double restore;

    public GlobalOrderBill(String accountId, String poolName, String date) {
        this.accountId = accountId;
        this.poolName = poolName;
        this.date = date;
    }

    public byte[] getRow() {
        return Bytes.toBytes(date + "|" + accountId + "|" + poolName);
    }

    /**
     * org.json drops a key whose value is null, so a null userId or userType is simply absent.
     * org.json also throws on a NaN or infinite amount, which comes out here as an IOException.
     */
    public byte[] write() throws IOException {
        try {
            JSONObject jo = new JSONObject();
            jo.put("accountId", accountId);
            jo.put("userId", userId);
            jo.put("poolName", poolName);
            jo.put("date", date);
            jo.put("userType", userType);
            jo.put("peakSize", peakSize);
            jo.put("flow", flow);
            jo.put("flowcn2", flowcn2);
            jo.put("ghRequest", ghRequest);
            jo.put("otherRequest", otherRequest);
            jo.put("restore", restore);
            return Bytes.toBytes(jo.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static GlobalOrderBill read(byte[] value) throws IOException {
        try {
            JSONObject jo = new JSONObject(Bytes.toString(value));
            GlobalOrderBill bill = new GlobalOrderBill(jo.getString("accountId"), jo.getString("poolName"),
                    jo.getString("date"));
            // optString with a null default turns the absent keys written for null fields back
            // into null.
            bill.userId = jo.optString("userId", null);
            bill.userType = jo.optString("userType", null);
            // The six amounts are required, so a missing one throws a JSONException, which is
            // rethrown as an IOException.
            bill.peakSize = jo.getDouble("peakSize");
            bill.flow = jo.getDouble("flow");
            bill.flowcn2 = jo.getDouble("flowcn2");
            bill.ghRequest = jo.getDouble("ghRequest");
            bill.otherRequest = jo.getDouble("otherRequest");
            bill.restore = jo.getDouble("restore");
            return bill;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
