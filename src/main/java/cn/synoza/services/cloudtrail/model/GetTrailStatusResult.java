/*
 * Wraps the SDK's GetTrailStatus answer and reads through to it on each call. The flag is a
 * Boolean and the times are Dates, so each is null wherever the SDK left it unset.
 */
package cn.synoza.services.cloudtrail.model;

import java.util.Date;

/** The answer to GetTrailStatus: whether the trail logs, and when it started and stopped. */
public class GetTrailStatusResult extends CloudTrailResult {
    private final com.amazonaws.services.cloudtrail.model.GetTrailStatusResult result;

    public GetTrailStatusResult(com.amazonaws.services.cloudtrail.model.GetTrailStatusResult result) {
        super(result);
        this.result = result;
    }

    /**
     * A Boolean rather than a boolean, so unboxing a null answer throws.
     */
    public Boolean getIsLogging() {
        return result.getIsLogging();
    }

    public Date getLatestDeliveryTime() {
        return result.getLatestDeliveryTime();
    }

    public Date getStartLoggingTime() {
        return result.getStartLoggingTime();
    }

    public Date getStopLoggingTime() {
        return result.getStopLoggingTime();
    }
}
