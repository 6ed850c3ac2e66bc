package com.atlassian.upm.core.install;

import com.atlassian.upm.spi.PluginInstallException;

/**
 * A legacy (plugins version 1) plugin, which the host application does not install.
 */
public class LegacyPluginsUnsupportedException extends PluginInstallException
{
    /**
     * Thrown by checkPluginJar when the host cannot install legacy plugins.
     */
    public LegacyPluginsUnsupportedException(String message)
    {
        super(message);
    }
}
