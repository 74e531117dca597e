package cn.synoza.services.cloudtrail.model;

/** The answer to StopLogging: only its response headers. */
public class StopLoggingResult extends CloudTrailResult {
    public StopLoggingResult(com.amazonaws.services.cloudtrail.model.StopLoggingResult result) {
        super(result);
    }
}
