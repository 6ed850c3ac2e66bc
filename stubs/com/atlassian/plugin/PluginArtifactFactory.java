package com.atlassian.plugin;

import java.net.URI;

/**
 * Stand-in for the host plugin system's artifact factory: makes the plugin artifact found at a URI.
 */
public interface PluginArtifactFactory
{
    PluginArtifact create(URI artifactUri);
}
