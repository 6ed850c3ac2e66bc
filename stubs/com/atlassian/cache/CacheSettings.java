package com.atlassian.cache;

/**
 * Stand-in for the host's cache API: the settings of a cache; the defaults here.
 */
public class CacheSettings
{
}
