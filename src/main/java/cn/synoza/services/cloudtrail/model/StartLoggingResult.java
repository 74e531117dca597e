package cn.synoza.services.cloudtrail.model;

/** The answer to StartLogging: only its response headers. */
public class StartLoggingResult extends CloudTrailResult {
    public StartLoggingResult(com.amazonaws.services.cloudtrail.model.StartLoggingResult result) {
        super(result);
    }
}
