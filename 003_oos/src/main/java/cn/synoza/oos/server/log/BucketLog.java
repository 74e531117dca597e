package cn.synoza.oos.server.log;

/** One line of a bucket's access log. */
public class BucketLog {
    public String bucketName;
    public String objectName;
    /** As "REST.PUT.OBJECT". */
    public String operation;
    /** The HTTP status of the request. */
    public int status;
    /** The data region of the object, possibly as "<type>-object:<region>". */
    public String dataRegion;
}
