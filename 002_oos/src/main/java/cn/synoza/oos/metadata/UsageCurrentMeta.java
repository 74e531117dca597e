package cn.synoza.oos.metadata;

/**
 * The current usage of one owner (stored by HBaseUsageCurrent).
 */
public class UsageCurrentMeta {
    public long ownerId;
    public long totalSize;
    public long peakSize;
    public long triggerPeakSize;

    public UsageCurrentMeta(long ownerId) {
        this.ownerId = ownerId;
    }

    public long triggerTotalSize;
    /** The day the sizes are of (yyyy-MM-dd); not stored. */
    public String date;
}
