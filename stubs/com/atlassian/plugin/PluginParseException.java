package com.atlassian.plugin;

/**
 * Stand-in for the host plugin system's error for a plugin that cannot be read.
 */
public class PluginParseException extends RuntimeException
{
    public PluginParseException()
    {
    }

    public PluginParseException(String message)
    {
        super(message);
    }
}
