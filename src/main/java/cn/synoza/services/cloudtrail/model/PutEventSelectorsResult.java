/*
 * Copies the SDK answer at construction. Each selector becomes a local EventSelector, and the
 * trail ARN is read once, so later reads do not touch the SDK object.
 */
package cn.synoza.services.cloudtrail.model;

import java.util.ArrayList;
import java.util.List;

/** The answer to PutEventSelectors: the trail's event selectors and its ARN. */
public class PutEventSelectorsResult extends CloudTrailResult {
    private final List<EventSelector> eventSelectors = new ArrayList<EventSelector>();
    private final String trailARN;

    public PutEventSelectorsResult(com.amazonaws.services.cloudtrail.model.PutEventSelectorsResult result) {
        super(result);
        for (com.amazonaws.services.cloudtrail.model.EventSelector selector : result.getEventSelectors()) {
            // EventSelector.of carries over only ReadWriteType and IncludeManagementEvents, so any
            // other field of the SDK selector is dropped.
            eventSelectors.add(EventSelector.of(selector));
        }
        trailARN = result.getTrailARN();
    }

    public List<EventSelector> getEventSelectors() {
        return eventSelectors;
    }

    public String getTrailARN() {
        return trailARN;
    }
}
