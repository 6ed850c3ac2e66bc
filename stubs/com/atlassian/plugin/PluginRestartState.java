package com.atlassian.plugin;

/**
 * Stand-in for the host plugin system's restart state: what a plugin waits for a restart to do.
 */
public enum PluginRestartState
{
    REMOVE, NONE
}
