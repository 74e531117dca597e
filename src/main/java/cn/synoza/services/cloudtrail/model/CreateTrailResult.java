/*
 * Wraps the SDK's CreateTrailResult: the base class takes the headers, and each getter reads
 * through to the kept SDK object on every call, so nothing else is copied at construction.
 */
package cn.synoza.services.cloudtrail.model;

/** The answer to CreateTrail: the trail as stored. */
public class CreateTrailResult extends CloudTrailResult {
    /**
     * Held whole, and each getter reads from it.
     */
    private final com.amazonaws.services.cloudtrail.model.CreateTrailResult result;

    public CreateTrailResult(com.amazonaws.services.cloudtrail.model.CreateTrailResult result) {
        super(result);
        this.result = result;
    }

    public String getName() {
        return result.getName();
    }

    public String getS3BucketName() {
        return result.getS3BucketName();
    }

    public String getS3KeyPrefix() {
        return result.getS3KeyPrefix();
    }

    public String getTrailARN() {
        return result.getTrailARN();
    }
}
