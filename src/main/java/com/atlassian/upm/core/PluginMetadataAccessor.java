package com.atlassian.upm.core;

import com.atlassian.upm.api.util.Option;

import java.net.URI;

/**
 * What the plugin manager knows of a plugin beyond the plugin itself.
 */
public interface PluginMetadataAccessor
{
    /**
     * Overloads take either this manager's plugin or the host's, so callers need not wrap one
     * first.
     */
    boolean isUserInstalled(Plugin plugin);

    boolean isUserInstalled(com.atlassian.plugin.Plugin plugin);

    boolean isOptional(Plugin plugin);

    boolean isOptional(Plugin.Module module);

    Option<URI> getConfigureUrl(Plugin plugin);

    Option<URI> getPostInstallUri(Plugin plugin);

    Option<URI> getPostUpdateUri(Plugin plugin);
}
