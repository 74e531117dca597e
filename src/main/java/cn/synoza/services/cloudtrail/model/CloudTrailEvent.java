package cn.synoza.services.cloudtrail.model;

/** One event LookupEvents returns: a call the service recorded. */
public class CloudTrailEvent {
    private final com.amazonaws.services.cloudtrail.model.Event event;

    public CloudTrailEvent(com.amazonaws.services.cloudtrail.model.Event event) {
        this.event = event;
    }

    public String toString() {
        return event.toString();
    }
}
