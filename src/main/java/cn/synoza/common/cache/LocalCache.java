package cn.synoza.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-process map of Cache entries. Subclasses override init(), which the constructor calls, to
 * schedule their own sweeps over cacheMap; they iterate it while holding this object's monitor,
 * as every method here does. With a size, the least recently used entry goes once it is passed.
 */
public class LocalCache {
    protected final Map<Object, Cache> cacheMap;

    public LocalCache() {
        this(0);
    }

    public LocalCache(final int size) {
        cacheMap = new LinkedHashMap<Object, Cache>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Cache> eldest) {
                return size > 0 && size() > size;
            }
        };
        init();
    }

    public void init() {
    }

    public synchronized Cache getContent(Object key) {
        Cache c = cacheMap.get(key);
        if (c != null)
            c.lastVisit.set(System.currentTimeMillis());
        return c;
    }

    public synchronized void putCache(Object key, Cache c) {
        c.lastUpdate.set(System.currentTimeMillis());
        cacheMap.put(key, c);
    }

    public synchronized void invalidate(Object key) {
        cacheMap.remove(key);
    }

    public synchronized void invalidateAll() {
        cacheMap.clear();
    }
}
