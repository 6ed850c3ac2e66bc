/*
 * Adapts the host's plugin accessor to the plugin manager's own accessor interface, passing each
 * call straight through.
 */
package com.atlassian.upm.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.UpmPluginAccessor;
import com.atlassian.upm.api.util.Option;

import java.util.Collection;

/**
 * Read access to the host's plugins, through the host's plugin accessor.
 */
public class UpmPluginAccessorImpl implements UpmPluginAccessor
{
    private final PluginAccessor pluginAccessor;

    public UpmPluginAccessorImpl(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public Option<Plugin> getPlugin(String key)
    {
        // A missing key gives null from the host, which becomes an empty option; the artifact
        // installer relies on this to skip keys it cannot find.
        return Option.option(pluginAccessor.getPlugin(key));
    }

    @Override
    public Collection<Plugin> getPlugins()
    {
        // The host's collection is returned as it is, without a copy being made here.
        return pluginAccessor.getPlugins();
    }

    @Override
    public boolean isPluginEnabled(String key)
    {
        return pluginAccessor.isPluginEnabled(key);
    }

    @Override
    public boolean isPluginModuleEnabled(String completeKey)
    {
        return pluginAccessor.isPluginModuleEnabled(completeKey);
    }
}
