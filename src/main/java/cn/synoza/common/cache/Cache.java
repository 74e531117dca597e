package cn.synoza.common.cache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One cached value with the times (ms) it was last read and last written.
 */
public class Cache {
    public final Object key;
    public volatile Object value;
    public final AtomicLong lastVisit = new AtomicLong(System.currentTimeMillis());
    public final AtomicLong lastUpdate = new AtomicLong(System.currentTimeMillis());

    public Cache(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
