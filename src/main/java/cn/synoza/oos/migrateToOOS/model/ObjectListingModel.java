package cn.synoza.oos.migrateToOOS.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a source listing, as a scanner hands it to loadDuty. interrupted holds the page's
 * truncated flag: false means this was the last page; marker is where the next page starts.
 */
public class ObjectListingModel {
    private final List<ObjectModel> objectList = new ArrayList<>();
    private boolean interrupted = false;
    private String marker;

    public List<ObjectModel> getObjectList() {
        return objectList;
    }

    public void addObjectModel(ObjectModel objectModel) {
        objectList.add(objectModel);
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }
}
