package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in for the host's persisted settings: gives the settings shared by the whole host.
 */
public interface PluginSettingsFactory
{
    PluginSettings createGlobalSettings();
}
