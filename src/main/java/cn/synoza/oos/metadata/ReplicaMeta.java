package cn.synoza.oos.metadata;

import cn.synoza.common.ReplicaMode;

/** Where and how a part's data is stored: its storage cluster, replica mode and page size. */
public class ReplicaMeta {
    private final String ostorId;
    private final ReplicaMode replicaMode;
    private final int pageSize;

    public ReplicaMeta(String ostorId, ReplicaMode replicaMode, int pageSize) {
        this.ostorId = ostorId;
        this.replicaMode = replicaMode;
        this.pageSize = pageSize;
    }

    public String getOstorId() {
        return ostorId;
    }

    public ReplicaMode getReplicaMode() {
        return replicaMode;
    }

    public int getPageSize() {
        return pageSize;
    }
}
