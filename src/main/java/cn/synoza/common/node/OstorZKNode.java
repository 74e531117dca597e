package cn.synoza.common.node;

/** ZooKeeper paths of the storage cluster. */
public class OstorZKNode {
    /** Where the locks (and shared resume keys) of a message-queue service live. */
    public static String getMQLockPath(String service) {
        return "/ostor/mqlock/" + service;
    }
}
