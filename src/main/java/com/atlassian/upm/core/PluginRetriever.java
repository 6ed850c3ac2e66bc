package com.atlassian.upm.core;

import com.atlassian.upm.api.util.Option;

/**
 * Finds installed plugins, wrapped as this plugin manager's plugins.
 */
public interface PluginRetriever
{
    Option<Plugin> getPlugin(String key);

    Iterable<Plugin> getPlugins();

    boolean isPluginEnabled(String key);

    /**
     * Takes a module's complete key, not a plugin key.
     */
    boolean isPluginModuleEnabled(String completeKey);

    boolean isPluginInstalled(String key);
}
