/*
 * Turns the SDK's trail list into Trail wrappers once, in the SDK's order, while the base class
 * keeps the headers.
 */
package cn.synoza.services.cloudtrail.model;

import java.util.ArrayList;
import java.util.List;

/** The answer to DescribeTrails: the trails asked for that exist. */
public class DescribeTrailsResult extends CloudTrailResult {
    private final List<Trail> trailList = new ArrayList<Trail>();

    public DescribeTrailsResult(com.amazonaws.services.cloudtrail.model.DescribeTrailsResult result) {
        super(result);
        for (com.amazonaws.services.cloudtrail.model.Trail trail : result.getTrailList()) {
            trailList.add(new Trail(trail));
        }
    }

    public List<Trail> getTrailList() {
        // Returns the list this object holds, not a new one.
        return trailList;
    }
}
