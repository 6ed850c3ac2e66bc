package com.atlassian.plugin;

import java.util.Collection;

/**
 * Stand-in for the host plugin system's plugin: the members that this project calls.
 */
public interface Plugin
{
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    /**
     * The plugin's module descriptors. Raw, because callers hand back lists of both raw and wildcard descriptors.
     */
    Collection getModuleDescriptors();

    PluginState getPluginState();

    boolean isBundledPlugin();

    PluginDependencies getDependencies();

    String getI18nNameKey();

    boolean isEnabledByDefault();

    boolean isDynamicallyLoaded();

    boolean isUninstallable();
}
