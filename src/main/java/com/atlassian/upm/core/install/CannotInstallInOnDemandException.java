package com.atlassian.upm.core.install;

import com.atlassian.upm.spi.PluginInstallException;

/**
 * An install that an on-demand host refuses to a user who is not a system administrator.
 */
public class CannotInstallInOnDemandException extends PluginInstallException
{
    /**
     * Thrown before any install step runs, so nothing has been changed.
     */
    public CannotInstallInOnDemandException(String message)
    {
        super(message);
    }
}
