package cn.synoza.services.cloudtrail.model;

import java.util.ArrayList;
import java.util.List;

/** The answer to LookupEvents: one page of events, and the token of the next page if any. */
public class LookupEventsResult extends CloudTrailResult {
    private final List<CloudTrailEvent> events = new ArrayList<CloudTrailEvent>();
    private final String nextToken;

    public LookupEventsResult(com.amazonaws.services.cloudtrail.model.LookupEventsResult result) {
        super(result);
        for (com.amazonaws.services.cloudtrail.model.Event event : result.getEvents()) {
            events.add(new CloudTrailEvent(event));
        }
        nextToken = result.getNextToken();
    }

    public List<CloudTrailEvent> getEvents() {
        return events;
    }

    public String getNextToken() {
        return nextToken;
    }
}
