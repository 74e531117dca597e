package cn.synoza.services.cloudtrail.model;

/** Which events a trail logs (ReadWriteType All, ReadOnly or WriteOnly). */
public class EventSelector extends com.amazonaws.services.cloudtrail.model.EventSelector {
    static EventSelector of(com.amazonaws.services.cloudtrail.model.EventSelector from) {
        EventSelector selector = new EventSelector();
        selector.setReadWriteType(from.getReadWriteType());
        selector.setIncludeManagementEvents(from.getIncludeManagementEvents());
        return selector;
    }
}
