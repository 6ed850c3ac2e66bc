package com.atlassian.upm.core.impl;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginRestartState;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.PluginControlHandlerRegistry;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginFactory;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.atlassian.upm.core.Plugins;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Wraps the host's plugins and modules, working out each plugin's attributes as it wraps it. A plugin whose change
 * waits on a restart of the host may not be uninstalled until then.
 */
public class DefaultPluginFactory implements PluginFactory
{
    private final I18nResolver i18nResolver;
    private final PluginAccessor pluginAccessor;
    private final PluginMetadataAccessor metadata;
    private final PluginControlHandlerRegistry pluginControlHandlerRegistry;

    public DefaultPluginFactory(I18nResolver i18nResolver, PluginAccessor pluginAccessor,
                                PluginMetadataAccessor metadata, PluginControlHandlerRegistry pluginControlHandlerRegistry)
    {
        this.i18nResolver = i18nResolver;
        this.pluginAccessor = pluginAccessor;
        this.metadata = metadata;
        this.pluginControlHandlerRegistry = pluginControlHandlerRegistry;
    }

    @Override
    public Plugin createPlugin(com.atlassian.plugin.Plugin plugin)
    {
        String key = plugin.getKey();
        // Worked out once and used twice: as the restart state attribute and to decide whether
        // uninstall is blocked.
        PluginRestartState restartState = getRestartState(key);
        // The last attribute is true for any restart state other than NONE, which makes
        // isUninstallable false until the host restarts.
        PluginImpl.PluginAttributes attributes = new PluginImpl.PluginAttributes(
            getName(plugin),
            plugin.getPluginInformation().getVersion(),
            restartState,
            Plugins.isConnectPlugin(plugin, pluginControlHandlerRegistry),
            isUpmPlugin(key),
            restartState != PluginRestartState.NONE);
        // This factory is passed in so that the wrapper creates its modules through createModule.
        return new PluginImpl(plugin, attributes, this, metadata);
    }

    @Override
    public Plugin.Module createModule(ModuleDescriptor<?> moduleDescriptor, Plugin plugin)
    {
        return new ModuleImpl(moduleDescriptor, plugin);
    }

    /**
     * The translation of the plugin's name key where it resolves to something other than the key, else its plain name.
     */
    private String getName(com.atlassian.plugin.Plugin plugin)
    {
        String nameKey = plugin.getI18nNameKey();
        // A plugin without a name key always gets its plain name.
        if (nameKey != null)
        {
            String name = i18nResolver.getText(nameKey);
            // A result equal to the key counts as no translation, so the plain name is used
            // instead.
            if (name != null && !name.equals(nameKey))
            {
                return name;
            }
        }
        return plugin.getName();
    }

    /**
     * Whether the key is that of the bundle that holds this plugin manager.
     */
    private static boolean isUpmPlugin(String key)
    {
        // FrameworkUtil.getBundle returns null when this class was not loaded from an OSGi bundle;
        // then no key matches.
        Bundle bundle = FrameworkUtil.getBundle(DefaultPluginFactory.class);
        return bundle != null && key.equals(bundle.getSymbolicName());
    }

    /**
     * What the plugin waits for a restart of the host to do; a plugin that a control handler controls changes without
     * one, so it waits for nothing.
     */
    private PluginRestartState getRestartState(String key)
    {
        // The handler is checked first, so for a handled plugin the host's restart state is never
        // read.
        return Plugins.controlHandlerFor(pluginControlHandlerRegistry, key).isDefined()
            ? PluginRestartState.NONE
            : pluginAccessor.getPluginRestartState(key);
    }

    /**
     * A module of a wrapped plugin.
     */
    private static final class ModuleImpl implements Plugin.Module
    {
        private final ModuleDescriptor<?> descriptor;
        private final Plugin plugin;

        ModuleImpl(ModuleDescriptor<?> descriptor, Plugin plugin)
        {
            this.descriptor = descriptor;
            this.plugin = plugin;
        }

        @Override
        public String getKey()
        {
            return descriptor.getKey();
        }

        @Override
        public String getCompleteKey()
        {
            return descriptor.getCompleteKey();
        }

        @Override
        public String getName()
        {
            return descriptor.getName();
        }

        @Override
        public Plugin getPlugin()
        {
            return plugin;
        }

        @Override
        public ModuleDescriptor<?> getModuleDescriptor()
        {
            return descriptor;
        }
    }
}
