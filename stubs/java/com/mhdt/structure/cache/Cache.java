/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): a key-value cache.
 */
package com.mhdt.structure.cache;

public interface Cache<K, V> {

    void put(K key, V value);

    V get(K key);
}
