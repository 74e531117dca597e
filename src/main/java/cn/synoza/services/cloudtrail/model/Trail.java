/*
 * A thin view of an SDK trail that exposes four of its fields. Each getter reads the wrapped
 * object on every call, and DescribeTrailsResult builds one per listed trail.
 */
package cn.synoza.services.cloudtrail.model;

/** A trail as DescribeTrails lists it. */
public class Trail {
    private final com.amazonaws.services.cloudtrail.model.Trail trail;

    public Trail(com.amazonaws.services.cloudtrail.model.Trail trail) {
        this.trail = trail;
    }

    public String getName() {
        return trail.getName();
    }

    public String getS3BucketName() {
        return trail.getS3BucketName();
    }

    public String getS3KeyPrefix() {
        return trail.getS3KeyPrefix();
    }

    public String getTrailARN() {
        return trail.getTrailARN();
    }
}
