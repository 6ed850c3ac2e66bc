/*
 * Stores each result collection under a fresh random UUID key in a cache whose name the subclass
 * gives. Reading a key removes its entry, so results can be read only once. The cache is looked up
 * from the factory by name on every call, so `getCacheName` must return the same name each time.
 */
package com.atlassian.upm.core.actionresult;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheSettings;
import com.atlassian.upm.api.util.Option;

import java.util.UUID;

/**
 * An action result service on a cache that its subclass names.
 */
public abstract class AbstractActionResultService implements ActionResultService
{
    private final CacheFactory cacheFactory;

    protected AbstractActionResultService(CacheFactory cacheFactory)
    {
        this.cacheFactory = cacheFactory;
    }

    /**
     * The name of the cache that holds the results.
     */
    protected abstract String getCacheName();

    @Override
    public String storeResults(ActionResultCollection results)
    {
        String key = UUID.randomUUID().toString();
        getCache().put(key, results);
        return key;
    }

    @Override
    public Option<ActionResultCollection> getAndClearResults(String key)
    {
        Cache<String, ActionResultCollection> cache = getCache();
        Option<ActionResultCollection> results = Option.option(cache.get(key));
        // Removes the entry right after reading it, so a second read of the same key gives none.
        // An unknown key also gives none.
        cache.remove(key);
        return results;
    }

    private Cache<String, ActionResultCollection> getCache()
    {
        return cacheFactory.getCache(getCacheName(), null, new CacheSettings());
    }
}
