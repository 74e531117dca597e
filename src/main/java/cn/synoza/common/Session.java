package cn.synoza.common;

import common.tuple.Pair;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values by key, each with the time it was last put or read by getAndUpdate. A value left alone
 * for longer than the timeout (ms) is dropped; so is one removed. The handler is given each
 * dropped entry, as (key, (last use, value)).
 */
public class Session<K, V> {
    public interface Handler<K, V> {
        void handle(Map.Entry<K, Pair<Long, V>> e);
    }

    private static final Timer SWEEPER = new Timer("Session-sweeper", true);

    private final ConcurrentHashMap<K, Pair<Long, V>> entries = new ConcurrentHashMap<>();
    private final long timeout;
    private final Handler<K, V> handler;

    public Session(long timeout, Handler<K, V> handler) {
        this.timeout = timeout;
        this.handler = handler;
        SWEEPER.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Iterator<Map.Entry<K, Pair<Long, V>>> it = entries.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<K, Pair<Long, V>> e = it.next();
                    if (isExpired(e.getValue())) {
                        drop(e.getKey(), e.getValue());
                    }
                }
            }
        }, timeout, timeout);
    }

    /** Puts v under k as used now; returns the value it replaces, or null. */
    public V update(K k, V v) {
        Pair<Long, V> old = entries.put(k, new Pair<>(System.currentTimeMillis(), v));
        return old == null || isExpired(old) ? null : old.second();
    }

    /** The value under k, now marked as used; null when there is none or it expired. */
    public V getAndUpdate(K k) {
        Pair<Long, V> e = live(k);
        if (e == null) {
            return null;
        }
        if (!entries.replace(k, e, new Pair<>(System.currentTimeMillis(), e.second()))) {
            return getAndUpdate(k);
        }
        return e.second();
    }

    /** The value under k, leaving its last use as it was; null when there is none or it expired. */
    public V get(K k) {
        Pair<Long, V> e = live(k);
        return e == null ? null : e.second();
    }

    public V remove(K k) {
        Pair<Long, V> e = entries.get(k);
        return e != null && drop(k, e) ? e.second() : null;
    }

    private Pair<Long, V> live(K k) {
        Pair<Long, V> e = entries.get(k);
        if (e != null && isExpired(e)) {
            drop(k, e);
            return null;
        }
        return e;
    }

    private boolean isExpired(Pair<Long, V> e) {
        return System.currentTimeMillis() - e.first() > timeout;
    }

    private boolean drop(K k, Pair<Long, V> e) {
        if (!entries.remove(k, e)) {
            return false;
        }
        if (handler != null) {
            handler.handle(new AbstractMap.SimpleEntry<>(k, e));
        }
        return true;
    }
}
