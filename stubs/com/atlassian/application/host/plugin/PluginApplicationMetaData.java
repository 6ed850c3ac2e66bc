package com.atlassian.application.host.plugin;

import com.atlassian.application.api.ApplicationPlugin;

/**
 * Stand-in for the application host's metadata of an application defined by plugins.
 */
public interface PluginApplicationMetaData
{
    Iterable<ApplicationPlugin> getPlugins();

    Iterable<ApplicationPlugin> getApplicationPlugins();

    Iterable<ApplicationPlugin> getUtilityPlugins();

    ApplicationPlugin getPrimaryPlugin();
}
