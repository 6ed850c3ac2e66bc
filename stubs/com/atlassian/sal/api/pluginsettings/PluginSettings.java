package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in for the host's persisted settings: values stored by key.
 */
public interface PluginSettings
{
    Object get(String key);

    Object put(String key, Object value);
}
