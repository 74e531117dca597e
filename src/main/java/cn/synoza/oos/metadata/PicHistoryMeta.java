/*
 * Counts capacity, transfer and requests for one region on one day or month, stored under a
 * pipe-separated key.
 */
package cn.synoza.oos.metadata;

import org.apache.hadoop.hbase.util.Bytes;

public class PicHistoryMeta {
    public long totalCapacity = 0;
    public long usedCapacity = 0;
    public long upload = 0;
    public long download = 0;
    public long ghReq = 0;
    public long otherReq = 0;
    public String date = null;
    public String regionName;
    public boolean isDay;

    public PicHistoryMeta(String date, String regionName, boolean isDay) {
        this.date = date;
        this.regionName = regionName;
        this.isDay = isDay;
    }

    /**
     * isDay picks the prefix. Example: date "d" and region "r" give "date|d|r" for a day and
     * "mon|d|r" for a month.
     */
    public String getKey() {
        return isDay ? "date|" + date + "|" + regionName : "mon|" + date + "|" + regionName;   
    }
    public byte[] getRow() {
        return Bytes.toBytes(getKey());
    }
    
    /**
     * Rebuilds only date, region and isDay from a key, and the counters stay zero; any prefix
     * other than "date" means monthly. A | inside a part, or a trailing empty part that split
     * drops, makes the count differ from three and throws.
     */
    public static PicHistoryMeta fromValue(String row) throws Exception {
        String[] rows = row.split("\\|");
        if (rows.length != 3) {
            throw new Exception("invalid row:" + row + " " + rows.length);
        }
        return new PicHistoryMeta(rows[1], rows[2], rows[0].equals("date"));
    }
}
