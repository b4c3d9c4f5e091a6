/*
 * Key-value cache contract taken by EntityPoolBase, with operations to lock and unlock individual
 * keys.
 */
package ru.zenlaro.android.client;

import java.util.Collection;
import java.util.Set;

public interface EntityCache<K, V> {

    V get(K key);

    V put(K key, V value);

    void lock(K key);

    V putAndLock(K key, V value);

    void unlock(K key);

    Collection<V> values();

    Set<K> keySet();

    int size();
}
