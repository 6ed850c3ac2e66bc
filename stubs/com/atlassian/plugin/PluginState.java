package com.atlassian.plugin;

/**
 * Stand-in for the host plugin system's plugin life-cycle states.
 */
public enum PluginState
{
    UNINSTALLED, INSTALLED, ENABLED, DISABLED
}
