package com.atlassian.cache;

/**
 * Stand-in for the host's cache API: gives the cache of a name.
 */
public interface CacheFactory
{
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
