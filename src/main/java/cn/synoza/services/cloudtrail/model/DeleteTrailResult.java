package cn.synoza.services.cloudtrail.model;

/** The answer to DeleteTrail: only its response headers. */
public class DeleteTrailResult extends CloudTrailResult {
    public DeleteTrailResult(com.amazonaws.services.cloudtrail.model.DeleteTrailResult result) {
        super(result);
    }
}
