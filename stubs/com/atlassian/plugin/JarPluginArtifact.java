package com.atlassian.plugin;

import java.io.File;

/**
 * Stand-in for the host plugin system's artifact of a JAR file, plugin or OSGi bundle.
 */
public class JarPluginArtifact implements PluginArtifact
{
    private final File file;

    public JarPluginArtifact(File file)
    {
        this.file = file;
    }

    @Override
    public String getName()
    {
        return file.getName();
    }

    @Override
    public File toFile()
    {
        return file;
    }
}
