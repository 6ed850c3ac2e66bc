package com.atlassian.upm.core.install;

import com.atlassian.upm.spi.PluginInstallException;

/**
 * A plugin file of no kind that a handler installs.
 */
public class UnknownPluginTypeException extends PluginInstallException
{
    /**
     * Unchecked through its parent, so no install method has to declare it.
     */
    public UnknownPluginTypeException(String message)
    {
        super(message);
    }
}
