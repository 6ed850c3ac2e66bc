package com.atlassian.plugin.memory;

import com.atlassian.plugin.JarPluginArtifact;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginArtifactFactory;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginRestartState;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.XmlPluginArtifact;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's plugin system, in memory: installs the plugins that artifacts hold (enabled, as they are
 * by default), enables and removes them, and answers for them. Every plugin it holds was installed by a user.
 */
public class MemoryPluginSystem implements PluginAccessor, PluginController, PluginArtifactFactory, PluginMetadataManager
{
    private final Map<String, DescriptorPlugin> plugins = new LinkedHashMap<String, DescriptorPlugin>();

    @Override
    public synchronized Set<String> installPlugins(PluginArtifact... artifacts)
    {
        Set<String> keys = new LinkedHashSet<String>();
        for (PluginArtifact artifact : artifacts)
        {
            DescriptorPlugin plugin = DescriptorPlugin.read(artifact.toFile(), artifact instanceof XmlPluginArtifact);
            plugin.setPluginState(plugin.isEnabledByDefault() ? PluginState.ENABLED : PluginState.INSTALLED);
            plugins.put(plugin.getKey(), plugin);
            keys.add(plugin.getKey());
        }
        return keys;
    }

    @Override
    public synchronized void uninstall(Plugin plugin)
    {
        DescriptorPlugin removed = plugins.remove(plugin.getKey());
        if (removed != null)
        {
            removed.setPluginState(PluginState.UNINSTALLED);
        }
    }

    @Override
    public synchronized void enablePlugins(String... keys)
    {
        for (String key : keys)
        {
            DescriptorPlugin plugin = plugins.get(key);
            if (plugin != null)
            {
                plugin.setPluginState(PluginState.ENABLED);
            }
        }
    }

    @Override
    public synchronized Plugin getPlugin(String key)
    {
        return plugins.get(key);
    }

    @Override
    public synchronized Collection<Plugin> getPlugins()
    {
        return ImmutableList.<Plugin>copyOf(plugins.values());
    }

    @Override
    public boolean isPluginEnabled(String key)
    {
        Plugin plugin = getPlugin(key);
        return plugin != null && plugin.getPluginState() == PluginState.ENABLED;
    }

    /**
     * The plugins held here have no modules.
     */
    @Override
    public boolean isPluginModuleEnabled(String completeKey)
    {
        return false;
    }

    /**
     * Every change takes effect at once, so nothing waits for a restart.
     */
    @Override
    public PluginRestartState getPluginRestartState(String key)
    {
        return PluginRestartState.NONE;
    }

    /**
     * The artifact of the file at the address: an XML descriptor by its name, else a JAR.
     */
    @Override
    public PluginArtifact create(URI artifactUri)
    {
        File file = new File(artifactUri);
        return file.getName().endsWith(".xml") ? new XmlPluginArtifact(file) : new JarPluginArtifact(file);
    }

    @Override
    public boolean isUserInstalled(Plugin plugin)
    {
        // Always true here; the host answers false for plugins that ship with it.
        return true;
    }

    @Override
    public boolean isOptional(Plugin plugin)
    {
        // Always true here; the host answers false for plugins it requires.
        return true;
    }

    @Override
    public boolean isOptional(ModuleDescriptor<?> moduleDescriptor)
    {
        return true;
    }
}
