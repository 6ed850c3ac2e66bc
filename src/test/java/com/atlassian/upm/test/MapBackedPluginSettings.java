/*
 * Implements plugin settings over a map the caller passes in, so a test can seed stored values and
 * read back what the code wrote.
 */
package com.atlassian.upm.test;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.util.Map;

/**
 * Plugin settings kept in a map that the test holds.
 */
public class MapBackedPluginSettings implements PluginSettings
{
    /**
     * The caller's map itself, not a copy, so each put is visible to the test at once.
     */
    private final Map<String, Object> map;

    public MapBackedPluginSettings(Map<String, Object> map)
    {
        this.map = map;
    }

    @Override
    public Object get(String key)
    {
        return map.get(key);
    }

    @Override
    public Object put(String key, Object value)
    {
        return map.put(key, value);
    }
}
