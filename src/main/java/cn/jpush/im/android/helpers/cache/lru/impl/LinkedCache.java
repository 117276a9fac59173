/*
 * Keeps a map bounded to a fixed number of entries. After each insertion it evicts the least
 * recently accessed entry, and every operation holds the instance lock.
 */
package cn.jpush.im.android.helpers.cache.lru.impl;

import cn.jpush.im.android.helpers.cache.lru.LruMapCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** An LRU map over a LinkedHashMap in access order. */
public class LinkedCache<K, V> implements LruMapCache<K, V> {
    private static final int DEFAULT_CAPACITY = 200;
    private final Map<K, V> map;

    public LinkedCache() {
        this(DEFAULT_CAPACITY);
    }

    public LinkedCache(final int capacity) {
        // Access order (the third argument, true) makes both get and put move an entry to the
        // tail, so the eldest entry is always the least recently used.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This is checked after each put. With the default capacity of 200, adding a 201st
                // distinct key evicts the eldest and leaves 200.
                return size() > capacity;
            }
        };
    }

    @Override
    public synchronized V get(K key) {
        return map.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public synchronized Collection<V> values() {
        // Returns a copy, so callers can iterate it after the lock is released.
        return new ArrayList<V>(map.values());
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }
}
