/*
 * Insertion-ordered map cache whose lock and unlock do nothing, so putAndLock is a plain put.
 */
package ru.zenlaro.android.client;

import java.util.LinkedHashMap;

public class SimpleEntityCache<K, V> extends LinkedHashMap<K, V> implements EntityCache<K, V> {
    @Override
    public void lock(K key) {

    }

    @Override
    public void unlock(K key) {

    }

    @Override
    public V putAndLock(K key, V value) {
        return this.put(key, value);
    }
}
