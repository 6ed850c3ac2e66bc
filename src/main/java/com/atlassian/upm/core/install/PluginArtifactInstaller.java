package com.atlassian.upm.core.install;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginArtifact;

/**
 * Installs plugin artifacts into the host's plugin system.
 */
public interface PluginArtifactInstaller
{
    /**
     * Installs the artifacts together and gives the plugins installed; throws
     * {@link com.atlassian.upm.spi.PluginInstallException} when they cannot be installed.
     */
    Iterable<Plugin> installPlugins(Iterable<PluginArtifact> artifacts);
}
