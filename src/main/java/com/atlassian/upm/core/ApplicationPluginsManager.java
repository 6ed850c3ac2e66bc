package com.atlassian.upm.core;

import com.atlassian.plugin.Plugin;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.core.impl.UpmAppManager.ApplicationDescriptorModuleInfo;

import java.util.Map;
import java.util.Set;

/**
 * Applications and the plugins that belong to them (the newer rule: data-center-only plugins are those with
 * server licensing enabled).
 */
public interface ApplicationPluginsManager
{
    /**
     * The key of the application that the plugin declares, if any.
     */
    Option<String> getApplicationKey(Plugin plugin);

    /**
     * Whether the plugin declares an application.
     */
    boolean isApplication(Plugin plugin);

    /**
     * The keys of the plugins of the host's applications that the host counts.
     */
    Set<String> getApplicationRelatedPluginKeys();

    /**
     * The plugins of the given applications' plugins, by key, that the host counts.
     */
    Map<String, ApplicationDescriptorModuleInfo> getApplicationRelatedPlugins(Iterable<Plugin> plugins);
}
