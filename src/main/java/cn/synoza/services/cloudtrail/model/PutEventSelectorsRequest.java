package cn.synoza.services.cloudtrail.model;

import java.util.ArrayList;
import java.util.List;

/** The CloudTrail request of this name, as the AWS SDK's CloudTrail client sends it. */
public class PutEventSelectorsRequest extends com.amazonaws.services.cloudtrail.model.PutEventSelectorsRequest {
    public void setEventSelectors(List<EventSelector> eventSelectors) {
        super.setEventSelectors(new ArrayList<com.amazonaws.services.cloudtrail.model.EventSelector>(eventSelectors));
    }
}
