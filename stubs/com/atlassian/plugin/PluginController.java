package com.atlassian.plugin;

import java.util.Set;

/**
 * Stand-in for the host plugin system's control of its plugins: the members that this project calls.
 */
public interface PluginController
{
    /**
     * Installs the artifacts and gives the keys of the plugins installed.
     */
    Set<String> installPlugins(PluginArtifact... artifacts);

    void uninstall(Plugin plugin);

    void enablePlugins(String... keys);
}
