package com.atlassian.upm.core;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginRestartState;
import com.atlassian.plugin.PluginState;

/**
 * A plugin as this plugin manager sees it: the host's plugin with what the manager knows of it.
 */
public interface Plugin
{
    String getKey();

    String getName();

    String getVersion();

    /**
     * The host's plugin behind this one, of the host's own Plugin type.
     */
    com.atlassian.plugin.Plugin getPlugin();

    PluginInformation getPluginInformation();

    PluginState getPluginState();

    PluginRestartState getRestartState();

    boolean isEnabled();

    boolean isEnabledByDefault();

    boolean isBundledPlugin();

    boolean isStaticPlugin();

    boolean isUpmPlugin();

    boolean isUninstallable();

    boolean isConnect();

    Iterable<Module> getModules();

    /**
     * A module of a plugin.
     */
    interface Module
    {
        String getKey();

        String getCompleteKey();

        String getName();

        /**
         * This manager's plugin, not the host's; its getPlugin() reaches the host's plugin.
         */
        Plugin getPlugin();

        ModuleDescriptor<?> getModuleDescriptor();
    }
}
