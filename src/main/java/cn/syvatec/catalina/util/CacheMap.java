/*
 * Each entry carries its own expiry time, fixed at its put. Each put first sweeps out expired
 * entries, and get treats an expired entry that has not been swept as absent, so a stale value is
 * never returned.
 */
package cn.syvatec.catalina.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A thread-safe map that forgets each entry 30 minutes after its put, Tomcat's default session timeout. */
public class CacheMap<K, V> {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, computed in int and then widened to long.
     */
    private static final long TIMEOUT = 30 * 60 * 1000;

    private final Map<K, Entry<V>> map = new ConcurrentHashMap<>();

    private static class Entry<V> {
        final V value;
        final long expires = System.currentTimeMillis() + TIMEOUT;

        Entry(V value) {
            this.value = value;
        }
    }

    public void put(K key, V value) {
        long now = System.currentTimeMillis();
        map.values().removeIf(entry -> entry.expires <= now);
        map.put(key, new Entry<>(value));
    }

    public V get(K key) {
        Entry<V> entry = map.get(key);
        return entry == null || entry.expires <= System.currentTimeMillis() ? null : entry.value;
    }
}
