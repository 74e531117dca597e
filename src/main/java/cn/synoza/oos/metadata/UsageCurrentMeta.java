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

    /** Request, traffic and review counters (HBaseUsageCurrent reads them as plain longs). */
    public long ghRequest;
    public long otherRequest;
    public long noNetGHReq;
    public long noNetOtherReq;
    public long transfer;
    public long upload;
    public long triggerUpload;
    public long triggerOtherRequest;
    public long spamRequest;
    public long pornReviewFalse;
    public long pornReviewTrue;
}
