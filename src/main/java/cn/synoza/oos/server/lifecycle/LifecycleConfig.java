package cn.synoza.oos.server.lifecycle;

/** Settings of the lifecycle scan. */
public class LifecycleConfig {
    /** A bucket handled within this many ms is not scanned again. */
    public static long scanIntervalTime = 3600000L;
}
