/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): builds a mutable one-entry
 * map.
 */
package com.mhdt.toolkit;

import java.util.HashMap;
import java.util.Map;

public class Collections {

    public static <K, V> Map<K, V> asMap(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
