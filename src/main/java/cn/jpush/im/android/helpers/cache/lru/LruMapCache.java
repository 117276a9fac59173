package cn.jpush.im.android.helpers.cache.lru;

import java.util.Collection;

/** A map that keeps a bounded number of entries, dropping the least recently used. */
public interface LruMapCache<K, V> {
    V get(K key);

    V put(K key, V value);

    Collection<V> values();

    void clear();
}
