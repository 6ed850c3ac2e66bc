/*
 * A fixed plugin keyed "dummy" that reports itself enabled, not bundled, not uninstallable, with
 * no modules, dependencies or i18n name key.
 */
package com.atlassian.plugin;

import java.util.Collection;
import java.util.Collections;

/**
 * Stand-in for the host plugin system's dummy plugin: an enabled plugin with no modules and no dependencies.
 */
public class DummyPlugin implements Plugin
{
    private final PluginInformation pluginInformation = new PluginInformation();

    @Override
    public String getKey()
    {
        return "dummy";
    }

    @Override
    public String getName()
    {
        return "Dummy Plugin";
    }

    @Override
    public PluginInformation getPluginInformation()
    {
        return pluginInformation;
    }

    @Override
    public Collection getModuleDescriptors()
    {
        return Collections.emptyList();
    }

    @Override
    public PluginState getPluginState()
    {
        return PluginState.ENABLED;
    }

    @Override
    public boolean isBundledPlugin()
    {
        return false;
    }

    @Override
    public PluginDependencies getDependencies()
    {
        return Collections::emptySet;
    }

    @Override
    public String getI18nNameKey()
    {
        return null;
    }

    @Override
    public boolean isEnabledByDefault()
    {
        return true;
    }

    @Override
    public boolean isDynamicallyLoaded()
    {
        return false;
    }

    @Override
    public boolean isUninstallable()
    {
        return false;
    }
}
