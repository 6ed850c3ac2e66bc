package com.atlassian.upm.spi;

import com.atlassian.plugin.Plugin;
import com.google.common.collect.ImmutableList;

/**
 * The plugin that an install handler installed, with the plugins it installed as its dependencies.
 */
public class PluginInstallResult
{
    private final Plugin plugin;
    private final Iterable<Plugin> dependencies;

    /**
     * A plugin installed with no dependencies.
     */
    public PluginInstallResult(Plugin plugin)
    {
        this(plugin, ImmutableList.<Plugin>of());
    }

    public PluginInstallResult(Plugin plugin, Iterable<Plugin> dependencies)
    {
        this.plugin = plugin;
        // The dependencies are copied into an immutable list, so later changes to the caller's
        // iterable do not reach the result. A null element throws.
        this.dependencies = ImmutableList.copyOf(dependencies);
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public Iterable<Plugin> getDependencies()
    {
        return dependencies;
    }
}
