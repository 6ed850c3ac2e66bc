package com.atlassian.upm.core;

import com.atlassian.plugin.Plugin;
import com.atlassian.upm.core.impl.UpmAppManager.ApplicationDescriptorModuleInfo;

import java.util.Map;

/**
 * The plugins that belong to applications (the older rule: data-center-only plugins are those that a system
 * property lists).
 */
public interface ApplicationRelatedPluginsManager
{
    /**
     * The plugins of the given applications' plugins, by key, that the host counts.
     */
    Map<String, ApplicationDescriptorModuleInfo> getApplicationRelatedPlugins(Iterable<Plugin> plugins);
}
