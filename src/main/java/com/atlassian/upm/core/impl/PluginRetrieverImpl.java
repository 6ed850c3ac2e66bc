/*
 * Looks up the host's plugins through the plugin accessor and wraps each one found with the plugin
 * factory. The enabled and installed checks ask the accessor directly and build no wrapped plugin.
 */
package com.atlassian.upm.core.impl;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginFactory;
import com.atlassian.upm.core.PluginRetriever;

import static com.atlassian.upm.Iterables.toStream;
import static java.util.stream.Collectors.toList;

/**
 * Finds the host's installed plugins and wraps them through the plugin factory.
 */
public class PluginRetrieverImpl implements PluginRetriever
{
    private final PluginAccessor pluginAccessor;
    private final PluginFactory pluginFactory;

    public PluginRetrieverImpl(PluginAccessor pluginAccessor, PluginFactory pluginFactory)
    {
        this.pluginAccessor = pluginAccessor;
        this.pluginFactory = pluginFactory;
    }

    @Override
    public Option<Plugin> getPlugin(String key)
    {
        // Only a found plugin goes through the factory, so an unknown key costs no wrapping.
        return Option.option(pluginAccessor.getPlugin(key)).map(pluginFactory::createPlugin);
    }

    @Override
    public Iterable<Plugin> getPlugins()
    {
        // Builds a new list on each call, so plugins installed later appear on the next call.
        return toStream(pluginAccessor.getPlugins()).map(pluginFactory::createPlugin).collect(toList());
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

    @Override
    public boolean isPluginInstalled(String key)
    {
        // Tests with a null check on the accessor's raw lookup instead of building a wrapped
        // plugin as getPlugin does.
        return pluginAccessor.getPlugin(key) != null;
    }
}
