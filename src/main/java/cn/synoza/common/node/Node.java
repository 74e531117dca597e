package cn.synoza.common.node;

/** ZooKeeper paths of the oos service. */
public class Node {
    /** The lifecycle settings: a JSON object (urgentTasksId is stamped there by LifecycleUrgentTaskTool). */
    public static String lifecycleConfigPath = "/oos/lifecycle/config";
}
