package com.ctamz.services.s3.model;

import java.util.List;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot be
 * had): where a bucket keeps its data: the names of its data regions.
 */
public class SynozaGetBucketLocationResult {
    private final DataLocation dataLocation;

    public SynozaGetBucketLocationResult(List<String> dataRegions) {
        dataLocation = new DataLocation(dataRegions);
    }

    public DataLocation getDataLocation() {
        return dataLocation;
    }

    public static class DataLocation {
        private final List<String> dataRegions;

        DataLocation(List<String> dataRegions) {
            this.dataRegions = dataRegions;
        }

        public List<String> getDataRegions() {
            return dataRegions;
        }
    }
}
