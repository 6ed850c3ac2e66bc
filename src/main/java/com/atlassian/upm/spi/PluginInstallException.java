package com.atlassian.upm.spi;

/**
 * A plugin that could not be installed.
 */
public class PluginInstallException extends RuntimeException
{
    /**
     * A RuntimeException, so installing methods need not declare it.
     */
    public PluginInstallException(String message)
    {
        super(message);
    }

    public PluginInstallException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
