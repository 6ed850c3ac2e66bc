package com.atlassian.application.api;

import com.atlassian.application.host.plugin.PluginApplicationMetaData;

/**
 * Stand-in for the application API's application that plugins define: an application with its plugins.
 */
public interface PluginApplication extends Application, PluginApplicationMetaData
{
    String getDefinitionModuleKey();
}
