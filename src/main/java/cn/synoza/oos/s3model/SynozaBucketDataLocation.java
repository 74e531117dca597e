package cn.synoza.oos.s3model;

import java.util.List;

/**
 * Where a bucket's data is kept: the local region or the listed ones, and whether it may be
 * scheduled to other regions.
 */
public class SynozaBucketDataLocation {
    public enum SynozaBucketDataType {
        Local, Specified
    }

    public enum SynozaBucketDataScheduleStrategy {
        Allowed, NotAllowed
    }

    private SynozaBucketDataType type = SynozaBucketDataType.Local;
    private List<String> dataRegions;
    private SynozaBucketDataScheduleStrategy stragegy = SynozaBucketDataScheduleStrategy.Allowed;

    public SynozaBucketDataType getType() {
        return type;
    }

    public void setType(SynozaBucketDataType type) {
        this.type = type;
    }

    public List<String> getDataRegions() {
        return dataRegions;
    }

    public void setDataRegions(List<String> dataRegions) {
        this.dataRegions = dataRegions;
    }

    public SynozaBucketDataScheduleStrategy getStragegy() {
        return stragegy;
    }

    public void setStragegy(SynozaBucketDataScheduleStrategy stragegy) {
        this.stragegy = stragegy;
    }
}
