package com.atlassian.upm.core.impl;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginRestartState;
import com.atlassian.plugin.PluginState;
import com.atlassian.upm.core.Plugin;
import com.atlassian.upm.core.PluginFactory;
import com.atlassian.upm.core.PluginMetadataAccessor;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A host plugin wrapped with what the plugin manager knows of it, and its modules wrapped likewise.
 */
public class PluginImpl implements Plugin
{
    private final com.atlassian.plugin.Plugin plugin;
    private final PluginAttributes attributes;
    private final PluginMetadataAccessor metadata;
    private final ImmutableList<Module> modules;

    /**
     * Wraps the plugin and each of its module descriptors; of several descriptors with one key, the first one wins.
     */
    public PluginImpl(com.atlassian.plugin.Plugin plugin, PluginAttributes attributes, PluginFactory factory,
                      PluginMetadataAccessor metadata)
    {
        this.plugin = plugin;
        this.attributes = attributes;
        this.metadata = metadata;
        // Descriptor order is kept. This wrapper is handed to createModule before modules is set,
        // so module creation must not call getModules on it.
        Map<String, Module> modulesByKey = new LinkedHashMap<String, Module>();
        @SuppressWarnings("unchecked")
        Collection<ModuleDescriptor<?>> descriptors = plugin.getModuleDescriptors();
        for (ModuleDescriptor<?> descriptor : descriptors)
        {
            if (!modulesByKey.containsKey(descriptor.getKey()))
            {
                modulesByKey.put(descriptor.getKey(), factory.createModule(descriptor, this));
            }
        }
        // An immutable copy, in the order the descriptors came.
        this.modules = ImmutableList.copyOf(modulesByKey.values());
    }

    @Override
    public String getKey()
    {
        return plugin.getKey();
    }

    @Override
    public String getName()
    {
        // Taken from the attributes, so it is the translated name where one resolved, not the
        // plugin's raw name.
        return attributes.getName();
    }

    @Override
    public String getVersion()
    {
        // The version as it stood when the plugin was wrapped.
        return attributes.getVersion();
    }

    @Override
    public com.atlassian.plugin.Plugin getPlugin()
    {
        return plugin;
    }

    @Override
    public PluginInformation getPluginInformation()
    {
        return plugin.getPluginInformation();
    }

    @Override
    public PluginState getPluginState()
    {
        return plugin.getPluginState();
    }

    @Override
    public PluginRestartState getRestartState()
    {
        return attributes.getRestartState();
    }

    @Override
    public boolean isEnabled()
    {
        // Only ENABLED counts; every other state, including one still in transition, gives false.
        return plugin.getPluginState() == PluginState.ENABLED;
    }

    @Override
    public boolean isEnabledByDefault()
    {
        return plugin.isEnabledByDefault();
    }

    @Override
    public boolean isBundledPlugin()
    {
        return plugin.isBundledPlugin();
    }

    /**
     * Whether the plugin was loaded with the host and cannot be loaded or removed while it runs.
     */
    @Override
    public boolean isStaticPlugin()
    {
        return !plugin.isDynamicallyLoaded();
    }

    @Override
    public boolean isUpmPlugin()
    {
        return attributes.isUpmPlugin();
    }

    /**
     * Whether a user may uninstall the plugin: a user-installed, dynamically loaded plugin that the host can remove,
     * which is not this plugin manager and that nothing else keeps.
     */
    @Override
    public boolean isUninstallable()
    {
        // With DefaultPluginFactory, the last check blocks any plugin that waits on a restart.
        return metadata.isUserInstalled(this)
            && !isStaticPlugin()
            && plugin.isUninstallable()
            && !attributes.isUpmPlugin()
            && !attributes.isUninstallPreventedByAdditionalCriteria();
    }

    @Override
    public boolean isConnect()
    {
        return attributes.isConnect();
    }

    @Override
    public Iterable<Module> getModules()
    {
        return modules;
    }

    /**
     * What the plugin factory works out about a plugin when it wraps it.
     */
    public static class PluginAttributes
    {
        private final String name;
        private final String version;
        private final PluginRestartState restartState;
        private final boolean connect;
        private final boolean upmPlugin;
        private final boolean uninstallPreventedByAdditionalCriteria;

        public PluginAttributes(String name, String version, PluginRestartState restartState, boolean connect,
                                boolean upmPlugin, boolean uninstallPreventedByAdditionalCriteria)
        {
            this.name = name;
            this.version = version;
            this.restartState = restartState;
            this.connect = connect;
            this.upmPlugin = upmPlugin;
            this.uninstallPreventedByAdditionalCriteria = uninstallPreventedByAdditionalCriteria;
        }

        /**
         * The plugin's name, translated where its translation resolves.
         */
        public String getName()
        {
            return name;
        }

        public String getVersion()
        {
            return version;
        }

        /**
         * What the plugin waits for a restart of the host to do.
         */
        public PluginRestartState getRestartState()
        {
            return restartState;
        }

        public boolean isConnect()
        {
            return connect;
        }

        /**
         * Whether the plugin is this plugin manager itself.
         */
        public boolean isUpmPlugin()
        {
            return upmPlugin;
        }

        /**
         * Whether something beyond the plugin's own state keeps it from being uninstalled.
         */
        public boolean isUninstallPreventedByAdditionalCriteria()
        {
            return uninstallPreventedByAdditionalCriteria;
        }
    }
}
