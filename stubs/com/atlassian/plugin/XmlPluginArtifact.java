package com.atlassian.plugin;

import java.io.File;

/**
 * Stand-in for the host plugin system's artifact of an XML plugin descriptor file.
 */
public class XmlPluginArtifact implements PluginArtifact
{
    private final File file;

    public XmlPluginArtifact(File file)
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
