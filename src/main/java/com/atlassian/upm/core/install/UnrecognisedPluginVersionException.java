package com.atlassian.upm.core.install;

import com.atlassian.upm.spi.PluginInstallException;

/**
 * A plugin whose descriptor names a plugins version that is not known.
 */
public class UnrecognisedPluginVersionException extends PluginInstallException
{
    /**
     * Unchecked like its parent, so callers need not declare or catch it.
     */
    public UnrecognisedPluginVersionException(String message)
    {
        super(message);
    }
}
