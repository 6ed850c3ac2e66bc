package com.atlassian.plugin;

import java.util.Collection;

/**
 * Stand-in for the host plugin system's plugin: the members that this project calls.
 */
public interface Plugin
{
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    Collection<ModuleDescriptor> getModuleDescriptors();

    PluginState getPluginState();

    boolean isBundledPlugin();

    PluginDependencies getDependencies();
}
