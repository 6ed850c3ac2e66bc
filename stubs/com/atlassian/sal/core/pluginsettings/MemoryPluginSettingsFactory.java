package com.atlassian.sal.core.pluginsettings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's persisted plugin settings, kept in memory for as long as the host runs.
 */
public class MemoryPluginSettingsFactory implements PluginSettingsFactory, PluginSettings
{
    private final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();

    @Override
    public PluginSettings createGlobalSettings()
    {
        return this;
    }

    @Override
    public Object get(String key)
    {
        return settings.get(key);
    }

    @Override
    public Object put(String key, Object value)
    {
        // Null throws here; SAL removes the key.
        return settings.put(key, value);
    }
}
