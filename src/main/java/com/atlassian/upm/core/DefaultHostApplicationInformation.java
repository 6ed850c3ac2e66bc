package com.atlassian.upm.core;

/**
 * What the plugin manager knows of its host application.
 * (Placeholder members: the host information issue writes this class for real.)
 */
public class DefaultHostApplicationInformation
{
    public HostingType getHostingType()
    {
        throw new UnsupportedOperationException();
    }

    public boolean canInstallLegacyPlugins()
    {
        throw new UnsupportedOperationException();
    }

    public boolean canInstallXmlPlugins()
    {
        throw new UnsupportedOperationException();
    }
}
