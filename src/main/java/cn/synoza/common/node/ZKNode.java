package cn.synoza.common.node;

/**
 * ZooKeeper nodes of the storage clusters. OSTOR_ROOT holds the counter of the ostor ids handed
 * out so far (an int); each id ("0000".."0999") is a child node of it.
 */
public class ZKNode {
    public static String OSTOR_ROOT = "/ostor";
    /** The node whose children are the storage clusters' ids. */
    public static String OSTOR_CLUSTER_PRE = OSTOR_ROOT;
}
