/*
 * Caches values in an LruCache that evicts by its size limit, plus a side map of locked entries
 * that eviction cannot drop. get checks locked entries first, and keySet and values merge both
 * maps into one copy. All public methods synchronize on the instance.
 */
package ru.zenlaro.android.client;

import android.util.LruCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BitmapCache<K, V> implements EntityCache<K, V> {
    private LruCache<K, V> lruCache;

    private HashMap<K, V> lockedItems = new HashMap<K, V>();


    public BitmapCache(int size) {
        lruCache = new LruCache<>(size);
    }

    private Map<K, V> fullMap() {
        Map<K, V> snapshot = lruCache.snapshot();
        // A locked value overwrites the LRU snapshot's value for the same key.
        for (K key : lockedItems.keySet()) {
            snapshot.put(key, lockedItems.get(key));
        }
        return snapshot;
    }

    public synchronized Set<K> keySet() {
        Map<K, V> map = fullMap();
        return map.keySet();
    }

    public synchronized Collection<V> values() {
        Map<K, V> map = fullMap();
        return map.values();
    }

    public synchronized void lock(K key) {
        // Stores whatever get returns, which is null if the key is absent, and the lookup counts
        // as an LRU access.
        V val = get(key);
        lockedItems.put(key, val);
    }

    public synchronized void unlock(K key) {
        lockedItems.remove(key);
    }

    @Override
    public synchronized V get(K key) {
        if (lockedItems.containsKey(key)) {
            return lockedItems.get(key);
        } else {
            return lruCache.get(key);
        }
    }

    @Override
    public synchronized V put(K key, V value) {
        V val = lruCache.put(key, value);
        return val;
    }

    public synchronized V putAndLock(K key, V value) {
        put(key, value);
        lockedItems.put(key, value);
        return value;
    }

    /**
     * Counts only LRU entries, so entries held only in lockedItems are not included.
     */
    @Override
    public synchronized int size() {
        return lruCache.size();
    }

}
