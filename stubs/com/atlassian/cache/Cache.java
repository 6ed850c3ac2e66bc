package com.atlassian.cache;

/**
 * Stand-in for the host's cache API: a cache of values by key.
 */
public interface Cache<K, V>
{
    V get(K key);

    void put(K key, V value);

    void remove(K key);
}
