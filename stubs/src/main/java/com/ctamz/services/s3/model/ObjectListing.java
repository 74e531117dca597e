package com.ctamz.services.s3.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): one page of a bucket listing.
 */
public class ObjectListing {
    private final List<S3ObjectSummary> objectSummaries = new ArrayList<>();
    private final boolean truncated;
    private final String nextMarker;

    public ObjectListing(boolean truncated, String nextMarker) {
        this.truncated = truncated;
        this.nextMarker = nextMarker;
    }

    public List<S3ObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextMarker() {
        return nextMarker;
    }
}
