package cn.synoza.services.cloudtrail.model;

/** The CloudTrail request of this name, as the AWS SDK's CloudTrail client sends it. */
public class UpdateTrailRequest extends com.amazonaws.services.cloudtrail.model.UpdateTrailRequest {
}
