package com.atlassian.upm.core.install;

import com.atlassian.upm.spi.PluginInstallException;

/**
 * An XML plugin, which the host application does not install.
 */
public class XmlPluginsUnsupportedException extends PluginInstallException
{
    /**
     * Unchecked like PluginInstallException, so callers need not declare it.
     */
    public XmlPluginsUnsupportedException(String message)
    {
        super(message);
    }
}
