package com.atlassian.plugin;

import java.util.Set;

/**
 * Stand-in for the host plugin system's plugin dependencies: the keys of the plugins that one needs.
 */
public interface PluginDependencies
{
    Set<String> getAll();
}
