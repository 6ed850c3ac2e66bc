package com.atlassian.plugin;

import java.util.Collection;

/**
 * Stand-in for the host plugin system's read access to its plugins: the members that this project calls.
 */
public interface PluginAccessor
{
    Plugin getPlugin(String key);

    Collection<Plugin> getPlugins();

    boolean isPluginEnabled(String key);

    boolean isPluginModuleEnabled(String completeKey);

    PluginRestartState getPluginRestartState(String key);
}
