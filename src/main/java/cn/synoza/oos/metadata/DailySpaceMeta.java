/*
 * Records one region's used space and capacity for one day. The row key is the region name and the
 * ISO date, joined by '|'. The value is a JSON object with the two numbers. The static row helpers
 * let callers build a row or read its parts without creating an instance.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;
import java.time.LocalDate;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class DailySpaceMeta {

    /**
     * Splitting escapes this delimiter because '|' means alternation in a regular expression.
     */
    private static final String DELIMITER = "|";

    private final String regionName;
    private final LocalDate date;

    private long used;
    private long capacity;

    public DailySpaceMeta(String regionName, LocalDate date) {
        this.regionName = regionName;
        this.date = date;
    }

    public DailySpaceMeta(String regionName, LocalDate date, long used, long capacity) {
        this.regionName = regionName;
        this.date = date;
        this.used = used;
        this.capacity = capacity;
    }

    public String getRegionName() {
        return regionName;
    }

    public LocalDate getDate() {
        return date;
    }

    public long getUsed() {
        return used;
    }

    public long getCapacity() {
        return capacity;
    }

    public byte[] buildRow() {
        return buildRow(regionName, date);
    }

    public static byte[] buildRow(String regionName, LocalDate date) {
        // LocalDate.toString gives the ISO form yyyy-MM-dd, so rows of one region sort by date.
        String row = String.join(DELIMITER, regionName, date.toString());
        return Bytes.toBytes(row);
    }

    /**
     * Takes the text between the first and second '|'. A region name that itself contains '|'
     * would shift the parts and break this parse and getRegionNameFromRow.
     */
    public static LocalDate getDateFromRow(byte[] row) {
        String dateString = Bytes.toString(row).split("\\" + DELIMITER)[1];
        return LocalDate.parse(dateString);
    }

    public static String getRegionNameFromRow(byte[] row) {
        return Bytes.toString(row).split("\\" + DELIMITER)[0];
    }

    /**
     * Wraps JSONException in IOException so that callers deal with one checked exception type.
     */
    public byte[] getValue() throws IOException {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("used", used);
            jsonObject.put("capacity", capacity);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jsonObject.toString());
    }

    /**
     * Null data keeps the current values. Both keys are required, and a missing one surfaces as
     * IOException.
     */
    public void readFields(byte[] data) throws IOException {
        if (data == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(Bytes.toString(data));
            used = jsonObject.getLong("used");
            capacity = jsonObject.getLong("capacity");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
