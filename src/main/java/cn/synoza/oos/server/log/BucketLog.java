package cn.synoza.oos.server.log;

/**
 * The fields of one line of a bucket's access log, as the log processor hands them to the hot-object
 * analysis, the access-time updates and the public-object scan.
 */
public class BucketLog {
    public String requestId;
    /** "-" (or empty) for a request of its own; else the request it was made for. */
    public String originRequestId;
    /** ms. */
    public long startTime;
    /** "REST.PUT.OBJECT", "REST.POST.OBJECT", ... */
    public String operation;
    public int status;
    /** 3 marks an upload of a part. */
    public int exception;
    public String bucketOwnerName;
    public String bucketName;
    public String objectName;
    public String metaRegion;
    /** The object's data region, or "<type>-object:<data region>". */
    public String dataRegion;
    /** Timestamp of the object version served, ms; 0 when none. */
    public long objectMetaTimestamp;
    /** That version's last access time before this request, ms. */
    public long objectLastAccessTime;
    /** What went wrong, set by the services a request calls. */
    public String message;

    public BucketLog() {
    }

    /** A line whose exception is the given code. */
    public BucketLog(int exception) {
        this.exception = exception;
    }
}
