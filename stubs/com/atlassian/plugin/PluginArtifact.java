package com.atlassian.plugin;

import java.io.File;

/**
 * Stand-in for the host plugin system's plugin artifact: a file that holds a plugin.
 */
public interface PluginArtifact
{
    String getName();

    File toFile();
}
