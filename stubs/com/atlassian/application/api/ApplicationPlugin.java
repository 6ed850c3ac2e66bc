package com.atlassian.application.api;

/**
 * Stand-in for the application API's plugin of an application, and the part it plays there.
 */
public interface ApplicationPlugin
{
    String getPluginKey();

    PluginType getType();

    enum PluginType
    {
        PRIMARY, APPLICATION, UTILITY
    }
}
