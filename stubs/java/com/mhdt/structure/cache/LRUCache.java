/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): a cache that evicts its least
 * recently used entry past capacity and forgets entries older than their lifetime in seconds.
 */
package com.mhdt.structure.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> implements Cache<K, V> {

    private final long lifetimeMillis;
    private final LinkedHashMap<K, Object[]> entries;

    public LRUCache(int capacity, long lifetimeSeconds) {
        this.lifetimeMillis = lifetimeSeconds * 1000;
        this.entries = new LinkedHashMap<K, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Object[]> eldest) {
                return size() > capacity;
            }
        };
    }

    @Override
    public synchronized void put(K key, V value) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + lifetimeMillis});
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized V get(K key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return (V) entry[0];
    }
}
