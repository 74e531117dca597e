package cn.synoza.common.limit;

/** What a request limit counts. */
public enum LimitType {
    THREAD_COUNT, REQUEST_PER_SECOND, BANDWIDTH
}
